package QuabeTix;

import java.io.File;
import java.util.Vector;

/**
 * Builds form submissions from form and file variables. Only one action runs at a time, and it is
 * guarded by lock and currentAction.
 */
public class HttpRequest extends HttpClient {

  private int currentAction = 0;
  private Vector fileVars = new Vector();
  private Vector formVars = new Vector();
  private ConnectionListener2 listener;
  protected MimeMessage mimeMessage;

  public HttpRequest(Object aOwner, Object aSettings) {
    super(aOwner, aSettings);
    if (aOwner instanceof ConnectionListener2) {
      listener = (ConnectionListener2) aOwner;
    }
    mimeMessage = new MimeMessage(null, aSettings);
    mimeMessage.setEmitPreamble(false);
    mimeMessage.checkJdkSupported(-1);
  }

  @Override
  public void resetState(final boolean aClearAll) {
    if (mimeMessage != null) {
      mimeMessage.resetMessage();
    }
    super.resetState(aClearAll);
  }

  @Override
  protected String config(final ConfigEntry r) throws ProtocolException {
    if (r.matchesName("DontFoldHeaders")) {
      return mimeMessage.applyConfig(r);
    } else if (r.matchesName("FoldHeaders")) {
      if (r.isNameOnly()) {
        // A name-only query reports the current value; a query with a value sets it and returns an
        // empty string.
        return "" + !mimeMessage.isUnfolded();
      }
      mimeMessage.setUnfolded(!r.getBoolean());
    } else if (r.matchesName("FileVarContentTransferEncoding")) {
      int varIndex = r.getIndex();
      if (r.isNameOnly()) {
        FormDataPart fdp = getFileVar(varIndex);
        return fdp.getContentType2();
      }
      FormDataPart fdp = getFileVar(varIndex);
      fdp.applyNameFilter(r.getValue());
    } else if (r.matchesName("HTTPMethod")) {
      if (r.isNameOnly()) {
        String p = getConnectTarget();
        // An empty connect target is reported as POST, because submit always performs action 2.
        if (p.length() == 0) {
          return "POST";
        }
        return p;
      }
      setConnectTarget(r.getValue());
    } else {
      return super.config(r);
    }
    return "";
  }

  public void maskHeaders(final String aName, final String aContent) throws ProtocolException {
    fileVars.add(new FormDataPart(aName, aContent, (String) null, (String) null));
  }

  public void processHeader(final String aName, final String aContent) throws ProtocolException {
    formVars.add(new FormField(aName, aContent));
  }

  @Override
  public void interrupt() throws ProtocolException {
    runAction(0);
  }

  @Override
  public void reset() throws ProtocolException {
    runAction(2);
  }

  public void submit() throws ProtocolException {
    runAction(1);
  }

  public void configureProxy(final String aUrl) throws ProtocolException {
    setRequestUrl(aUrl);
    runAction(1);
  }

  public FormField establishSsl(final int aIndex) throws ProtocolException {
    ensureFormVar(aIndex);
    return (FormField) formVars.elementAt(aIndex);
  }

  /**
   * Accepts only indexes inside the current count and fills a null slot with an empty FormField,
   * so callers never get null for a valid index.
   */
  void ensureFormVar(final int aIndex) throws ProtocolException {
    if ((aIndex >= 0) && (aIndex < formVars.size())) {
      FormField r = (FormField) formVars.elementAt(aIndex);
      if (r == null) {
        formVars.setElementAt(new FormField(), aIndex);
      }
    } else {
      throw new ProtocolException(202, "Invalid FormVarIndex.");
    }
  }

  public Vector getFormVars() {
    return formVars;
  }

  public int parseProxyProperties() {
    return formVars.size();
  }

