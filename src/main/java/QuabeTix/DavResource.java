package QuabeTix;

/**
 * One entry of a WebDAV collection listing (a response of a PROPFIND multistatus).
 */
public class DavResource extends BaseRecord2 {

  private String resourceUri;
  private String displayName;
  private String contentLanguage;
  private String contentLength;
  private String contentType;
  private String lastModified;
  private boolean collection;

  public DavResource() {
    this("", "", "", "", "", "", false);
  }

  public DavResource(String resourceUri, String displayName, String contentLanguage, String contentLength, String contentType, String lastModified, boolean collection) {
    this.resourceUri = resourceUri;
    this.displayName = displayName;
    this.contentLanguage = contentLanguage;
    this.contentLength = contentLength;
    this.contentType = contentType;
    this.lastModified = lastModified;
    this.collection = collection;
  }

  public String getResourceUri() { return resourceUri; }
  public String getDisplayName() { return displayName; }
  public String getContentLanguage() { return contentLanguage; }
  public String getContentLength() { return contentLength; }
  public String getContentType() { return contentType; }
  public String getLastModified() { return lastModified; }

  /** True when the resource is a collection. */
  public boolean isDirectory() { return collection; }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
