/*
 * Builds and sends HTTP requests, including multipart form-data uploads assembled from form and
 * file variables kept in two Vectors. submit and uploadTo run action 1, which turns the variables
 * into MIME parts and posts them through a temporary file. reset runs action 2, which clears the
 * variables. Only one such action may run at a time: currentAction is checked and set under
 * syncObject and is cleared in a finally block that also disconnects. Client events are passed on
 * to the owner when the owner implements ConnectionListener2.
 */
package QuabeTix;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

public class HttpRequest extends HttpClient {

  /**
   * 0 means idle; any other value is the action in progress and makes a second submit or reset
   * fail with error 532.
   */
  private int currentAction = 0;
  private Vector fileVars = new Vector();
  private Vector formVars = new Vector();
  /**
   * Stays null unless the owner implements ConnectionListener2; every forwarding method checks it
   * first.
   */
  private ConnectionListener2 listener;
  protected MimeMessage mimeMessage;

  public HttpRequest(Object aOwner, Object aSettings) {
    super(aOwner, aSettings);
    if (aOwner instanceof ConnectionListener2) {
      listener = (ConnectionListener2) aOwner;
    }
    mimeMessage = new MimeMessage(null, aSettings);
    mimeMessage.setEmitPreamble(false);
    mimeMessage.setMaxParts(-1);
  }

  @Override
  protected void resetFields() {
    if (mimeMessage != null) {
      mimeMessage.reset_setting();
    }
    super.resetFields();
  }

  @Override
  protected String processConfigProperty(final ConfigEntry r) throws ProtocolException {
    if (r.matchesName("DontFoldHeaders")) {
      return mimeMessage.processConfigProperty(r);
    } else if (r.matchesName("FoldHeaders")) {
      if (r.isNameOnly()) {
        // FoldHeaders is the inverse of the MIME message's DontFoldHeaders flag.
        return "" + !mimeMessage.getDontFoldHeaders();
      }
      mimeMessage.setDontFoldHeaders(!r.getBoolean());
    } else if (r.matchesName("FileVarContentTransferEncoding")) {
      int varIndex = r.getIndex();
      if (r.isNameOnly()) {
        // Throws error 202 for an index outside the file list and creates an empty part in a null
        // slot.
        FormDataPart fdp = getFileVar(varIndex);
        return fdp.getTransferEncoding();
      }
      FormDataPart fdp = getFileVar(varIndex);
      fdp.setTransferEncoding(r.getValue());
    } else if (r.matchesName("HTTPMethod")) {
      if (r.isNameOnly()) {
        String p = getHttpMethod();
        // An empty HTTP method is reported as POST, because submit always performs action 2.
        if (p.length() == 0) {
          return "POST";
        }
        return p;
      }
      setHttpMethod(r.getValue());
    } else {
      return super.processConfigProperty(r);
    }
    return "";
  }

  public void addFileVar(final String aName, final String aContent) throws ProtocolException {
    fileVars.add(new FormDataPart(aName, aContent, (InputStream) null, (byte[]) null));
  }

  public void addFormVar(final String aName, final String aContent) throws ProtocolException {
    formVars.add(new FormDataPart2(aName, aContent));
  }

  @Override
  public void interrupt() throws ProtocolException {
    // Action 0 bypasses the busy check, so an interrupt can reach a request that is still running.
    runAction(0);
  }

  @Override
  public void reset() throws ProtocolException {
    runAction(2);
  }

  public void submit() throws ProtocolException {
    runAction(1);
  }

  public void uploadTo(final String aUrl) throws ProtocolException {
    setRequestUrl(aUrl);
    runAction(1);
  }

  public FormDataPart2 getFormVar(final int aIndex) throws ProtocolException {
    ensureFormVar(aIndex);
    return (FormDataPart2) formVars.elementAt(aIndex);
  }

  /**
   * A slot inside the range may be null after setFormVarCount enlarged the Vector; it is filled
   * lazily. For example, setFormVarCount(3) on an empty list leaves three nulls, and getFormVar(1)
   * then creates a part at index 1.
   */
  void ensureFormVar(final int aIndex) throws ProtocolException {
    if ((aIndex >= 0) && (aIndex < formVars.size())) {
      FormDataPart2 r = (FormDataPart2) formVars.elementAt(aIndex);
      if (r == null) {
        formVars.setElementAt(new FormDataPart2(), aIndex);
      }
    } else {
      throw new ProtocolException(202, "Invalid FormVarIndex.");
    }
  }

