/*
 * Builds a MIME message from a text body plus a list of MimeAttachment2 objects and hands it to
 * the SmtpClient base for sending. Part 0 of the internal MimeMessage holds the body, which
 * setMessage fills. sendMail goes through runAction(1), which builds the message, marks the
 * builder busy and calls performAction(3). When there are attachments, they are appended after
 * part 0 and encoded, by default into a temp file, and the headers travel through getOtherHeaders.
 * busy and actionState guard against overlapping sends and body edits; runAction clears both and
 * deletes any temp file whether the send succeeds or throws.
 */
package QuabeTix;

import java.io.File;
import java.util.Vector;

public class MimeMessageBuilder2 extends SmtpClient {

  /**
   * Read and written under syncObject in runAction; isIdle reports whether it is 0.
   */
  private int actionState = 0;  // 0: idle, 1: sending
  private MimeMessage mimeEncoder;
  private TransferEventListener3 listener6 = null;

  /**
   * MIME header text from the encoder when attachments exist, appended to the base headers by
   * getOtherHeaders; empty otherwise.
   */
  private String encodedBody = "";
  /**
   * Set at the end of buildMessage and cleared by runAction on both success and failure.
   */
  private boolean busy = false;
  /**
   * Holds the encoded attachments during one send; runAction deletes it and sets it back to null
   * afterwards.
   */
  private File tempFile = null;
  private Vector attachments = new Vector();
  /**
   * Transfer encoding index for part 0, applied by setMessage unless the charset is ISO-2022-JP;
   * the MessageTextEncoding config entry reads and writes it.
   */
  private int textEncoding = 1;

  /**
   * When true, buildMessage copies each attachment's file name into its name before encoding.
   */
  private boolean overrideFilename = false;

  public MimeMessageBuilder2(Object listenerObj, Object ownerObj) {
    super(listenerObj, ownerObj);

    if (listenerObj instanceof TransferEventListener3) {
      listener6 = (TransferEventListener3) listenerObj;
    }

    resetState();
  }

  private void resetState() {
    actionState = 0;
    encodedBody = "";
    busy = false;
    tempFile = null;
    attachments = new Vector();
    textEncoding = 1;

    overrideFilename = false;

    // A fresh encoder discards any body set earlier, so reset also clears the message text.
    mimeEncoder = new MimeMessage(null, syncObject);
    mimeEncoder.setMaxParts(1000);
    try {
      mimeEncoder.getParts().add(new AttachmentBase());  // part 0 holds the message body
    }
    catch (ProtocolException e) {
    }
  }

  @Override
  public void reset() {
    resetState();
  }

  @Override
  public void interrupt() throws ProtocolException {
    if (mimeEncoder != null) {
      mimeEncoder.interrupt();
    }

    super.interrupt();
  }

  @Override
  protected String processConfigProperty(ConfigEntry g) throws ProtocolException {
    // Each recognized entry returns its current value as a string when given by name only;
    // otherwise it stores the new value and returns "". Unknown names go to the base class.
    if (g.matchesName("MessageTextEncoding")) {
      if (g.isNameOnly()) {
        return "" + textEncoding;
      }
      else {
        textEncoding = g.getInteger();
      }
    }
    else if (g.matchesName("OverrideFilename")) {
      if (g.isNameOnly()) {
        return isOverrideFilename() + "";
      }
      else {
        setOverrideFilename(g.getBoolean());
      }
    }
    else if (g.matchesName("AttachmentType")) {
      // The index selects from the attachments list; an index outside the list makes Vector.get
      // throw ArrayIndexOutOfBoundsException.
      int index= g.getIndex();

      if (g.isNameOnly()) {
        return ((MimeAttachment2)attachments.get(index)).getContentType();
      }
      else {
        ((MimeAttachment2)attachments.get(index)).setContentType(g.getValue());
      }
    }
    else if (g.matchesName("AttachmentEncoding")) {
      int index= g.getIndex();

      if (g.isNameOnly()) {
        return ((MimeAttachment2)attachments.get(index)).getEncoding() + "";
      }
      else {
        ((MimeAttachment2)attachments.get(index)).setEncodingIndex(g.getInteger());
      }
    }
    else {
      return super.processConfigProperty(g);
    }

    return "";
  }

