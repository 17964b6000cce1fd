package QuabeTix;

/**
 * One MIME part of a message as an IMAP BODYSTRUCTURE describes it.
 */
public class MessagePart2 extends BaseRecord2 {
  private String id;
  private long size;
  private String contentType;
  private String filename;
  private String contentEncoding;
  private String parameters;
  private String multipartMode;
  private String contentId;
  private String contentDisposition;

  public MessagePart2() {
    this("", 0L, "", "", "", "", "", "", "");
  }

  public MessagePart2(String id, long size, String contentType, String filename, String contentEncoding,
      String parameters, String multipartMode, String contentId, String contentDisposition) {
    this.id = id;
    this.size = size;
    this.contentType = contentType;
    this.filename = filename;
    this.contentEncoding = contentEncoding;
    this.parameters = parameters;
    this.multipartMode = multipartMode;
    this.contentId = contentId;
    this.contentDisposition = contentDisposition;
  }

  public String getId() {
    return id;
  }

  public long getSize() {
    return size;
  }

  public String getContentType() {
    return contentType;
  }

  public String getFilename() {
    return filename;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public String getParameters() {
    return parameters;
  }

  public String getMultipartMode() {
    return multipartMode;
  }

  public String getContentId() {
    return contentId;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
