package QuabeTix;

import java.util.Vector;

/**
 *  An RSS item.
 *
 */
public class RssItem extends XmlElement {

  private String cachedXml = "";
  private String trailingText = "";
  private boolean permaLinkFlag = true;
  
  /**
   * Rebuilds the item's original XML from the parsed range, re-declaring the namespaces listed on
   * the root node so the cached text can stand alone.
   */
  RssItem(XmlParser xml, XmlNode rootNode, boolean keepNamespaces)
  {
    super(xml, rootNode, keepNamespaces);

    StringBuffer item = new StringBuffer("<item");
    Vector nsAttributes = rootNode.attributes;
    

    for (int i = 0; i < nsAttributes.size(); i++)
    {
      XmlNamespace ns = (XmlNamespace)nsAttributes.elementAt(i);
      if (ns.getPrefix().length() > 0)
        item.append(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
      else item.append(" xmlns=\"" + ns.getUri() + "\"");      
    }

    item.append(">" + xml.getRange(rootNode.nslevel, rootNode.limit) + "</item>");
    cachedXml = item.toString();
  }

    /**
     *  Creates a new RSS item.
     */
  public RssItem(String title, String description, String link)
  {
    super("item", "");
    modified = true;

    setTitle(title);
    setDescription(description);
    setLink(link);
  }

  public RssItem()
  {
    this("", "", "");
  }

  public RssItem(String title, String description)
  {
    this(title, description, "");
  }

    /**
     *  The full XML representation of this item.
     */
  public String getXml() throws ProtocolException { 
    // The XML is rebuilt only after a change. Otherwise the text captured at parse time or by
    // setXml is returned as is.
    StringBuffer builder;
    if (modified)
    {
      builder = new StringBuffer();
      writeTo(builder);
      cachedXml = builder.toString();
    }

    return cachedXml; 
  }

	/**
	 * Replaces all content with the parsed fragment. The given text is cached verbatim and the
	 * item is marked unmodified.
	 */
	public void setXml(String xml)throws ProtocolException {
    reset();
    
    XmlParser xmlDoc = new XmlParser(this, new Object());
    xmlDoc.parseFragment(xml, true);
    XmlNode rootNode = xmlDoc.rootNode;
    
    parseFrom(xmlDoc, rootNode, false);

    // read child elements
    for (XmlNode node = rootNode.getFirstChild(); node != null; node = node.getNextSibling()) {
      add(new XmlElement(xmlDoc, node, true));    
    }
    
    cachedXml = xml;
    modified = false;
  }

    /**
     *  The author of this item.
     */
  public String getAuthor() throws ProtocolException { return getValueAt("author"); }

    /**
     *  One or more categories to which this item belongs.
     */
  public String getCategory() throws ProtocolException {  return getValueAt("category"); }

    /**
     *  The domain of the category.
     */
  public String getCategoryDomain() throws ProtocolException { return getValueAt("category@domain");  }

    /**
     *  The URL of a discussion page for this item.
     */
  public String getComments() throws ProtocolException { return getValueAt("comments"); }

    /**
     *  A description of this item
     */
  public String getDescription() throws ProtocolException { return getValueAt("description"); }

    /**
     *  The length of the file pointed to by EnclosureURL.
     */
  public String getEnclosureLength() throws ProtocolException { return getValueAt("enclosure@length"); }

    /**
     *  The type (MIME) of the file pointed to by EnclosureURL.
     */
  public String getEnclosureType() throws ProtocolException { return getValueAt("enclosure@type"); }

    /**
     *  The URL of the enclosure for this item.
     */
  public String getEnclosureUrl() throws ProtocolException { return getValueAt("enclosure@url"); }

    /**
     *  A unique ID for this item.
     */
  public String getGuid() throws ProtocolException { return getValueAt("guid"); }

    /**
     *  Whether GUID is a permanent identifier.
     */
  public boolean isPermaLink() throws ProtocolException
  {
    // An explicit isPermaLink attribute overrides the stored flag and updates it. When the
    // attribute is absent, the last flag set is returned, which is true by default.
    if (this.getValueAt("guid@isPermaLink").length() > 0)
    {
      permaLinkFlag = (this.getValueAt("guid@isPermaLink").equals("true"));
    }

    return permaLinkFlag;
  }

    /**
     *  The URL for the full text of the complete item.
     */  
  public String getLink() throws ProtocolException { return getValueAt("link"); }

    /**
     *  The published date for this item.
     */
  public String getPubDate() throws ProtocolException { return getValueAt("pubDate"); }
  
    /**
     *  The parent channel of this item.
     */
  public String getSource() throws ProtocolException { return getValueAt("source"); }

    /**
     *  The URL of the parent channel.
     */
  public String getSourceUrl() throws ProtocolException { return getValueAt("source@url"); }

    /**
     *  The title of this item
     */
  public String getTitle() throws ProtocolException { return getValueAt("title"); }

    /**
     *  The author of this item.
     */
  public void setAuthor(String author) throws ProtocolException { setValueAt("author", author); }

    /**
     *  One or more categories to which this item belongs.
     */
  public void setCategory(String category) throws ProtocolException {  setValueAt("category", category); }

    /**
     *  The domain of the category.
     */
  public void setCategoryDomain(String value) throws ProtocolException { setValueAt("category@domain", value); }

    /**
     *  The URL of a discussion page for this item.
     */
  public void setComments(String url) throws ProtocolException { setValueAt("comments", url); }

    /**
     *  A description of this item
     */
  public void setDescription(String description) throws ProtocolException { setValueAt("description", description); }

    /**
     *  The length of the file pointed to by EnclosureURL.
     */
  public void setEnclosureLength(String length) throws ProtocolException { setValueAt("enclosure@length", length); }

    /**
     *  The type (MIME) of the file pointed to by EnclosureURL.
     */
  public void setEnclosureType(String type) throws ProtocolException { setValueAt("enclosure@type", type); }

    /**
     *  The URL of the enclosure for this item.
     */
  public void setEnclosureUrl(String url) throws ProtocolException { setValueAt("enclosure@url", url); }
  
    /**
     *  A unique ID for this item.
     */
  public void setGuid(String guid) throws ProtocolException { 
    setValueAt("guid", guid);

    // A null guid throws here. An empty guid also clears isPermaLink, so no flag is written
    // without a guid.
    if (guid.length() == 0)
    {
      setValueAt("guid@isPermaLink", "");
    }
    else
    {
      setValueAt("guid@isPermaLink", permaLinkFlag ? "true" : "false");
    }
  }

    /**
     *  Whether GUID is a permanent identifier.
     */
  public void setPermaLink(boolean flag) throws ProtocolException
  {
    permaLinkFlag = flag;
    // With no guid, the flag is only remembered and is written later by setGuid.
    if (this.getGuid().length() > 0)
    {
      setValueAt("guid@isPermaLink", flag ? "true" : "false");
    }
  }

    /**
     *  The URL for the full text of the complete item.
     */  
  public void setLink(String url) throws ProtocolException { setValueAt("link", url); }

    /**
     *  The published date for this item.
     */
  public void setPubDate(String pubDate) throws ProtocolException { setValueAt("pubDate", pubDate);  }
  
    /**
     *  The parent channel of this item.
     */
  public void setSource(String source) throws ProtocolException { setValueAt("source", source); }

    /**
     *  The URL of the parent channel.
     */
  public void setSourceUrl(String url) throws ProtocolException { setValueAt("source@url", url); }

    /**
     *  The title of this item
     */
  public void setTitle(String title) throws ProtocolException { setValueAt("title", title); }
 
  public void setTrailingText(String value) {
    trailingText = value;
    modified = true;
  }
	
  @Override
  public Object clone() {
    // Children are copied one by one, and trailing text is copied too. The copy comes from the
    // no-argument constructor with its empty title, description and link children removed.
    RssItem q = new RssItem();
    q.removeAllElements();

    for (int i = 0; i < size(); i++) { 
      if (elementAt(i) instanceof Cloneable) {
        q.add(((XmlElement) elementAt(i)).clone());
      } else {
        q.add(elementAt(i));
      }
    }

    q.setTrailingText(trailingText);

    return q;
  }

  @Override
  public void writeContent(StringBuffer writer) {
    super.writeContent(writer);

    // Trailing text goes after the child content, followed by CRLF.
    if (trailingText.length() > 0) {
      writer.append(trailingText + "\r\n");
    }
  }
}
