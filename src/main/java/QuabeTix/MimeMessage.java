/*
 * Loads a multipart MIME message from a file path, a byte array or a caller's seekable stream, and
 * writes one back out to a file, a byte array or a caller's stream. Loading runs parseStream,
 * which parses the root headers and records each part's header and body offsets without decoding
 * any body. decodePartBody later reopens the same source, chosen by lastAction, and decodes one
 * part's byte range. Saving builds the root headers, creating a boundary if none is set, then
 * writes each part's headers and encoded body between boundary lines. performAction runs one
 * action at a time, guarded by currentAction under syncObject.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class MimeMessage extends ProtocolSettings {
  /**
   * Shared by all instances and used only by buildHeaders, to add a random hex token to a
   * generated boundary.
   */
  private static Random random = new Random();

  /**
   * decodePartBody and writePartTo each point this codec's inputStream and outputStream at the
   * current source and target, run one codec method, and null both fields again in their finally
   * blocks.
   */
  private MultiFormatCodec transfer = null;
  // Action codes: 0 idle, 1 load file, 2 load data, 3 save file, 4 save data, 5 clear, 6 load stream, 7 save stream.
  private int currentAction = 0;
  /**
   * Set at the end of every action, even one that threw; getData and decodePartBody use it to tell
   * where the loaded message bytes are.
   */
  private int lastAction = 0;
  /**
   * Prefix for the boundary buildHeaders generates; the boundary actually in use is kept on
   * rootPart.
   */
  private String boundary = "boundary";
  /**
   * A value of -1 means no limit, both here in setMaxParts and in the parse loop.
   */
  private int maxParts = 100;
  private boolean dontQuoteBoundary = false;
  private boolean includeHeaders = false;
  private boolean allowBlankLineBeforeHeaders = false;
  /**
   * Raw header bytes that parseHeaders decodes next. Before a load it holds the current root
   * header text; otherwise parseStream fills it with the header block read from the stream, and
   * for each part with the block read after a boundary.
   */
  private byte[] boundaryDelimiter = EMPTY_BYTES;
  /**
   * Copy of rootPart.content taken at load time: the file path bytes for action 1, the message
   * bytes for action 2. decodePartBody reopens the source from it.
   */
  private byte[] data = EMPTY_BYTES;
  /**
   * writeMessage sets this to 1 plus the sum of the part sizes; writePartTo divides by it to share
   * the progress range among parts.
   */
  private long totalLength = 0;
  private int progressPercent = 0;
  private boolean dontFoldHeaders = false;
  private boolean ignoreInvalidQpEncoding = false;
  /**
   * When true, writeMessage writes one CRLF before the first boundary line.
   */
  private boolean emitPreamble = true;
  private String tempFilePath = "";
  private Vector parts = new Vector();
  /**
   * Holds the message-level headers, boundary, content type and charset. Its content doubles as
   * the file path for load file and save file, and as the message bytes for load data and save
   * data.
   */
  private AttachmentBase rootPart = null;
  /**
   * Supplied through loadStream and saveStream; performAction and decodePartBody leave these
   * caller streams open.
   */
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private HeaderProgressListener listener = null;
  private boolean requireVersionHeader = false;
  private boolean autoJapaneseCharset = false;
  private boolean allowMissingBoundary = false;
  private boolean sanitizeFilename = false;
  private String alternateCharsetNames = "";

  /**
   * The reference becomes the header and progress listener only if it implements
   * HeaderProgressListener; otherwise notifyHeader and notifyProgress do nothing. The listener
   * argument goes to the superclass.
   */
  public MimeMessage(Object reference, Object listener) {
    super(listener);

    if (reference instanceof HeaderProgressListener) {
      this.listener = (HeaderProgressListener) reference;
    }

    this.reset();
  }

  /**
   * Restores every option to its default and replaces the codec, the part list and the root part.
   * alternateCharsetNames and listener keep their values.
   */
  private void reset() {
    transfer = new MultiFormatCodec(null, new Object());
    currentAction = 0;
    lastAction = 0;
    boundary = "boundary";
    maxParts = 100;

    dontQuoteBoundary = false;
    includeHeaders = false;

    allowBlankLineBeforeHeaders = false;
    boundaryDelimiter = EMPTY_BYTES;
    data = EMPTY_BYTES;
    totalLength = 0;
    progressPercent = 0;
    dontFoldHeaders = false;
    ignoreInvalidQpEncoding = false;
    emitPreamble = true;
    tempFilePath = "";
    parts = new Vector();
    inputStream = null;
    outputStream = null;
    requireVersionHeader = false;
    autoJapaneseCharset = false;
    allowMissingBoundary = false;
    sanitizeFilename = false;

    rootPart = this.createRootPart();
  }

  public void reset_setting() {
    this.reset();
  }

  public void setDontFoldHeaders(boolean val) {
    dontFoldHeaders = val;
  }

  public boolean getDontFoldHeaders() {
    return dontFoldHeaders;
  }

  public boolean getAutoJapaneseCharset() {
    return autoJapaneseCharset;
  }

  public void setAutoJapaneseCharset(boolean autoJapaneseCharset) {
    this.autoJapaneseCharset = autoJapaneseCharset;
  }

  public boolean getAllowMissingBoundary() {
    return allowMissingBoundary;
  }

  public void setAllowMissingBoundary(boolean allowMissingBoundary) {
    this.allowMissingBoundary = allowMissingBoundary;
  }

  public boolean getSanitizeFilename() {
    return sanitizeFilename;
  }

  public void setSanitizeFilename(boolean sanitizeFilename) {
    this.sanitizeFilename = sanitizeFilename;
  }

  /**
   * For each known name, a name-only entry returns the current value as a string, and an entry
   * with a value assigns it and falls through to return "". FoldHeaders is the inverse of
   * DontFoldHeaders. BodyOffset, PartsOffset and PartsLength are answered only as queries; given a
   * value, they and any unknown name go to the superclass.
   */
  @Override
  protected String processConfigProperty(ConfigEntry setting) throws ProtocolException {
    if (setting.matchesName("TempFilePath")) {
      if (setting.isNameOnly()) {
        return this.getTempFilePath();
      }

      this.setTempFilePath(setting.getValue());
    } else if (setting.matchesName("MaxParts")) {
      if (setting.isNameOnly()) {
        return "" + this.getMaxParts();
      }

      this.setMaxParts(setting.getInteger());
    } else if (setting.matchesName("IncludeHeaders")) {
      if (setting.isNameOnly()) {
        return "" + includeHeaders;
      }

      includeHeaders = setting.getBoolean();
    } else if (setting.matchesName("RequireVersionHeader")) {
      if (setting.isNameOnly()) {
        return "" + requireVersionHeader;
      }

      requireVersionHeader = setting.getBoolean();
    } else if (setting.matchesName("DontFoldHeaders")) {
      if (setting.isNameOnly()) {
        return "" + this.getDontFoldHeaders();
      }

      this.setDontFoldHeaders(setting.getBoolean());
    } else if (setting.matchesName("FoldHeaders")) {
      if (setting.isNameOnly()) {
        return "" + !this.getDontFoldHeaders();
      }

      this.setDontFoldHeaders(!setting.getBoolean());
    } else if (setting.matchesName("DontQuoteBoundary")) {
      if (setting.isNameOnly()) {
        return "" + this.getDontQuoteBoundary();
      }

      this.setDontQuoteBoundary(setting.getBoolean());
    } else if (setting.matchesName("AllowBlankLineBeforeHeaders")) {
      if (setting.isNameOnly()) {
        return "" + this.getAllowBlankLineBeforeHeaders();
      }

      this.setAllowBlankLineBeforeHeaders(setting.getBoolean());
    } else if (setting.matchesName("IgnoreInvalidQPEncoding")) {
      if (setting.isNameOnly()) {
        return "" + ignoreInvalidQpEncoding;
      }

      ignoreInvalidQpEncoding = setting.getBoolean();
    } else if (setting.matchesName("AutoJapaneseCharset")) {
      if (setting.isNameOnly()) {
        return "" + this.getAutoJapaneseCharset();
      }

      this.setAutoJapaneseCharset(setting.getBoolean());
    } else if (setting.matchesName("AllowMissingBoundary")) {
      if (setting.isNameOnly()) {
        return "" + this.getAllowMissingBoundary();
      }

      this.setAllowMissingBoundary(setting.getBoolean());
    } else if (setting.matchesName("SanitizeFilename")) {
      if (setting.isNameOnly()) {
        return "" + this.getSanitizeFilename();
      }

      this.setSanitizeFilename(setting.getBoolean());
    } else if (setting.matchesName("AlternateCharsetNames")) {
      if (setting.isNameOnly()) {
        return alternateCharsetNames;
      }

      // The raw text keeps the "charset:alternate;..." list intact for parseHeaders.
      alternateCharsetNames = setting.getRawValue();
    } else if (setting.matchesName("BodyOffset") && setting.isNameOnly()) {
      return rootPart != null ? "" + rootPart.startOffset : "";
    } else if (setting.matchesName("PartsOffset") && setting.isNameOnly()) {
      // An index outside the part list throws from getPart with code 202; it does not return the
      // empty string.
      AttachmentBase part = this.getPart(setting.getIndex());

      return part != null ? "" + part.savedOffset : "";
    } else {
      if (setting.matchesName("PartsLength") && setting.isNameOnly()) {
        AttachmentBase part = this.getPart(setting.getIndex());

        return part != null ? "" + part.savedLength : "";
      }

      return super.processConfigProperty(setting);
    }

    return "";
  }

  /**
   * Lowering the limit below the current count drops trailing parts: with 5 parts, setMaxParts(3)
   * keeps parts 0 to 2. setMaxParts(0) empties the list, and -1 keeps every part.
   */
  public void setMaxParts(int maxParts) {
    this.maxParts = maxParts;

    if (parts.size() > maxParts && maxParts != -1) {
      parts.setSize(maxParts);
    }
  }

  public int getMaxParts() {
    return maxParts;
  }

  /**
   * Replaces rootPart as well, which drops the root headers, boundary and content. The load cases
   * in performAction therefore save rootPart.content first and put it back afterwards.
   */
  public void removeAllParts() {
    parts.clear();
    rootPart = this.createRootPart();
  }

  public void loadFile() throws ProtocolException {
    startAction(1);
  }

  public void loadData() throws ProtocolException {
    startAction(2);
  }

  /**
   * Both parseStream and decodePartBody rewind this stream. A stream without mark support is
   * accepted only when skip(1) returns 1 and skip(-1) then returns -1, which proves it can move
   * back.
   */
  public void loadStream(InputStream value) throws ProtocolException {
    try {
      if (!value.markSupported() && (value.skip(1) != 1 || value.skip(-1) != -1)) {
        throw new ProtocolException(290, "InputStream must have seeking enabled.");
      }
    } catch (IOException ie) {
      throw new ProtocolException(ie, 290, "InputStream must have seeking enabled.");
    }

    inputStream = value;
    startAction(6);
  }

  public void saveFile() throws ProtocolException {
    startAction(3);
  }

  public void saveData() throws ProtocolException {
    startAction(4);
  }

  public void saveStream(OutputStream value) throws ProtocolException {
    outputStream = value;
    startAction(7);
  }

  public void clearMessage() throws ProtocolException {
    startAction(5);
  }

  public void setTempFilePath(String value) {
    tempFilePath = StringUtil.normalize(value);
  }

  public String getTempFilePath() {
    return tempFilePath;
  }

  public String getBoundary() {
    return rootPart.getBoundary();
  }

  public void setBoundary(String value) throws ProtocolException {
    rootPart.setBoundary(value);
  }

  public String getContentType() {
    return rootPart.getContentType();
  }

  public void setContentType(String value) throws ProtocolException {
    if (value.equals(rootPart.getContentType())) {
      return;
    }

    rootPart.setContentType(value);
  }

  public String getCharset2() {
    return rootPart.getCharset();
  }

  public void setCharset(String value) throws ProtocolException {
    if (value.equals(rootPart.getCharset())) {
      return;
    }

    rootPart.setCharset(value);
  }

  /**
   * After a file or data load, each call decodes the root body range from the loaded source into
   * rootPart.content; any decode failure yields an empty array. After any other action the content
   * is returned as stored, for example the bytes produced by saveData.
   */
  public byte[] getData() {
    if ((lastAction == 2) || (lastAction == 1)) {
      try {
        this.decodePartBody(rootPart, false);
        return rootPart.content;
      } catch (ProtocolException pe) {
        return EMPTY_BYTES;
      }
    }

    return rootPart.content;
  }

  public void setData(byte[] value) throws ProtocolException {
    // Null is stored as an empty array, so later reads of content never see null.
    rootPart.content = (value == null) ? EMPTY_BYTES : value;
  }

  public Vector getHeaders() {
    return rootPart.getHeaders();
  }

  public String getHeaderText() {
    return rootPart.getHeaderText();
  }

  /**
   * Replaces the root headers. Each load action parses this text as the message headers when it is
   * not empty.
   */
  public void setHeaderText(String value) {
    rootPart.loadHeadersFromText(value);
  }

  public boolean getDontQuoteBoundary() {
    return dontQuoteBoundary;
  }

  public void setDontQuoteBoundary(boolean value) {
    dontQuoteBoundary = value;
  }

  public boolean getAllowBlankLineBeforeHeaders() {
    return allowBlankLineBeforeHeaders;
  }

  public void setAllowBlankLineBeforeHeaders(boolean value) {
    allowBlankLineBeforeHeaders = value;
  }

  /**
   * Returns the live vector, so changes to it affect what writeMessage writes.
   */
  public Vector getParts() {
    return parts;
  }

  public AttachmentBase getPart(int partIdx) throws ProtocolException {
    if ((partIdx < 0) || (partIdx >= parts.size())) {
      throw new ProtocolException(202, "MIMEPart index was outside the bounds of the array.");
    }

    return (AttachmentBase) parts.get(partIdx);
  }

  public void setPartContentId(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).setContentId(value);
  }

  public void setPartContentType(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).setContentType(value);
  }

  public void setPartCharset(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).setCharset(value);
  }

  public void setPartDisposition(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).setDisposition(value);
  }

  public void setPartEncoding(int partIdx, int value) throws ProtocolException {
    this.getPart(partIdx).setEncodingIndex(value);
  }

  /**
   * The parameter named partIdx is the part object itself. The source is reopened according to
   * lastAction and limited to the part's startOffset and contentLength. The bytes are decoded by
   * encoding index: 1 quoted-printable, 2 base64, 5 uuencode, and anything else is copied
   * unchanged in 64 KB chunks. The result goes to a temporary file when attachFile is true,
   * otherwise into part.content.
   */
  public void decodePartBody(AttachmentBase partIdx, boolean attachFile) throws ProtocolException {
    String tempPath = "";
    int mark = 0;

    try {
      InputStream inputStream = null;
      boolean keepOpen = false;

      switch (lastAction) {
        case 1: {
          // For a file load, data holds the path bytes, which are decoded with the same charset
          // pair that performAction used.
          tempPath = charsetConverter.getCharsetPair().length() > 0 ? StringUtil.decodeCharset(data, charsetConverter.getCharsetPair()) : StringUtil.bytesToString(data);

          try {
            inputStream = new BufferedInputStream(new FileInputStream(tempPath));
          } catch (IOException ioe) {
            throw new ProtocolException(303, "Could not open file \"" + StringUtil.bytesToString(rootPart.content) + "\".");
          }

          keepOpen = true;
          mark = 0;
        }
        break;

        case 2: {
          inputStream = new ByteArrayInputStream(data);
          keepOpen = true;
          mark = 0;
        }
        break;

        // Records the current position so the finally block can return to it. A stream without
        // mark support stores its available() count; a markable stream is marked instead.
        case 6:
          inputStream = this.inputStream;
          keepOpen = false;

          try {
            if (!inputStream.markSupported()) {
              mark = inputStream.available();
            } else {
              inputStream.mark(inputStream.available() + 1);
              mark = 0;
            }
          } catch (IOException ie) {
            mark = 0;
          }
        break;

        default:
          inputStream = null;
          keepOpen = true;
          mark = 0;
      }

      transfer.inputStream = new RangeInputStream(inputStream, partIdx.startOffset, partIdx.contentLength, keepOpen);
      File tempFile = null;

      if (attachFile) {
        try {
          // The temporary file comes from the TempFilePath setting.
          tempFile = networkFactory.getFileByName(tempFilePath);
          transfer.outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
        } catch (IOException ioe) {
          throw new ProtocolException(306, "Could not create temporary file.");
        }
      } else {
        transfer.outputStream = new ByteArrayOutputStream();
      }

      try {
        switch (partIdx.getEncodingIndex()) {
          case 1:
            transfer.decodeQuotedPrintableStream(ignoreInvalidQpEncoding);
            break;

          case 2:
            transfer.decodeBase64();
            break;

          case 5:
            transfer.parseUuHeader();
            transfer.decodeUu();
            break;

          default: {
            byte[] output = new byte[1024 * 64];
            int bytesRead = 0;

            while ((bytesRead = transfer.inputStream.read(output)) > 0) {
              transfer.outputStream.write(output, 0, bytesRead);
            }
          }
        }
      } catch (IOException ioe) {
        throw new ProtocolException(304, "Could not write to file.");
      }

      if (attachFile) {
        partIdx.setFilePath(tempFile.getAbsolutePath());
      } else {
        partIdx.content = ((ByteArrayOutputStream) transfer.outputStream).toByteArray();
      }
    } finally {
      // Closes the range stream for every source except the caller's stream of action 6. The
      // output stream is always closed, which completes the temporary file.
      if ((transfer.inputStream != null) && (6 != lastAction)) {
        try {
          transfer.inputStream.close();
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      if (transfer.outputStream != null) {
        try {
          transfer.outputStream.close();
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      // Rewind the caller's stream to where it was before decoding.
      if (6 == lastAction && inputStream != null) {
        try {
          if (!inputStream.markSupported()) {
            // Moves back by the amount read. For example, if mark was 500 and available() is now
            // 300, skip(-200) returns 200 bytes to where decoding began.
            inputStream.skip(inputStream.available() - mark);
          } else {
            inputStream.reset();
          }
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      // Clearing both fields leaves the shared codec holding no stream between calls.
      transfer.inputStream = null;
      transfer.outputStream = null;
    }
  }

  public void setPartFilePath(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).setFilePath(value);
  }

  public byte[] getPartBody(int partIdx) throws ProtocolException {
    return this.getPart(partIdx).getContent();
  }

  public void setPartBodyBytes(int partIdx, byte[] value) throws ProtocolException {
    this.getPart(partIdx).setContent(value);
  }

  public void setPartHeaders(int partIdx, String value) throws ProtocolException {
    this.getPart(partIdx).loadHeadersFromText(value);
  }

  public int getPartSize(int partIdx) {
    return this.getPart(partIdx).getSize();
  }

  public void truncateParts(int partIdx) throws ProtocolException {
    if ((partIdx < 0) && (partIdx >= maxParts)) {
      throw new ProtocolException(280, "Invalid PartIdx index.");
    }

    parts.setSize(partIdx);
  }

  /**
   * Parses the root headers, then splits the body on "--" plus the boundary, filling in offsets
   * and lengths for the root and for each part. Finally it rewinds the caller's stream so the
   * offsets can be used later.
   */
  void parseStream(InputStream inputStream, long byteCount) throws ProtocolException {
    // Progress runs from 0 to 100 over byteCount bytes. The first delimiter is the blank line that
    // ends a header block.
    ProgressInputStream pis = new ProgressInputStream(inputStream, byteCount, 0, 100, this, syncObject);
    BoundaryInputStream bis = new BoundaryInputStream(pis, DOUBLE_CRLF_BYTES);

    if (inputStream.markSupported()) {
      try {
        inputStream.mark(inputStream.available() + 1);
      } catch (IOException ioe) {
        throw new ProtocolException(ioe);
      }
    }

    // If no root header text was preset, the header block is read up to the blank line and a CRLF
    // is added to end its last line. Otherwise the preset text is parsed and nothing is read here,
    // so the stream is taken to start with the body.
    if (boundaryDelimiter.length == 0) {
      ByteBuilder sb = new ByteBuilder();

      sb.set(bis.readAll());
      sb.append(CRLF_BYTES);
      boundaryDelimiter = sb.toArray();
    }

    this.parseHeaders(rootPart);

    // The MIME-Version value has its first parenthesized comment removed and is trimmed; it must
    // then equal "1.0". For example, "1.0 (generated)" passes. A missing header leaves "" and
    // throws code 281.
    if (requireVersionHeader) {
      Vector headers = rootPart.getHeaders();
      String headerValue = "";

      for (int index = 0; index < headers.size(); ++index) {
        HeaderField header = (HeaderField) headers.elementAt(index);

        if (header.matchesName("MIME-Version")) {
          headerValue = PatternWrapper.replaceFirstMatch(header.getValue(), "(\\([^\\)]*\\))", "").trim();
          break;
        }
      }

      if (!headerValue.equals("1.0")) {
        throw new ProtocolException(281, "Unknown MIME Version.");
      }
    }

    rootPart.startOffset = bis.getPosition();
    rootPart.savedOffset = bis.getPosition();

    // Multipart body: the preamble is read up to the first "--" plus boundary delimiter.
    if (this.getBoundary().length() != 0) {
      bis.setCheckDelimiter(true);
      bis.setBoundary(StringUtil.toBytes("--" + this.getBoundary()));
      bis.readString(charsetConverter);

      // Gives the preamble length. With boundary "abc", a start of 100 and a position of 110 after
      // "--abc", the result is 110 - 100 - 5 = 5 bytes.
      rootPart.contentLength = (bis.getPosition() - rootPart.startOffset) - (this.getBoundary().length() + 2);

      String boundary = "--" + this.getBoundary();
      // Two bytes more than the delimiter string: 7 for boundary "abc", while the preamble
      // calculation above subtracts only 5.
      int boundaryLength = boundary.length() + 2;

      // Ends at the limit, at a closing "--" right after a delimiter, or when no further boundary
      // is found.
      while ((maxParts == -1) || (parts.size() < maxParts)) {
        bis.setCheckDelimiter(false);
        bis.setBoundary(DOUBLE_CRLF_BYTES);

        long partStart = bis.getPosition();
        byte[] data = bis.readAll();

        // With AllowBlankLineBeforeHeaders, an empty block is skipped and the next one read. If
        // that block is neither a closing "--" nor CRLF-led, it is given a leading CRLF so the
        // check below handles it like a normal header block.
        if ((data.length == 0) && this.getAllowBlankLineBeforeHeaders()) {
          data = bis.readAll();

          if ((data.length > 0) && !ByteBuilder.startsWith(data, StringUtil.toBytes("--")) && !ByteBuilder.startsWith(data, CRLF_BYTES)) {
            ByteBuilder sb = new ByteBuilder(CRLF_BYTES);

            sb.append(data);
            data = sb.toArray();
          }
        }

        if (ByteBuilder.startsWith(data, StringUtil.toBytes("--"))) {
          break;
        }

        AttachmentBase part = this.createPart();

        // A leading CRLF is the line end after the delimiter. It is removed, and partStart moves
        // past those 2 bytes so savedOffset points at the first header. Without it the part is
        // given no header text.
        if (ByteBuilder.startsWith(data, CRLF_BYTES)) {
          ByteBuilder sb = new ByteBuilder();

          sb.set(data, 2, data.length - 2);
          sb.append(CRLF_BYTES);
          partStart += 2;
          boundaryDelimiter = sb.toArray();
        } else {
          boundaryDelimiter = EMPTY_BYTES;
        }

        this.parseHeaders(part);

        // savedOffset marks where the part's headers begin; startOffset marks where its body
        // begins, after the blank line.
        part.savedOffset = partStart;
        part.startOffset = bis.getPosition();

        bis.setCheckDelimiter(true);
        bis.setBoundary(StringUtil.toBytes(boundary));

        // If the end of the data comes before another delimiter, AllowMissingBoundary turns
        // everything left into the last part and stops. Otherwise the load fails with code 282.
        if (!bis.skipToBoundary()) {
          if (!this.getAllowMissingBoundary()) {
            throw new ProtocolException(282, "No MIME-boundary found.");
          }
          part.contentLength = bis.getPosition() - part.startOffset;
          part.savedLength = bis.getPosition() - part.savedOffset;
          this.addPart(part);

          break;
        }
        // Lengths exclude the delimiter. For example, startOffset 200, position 260 and
        // boundaryLength 7 give contentLength 53.
        part.contentLength = (bis.getPosition() - part.startOffset) - boundaryLength;
        part.savedLength = (bis.getPosition() - part.savedOffset) - boundaryLength;

        this.addPart(part);
      }
    } else {
      // With no boundary, everything after the headers is the root body, and rootPart itself
      // becomes the only entry in parts, at index 0.
      rootPart.contentLength = byteCount - rootPart.startOffset;
      rootPart.savedLength = byteCount - rootPart.savedOffset;

      parts.add(rootPart);
    }

    // Without mark support, the stream is moved back by every byte the boundary reader fetched.
    try {
      if (inputStream.markSupported()) {
        inputStream.reset();
      } else {
        inputStream.skip(-bis.getTotalFetched());
      }
    } catch (IOException ioe) {
      throw new ProtocolException(ioe);
    }
  }

  /**
   * Protected factory methods, so a subclass can supply its own part type for the root and for
   * each part.
   */
  protected AttachmentBase createRootPart() {
    return new AttachmentBase(false, this);
  }

  protected AttachmentBase createPart() {
    return new AttachmentBase(false, this);
  }

  /**
   * For the root, a boundary is generated when none is set, the content type defaults to
   * multipart/mixed, and MIME-Version 1.0 is inserted first if absent. This changes the root's own
   * header list, so a second save does not add it twice. Header lines are folded at width 70
   * unless DontFoldHeaders is set. Each line ends in CRLF, and the blank line after the block is
   * left to writeMessage.
   */
  private String buildHeaders(AttachmentBase part) throws ProtocolException {
    if (part == rootPart && this.getBoundary().length() == 0) {
      this.setBoundary(boundary + StringUtil.formatRandomToken(StringUtil.padLeft(1, StringUtil.toHexString(random.nextInt()))));
    }

    if ((part == rootPart) && part.getContentType().equals("")) {
      part.setContentType("multipart/mixed");
    }

    StringBuffer headers = new StringBuffer();
    Vector headerFields = part.getHeaders();

    if (part == rootPart) {
      Vector rootHeaders = part.getHeaders();

      if (!MimeHeaders.containsName(rootHeaders, "MIME-Version")) {
        rootHeaders.insertElementAt(new HeaderField("MIME-Version", "1.0"), 0);
      }
    }

    for (int index = 0; index < headerFields.size(); index++) {
      HeaderField hf = (HeaderField) headerFields.elementAt(index);
      String name = hf.getName() + ": ";

      if (!dontFoldHeaders) {
        headers.append(charsetConverter.encodeWithCharset(name, hf.getValue(), 70));
      } else {
        headers.append(charsetConverter.encodeWithCharset(name, hf.getValue(), Integer.MAX_VALUE));
      }

      headers.append("\r\n");
    }

    return headers.toString();
  }

  /**
   * Decodes boundaryDelimiter as header text, decodes each encoded header value, and fires one
   * header event per field before loading the fields into the part.
   */
  private void parseHeaders(AttachmentBase part) {
    String data = charsetConverter.decode(boundaryDelimiter);
    Vector headers = new Vector();

    MimeHeaders.parseInto(headers, data);

    for (int index = 0; index < headers.size(); index++) {
      HeaderField hf = (HeaderField) headers.elementAt(index);

      hf.setValue(charsetConverter.decodeHeader(hf.getValue()));
    }

    // Header events for the root report -1. Other parts report parts.size(), the index the part
    // being parsed gets when it is added.
    int newPartIdx = parts.size();

    if (part == rootPart) {
      newPartIdx = -1;
    }

    for (int index = 0; index < headers.size(); index++) {
      HeaderField hf = (HeaderField) headers.elementAt(index);

      this.notifyHeader(newPartIdx, hf.getName(), StringUtil.toBytes(hf.getValue()));
    }

    part.loadHeaders(headers, true, part == rootPart);

    String charset = part.getCharset();

    // Entries look like "charset:alternate", separated by ';'.
    if ((alternateCharsetNames.length() > 0) && (charset.length() > 0) && alternateCharsetNames.toLowerCase().contains(charset.toLowerCase() + ":")) {
      String[] charsets = StringUtil.split(alternateCharsetNames, ";", true);

      for (int index = 0; index < charsets.length; index++) {
        if (charsets[index].toLowerCase().startsWith(charset.toLowerCase() + ":")) {
          part.setCharset(StringUtil.dropFirst(charsets[index], charset.length() + 1));
        }
      }
    }
  }

  private void writePart(OutputStream outputStream, int partIdx) throws ProtocolException {
    this.writePartTo(outputStream, this.getPart(partIdx));
  }

  /**
   * The body is read from the part's input stream if it has one, else from its file path, else
   * from its content bytes. The part's share of the progress range is partSize*100/totalLength,
   * computed in long arithmetic. With parts of 400 and 600 bytes, totalLength is 1001, so progress
   * moves 0 to 39, then 39 to 98. Encoding 1 is quoted-printable, 2 is base64, and any other index
   * is copied unchanged.
   */
  private void writePartTo(OutputStream outputStream, AttachmentBase part) throws ProtocolException {
    try {
      InputStream partInput = null;

      if (part.getInputStream() != null) {
        partInput = part.getInputStream();
      } else if (!StringUtil.isNullOrEmpty(part.getFilePath())) {
        try {
          partInput = new BufferedInputStream(new FileInputStream(part.getFilePath()));
        } catch (IOException ioe) {
          throw new ProtocolException(4, "Could not open file \"" + part.getFilePath() + "\" for read.");
        }
      } else {
        partInput = new ByteArrayInputStream(part.content);
      }

      int partSize = part.getSize();
      int percentage = (int) ((partSize * 100L) / totalLength);

      transfer.inputStream = new ProgressInputStream(partInput, partSize, progressPercent, progressPercent + percentage, this, syncObject);
      transfer.outputStream = outputStream;
      progressPercent += percentage;

      try {
        switch (part.getEncodingIndex()) {
          case 1:
            transfer.encodeQuotedPrintable();
            break;

          case 2:
            transfer.encodeBase64();
            break;

          default: {
            byte[] output = new byte[20000];
            int bytesRead = 0;

            while ((bytesRead = transfer.inputStream.read(output)) > 0) {
              transfer.outputStream.write(output, 0, bytesRead);
            }

            break;
          }
        }
      } catch (IOException ioe) {
        throw new ProtocolException(304, "Could not write to file.");
      }
    } finally {
      // Closes only the part's input, including a stream the part supplied; the message output
      // stays open for the writes that follow.
      if (transfer.inputStream != null) {
        try {
          transfer.inputStream.close();
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      transfer.inputStream = null;
      transfer.outputStream = null;
    }
  }

  void setEmitPreamble(boolean value) {
    emitPreamble = value;
  }

  private static void writeBytes(OutputStream outputStream, byte[] buffer) throws ProtocolException {
    MimeMessage.writeBytesRange(outputStream, buffer, 0, buffer.length);
  }

  /**
   * Any exception from the write is reported as code 304.
   */
  private static void writeBytesRange(OutputStream outputStream, byte[] buffer, int offset, int length) throws ProtocolException {
    try {
      outputStream.write(buffer, offset, length);
    } catch (Exception ex) {
      throw new ProtocolException(ex, 304, "Could not write to file.");
    }
  }

  /**
   * Layout: optional root headers, then, if there are parts, an optional CRLF and "--boundary".
   * Each part adds CRLF, its headers, a blank-line CRLF, its body, CRLF and "--boundary". The
   * final "--\r\n" turns the last line into the closing delimiter. buildHeaders runs even when the
   * headers are not written, because it also sets the boundary used below.
   */
  private void writeMessage(OutputStream outputStream) throws ProtocolException {
    String headers = this.buildHeaders(rootPart);

    if (this.includeHeaders) {
      MimeMessage.writeBytes(outputStream, StringUtil.toBytes(headers));
    }

    if (parts.size() > 0) {
      if (emitPreamble) {
        MimeMessage.writeBytes(outputStream, CRLF_BYTES);
      }

      byte[] boundaryHeader = StringUtil.toBytes("--" + this.getBoundary());

      MimeMessage.writeBytes(outputStream, boundaryHeader);
      progressPercent = 0;
      // Starting at 1 keeps the divisor in writePartTo above zero when every part is empty.
      totalLength = 1;

      for (int partIdx = 0; partIdx < parts.size(); partIdx++) {
        totalLength += this.getPartSize(partIdx);
      }

      for (int partIdx = 0; partIdx < parts.size(); partIdx++) {
        AttachmentBase part = this.getPart(partIdx);

        MimeMessage.writeBytes(outputStream, CRLF_BYTES);
        MimeMessage.writeBytes(outputStream, StringUtil.toBytes(this.buildHeaders(part)));
        MimeMessage.writeBytes(outputStream, CRLF_BYTES);
        this.writePart(outputStream, partIdx);
        MimeMessage.writeBytes(outputStream, CRLF_BYTES);
        MimeMessage.writeBytes(outputStream, boundaryHeader);
      }

      MimeMessage.writeBytes(outputStream, StringUtil.toBytes("--\r\n"));
    }
  }

  public void startAction(int value) throws ProtocolException {
    this.performAction(value);
  }

  /**
   * Each load saves rootPart.content into data, puts the current header text into
   * boundaryDelimiter, replaces the root with removeAllParts, and then restores the content so
   * later decoding can find the source. An IOException is reported as code 303. currentAction is
   * cleared in finally, so a failed action does not leave the object busy.
   */
  private void performAction(int value) throws ProtocolException {
    synchronized (syncObject) {
      if (currentAction != 0) {
        throw new ProtocolException(284, "Busy performing current action.");
      }

      currentAction = value;
    }

    InputStream inputStream = null;
    OutputStream outputStream = null;

    try {
      String filePath = "";

      switch (value) {
        case 1: { // load file
          data = rootPart.content;

          if (charsetConverter.getCharsetPair().length() > 0) {
            boundaryDelimiter = StringUtil.encodeCharset(this.getHeaderText(), charsetConverter.getCharsetPair());
            filePath = StringUtil.decodeCharset(data, charsetConverter.getCharsetPair());
          } else {
            boundaryDelimiter = StringUtil.toBytes(this.getHeaderText());
            filePath = StringUtil.bytesToString(data);
          }

          inputStream = new BufferedInputStream(new FileInputStream(filePath));
          this.removeAllParts();
          rootPart.content = data;
          // The byte count used for progress is the file's length on disk.
          this.parseStream(inputStream, new File(filePath).length());
        }
        break;

        case 2: { // load data
          data = rootPart.content;

          if (charsetConverter.getCharsetPair().length() > 0) {
            boundaryDelimiter = StringUtil.encodeCharset(this.getHeaderText(), charsetConverter.getCharsetPair());
          } else {
            boundaryDelimiter = StringUtil.toBytes(this.getHeaderText());
          }

          inputStream = new ByteArrayInputStream(rootPart.content);
          this.removeAllParts();
          rootPart.content = data;
          this.parseStream(inputStream, data.length);
        }
        break;

        case 3: { // save file
          // The output path is the root content bytes turned into a string.
          outputStream = new BufferedOutputStream(new FileOutputStream(StringUtil.bytesToString(rootPart.content)));
          this.writeMessage(outputStream);
        }
        break;

        case 4: { // save data
          outputStream = new ByteArrayOutputStream();
          this.writeMessage(outputStream);

          // The written message replaces the root content, which getData then returns as is.
          rootPart.content = ((ByteArrayOutputStream) outputStream).toByteArray();
        }
        break;

        case 7: { // save stream
          outputStream = this.outputStream;
          this.writeMessage(outputStream);
          // The caller's stream is flushed here; the finally block does not close it.
          outputStream.flush();
        }
        break;

        case 6: { // load stream
          data = rootPart.content;

          if (charsetConverter.getCharsetPair().length() > 0) {
            boundaryDelimiter = StringUtil.encodeCharset(this.getHeaderText(), charsetConverter.getCharsetPair());
          } else {
            boundaryDelimiter = StringUtil.toBytes(this.getHeaderText());
          }

          inputStream = this.inputStream;
          this.removeAllParts();
          rootPart.content = data;
          // The byte count is whatever available() reports at this point.
          this.parseStream(inputStream, inputStream.available());
        }
        break;

        case 5: // clear
          // Removes every part and the root headers; after this, getData returns the root content
          // without decoding.
          this.removeAllParts();
      }
    } catch (IOException ioe) {
      throw new ProtocolException(303, "Could not open file.");
    } finally {
      // The caller's streams for actions 6 and 7 are not closed here.
      if ((inputStream != null) && (6 != value)) {
        try {
          inputStream.close();
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      if ((outputStream != null) && (7 != value)) {
        try {
          outputStream.close();
        } catch (IOException ioe) {
          // Do nothing.
        }
      }

      lastAction = value;
      currentAction = 0;
    }
  }

  /**
   * Root headers are reported with type -1; part headers with the index the part will get.
   */
  public void notifyHeader(int headerType, String document_id, byte[] einfo) {
    if (this.listener != null) {
      this.listener.fireHeader(headerType, document_id, einfo);
    }
  }

  public void notifyProgress(int percentage) {
    if (this.listener != null) {
      this.listener.fireProgress(percentage);
    }
  }

  /**
   * The maxParts limit is not checked here; parseStream checks it before each part.
   */
  public void addPart(AttachmentBase newPart) {
    parts.add(newPart);
  }
}