  /**
   * Attachments added this way carry only a file name; their content type and encoding can be set
   * later, by index, through the AttachmentType and AttachmentEncoding config entries.
   */
  public void addAttachmentFile(String fileName) throws ProtocolException {
    if ( busy ) {
      throw new ProtocolException(166, "Busy performing current action.");
    }

    addAttachment(new MimeAttachment2(fileName, "", null, ""));
  }

  @Override
  public void sendMail() throws ProtocolException {
    runAction(1);
  }

  @Override
  public void disconnect() throws ProtocolException {
    // Disconnect skips the busy and actionState checks and goes straight to the base class.
    runAction(0);
  }

  @Override
  public boolean isIdle() {
    return actionState == 0;
  }

  // Clears the attachments as well.

  @Override
  protected void clearFields() {
    if (attachments != null) {
      attachments.clear();
    }

    super.clearFields();
  }

  protected void prepareMessage() throws ProtocolException {
    // Once busy, the message is already built, so the call leaves it as it is instead of letting
    // buildMessage throw.
    if (!busy) {
      buildMessage(isUsingTempFile());
    }
  }

  private void buildMessage(boolean saveContents) throws ProtocolException {
    if ( busy ) {
      throw new ProtocolException(166, "Busy performing current action.");
    }

    mimeEncoder.truncateParts(1); // keep only part 0, the message body

    // Add the attachments (if any).

    Vector parts = mimeEncoder.getParts();

    String fn;

    // The list holds the attachment objects themselves, so an overridden name stays on each
    // attachment after the send.
    for (int i = 0; i < getAttachmentCount(); i++) {
      MimeAttachment2 attachment = (MimeAttachment2) attachments.get(i);

      if (overrideFilename) {
        fn = attachment.getFileName();

        attachment.setName(fn);
      }

      parts.add(attachment);
    }

    // With attachments, the body and attachments are encoded together and the header text moves
    // into encodedBody. The base message becomes a preamble line, followed in the in-memory case
    // by the encoded data decoded with the current charset.
    if (getAttachmentCount() > 0) {
      if (saveContents) {
        // startAction(3) writes the encoded parts to the temp file whose path was set as the
        // encoder's data; setFilePath then lets the base class send that file.
        tempFile = networkFactory.getTempFile();

        mimeEncoder.setData(StringUtil.toBytes(tempFile.getAbsolutePath()));
        mimeEncoder.startAction(3);

        encodedBody = mimeEncoder.getHeaderText();

        String sep = "\r\nThis is a message encoded in MIME format.\r\n\r\n";

        super.setMessage(sep);

        setFilePath(tempFile.getAbsolutePath());
      }
      else {
        mimeEncoder.saveData();

        encodedBody = mimeEncoder.getHeaderText();

        String sep = "\r\nThis is a message encoded in MIME format.\r\n\r\n" + StringUtil.decodeCharset(mimeEncoder.getData(), charsetConverter.getCharset());

        super.setMessage(sep);
      }
    }
    else {
      // Without attachments, the plain body from part 0 is sent as the message and any earlier
      // file path is cleared.
      encodedBody = "";

      super.setMessage(getMessageText());

      super.setFilePath("");
    }

    // After this, setMessage and attaching files throw code 166 until runAction clears busy.
    busy = true;
  }

