package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

public class MimeMessageBuilder extends SmtpClient implements XmlListener {

  public MimeMessageBuilder(Object TEMPLATE, Object LOCK) {
    super(TEMPLATE, LOCK);

    if (TEMPLATE instanceof TransferListener3) {
      _listener3 = (TransferListener3) TEMPLATE;
    }
    resetState();
  }

  // ******************** variables ********************

  private int m_actionState = 0;
  private boolean m_bUseTempFile = true;
  private boolean m_bOverrideFilename = false;
  private boolean m_bHTML = false;
  private boolean m_bInPre = false;
  private boolean m_bInStyle = false;
  private boolean m_bMessageBuilt = false;

  private String baseHref = "";
  private boolean convertImg2CID = false;
  private boolean _removeStyleContent = false;

  private Vector m_imageParts = new Vector();
  private Vector m_linkedFiles = new Vector();
  private Vector m_attachments = new Vector();
  protected File m_tempFile = null;

  private StringBuffer m_plainText = null;
  private StringBuffer m_htmlText = null;

  private String m_sMimeContent = "";
  private String m_sCurrentDirectory = "";
  private String m_sFilePath = "";
  private String m_sText = "";
  private String m_sTempFilePath = "";
  private int m_nMessageTextEncoding = 1;

  private String _outerMimeContentType = "";

  private InputStream _inputStream2 = null;

  private XmlParser m_p = null;

  private TransferListener3 _listener3 = null;

  private void resetState() {
    m_actionState = 0;
    m_bUseTempFile = true;
    m_bOverrideFilename = false;
    m_bHTML = false;
    m_bInPre = false;
    m_bInStyle = false;
    m_bMessageBuilt = false;

    baseHref = "";

    // buffered info will never survive a reset
    m_imageParts = new Vector();
    m_linkedFiles = new Vector();
    m_attachments = new Vector();
    m_tempFile = null;

    m_plainText = null;
    m_htmlText = null;

    m_sMimeContent = "";
    m_sCurrentDirectory = "";
    m_sFilePath = "";
    m_sText = "";
    m_sTempFilePath = "";
    m_nMessageTextEncoding = 1;
    _removeStyleContent = false;

    _outerMimeContentType = "";

    _inputStream2 = null;

    m_p = null;

    m_plainText = new StringBuffer();
    m_htmlText = new StringBuffer();

    m_p = new XmlParser(this, syncObject);
    m_p.getConfigProperty("HTMLComments=true");
    m_p.getConfigProperty("ValidateLessThanSign=false");
  }

  @Override
  public void reset() {
    resetState();
  }

  @Override
  public void onFinished(boolean closeSocket) {
    if (m_p != null) {
      m_p.closeOnce();
    }
    super.onFinished(closeSocket);
  }

  @Override
  public void setEventTargets(Object TEMPLATE) {
    if (TEMPLATE instanceof TransferListener3) {
      _listener3 = (TransferListener3) TEMPLATE;
    }
    super.setEventTargets(TEMPLATE);
  }

  // ******************** actions and properties ********************

  @Override
  public void sendMail() throws ProtocolException {
    runAction(1);
  }

  public void buildMessage() throws ProtocolException {
    runAction(0);
  }

  @Override
  public String getOtherHeaders() {
    return super.getOtherHeaders() + m_sMimeContent;
  }

  public String getTempFilePath() {
    return m_sTempFilePath;
  }

  public void setTempFilePath(String tv) {
    m_sTempFilePath = StringUtil.normalize(tv);
  }

  public String getOuterMimeContentType() {
    return _outerMimeContentType;
  }

  public void setOuterMimeContentType(String v) {
    _outerMimeContentType = v;
  }

  public boolean isUseTempFile() {
    return m_bUseTempFile;
  }

  public void setUseTempFile(boolean tv) {
    m_bUseTempFile = tv;
  }

  protected boolean isUsingTempFile() {
    return m_bUseTempFile;
  }