  public Vector getFormVars() {
    return formVars;
  }

  public int getFormVarCount() {
    return formVars.size();
  }

  /**
   * Vector.setSize drops entries beyond aCount or pads with nulls.
   */
  public void setFormVarCount(final int aCount) throws ProtocolException {
    if (aCount >= 0) {
      formVars.setSize(aCount);
    } else {
      throw new ProtocolException(202, "Invalid FormVarCount.");
    }
  }

  public FormDataPart getFileVar(final int aIndex) throws ProtocolException {
    ensureFileVar(aIndex);
    return (FormDataPart) fileVars.elementAt(aIndex);
  }

  void ensureFileVar(final int aIndex) throws ProtocolException {
    if ((aIndex >= 0) && (aIndex < fileVars.size())) {
      FormDataPart fdp = (FormDataPart) fileVars.elementAt(aIndex);
      if (fdp == null) {
        fileVars.setElementAt(new FormDataPart(), aIndex);
      }
    } else {
      throw new ProtocolException(202, "Invalid FileVarIndex.");
    }
  }

  public Vector getFileVars() {
    return fileVars;
  }

  public int getFileVarCount() {
    return fileVars.size();
  }

  /**
   * Only grows the list with empty parts; a count below the current size leaves it unchanged.
   */
  private void ensureFileVarCount(final int aCount) throws ProtocolException {
    if (aCount >= 0) {
      if (aCount > fileVars.size()) {
        for (int i = fileVars.size(); i < aCount; i++) {
          fileVars.add(new FormDataPart());
        }
      }
    } else {
      throw new ProtocolException(202, "Invalid FileVarCount.");
    }
  }

  @Override
  public void get(final String url) throws ProtocolException {
    setRequestUrl(url);
    // The perform codes used here are 1 for GET, 3 for HEAD, 2 for POST, 4 for reset and 6 for
    // DELETE.
    super.perform(1);
  }

  @Override
  public void head(final String url) throws ProtocolException {
    setRequestUrl(url);
    super.perform(3);
  }

  @Override
  public void post(final String url) throws ProtocolException {
    setRequestUrl(url);
    super.perform(2);
  }

  @Override
  public void delete(final String url) throws ProtocolException {
    setRequestUrl(url);
    super.perform(6);
  }

  private void runAction(final int aAction) throws ProtocolException {
    if (aAction == 0) {
      super.interrupt();
      return;
    }
    // Checking and setting currentAction under one lock lets only one caller claim the action.
    synchronized (syncObject) {
      if (currentAction != 0) {
        throw new ProtocolException(532, "Busy performing current action.");
      }
      currentAction = aAction;
    }
    File tempFile = null;
    try {
      switch (aAction) {
        default:
          break;
        case 2:
          // File variables are cleared with setSize because setFormVarCount only handles the form
          // list.
          setFormVarCount(0);
          fileVars.setSize(0);
          super.perform(4);
          break;
        case 1:
          mimeMessage.startAction(5);
          int nFormVars = getFormVarCount();
          int nFileVars = getFileVarCount();
          Vector parts = mimeMessage.getParts();
          for (int i = 0; i < nFormVars; i++) {
            FormDataPart2 param = getFormVar(i);
            // Form values are converted with the client's charset before becoming MIME parts.
            param.setContent(StringUtil.encodeCharset(param.getValue(), charsetConverter.getCharset()));
            if (param.isTextual()) {
              param.inferTypeFromName("");
            }
            param.setEncodingIndex(0);
            param.encoding = "";
            parts.add(param);
          }
          for (int i = 0; i < nFileVars; i++) {
            FormDataPart param = getFileVar(i);
            if (param.getContentType().length() == 0) {
              param.setContentType("application/octet-stream");
            }
            // With no transfer encoding set, the part gets encoding index 4; otherwise the given
            // encoding is used as is.
            if (param.getTransferEncoding().length() == 0) {
              param.setEncodingIndex(4);
              param.encoding = "";
            } else {
              param.encoding = param.getTransferEncoding();
            }
            parts.add(param);
          }
          // A body is built only when there is at least one variable. The path from the network
          // factory is handed to the MIME message, action 3 is run on the message, and the
          // boundary it reports goes into the Content-Type header. With no variables the POST goes
          // out without a body set here.
          if (nFormVars + nFileVars > 0) {
            tempFile = networkFactory.getFileByName(System.getProperty("java.io.tmpdir"));
            mimeMessage.setData(StringUtil.toBytes(tempFile.getAbsolutePath()));
            mimeMessage.startAction(3);
            setContentType("multipart/form-data; boundary=\"" + mimeMessage.getBoundary() + "\"");
            setAttachedFile(tempFile.toString());
          }
          super.perform(2);
      }
    } finally {
      // A failed delete is recorded through setError rather than thrown, so cleanup continues.
      if (tempFile != null) {
        try {
          tempFile.delete();
        } catch (Exception e2) {
          setError(new ProtocolException(304, "Could not delete temporary file \"" + tempFile.getName() + "\"."));
        }
      }
      // A ProtocolException from disconnect is swallowed. The inner finally always clears
      // currentAction and wakes threads waiting on syncObject, even if disconnect fails.
      synchronized (syncObject) {
        try {
          if (isConnected()) {
            try {
              disconnect();
            } catch (ProtocolException e2) {
            }
          }
        } finally {
          currentAction = 0;
          NetworkUtils.notifyAllWaiters(syncObject);
        }
      }
    }
  }