  /**
   * nextAction 0 disconnects and 1 sends; any other value does nothing.
   */
  private void runAction(int nextAction) throws ProtocolException {
    if (nextAction == 0) {
      super.disconnect();
      return;
    }

    if (nextAction == 1) {
      synchronized (syncObject) {
        // The check and the state change happen under one lock, so a second concurrent sendMail
        // gets error 166 instead of starting another send.
        if (actionState != 0) {
          throw new ProtocolException(166, "Busy performing current action.");
        }
        resetWaiter();
        actionState = nextAction;
      }

      try {
        prepareMessage();

        super.performAction(3);
      }
      catch (Throwable e) {
        busy = false;

        if (tempFile != null) {
          try {
            tempFile.delete();
          }
          catch (Exception ee2) {
            ProtocolException ee = new ProtocolException(304, "Could not delete temporary file \"" + tempFile.getName() + "\".");

            setError(ee);
          }
          finally {
            tempFile = null;
          }
        }

        synchronized (syncObject) {
          actionState = 0;
        }

        throw e;
      }

      // The success path repeats the same cleanup.
      busy = false;

      if (tempFile != null) {
        try {
          tempFile.delete();
        }
        catch (Exception e) {
          ProtocolException ee = new ProtocolException(304, "Could not delete temporary file \"" + tempFile.getName() + "\".");

          setError(ee);
        }
        finally {
          tempFile = null;
        }
      }

      synchronized (syncObject) {
        actionState = 0;
      }
    }
  }

  @Override
  public String getOtherHeaders() {
    // After buildMessage, encodedBody holds the MIME headers, so they are sent after the caller's
    // own headers.
    return super.getOtherHeaders() + encodedBody;
  }

  public Vector getAttachments() {
    return attachments;
  }

  public int getAttachmentCount() {
    return attachments.size();
  }

  public boolean isOverrideFilename() {
    return overrideFilename;
  }

  public void setOverrideFilename(boolean b) {
    overrideFilename = b;
  }

  public void addAttachment(MimeAttachment2 attachment) {
    attachments.add(attachment);
  }

  @Override
  public String getMessageText() {
    try {
      // Decodes part 0 with the current charset; returns "" if the encoder throws.
      return StringUtil.decodeCharset(mimeEncoder.getPartBody(0), charsetConverter.getCharset());
    }
    catch (ProtocolException e) {
    }

    return "";
  }

  @Override
  public void setMessage(String body) throws ProtocolException {
    if (busy) {
      throw new ProtocolException(166, "Busy performing current action.");
    }
    else {
      // ISO-2022-JP forces the part encoding to 0 and ignores textEncoding.
      if ("ISO-2022-JP".equalsIgnoreCase(charsetConverter.getCharset())) {
        mimeEncoder.setPartEncoding(0, 0);
        mimeEncoder.setPartCharset(0, "charset=\"" + charsetConverter.getCharset() + "\"");
      }
      else {
        // An empty charset leaves the part's charset as it was.
        if (charsetConverter.getCharset().length() > 0) {
          mimeEncoder.setPartCharset(0, "charset=\"" + charsetConverter.getCharset() + "\"");
        }
        mimeEncoder.setPartEncoding(0, textEncoding);
      }

      mimeEncoder.setPartContentType(0, "text/plain");

      // A null body stores an empty byte array in part 0.
      mimeEncoder.setPartBodyBytes(0, body == null ? EMPTY_BYTES : charsetConverter.encodeBytes(body));
    }
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String localHost) {
    if (listener6 != null) {
      listener6.fireConnectionStatus(connectionEvent, statusCode, description);
    }
  }

  @Override
  public void onStatus(int commandId, String data) {
    if (listener6 != null) {
      listener6.firePITrail(commandId, data);
    }
  }

  @Override
  public void onProgress(int direction) {
    if (listener6 != null) {
      listener6.fireStartTransfer(direction);
    }
  }

  @Override
  public void onChunk(int direction, long bytes, byte[] data) {
    // The chunk is kept even when no listener is set.
    this.transferBuffer = data;
    if (listener6 != null) {
      // streams is indexed by direction, so direction must be a valid index.
      listener6.fireTransfer(direction, bytes, streams[direction].computePercent(bytes));
    }
  }

  @Override
  public void onLength(int direction) {
    if (listener6 != null) {
      listener6.fireEndTransfer(direction);
    }
  }

  @Override
  public void onError(int statusCode, String description) {
    if (listener6 != null) {
      listener6.fireError(statusCode, description);
    }
  }

  /**
   * Subclasses can return false so that attachments are encoded in memory instead of to a temp
   * file.
   */
  protected boolean isUsingTempFile() {
    return true;
  }
}