  protected void prepareMessage() throws ProtocolException {
    OutputStream out = null;
    try {

      if (isUsingTempFile()) {
        m_tempFile = networkFactory.getFileByName(m_sTempFilePath);
        try {
          out = new BufferedOutputStream(new FileOutputStream(m_tempFile));
        }
        catch (IOException e) {
          throw new ProtocolException(306, "Error creating temporary file.");
        }
      }
      else {
        out = new ByteArrayOutputStream();
      }
      MimeMessage mm = new MimeMessage(null, syncObject);

      int nParts = 1;
      nParts += m_imageParts.size();
      nParts += m_attachments.size();
      nParts += m_linkedFiles.size();
      if ((nParts != 1) || (m_htmlText.length() != 0)) {
        mm.getConfigProperty("MaxParts=" + nParts + "3");
        mm.getParts().clear();

        for (int k = 0; k < nParts; k++) {
          mm.getParts().add(new AttachmentBase());
        }

        if (m_htmlText.length() > 0) {

          MimeMessage mma = new MimeMessage(null, syncObject);
          mma.getParts().add(new AttachmentBase());
          mma.getParts().add(new AttachmentBase());

          mma.setCharsetMode(getCharsetMode());
          // populate the encoding defaults as per the user configuration
          mma.setContentType("multipart/alternative");
          mma.setPartBodyBytes(0, charsetConverter.encodeBytes(m_plainText.toString()));
          mma.setPartContentType(0, "text/plain");
          mma.setPartEncoding(0, m_nMessageTextEncoding);
          mma.setPartBodyBytes(1, charsetConverter.encodeBytes(m_htmlText.toString()));
          mma.setPartEncoding(1, m_nMessageTextEncoding);

          mma.setPartContentType(1, "text/html");
          String csetstr = charsetConverter.getCharset();
          if (csetstr.length() > 0) {
            mma.setPartCharset(0, "charset=\"" + csetstr + "\"");
            mma.setPartCharset(1, "charset=\"" + csetstr + "\"");
          }

          if (nParts > 1) {
            mma.saveData();
            mm.setPartBodyBytes(0, mma.getData());
            mm.setPartEncoding(0, 4);
            mm.setPartHeaders(0, mma.getHeaderText());
          }
          else {
            mma.saveStream(out);
            m_sMimeContent = mma.getHeaderText();
            super.setMessage("\r\nThis is a message encoded in MIME format.\r\n\r\n");
            if (isUsingTempFile()) {
              setFilePath(m_tempFile.getAbsolutePath());
            }
          }

        }
        else {
          if (nParts > 1) {
            if (charsetConverter.getCharset().length() != 0) {
              mm.setPartCharset(0, "charset=\"" + charsetConverter.getCharset() + "\"");
            }
            mm.setPartBodyBytes(0, m_plainText == null ? EMPTY_BYTES : charsetConverter.encodeBytes(m_plainText.toString()));
            mm.setPartContentType(0, "text/plain");
            mm.setPartEncoding(0, m_nMessageTextEncoding);
          }
          else {
            super.setMessage(m_plainText.toString());
          }
        }

        if (nParts > 1) {

          if (_outerMimeContentType.length() > 0) {
            mm.setContentType(_outerMimeContentType);
          }
          else {
            if (m_imageParts.size() > 0) {
              mm.setContentType("multipart/related");
            }
            else {
              mm.setContentType("multipart/mixed");
            }
          }

          int k;
          int nPart = 1;
          for (k = 0; k < m_imageParts.size(); k++, nPart++) {
            String laf = resolveFilePath(getImage(k).getName());
            byte[] bb = getImage(k).getData();
            if ((bb != null) && (bb.length > 0)) {
              mm.setPartBodyBytes(nPart, ((ByteData) m_imageParts.elementAt(k)).getData());
              String imageType = ((LabeledValue) m_imageParts.elementAt(k)).getLabel();
              mm.setPartContentType(nPart, StringUtil.isNullOrEmpty(imageType) ? "image/bmp" : imageType);
            }
            else {
              checkFileExists(laf);
              mm.setPartFilePath(nPart, laf);
            }
            mm.setPartContentId(nPart, "<" + getImage(k).getValue() + ">");
            mm.setPartDisposition(nPart, "inline");
          }

          for (k = 0; k < getAttachmentCount(); k++, nPart++) {
            Vector cc = mm.getParts();

            MimeAttachment2 mt = (MimeAttachment2) m_attachments.get(k);
            if (m_bOverrideFilename) {
              mt.setName(mt.getFileName());
            }

            cc.setElementAt(mt, nPart);
          }
          for (k = 0; k < m_linkedFiles.size(); k++, nPart++) {
            String lalt = getLinkName(k);
            String linkId = resolveLink(k, lalt);
            String laf = resolveFilePath(lalt);
            checkFileExists(laf);
            mm.setPartFilePath(nPart, laf);
            mm.setPartContentId(nPart, "<" + linkId + ">");
            mm.setPartEncoding(nPart, 2);
            String sExt;
            if (laf.lastIndexOf(".") >= 0) {
              sExt = laf.substring(laf.lastIndexOf("."));
            }
            else {
              sExt = "";
            }
            if (sExt.equals(".css")) {
              mm.setPartEncoding(nPart, 1);
              mm.setPartContentType(nPart, "text/css");
            }
            else {
              mm.setPartEncoding(nPart, 2);
              mm.setPartContentType(nPart, getLinkContentType(k));
            }
          }

          mm.saveStream(out);
          m_sMimeContent = mm.getHeaderText();
          super.setMessage("\r\nThis is a message encoded in MIME format.\r\n\r\n");
          if (isUsingTempFile()) {
            setFilePath(m_tempFile.getAbsolutePath());
          }
        }
      }
      else {
        super.setMessage(m_plainText.toString());
        setOtherHeaders(getOtherHeaders());
      }

      if (!isUsingTempFile()) {
        super.setMessage(super.getMessageText() + StringUtil.bytesToString(((ByteArrayOutputStream) out).toByteArray()));
      }

      m_bMessageBuilt = true;
    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException c) {
        }
      }
    }
  }

  public void setInputStream(InputStream x) throws ProtocolException {
    _inputStream2 = x;
    loadContent();
  }

  private void runAction(int nAction) throws ProtocolException {
    if (nAction == 0) {
      prepareMessage();

      return;
    }

    if (nAction != 1) {
      return;
    }

    synchronized (syncObject) {
      if (m_actionState != 0) {
        throw new ProtocolException(166, "Busy performing current action.");
      }

      resetWaiter();

      m_actionState = nAction;
    }

    try {
      if (!m_bMessageBuilt) {
        prepareMessage();
      }

      super.performAction(3);

    }
    catch (Throwable t) {

      m_bMessageBuilt = false;
      if (m_tempFile != null) {
        try {
          m_tempFile.delete();
        }
        catch (Exception e) {
          setErrorFrom(new ProtocolException(304, "Could not delete temporary file \"" + m_tempFile.getName() + "\"."));
        }
        m_tempFile = null;
      }

      synchronized (syncObject) {
        m_actionState = 0;
        popThread();
        throwPendingError();
      }

      throw t;
    }

    m_bMessageBuilt = false;
    if (m_tempFile != null) {
      try {
        m_tempFile.delete();
      }
      catch (Exception e) {
        setErrorFrom(new ProtocolException(304, "Could not delete temporary file \"" + m_tempFile.getName() + "\"."));
      }
      m_tempFile = null;
    }

    synchronized (syncObject) {
      m_actionState = 0;
      popThread();
      throwPendingError();
    }
  }

  @Override
  protected void clearFields() {
    if (m_attachments != null) {
      m_attachments.clear();
    }
    super.clearFields();
    m_sMimeContent = "";
  }

  @Override
  protected String processConfigProperty(ConfigEntry cfgEntry) throws ProtocolException {
    if (cfgEntry.matchesName("CurrentDirectory")) {
      if (cfgEntry.isNameOnly()) {
        return getCurrentDirectory();
      }
      else {
        setCurrentDirectory(cfgEntry.getValue());
      }
    }
    else if (cfgEntry.matchesName("TempFilePath")) {
      if (cfgEntry.isNameOnly()) {
        return getTempFilePath();
      }
      else {
        setTempFilePath(cfgEntry.getValue());
      }
    }
    else if (cfgEntry.matchesName("OuterMimeContentType")) {
      if (cfgEntry.isNameOnly()) {
        return getOuterMimeContentType();
      }
      else {
        setOuterMimeContentType(cfgEntry.getValue());
      }
    }
    else if (cfgEntry.matchesName("OverrideFilename")) {
      if (cfgEntry.isNameOnly()) {
        return isOverrideFilename() + "";
      }
      else {
        setOverrideFilename(cfgEntry.getBoolean());
      }
    }
    else if (cfgEntry.matchesName("AttachmentType")) {
      int i = cfgEntry.getIndex();
      if (cfgEntry.isNameOnly()) {
        return ((MimeAttachment2) m_attachments.get(i)).getContentType();
      }
      else {
        ((MimeAttachment2) m_attachments.get(i)).setContentType(cfgEntry.getValue());
      }
    }
    else if (cfgEntry.matchesName("MessageTextEncoding")) {
      if (cfgEntry.isNameOnly()) {
        return m_nMessageTextEncoding + "";
      }
      else {
        m_nMessageTextEncoding = cfgEntry.getInteger();
      }
    }
    else if (cfgEntry.matchesName("HTMLComments")) {
      return m_p.processConfigProperty(cfgEntry);
    }
    else if (cfgEntry.matchesName("UseTempFile")) {
      if (cfgEntry.isNameOnly()) {
        return isUseTempFile() + "";
      }
      else {
        setUseTempFile(cfgEntry.getBoolean());
      }
    }
    else if (cfgEntry.matchesName("AttachmentEncoding")) {
      int i = cfgEntry.getIndex();
      if (cfgEntry.isNameOnly()) {
        return ((MimeAttachment2) m_attachments.get(i)).getEncoding() + "";
      }
      else {
        ((MimeAttachment2) m_attachments.get(i)).setEncodingIndex(cfgEntry.getInteger());
      }
    }
    else if (cfgEntry.matchesName("ConvertImgData2CID")) {
      if (cfgEntry.isNameOnly()) {
        return convertImg2CID + "";
      }
      else {
        convertImg2CID = cfgEntry.getBoolean();
      }
    }
    else if (cfgEntry.matchesName("RemoveStyleContent")) {
      if (cfgEntry.isNameOnly()) {
        return _removeStyleContent + "";
      }
      else {
        _removeStyleContent = cfgEntry.getBoolean();
      }
    }
    else {
      return super.processConfigProperty(cfgEntry);
    }

    return "";
  }

  // ******************** helper methods ********************

  private void checkFileExists(String sFilename) throws ProtocolException {
    File f = new File(sFilename);
    if (!f.exists()) {
      throw new ProtocolException(303, "File '" + sFilename + "' does not exist.");
    }
  }

  // ******************** accessor methods ********************

  // Attachments
  public Vector getAttachments() {
    return m_attachments;
  }
  public MimeAttachment2 getAttachment(int index) throws ProtocolException {
    ensureAttachment(index);
    return (MimeAttachment2) m_attachments.elementAt(index);
  }

  void ensureAttachment(int index) throws ProtocolException {
    if (index < 0 || index >= m_attachments.size()) {
      throw new ProtocolException(202, "Invalid AttachmentIndex.");
    }
    if (m_attachments.elementAt(index) == null) {
      m_attachments.setElementAt(new MimeAttachment2(), index);
    }
  }

  public int getAttachmentCount() {
    return m_attachments.size();
  }

  private void resizeAttachments(int newSize) throws ProtocolException {
    if (newSize >= 0) {
      m_attachments.setSize(newSize);
    }
  }

  public boolean isOverrideFilename() {
    return m_bOverrideFilename;
  }

  public void setOverrideFilename(boolean tv) {
    m_bOverrideFilename = tv;
  }

  public void addAttachment(String fileName) throws ProtocolException {
    resizeAttachments(getAttachmentCount() + 1);
    getAttachment(getAttachmentCount() - 1).setFile(fileName);
  }

  // Content-Specific Methods
  private void clearParts() throws ProtocolException {
    m_imageParts.clear();
    m_linkedFiles.clear();
  }

  private void loadContent() throws ProtocolException {
    clearParts();

    m_plainText.setLength(0);
    m_htmlText.setLength(0);

    m_bInPre = false;
    m_bInStyle = false;
    baseHref = "";

    m_p.resetParser();
    m_p.setCharsetPair(getCharset());
    char[] cc = new char[4096];
    int nl;

    try {

      if ((m_sText.length() > 0) || ((_inputStream2 != null))) {

        Reader reader = (m_sText.length() > 0) ? new StringReader(m_sText) : NetworkUtils.openReader(_inputStream2, charsetConverter.getCharset());
        try {
          nl = reader.read(cc, 0, cc.length);
          while (nl > 0) {
            if (m_bHTML) {
              m_p.appendChars(cc, 0, nl);
            }
            else {
              m_htmlText.append(cc, 0, nl);
            }
            nl = reader.read(cc, 0, cc.length);
          }
        }
        catch (IOException e) {
          throw new ProtocolException(305, "Cannot read file.");
        }
      }

      if (m_sFilePath.length() > 0) {
        InputStream fileStream = null;
        try {
          fileStream = new BufferedInputStream(new FileInputStream(m_sFilePath));
          Reader reader = NetworkUtils.openReader(fileStream, charsetConverter.getCharset());
          nl = reader.read(cc, 0, cc.length);
          while (nl > 0) {
            if (m_bHTML) {
              m_p.appendChars(cc, 0, nl);
            }
            else {
              m_htmlText.append(cc, 0, nl);
            }
            nl = reader.read(cc, 0, cc.length);
          }
        }
        finally {

          // always close a file
          try {
            fileStream.close();
          }
          catch (Exception e) {
          }
        }
      }

    }
    catch (IOException e) {
      throw new ProtocolException(305, "Cannot read file.");
    }

    m_p.checkEndOfInput(false);
  }

  public ByteData getImage(int index) throws ProtocolException {
    ensureImage(index);
    return (ByteData) m_imageParts.elementAt(index);
  }

  void ensureImage(int index) throws ProtocolException {
    if (index < 0 || index >= m_imageParts.size()) {
      throw new ProtocolException(202, "Inavlid ImageIndex.");
    }
    if (m_imageParts.elementAt(index) == null) {
      m_imageParts.setElementAt(new ByteData(), index);
    }
  }

  public Vector getImages() {
    return m_imageParts;
  }

  public String getMessageHTML() {
    return m_htmlText.toString();
  }

  public void setMessageHTML(String message) throws ProtocolException {
    m_sText = message;
    loadContent();
  }

  public String getCurrentDirectory() {
    return m_sCurrentDirectory;
  }

  public void setCurrentDirectory(String newDir) {
    m_sCurrentDirectory = newDir.equals("") ? "." : newDir;
  }

  private String resolveFilePath(String alf) {
    alf = alf.trim();
    String alfc = alf.toLowerCase();

    File[] fa = networkFactory.getRootDirs();
    for (int j = 0; j < fa.length; j++) {
      if (alfc.startsWith(fa[j].getAbsolutePath().toLowerCase())) {
        return alf;
      }
    }

    return new File(m_sCurrentDirectory, alf).getAbsolutePath();
  }

  public String getHTMLFile() {
    return m_sFilePath;
  }

  public void setHTMLFile(String newPath) throws ProtocolException {
    // this changes the CurrentDirectory
    m_sFilePath = StringUtil.normalize(newPath);
    loadContent();
    if (newPath.length() > 0) {
      setCurrentDirectory(newPath.substring(0, newPath.lastIndexOf(File.separator) + 1));
    }
  }

  private String toSafeId(String s) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        result.append(c);
      }
      else {
        result.append((int) c);
      }
    }
    return result.toString();
  }

  private int indexOfByName(String name, Vector v) {
    for (int i = 0; i < v.size(); ++i) {
      LabeledValue lv = (LabeledValue) v.elementAt(i);
      if (lv.getKey().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  private String resolveResource(int position, Vector v, String resourceName) {
    String s = StringUtil.decode(3, resourceName);
    if (position == -1 || position >= v.size()) {
      position = indexOfByName(s, v);
    }
    if (position == -1) {
      String p;
      if (s.indexOf(".") >= 0) {
        p = s.substring(s.indexOf("."));
      }
      else {
        p = "";
      }
      if (p.equalsIgnoreCase(".GIF")) {
        v.add(new ByteData(s, toSafeId(s), "image/gif"));
      }
      else if (p.equalsIgnoreCase(".JPG") || p.equalsIgnoreCase(".JPEG")) {
        v.add(new ByteData(s, toSafeId(s), "image/jpeg"));
      }
      else if (p.equalsIgnoreCase(".PNG")) {
        v.add(new ByteData(s, toSafeId(s), "image/png"));
      }
      else if (p.equalsIgnoreCase(".BMP")) {
        v.add(new ByteData(s, toSafeId(s), "image/bmp"));
      }
      else {
        v.add(new ByteData(s, toSafeId(s), "application/binary"));
      }
      position = v.size() - 1;
    }

    String result = ((ByteData) v.elementAt(position)).getValue();
    if (result == null) {
      ByteData imageData = ((ByteData) v.elementAt(position));
      result = toSafeId(s);
      imageData.setValue(result);
    }

    return result;
  }

  private String addDataUri(String dataUri) {
    // data:[<mediatype>][;base64],<data>
    String data = "";
    String mimeType = "";
    String encoding = "";
    if (!dataUri.startsWith("data:")) {
      return "";
    }
    data = dataUri.substring(5);
    int idx = data.indexOf(";");
    if (idx < 0) {
      return "";
    }
    mimeType = data.substring(0, idx);
    data = data.substring(idx + 1).trim();

    idx = data.indexOf(",");
    if (idx < 0) {
      return "";
    }
    encoding = data.substring(0, idx).trim();
    data = data.substring(idx + 1).trim();

    if (!encoding.equalsIgnoreCase("base64")) {
      return "";
    }
    byte[] byteData = StringUtil.decodeBase64(data);
    byte[] sha1 = HashUtil.sha1(byteData);
    String name = "data-" + toSafeId(mimeType) + "-sha1-" + StringUtil.bytesToHex(sha1);

    int imageIndex = indexOfByName(name, m_imageParts);
    if (imageIndex >= 0) {
      // reuse existing data
      return ((ByteData) m_imageParts.get(imageIndex)).getValue();
    }
    else {
      // add new data
      m_imageParts.add(new ByteData(byteData, name, mimeType));
    }
    return name;
  }

  private String resolveImage(int position, String resourceName) {
    return resolveResource(position, m_imageParts, resourceName);
  }

  private String resolveLink(int position, String resourceName) {
    return resolveResource(position, m_linkedFiles, resourceName);
  }

  private String getLinkName(int index) {
    return ((LabeledValue) m_linkedFiles.elementAt(index)).getKey();
  }

  private String getLinkContentType(int index) {
    return ((LabeledValue) m_linkedFiles.elementAt(index)).getLabel();
  }

  @Override
  public String getMessageText() {
    return m_plainText.toString();
  }

  @Override
  public void setMessage(String newText) {
    m_plainText.setLength(0);
    if (newText != null) {
      m_plainText.append(newText);
    }
  }

  public boolean isHTML() {
    return m_bHTML;
  }

  public void setHTML(boolean newOption) {
    m_bHTML = newOption;
  }

  private static String combinePath(String root, String relativeFilename) {
    if (StringUtil.isNullOrEmpty(root)) {
      return relativeFilename;
    }
    if (StringUtil.isNullOrEmpty(relativeFilename)) {
      return root;
    }
    if (relativeFilename.length() > 1 && relativeFilename.charAt(1) == ':') {
      return relativeFilename;
    }
    if (relativeFilename.startsWith("/") || relativeFilename.startsWith("\\")) {
      // is absolute path
      // keep the root only up to its first separator
      int i = root.indexOf("/");
      if (i < 0) {
        i = root.indexOf("\\");
      }
      if (i >= 0) {
        root = root.substring(0, i + 1);
      }
      relativeFilename = relativeFilename.substring(1);
    }

    if (!root.endsWith("/") && !root.endsWith("\\")) {
      root = root + "/";
    }

    return root + relativeFilename;
  }

  // events forwarded to the listener
  @Override
  public void fireConnectionStatusEvent(String addr, int port, String status, String message) {
    if (_listener3 != null) {
      _listener3.fireConnectionStatus(addr, port, status);
    }
  }

  @Override
  public void onStatus(int dir, String text) {
    if (_listener3 != null) {
      _listener3.firePITrail(dir, text);
    }
  }

  @Override
  public void onProgress(int direction) {
    if (_listener3 != null) {
      _listener3.fireStartTransfer(direction);
    }
  }

  @Override
  public void onChunk(int direction, long bytesSoFar, byte[] text) {
    transferBuffer = text;
    if (_listener3 != null) {
      _listener3.fireTransfer(direction, bytesSoFar, streams[direction].computePercent(bytesSoFar));
    }
  }

  @Override
  public void onLength(int direction) {
    if (_listener3 != null) {
      _listener3.fireEndTransfer(direction);
    }
  }

  @Override
  public void onError(int StatusCode, String Description) {
    if (_listener3 != null) {
      _listener3.fireError(StatusCode, Description);
    }
  }

  @Override
  public void onCharacters(String data) {

    boolean lastWasSpace = false;
    if (m_plainText.length() > 0) {
      char lc = m_plainText.charAt(m_plainText.length() - 1);
      lastWasSpace = (lc == ' ' || lc == '\n');
    }

    if (_removeStyleContent && m_bInStyle) {
      return;
    }

    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      switch (c) {
        case '\u0001':
          m_plainText.append('<');
          m_htmlText.append("&lt;");
          lastWasSpace = false;
          break;
        case '\u0002':
          m_plainText.append('>');
          m_htmlText.append("&gt;");
          lastWasSpace = false;
          break;
        case '\u0003':
          m_plainText.append('&');
          m_htmlText.append("&amp;");
          lastWasSpace = false;
          break;
        case '\u0004':
          m_plainText.append(' ');
          m_htmlText.append("&nbsp;");
          lastWasSpace = true;
          break;
        case '\u0005':
          m_plainText.append('"');
          m_htmlText.append("&quot;");
          lastWasSpace = false;
          break;
        case '\t':
        case '\r':
        case '\n':
        case ' ':

          m_htmlText.append(c);

          if (m_bInPre) {
            m_plainText.append(c);
          }
          else {
            if (!lastWasSpace) {
              m_plainText.append(' ');
            }
            else {
              continue;
            }
          }
          lastWasSpace = true;

          break;
        case '.':
          // a dot at the start of a line is doubled
          if (lastChar(m_plainText) == '\n' || m_plainText.length() == 0) {
            m_plainText.append(c);
          }
          if (lastChar(m_htmlText) == '\n' || m_htmlText.length() == 0) {
            m_htmlText.append(c);
          }

        default:
          m_plainText.append(c);
          m_htmlText.append(c);
          lastWasSpace = false;
      }
    }

  }

  private static char lastChar(StringBuffer sb) {
    return sb.length() == 0 ? 255 : sb.charAt(sb.length() - 1);
  }

  @Override
  public void onIgnorableWhitespace(String data) {
    if (m_plainText.length() > 0) {
      char lc = m_plainText.charAt(m_plainText.length() - 1);
      if (lc == ' ' || lc == '\n') {

      }
      else {
        m_plainText.append(' ');
      }
    }
    m_htmlText.append(data);
  }

  // entities are passed on as control-character markers and expanded when the text is written
  @Override
  public void onEvalEntity(String name, String[] oValue) {
    if (name.equalsIgnoreCase("lt")) {
      oValue[0] = "\u0001";
    }
    else if (name.equalsIgnoreCase("gt")) {
      oValue[0] = "\u0002";
    }
    else if (name.equalsIgnoreCase("amp")) {
      oValue[0] = "\u0003";
    }
    else if (name.equalsIgnoreCase("nbsp")) {
      oValue[0] = "\u0004";
    }
    else if (name.equalsIgnoreCase("quot")) {
      oValue[0] = "\u0005";
    }
  }

  @Override
  public void onStartElement(String sPrefix, String sNamespace, String sTagName, boolean bEmpty) {
    m_htmlText.append("<").append(sTagName);
    boolean isImg = sTagName.equalsIgnoreCase("IMG");
    boolean isLink = sTagName.equalsIgnoreCase("LINK");
    boolean isBody = sTagName.equalsIgnoreCase("BODY");
    boolean isBase = sTagName.equalsIgnoreCase("BASE");
    if (sTagName.equalsIgnoreCase("PRE")) {
      m_bInPre = true;
    }
    if (sTagName.equalsIgnoreCase("Style")) {
      m_bInStyle = true;
    }

    XmlAttribute att;
    for (int k = 0; k < m_p.attributeList.size(); k++) {
      att = (XmlAttribute) m_p.attributeList.elementAt(k);
      String attName = att.getLocalName();
      String attVal = att.getValue();

      if (attVal.toLowerCase().startsWith("file:///")) {
        attVal = attVal.substring(8);
      }

      m_htmlText.append(" " + attName);
      if (attVal.length() > 0) {
        boolean hasHTTP = (attVal.indexOf("://") >= 0);
        if (!hasHTTP && !StringUtil.isNullOrEmpty(baseHref) && !attVal.startsWith("data:")) {
          hasHTTP = baseHref.indexOf("://") >= 0;
        }
        int quoteChar = (attVal.indexOf("\"") > 0) ? '\'' : '\"';
        m_htmlText.append("=" + (char) quoteChar);

        if (isImg && !hasHTTP && attName.equalsIgnoreCase("SRC")) {
          if (attVal.startsWith("data:")) {
            if (this.convertImg2CID) {
              String imageId = addDataUri(attVal);
              if (StringUtil.isNullOrEmpty(imageId)) {
                onError(0, "Failed to convert IMG data to CID: " + attVal);
              }
              else {
                m_htmlText.append("cid:" + imageId);
              }
            }
            else {
              m_htmlText.append(attVal);
            }
          }
          else {
            m_htmlText.append("cid:" + resolveImage(-1, combinePath(baseHref, attVal)));
          }
        }
        else if (isLink && !hasHTTP && attName.equalsIgnoreCase("HREF") && attVal.charAt(0) != '/') {
          m_htmlText.append("cid:" + resolveLink(-1, combinePath(baseHref, attVal)));
        }
        else if (isBody && !hasHTTP && attName.equalsIgnoreCase("BACKGROUND")) {
          if (isImageFile(attVal)) {
            m_htmlText.append("cid:" + resolveImage(-1, combinePath(baseHref, attVal)));
          }
          else {
            m_htmlText.append("cid:" + resolveLink(-1, combinePath(baseHref, attVal)));
          }
        }
        else if (isBase && attName.equalsIgnoreCase("HREF")) {
          baseHref = attVal;
          m_htmlText.append(attVal);
        }
        else {
          char[] cc = attVal.toCharArray();
          for (int i = 0; i < cc.length; i++) {
            switch (cc[i]) {
              case '\u0001':
                m_htmlText.append("&lt;");
                break;
              case '\u0002':
                m_htmlText.append("&gt;");
                break;
              case '\u0003':
                m_htmlText.append("&amp;");
                break;
              case '\u0004':
                m_htmlText.append("&nbsp;");
                break;
              case '\u0005':
                m_htmlText.append("&quot;");
                break;
              default:
                m_htmlText.append(cc[i]);
            }
          }
        }
        m_htmlText.append((char) quoteChar);
      }
    }

    m_htmlText.append(">");

    if (sTagName.equalsIgnoreCase("P")) {
      m_plainText.append("\r\n\r\n");
    }
    else if (sTagName.equalsIgnoreCase("BR") || sTagName.equalsIgnoreCase("LI") || sTagName.equalsIgnoreCase("DT") || sTagName.equalsIgnoreCase("DD") || sTagName.equalsIgnoreCase("UL") || sTagName.equalsIgnoreCase("H1") || sTagName.equalsIgnoreCase("H2") || sTagName.equalsIgnoreCase("H3") || sTagName.equalsIgnoreCase("H4") || sTagName.equalsIgnoreCase("H5") || sTagName.equalsIgnoreCase("H6") || sTagName.equalsIgnoreCase("H7") || sTagName.equalsIgnoreCase("H8") || sTagName.equalsIgnoreCase("H9") || sTagName.equalsIgnoreCase("DIV") || sTagName.equalsIgnoreCase("OL") || sTagName.equalsIgnoreCase("TR")) {
      m_plainText.append("\r\n");
    }
    if (sTagName.equalsIgnoreCase("TD") || sTagName.equalsIgnoreCase("TH") || sTagName.equalsIgnoreCase("LI") || sTagName.equalsIgnoreCase("DT") || sTagName.equalsIgnoreCase("DD")) {
      m_plainText.append("  ");
    }
  }

  @Override
  public void onEndElement(String sPrefix, String sNamespace, String sTagName, boolean bEmpty) {
    if (sTagName.equalsIgnoreCase("PRE")) {
      m_bInPre = false;
    }
    if (sTagName.equalsIgnoreCase("Style")) {
      m_bInStyle = false;
    }
    if (!bEmpty) {
      m_htmlText.append("</" + sTagName + ">");
    }
  }

  @Override
  public void onPI(String pi) {
    m_htmlText.append("<?" + pi + ">");
  }

  @Override
  public void onComment(String comment) {
    m_htmlText.append("<!--" + comment + "-->");
  }

  @Override
  public void onSpecialSection(String ieCond, String content) {
    if (!ieCond.toLowerCase().startsWith("if") && !ieCond.equalsIgnoreCase("endif")) {
      m_htmlText.append("<![ " + ieCond + " [" + content + "]]>");

    }
    else {
      m_htmlText.append("<![" + ieCond + "]>");

    }
  }

  @Override
  public void onMeta(String content) {
    m_htmlText.append("<!" + content + ">");
  }

  @Override
  public void onEndPrefixMapping(String content) {
  }

  @Override
  public void onStartPrefixMapping(String name, String value) {
  }

  private boolean isImageFile(String filePath) {
    filePath = filePath.toLowerCase().trim();
    return filePath.endsWith(".jpg")
        || filePath.endsWith(".bmp")
        || filePath.endsWith(".png")
        || filePath.endsWith(".gif")
        || filePath.endsWith(".jpeg");
  }
}