  @Override
  public void fireConnectedEvent(final int aStatusCode, final String aDescription) {
    if (listener != null) {
      listener.fireConnected(aStatusCode, aDescription);
    }
  }

  @Override
  public void fireConnectionStatusEvent(final String aDomain, final int aMulti, final String aService, final String aDesc) {
    if (listener != null) {
      listener.fireConnectionStatus(aDomain, aMulti, aService);
    }
  }

  @Override
  public void notifyRedirect(final String aLocationUrl, final boolean[] aCancel) {
    if (listener != null) {
      listener.fireRedirect(aLocationUrl, aCancel);
    }
  }

  @Override
  public void fireDisconnectedEvent(final int aStatusCode, final String aDescription) {
    // The superclass handles the disconnect before the listener hears of it.
    super.fireDisconnectedEvent(aStatusCode, aDescription);
    if (listener != null) {
      listener.fireDisconnected(aStatusCode, aDescription);
    }
  }

  @Override
  public void onError(final int aErrorCode, final String aDescription) {
    if (listener != null) {
      listener.fireError(aErrorCode, aDescription);
    }
  }

  @Override
  public void notifyHeader(final String aField, final String aValue) {
    if (listener != null) {
      listener.fireHeader(aField, aValue);
    }
  }

  @Override
  public void notifySetCookie(final String aName, final String aValue, final String aPath,
      final String aDomain, final String aExpire, final boolean aSecure) {
    if (listener != null) {
      listener.fireSetCookie(aName, aValue, aPath, aDomain, aExpire, aSecure);
    }
  }

  /**
   * Direction 0 is the upload, reported as percentages: 0 here, the running percent in
   * notifyTransfer and 100 in onLength. Other directions map to start, transfer and end events.
   */
  @Override
  public void onProgress(final int aDirection) {
    if (listener != null) {
      if (aDirection == 0) {
        listener.fireUploadProgress(0);
      } else {
        listener.fireStartTransfer(aDirection);
      }
    }
  }

  @Override
  public void notifyTransfer(final int aDirection, final long aBytesTransferred, final int percent, final byte[] aText) {
    if (listener != null) {
      if (aDirection == 0) {
        listener.fireUploadProgress(percent);
      } else {
        listener.fireTransfer(aDirection, aBytesTransferred, percent, aText);
      }
    }
  }

  @Override
  public void onLength(final int aDirection) {
    if (listener != null) {
      if (aDirection == 0) {
        listener.fireUploadProgress(100);
      } else {
        listener.fireEndTransfer(aDirection);
      }
    }
  }

  @Override
  public void onLog(final int xLevel, final String xFunc, final String xMessage) {
    if (listener != null) {
      listener.fireLog(xLevel, xFunc, xMessage);
    }
  }

  @Override
  public void notifyStatus(final String aHttpVersion, final int aStatusCode, final String aReason) {
    if (listener != null) {
      listener.fireStatus(aHttpVersion, aStatusCode, aReason);
    }
  }
}