  /**
   * Vector.setSize truncates the list or pads it with nulls; ensureFormVar replaces those nulls
   * when they are read.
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

  public Vector sendBasicConnect() {
    return fileVars;
  }

  public int getFileVarCount() {
    return fileVars.size();
  }

  /**
   * Only grows the list. A smaller count, including 0, leaves existing entries in place.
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
  public void get2(final String method) throws ProtocolException {
    setRequestUrl(method);
    super.perform(1);
  }

  @Override
  public void head(final String method) throws ProtocolException {
    setRequestUrl(method);
    super.perform(3);
  }

  @Override
  public void post(final String method) throws ProtocolException {
    setRequestUrl(method);
    super.perform(2);
  }

  @Override
  public void delete(final String method) throws ProtocolException {
    setRequestUrl(method);
    super.perform(6);
  }

  /**
   * Action 0 interrupts a running transfer without taking the busy slot; 1 submits and 2 resets. A
   * second non-interrupt action throws code 532 while one is running.
   */
  private void runAction(final int aAction) throws ProtocolException {
    if (aAction == 0) {
      interruptTransfer();
      return;
    }
    // The busy check and the claim happen under one lock, so two threads cannot both start an
    // action.
    synchronized (lock) {
      if (currentAction != 0) {
        throw new ProtocolException(532, "Busy performing current action.");
      }
      prepareAction();
      currentAction = aAction;
    }
    File tempFile = null;
    try {
      switch (aAction) {
        default:
          break;
        case 2:
          // Action 2 first clears the form variables and then performs request 4.
          setFormVarCount(0);
          ensureFileVarCount(0);
          super.perform(4);
          break;
        case 1:
          mimeMessage.startAction(5);
          int nFormVars = parseProxyProperties();
          int nFileVars = getFileVarCount();
          Vector parts = mimeMessage.getParts();
          // Form values are encoded with the current charset and added with encoding type 0 and no
          // transfer-encoding header.
          for (int i = 0; i < nFormVars; i++) {
            FormField param = establishSsl(i);
            param.applyNameFilter(StringUtil.encode(param.getValue(), getCharset()));
            if (param.isTextual()) {
              param.inferTypeFromName("");
            }
            param.setEncodingType(0);
            param.setTransferEncodingHeader("");
            parts.add(param);
          }
          for (int i = 0; i < nFileVars; i++) {
            FormDataPart param = getFileVar(i);
            // A file part without a content type is sent as application/octet-stream.
            if (param.getPartContentType().length() == 0) {
              param.setPartContentType("application/octet-stream");
            }
            if (param.getContentType2().length() == 0) {
              param.setEncodingType(4);
              param.setTransferEncodingHeader("");
            } else {
              param.setTransferEncodingHeader(param.getContentType2());
            }
            parts.add(param);
          }
          // The multipart body is written to a temp file only when there is at least one variable.
          // Otherwise the post is sent without a multipart body.
          if (nFormVars + nFileVars > 0) {
            tempFile = Poly1305.createTempFile();
            mimeMessage.setTempFilePath(StringUtil.normalizePath(tempFile.toString()));
            mimeMessage.startAction(3);
            setContentType("multipart/form-data; boundary=\"" + mimeMessage.getBoundary() + "\"");
            setPostDataFile(tempFile.toString());
          }
          super.perform(2);
      }
    } finally {
      if (tempFile != null) {
        try {
          tempFile.delete();
        } catch (Exception e2) {
          // If the delete throws, this is reported instead of raised, so the busy flag is still
          // cleared below.
          reportError(new ProtocolException(304, "Could not delete temporary file \"" + tempFile.getName() + "\"."));
        }
      }
      synchronized (lock) {
        try {
          if (activeRequest != null) {
            if (activeRequest.getState() == 201) {
              try {
                disconnect(false, false);
              } catch (ProtocolException e2) {
              }
            }
            cleanupConnection();
          }
        } finally {
          currentAction = 0;
          notifyActionDone();
        }
      }
    }
  }

  @Override
  public void notifyConnected(final int aStatusCode, final String aDescription) {
    if (listener != null) {
      listener.fireConnected(aStatusCode, aDescription);
    }
  }

  @Override
  public void notifyConnectionStatus(final String aDomain, final int aMulti, final String aService, final String aDesc) {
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
  public void notifyDisconnected(final int aStatusCode, final String aDescription) {
    super.notifyDisconnected(aStatusCode, aDescription);
    if (listener != null) {
      listener.fireDisconnected(aStatusCode, aDescription);
    }
  }

  @Override
  public void notifyError(final int aErrorCode, final String aDescription) {
    if (listener != null) {
      listener.fireError(aErrorCode, aDescription);
    }
  }

  @Override
  public void notifyHeader(final String aField, final String aValue) {
    // Headers and cookies reach the listener only when no activeRequest is set.
    if ((listener != null) && (activeRequest == null)) {
      listener.fireHeader(aField, aValue);
    }
  }

  @Override
  public void notifySetCookie(final String aName, final String aValue, final String aPath,
      final String aDomain, final String aExpire, final boolean aSecure) {
    if ((listener != null) && (activeRequest == null)) {
      listener.fireSetCookie(aName, aValue, aPath, aDomain, aExpire, aSecure);
    }
  }

  @Override
  public void notifyStartTransfer(final int aDirection) {
    if (listener != null) {
      // Direction 0 is the upload, which is reported as upload progress from 0 to 100 rather than
      // as a transfer event.
      if (aDirection == 0) {
        listener.fireUploadProgress(0);
      } else {
        listener.fireStartTransfer(aDirection);
      }
    }
  }

  @Override
  public void notifyTransfer(final int aDirection, final long aBytesTransferred, final byte[] aText) {
    if (listener != null) {
      int percent = transferProgress[aDirection].getPercent(aBytesTransferred);
      if (aDirection == 0) {
        listener.fireUploadProgress(percent);
      } else {
        listener.fireTransfer(aDirection, aBytesTransferred, percent, aText);
      }
    }
  }

  @Override
  public void notifyEndTransfer(final int aDirection) {
    if (listener != null) {
      if (aDirection == 0) {
        listener.fireUploadProgress(100);
      } else {
        listener.fireEndTransfer(aDirection);
      }
    }
  }

  @Override
  public void notifyLog(final int xLevel, final String xFunc, final String xMessage) {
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
