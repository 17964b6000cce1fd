/*
 * Represents an RSS channel element whose values are read and written through path strings passed
 * to the inherited getValueAt and setValueAt. Construction and reset write default generator and
 * docs values. appendImage and appendTextInput turn the image and text input groups into markup,
 * and only when their required values are present. clone copies the child elements into a fresh
 * channel, cloning those that allow it.
 */
package QuabeTix;

public class RssChannel
  extends XmlElement
{
  public RssChannel() {
    // Uses empty strings for both title and description.
    this("", "");
  }
  
  public RssChannel(String title, String description) {
    super("channel", "");
    // reset runs first, then modified is raised, then title and description are written. A new
    // channel therefore holds the defaults plus these two values.
    reset();
    this.modified = true;
    setTitle(title);
    setDescription(description);
  }
  
  @Override
  public void reset() {
    // After the base reset, fixed generator and docs values are written, so every reset channel
    // carries them.
    super.reset();
    setGenerator("TelteTix Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }
  
  public String getCategory() throws ProtocolException {
    return getValueAt("category");
  }
  
  public String getCategoryDomain() throws ProtocolException {
    // The category domain has its own path, separate from the category text.
    return getValueAt("category@domain");
  }
  
  public String getCopyright() throws ProtocolException {
    return getValueAt("copyright");
  }
  
  public String getDescription() throws ProtocolException {
    return getValueAt("description");
  }
  
  public String getDocs() throws ProtocolException {
    return getValueAt("docs");
  }
  
  public String getGenerator() throws ProtocolException {
    return getValueAt("generator");
  }
  
  /**
   * The image values sit under the image path; appendImage reads them all back.
   */
  public String getImageDescription() throws ProtocolException {
    return getValueAt("image/description");
  }
  
  /**
   * Height and width are plain strings, and nothing here checks that they are numbers.
   */
  public String getImageHeight() throws ProtocolException {
    return getValueAt("image/height");
  }
  
  public String getImageLink() throws ProtocolException {
    return getValueAt("image/link");
  }
  
  public String getImageTitle() throws ProtocolException {
    return getValueAt("image/title");
  }
  
  public String getImageUrl() throws ProtocolException {
    return getValueAt("image/url");
  }
  
  public String getImageWidth() throws ProtocolException {
    return getValueAt("image/width");
  }
  
  public String getLanguage() throws ProtocolException {
    return getValueAt("language");
  }
  
  public String getLastBuildDate() throws ProtocolException {
    return getValueAt("lastBuildDate");
  }
  
  public String getLink() throws ProtocolException {
    return getValueAt("link");
  }
  
  public String getManagingEditor() throws ProtocolException {
    return getValueAt("managingEditor");
  }
  
  public String getPubDate() throws ProtocolException {
    return getValueAt("pubDate");
  }
  
  public String getSkipDays() throws ProtocolException {
    return getValueAt("skipDays");
  }
  
  public String getSkipHours() throws ProtocolException {
    return getValueAt("skipHours");
  }
  
  /**
   * The text input values sit under the textInput path; appendTextInput needs all four of them.
   */
  public String getTextInputDescription() throws ProtocolException {
    return getValueAt("textInput/description");
  }
  
  public String getTextInputLink() throws ProtocolException {
    return getValueAt("textInput/link");
  }
  
  public String getTextInputName() throws ProtocolException {
    return getValueAt("textInput/name");
  }
  
  public String getTextInputTitle() throws ProtocolException {
    return getValueAt("textInput/title");
  }
  
  public String getTitle() throws ProtocolException {
    return getValueAt("title");
  }
  
  /**
   * ttl is a string here too, so any numeric meaning is left to the caller.
   */
  public String getTtl() throws ProtocolException {
    return getValueAt("ttl");
  }
  
  public String getWebMaster() throws ProtocolException {
    return getValueAt("webMaster");
  }
  
  /**
   * Each setter writes through the same path string its getter reads.
   */
  public void setCategory(String category) throws ProtocolException {
    setValueAt("category", category);
  }
  
  public void setCategoryDomain(String categoryDomain) throws ProtocolException {
    setValueAt("category@domain", categoryDomain);
  }
  
  public void setCopyright(String copyright) throws ProtocolException {
    setValueAt("copyright", copyright);
  }
  
  public void setDescription(String description) throws ProtocolException {
    setValueAt("description", description);
  }
  
  public void setDocs(String docs) throws ProtocolException {
    setValueAt("docs", docs);
  }
  
  public void setGenerator(String generator) throws ProtocolException {
    setValueAt("generator", generator);
  }
  
  public void setImageDescription(String imageDescription) throws ProtocolException {
    setValueAt("image/description", imageDescription);
  }
  
  public void setImageHeight(String imageHeight) throws ProtocolException {
    setValueAt("image/height", imageHeight);
  }
  
  public void setImageLink(String imageLink) throws ProtocolException {
    setValueAt("image/link", imageLink);
  }
  
  public void setImageTitle(String imageTitle) throws ProtocolException {
    setValueAt("image/title", imageTitle);
  }
  
  public void setImageUrl(String imageUrl) throws ProtocolException {
    setValueAt("image/url", imageUrl);
  }
  
  public void setImageWidth(String imageWidth) throws ProtocolException {
    setValueAt("image/width", imageWidth);
  }
  
  public void setLanguage(String language) throws ProtocolException {
    setValueAt("language", language);
  }
  
  public void setLastBuildDate(String lastBuildDate) throws ProtocolException {
    setValueAt("lastBuildDate", lastBuildDate);
  }
  
  public void setLink(String link) throws ProtocolException {
    setValueAt("link", link);
  }
  
  public void setManagingEditor(String managingEditor) throws ProtocolException {
    setValueAt("managingEditor", managingEditor);
  }
  
  public void setPubDate(String pubDate) throws ProtocolException {
    setValueAt("pubDate", pubDate);
  }
  
  public void setSkipDays(String skipDays) throws ProtocolException {
    setValueAt("skipDays", skipDays);
  }
  
  public void setSkipHours(String skipHours) throws ProtocolException {
    setValueAt("skipHours", skipHours);
  }
  
  public void setTitle(String title) throws ProtocolException {
    setValueAt("title", title);
  }
  
  public void setTtl(String ttl) throws ProtocolException {
    setValueAt("ttl", ttl);
  }
  
  public void setWebMaster(String webMaster) throws ProtocolException {
    setValueAt("webMaster", webMaster);
  }

  public void appendImage(StringBuffer sb) {
    // Writes nothing unless title, url and link are all non-empty. Description, height and width
    // are added only when non-empty, each on its own CRLF-ended line.
    if (getImageTitle().length() == 0 || getImageUrl().length() == 0 || 
      getImageLink().length() == 0) {
      return;
    }
    sb.append("<image>\r\n<title>" + getImageTitle() + "</title>\r\n");
    sb.append("<url>" + getImageUrl() + "</url>\r\n");
    sb.append("<link>" + getImageLink() + "</link>\r\n");
    if (getImageDescription().length() > 0) {
      sb.append("<description>" + getImageDescription() + "</description>\r\n");
    }
    if (getImageHeight().length() > 0) {
      sb.append("<height>" + getImageHeight() + "</height>\r\n");
    }
    if (getImageWidth().length() > 0) {
      sb.append("<width>" + getImageWidth() + "</width>\r\n");
    }
    sb.append("</image>\r\n");
  }
  
  public void appendTextInput(StringBuffer sb) {
    // All four values must be non-empty or nothing is written. The element is emitted as textinput
    // with description, link, name and title in that order.
    if (getTextInputDescription().length() == 0 || getTextInputLink().length() == 0 || 
      getTextInputName().length() == 0 || getTextInputTitle().length() == 0) {
      return;
    }
    sb.append("<textinput>\r\n<description>" + getTextInputDescription() + "</description>\r\n");
    sb.append("<link>" + getTextInputLink() + "</link>\r\n");
    sb.append("<name>" + getTextInputName() + "</name>\r\n");
    sb.append("<title>" + getTextInputTitle() + "</title>\r\n</textinput>\r\n");
  }

  @Override
  public Object clone() {
    RssChannel rssChan = new RssChannel();
    // The constructor's generator, docs, title and description are removed, so the copy holds only
    // this channel's children, and its modified flag is as the constructor left it.
    rssChan.removeAllElements();
    
    for (int i = 0; i < size(); i++) {
      // Cloneable children are cloned through the XmlElement cast; others are added as the same
      // object.
      if (elementAt(i) instanceof Cloneable) {
        rssChan.add(((XmlElement)elementAt(i)).clone());
      } else {
        rssChan.add(elementAt(i));
      } 
    } 
    return rssChan;
  }
}
