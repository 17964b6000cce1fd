package QuabeTix;

/**
 * RSS 2.0 channel element whose fields are child values addressed by paths like "image/url" or
 * "category@domain".
 */
public class RssChannel
  extends XmlElement
{
  public RssChannel() {
    this("", "");
  }
  
  public RssChannel(String title, String description) {
    super("channel", "");
    // reset fills in generator and docs first; title and description are then written over the
    // reset element.
    reset();
    this.isDirty = true;
    setTitle(title);
    setDescription(description);
  }
  
  @Override
  public void reset() {
    super.reset();
    setGenerator("TelteTix Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }
  
  public String getCategory() throws KeyStoreException2 {
    return getValueAt("category");
  }
  
  public String getCategoryDomain() throws KeyStoreException2 {
    return getValueAt("category@domain");
  }
  
  public String getCopyright() throws KeyStoreException2 {
    return getValueAt("copyright");
  }
  
  public String getDescription() throws KeyStoreException2 {
    return getValueAt("description");
  }
  
  public String getDocs() throws KeyStoreException2 {
    return getValueAt("docs");
  }
  
  public String getGenerator() throws KeyStoreException2 {
    return getValueAt("generator");
  }
  
  public String getImageDescription() throws KeyStoreException2 {
    return getValueAt("image/description");
  }
  
  public String getImageHeight() throws KeyStoreException2 {
    return getValueAt("image/height");
  }
  
  public String getImageLink() throws KeyStoreException2 {
    return getValueAt("image/link");
  }
  
  public String getImageTitle() throws KeyStoreException2 {
    return getValueAt("image/title");
  }
  
  public String getImageUrl() throws KeyStoreException2 {
    return getValueAt("image/url");
  }
  
  public String getImageWidth() throws KeyStoreException2 {
    return getValueAt("image/width");
  }
  
  public String getLanguage() throws KeyStoreException2 {
    return getValueAt("language");
  }
  
  public String getLastBuildDate() throws KeyStoreException2 {
    return getValueAt("lastBuildDate");
  }
  
  public String getLink() throws KeyStoreException2 {
    return getValueAt("link");
  }
  
  public String getManagingEditor() throws KeyStoreException2 {
    return getValueAt("managingEditor");
  }
  
  public String getPubDate() throws KeyStoreException2 {
    return getValueAt("pubDate");
  }
  
  public String getSkipDays() throws KeyStoreException2 {
    return getValueAt("skipDays");
  }
  
  public String getSkipHours() throws KeyStoreException2 {
    return getValueAt("skipHours");
  }
  
  public String getTextInputDescription() throws KeyStoreException2 {
    return getValueAt("textInput/description");
  }
  
  public String getTextInputLink() throws KeyStoreException2 {
    return getValueAt("textInput/link");
  }
  
  public String getTextInputName() throws KeyStoreException2 {
    return getValueAt("textInput/name");
  }
  
  public String getTextInputTitle() throws KeyStoreException2 {
    return getValueAt("textInput/title");
  }
  
  public String getTitle() throws KeyStoreException2 {
    return getValueAt("title");
  }
  
  public String getTtl() throws KeyStoreException2 {
    return getValueAt("ttl");
  }
  
  public String getWebMaster() throws KeyStoreException2 {
    return getValueAt("webMaster");
  }
  
  /**
   * Despite the name, this sets the category value.
   */
  public void findAttribute(String category) throws KeyStoreException2 {
    setValueAt("category", category);
  }
  
  public void setCategoryDomain(String categoryDomain) throws KeyStoreException2 {
    setValueAt("category@domain", categoryDomain);
  }
  
  public void setCopyright(String copyright) throws KeyStoreException2 {
    setValueAt("copyright", copyright);
  }
  
  public void setDescription(String description) throws KeyStoreException2 {
    setValueAt("description", description);
  }
  
  public void setDocs(String docs) throws KeyStoreException2 {
    setValueAt("docs", docs);
  }
  
  public void setGenerator(String generator) throws KeyStoreException2 {
    setValueAt("generator", generator);
  }
  
  public void setImageDescription(String imageDescription) throws KeyStoreException2 {
    setValueAt("image/description", imageDescription);
  }
  
  public void setImageHeight(String imageHeight) throws KeyStoreException2 {
    setValueAt("image/height", imageHeight);
  }
  
  public void setImageLink(String imageLink) throws KeyStoreException2 {
    setValueAt("image/link", imageLink);
  }
  
  public void setImageTitle(String imageTitle) throws KeyStoreException2 {
    setValueAt("image/title", imageTitle);
  }
  
  public void setImageUrl(String imageUrl) throws KeyStoreException2 {
    setValueAt("image/url", imageUrl);
  }
  
  public void setImageWidth(String imageWidth) throws KeyStoreException2 {
    setValueAt("image/width", imageWidth);
  }
  
  public void setLanguage(String language) throws KeyStoreException2 {
    setValueAt("language", language);
  }
  
  public void setLastBuildDate(String lastBuildDate) throws KeyStoreException2 {
    setValueAt("lastBuildDate", lastBuildDate);
  }
  
  public void setLink(String link) throws KeyStoreException2 {
    setValueAt("link", link);
  }
  
  public void setManagingEditor(String managingEditor) throws KeyStoreException2 {
    setValueAt("managingEditor", managingEditor);
  }
  
  public void setPubDate(String pubDate) throws KeyStoreException2 {
    setValueAt("pubDate", pubDate);
  }
  
  public void setSkipDays(String skipDays) throws KeyStoreException2 {
    setValueAt("skipDays", skipDays);
  }
  
  public void setSkipHours(String skipHours) throws KeyStoreException2 {
    setValueAt("skipHours", skipHours);
  }
  
  public void setTitle(String title) throws KeyStoreException2 {
    setValueAt("title", title);
  }
  
  public void setTtl(String ttl) throws KeyStoreException2 {
    setValueAt("ttl", ttl);
  }
  
  public void setWebMaster(String webMaster) throws KeyStoreException2 {
    setValueAt("webMaster", webMaster);
  }

  /**
   * The image block is written only when title, url and link are all present; description, height
   * and width are optional.
   */
  public void appendImage(StringBuffer sb) {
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
    // The textinput block needs all four fields, otherwise nothing is written.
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
    
    for (int i = 0; i < size(); i++) {
      if (elementAt(i) instanceof Cloneable) {
        rssChan.add(((XmlElement)elementAt(i)).clone());
      } else {
        rssChan.add(elementAt(i));
      } 
    } 
    return rssChan;
  }
}
