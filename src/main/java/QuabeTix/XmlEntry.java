/*
 * Holds one Atom entry as the children of root and reads and writes fields through short paths
 * such as "author/name" or "link@href". getText follows a path, and setText creates missing
 * elements along it. An empty value goes to removeElement, which also prunes parents left empty.
 * The content, rights, summary and title setters keep a "type" attribute in step with a stored
 * type code. getXml serialises through writeTo and caches the text until a change sets dirty
 * again; parseXml replaces tree and cache together.
 */
package QuabeTix;

import java.util.Vector;

/**
 * The XmlEntry class represents a single Atom entry.
 * <p>
 * The {@link #getXml XML} of an entry is hierarchical. The hierarchy of
 * elements is represented by the {@link XmlNode XmlNode} class. The
 * {@link #getRoot root node} holds the elements of the entry.
 * <p>
 * The {@link XmlNamespace XmlNamespaces} written on the entry element are set via
 * {@link #setNamespaces setNamespaces}.
*/
public class XmlEntry extends BaseRecord2 //typed entry
{
	/**
	 * Fallback type codes: the type getters return them when the element has no type attribute,
	 * and they are written once the element exists.
	 */
	private int contentType = 0;
	private int rightsType = 0;
	private int summaryType = 0;
	private int titleType = 0;
	
	/**
	 * Specifies the position of the given entry.
	 */
	public int index = -1;
	/**
	 * The entry's elements are this node's children; writeTo writes only the children, never the
	 * node itself.
	 */
	protected XmlNode root = null;
	/**
	 * Used by parseXml for insertion; when null, writeTo adds an XML declaration and does not
	 * indent.
	 */
	private XmlNode feed = null;
	
	/**
	 * Specifies whether the cached XML of the entry has to be regenerated.
	 */
	public boolean dirty = true;
	
	private String xml = ""; //cached XML of this entry
	private Vector namespaces = new Vector();
	
	/**
	 * xml must not be null. Non-empty xml is taken as an up-to-date cache, so getXml returns it
	 * unchanged until a setter sets dirty. With a null root, an empty "entry" node with feed as
	 * parent is created.
	 */
	public XmlEntry(XmlNode root, XmlNode feed, int index, String xml)
	{
		super();
		
		this.root = root != null ? root : new XmlNode(feed, "", "entry", "", "entry", new Vector(), new Vector(), -1, -1); //Instantiate default root node
		this.feed = feed;
		this.index = index;
		if (xml.length() > 0) this.dirty = false;
		this.xml = xml;
	}
	
	/**
	 * Creates a new instance of XmlEntry and sets its title.
	 * 
	 * @param title			A title for the entry/item.
	 */
	public XmlEntry(String title) {
		this(title, "", "");
	}
	
	/**
	 * Creates a new instance of XmlEntry, sets its title, and sets its
	 * content.
	 * 
	 * @param title			A title for the entry/item.
	 * @param content		The content of the entry/item.
	 */
	public XmlEntry(String title, String content) {
		this(title, content, "");
	}
		
	/**
	 * Creates a new instance of XmlEntry, sets its title, sets its content,
	 * and sets the link's HREF value.
	 * 
	 * @param title			A title for the entry/item.
	 * @param content		The content of the entry/item.
	 * @param linkHref		The HREF value for the <link> element.
	 */
	public XmlEntry(String title, String content, String linkHref) {
		// The setters run against a fresh empty root; an empty string for any argument leaves that
		// field out.
		this(null, null, -1, "");
		setTitle(title);
		setContent(content);
		setLinkHref(linkHref);
	}
	
	/**
	 * Creates a new instance of XmlEntry.
	 */
	public XmlEntry() {
		this(null, null, -1, "");
	}
	
	/**
	 * Returns the root node of the parsed XML.
	 */
	public XmlNode getRoot() {
		return this.root;
	}
	
	public void setNamespaces(Vector namespaces) {
		this.namespaces = namespaces;
	}
	
	/**
	 * Linear search by local name that ignores the prefix and returns the first match, or null.
	 */
	protected XmlAttribute findElement(Vector info, String localName) {
		for (int i = 0; i < info.size(); i++)
		{
			if (((XmlAttribute)info.elementAt(i)).getLocalName().equals(localName)) return (XmlAttribute)info.elementAt(i);
		}
		return null;
	}
	
	/**
	 * Returns the type code of an attribute, given as <tt>element@attribute</tt>
	 * (for example <tt>content@type</tt>), or -1 if the element or attribute
	 * is missing.
	 * 
	 * @param nodePath An element name and attribute name separated by '@'
	 */
	public int getTypeOf(String nodePath) {
		// nodePath must contain '@'. The part before it is looked up only as a direct child of
		// root, so nested paths are not followed. Example: "title@type" with type="HTML" returns
		// 1, and an unrecognised value returns 0.
		XmlNode nextNode = this.root;
		String attribute = nodePath.substring(nodePath.indexOf("@")+1);
		nextNode = nextNode.findChild(nodePath.substring(0, nodePath.indexOf("@")));
		if (nextNode == null || findElement(nextNode.properties, attribute) == null) return -1;
		return parseType(findElement(nextNode.properties, attribute).getValue());
	}
	
	/**
	 * Returns the value of an element or attribute within the parsed entry. An '@'
	 * in the path specifies that the desired field is an attribute. For example, 
	 * "content" is a sub-element, whereas "content@type" is a sub-element's attribute.
	 * Returns an empty string if the field is not found.
	 * 
	 * @param nodePath A slash-delimited list of element/child names
	 */
	public String getText(String nodePath) {
		// A segment may carry '@attr' after at least one character; the last such attribute wins
		// and is read from the final element. Example: "category@label" returns the label of child
		// category, while "author/email" returns the text of email under author.
		String[] items = StringUtil.split(nodePath, "/", false);
		XmlNode node = this.root;
		String attribute = "";
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i];
			if (item.indexOf("@") > 0)
			{
				attribute = item.substring(item.indexOf("@")+1);
				item = item.substring(0, item.indexOf("@"));
			}
			node = node.findChild(item);
			if (node == null) return ""; //Not found
		}
		if (attribute.length() > 0)
		{
			if (findElement(node.properties, attribute) == null) return "";
			return findElement(node.properties, attribute).getValue();
		}
		return node.getText(); //Node returned
	}
	
	/**
	 * Returns the author's email address.
	 * <p>
	 * XPath: <tt>entry/author/email</tt>
	 */
	public String getAuthorEmail() {
		return getText("author/email");
	}
	
	/**
	 * Returns the author's name.
	 * <p>
	 * XPath: <tt>entry/author/name</tt>
	 */
	public String getAuthorName() {
		return getText("author/name");
	}
	
	/**
	 * Returns the author's URI.
	 * <p>
	 * XPath: <tt>entry/author/uri</tt>
	 */
	public String getAuthorUri() {
		return getText("author/uri");
	}
	
	/**
	 * Returns the entry's category label.
	 * <p>
	 * XPath: <tt>entry/category/@label</tt>
	 */
	public String getCategoryLabel() {
		return getText("category@label");
	}
	
	/**
	 * Returns the entry's category scheme.
	 * <p>
	 * XPath: <tt>entry/category/@scheme</tt>
	 */
	public String getCategoryScheme() {
		return getText("category@scheme");
	}
	
	/**
	 * Returns the entry's category term.
	 * <p>
	 * XPath: <tt>entry/category/@term</tt>
	 */
	public String getCategoryTerm() {
		return getText("category@term");
	}
	
	/**
	 * Returns the content of the entry.
	 * Use {@link #getContentType getContentType} to identify 
	 * the format of the content.
	 * <p>
	 * XPath: <tt>entry/content</tt>
	 */
	public String getContent() {
		return getText("content");
	}
	
	/**
	 * Returns the type of the content. If no type attribute is present,
	 * the value set with {@link #setContentType setContentType} is returned
	 * (0 by default).
	 * <p>
	 * 0 = text<br>
	 * 1 = html<br>
	 * 2 = xhtml<br>
	 * 3 = application/xml<br>
	 * <p>
	 * XPath: <tt>entry/content/@type</tt>
	 */
	public int getContentType() {
		int attr = getTypeOf("content@type");
		return attr == -1 ? this.contentType : attr;
	}
	
	/**
	 * Returns the contributor's email address.
	 * <p>
	 * XPath: <tt>entry/contributor/email</tt>
	 */
	public String getContributorEmail() {
		return getText("contributor/email");
	}
	
	/**
	 * Returns the contributor's name.
	 * <p>
	 * XPath: <tt>entry/contributor/name</tt>
	 */
	public String getContributorName() {
		return getText("contributor/name");
	}
	
	/**
	 * Returns the contributor's URI.
	 * <p>
	 * XPath: <tt>entry/contributor/uri</tt>
	 */
	public String getContributorUri() {
		return getText("contributor/uri");
	}
	
	/**
	 * Returns the copyright of the entry.
	 * <p>
	 * XPath: <tt>entry/copyright</tt>
	 */
	public String getCopyright() {
		return getText("copyright");
	}
	
	/**
	 * Returns when the entry was created.
	 * <p>
	 * XPath: <tt>entry/created</tt>
	 */
	public String getCreated() {
		return getText("created");
	}
	
	/**
	 * Returns the entry's ID.
	 * <p>
	 * XPath: <tt>entry/id</tt>
	 */
	public String getId() {
		return getText("id");
	}
	
	/**
	 * Returns when the entry was issued.
	 * <p>
	 * XPath: <tt>entry/issued</tt>
	 */
	public String getIssued() {
		return getText("issued");
	}
	
	/**
	 * Returns the link's HREF (URI).
	 * <p>
	 * XPath: <tt>entry/link/@href</tt>
	 */
	public String getLinkHref() {
		return getText("link@href");
	}
	
	/**
	 * Returns the link's HREF language.
	 * <p>
	 * XPath: <tt>entry/link/@hreflang</tt>
	 */
	public String getLinkHreflang() {
		return getText("link@hreflang");
	}
	
	/**
	 * Returns the length of the linked resource.
	 * <p>
	 * XPath: <tt>entry/link/@length</tt>
	 */
	public String getLinkLength() {
		return getText("link@length");
	}
	
	/**
	 * Returns the relationship between the link and this entry.
	 * <p>
	 * XPath: <tt>entry/link/@rel</tt>
	 */
	public String getLinkRel() {
		return getText("link@rel");
	}
	
	/**
	 * Returns the link's title.
	 * <p>
	 * XPath: <tt>entry/link/@title</tt>
	 */
	public String getLinkTitle() {
		return getText("link@title");
	}
	
	/**
	 * Returns the link's mime type.
	 * <p>
	 * XPath: <tt>entry/link/@type</tt>
	 */
	public String getLinkType() {
		return getText("link@type");
	}
	
	/**
	 * Returns when the entry was last modified.
	 * <p>
	 * XPath: <tt>entry/modified</tt>
	 */
	public String getModified() {
		return getText("modified");
	}
	
	/**
	 * Returns when the entry was first published.
	 * <p>
	 * XPath: <tt>entry/published</tt>
	 */
	public String getPublished() {
		return getText("published");
	}
	
	/**
	 * Returns the rights of the entry.
	 * <p>
	 * XPath: <tt>entry/rights</tt>
	 */
	public String getRights() {
		return getText("rights");
	}
	
	/**
	 * Returns the type of the string 
	 * returned by {@link #getRights getRights}.
	 * <p>
	 * To set this value, use {@link #setRightsType setRightsType}:
	 * 0 for text, 1 for html, 2 for xhtml, or 3 for application/xml.
	 * The default is 0.
	 * <p>
	 * XPath: <tt>entry/rights/@type</tt>
	 */
	public int getRightsType() {
		int attr = getTypeOf("rights@type");
		return attr == -1 ? this.rightsType : attr;
	}
	
	/**
	 * Returns the entry's source. If no source is defined, an empty
	 * string is returned.
	 * <p>
	 * XPath: <tt>entry/source</tt>
	 */
	public String getSource() {
		return getText("source");
	}
	
	/**
	 * Returns the summary of the entry.
	 * <p>
	 * XPath: <tt>entry/summary</tt>
	 */
	public String getSummary() {
		return getText("summary");
	}
	
	/**
	 * Returns the type of the string returned by 
	 * {@link #getSummary getSummary}.
	 * <p>
	 * To set this value, use {@link #setSummaryType setSummaryType}:
	 * 0 for text, 1 for html, 2 for xhtml, or 3 for application/xml.
	 * The default is 0.
	 * <p>
	 * XPath: <tt>entry/summary/@type</tt>
	 */
	public int getSummaryType() {
		int attr = getTypeOf("summary@type");
		return attr == -1 ? this.summaryType : attr;
	}
	
	/**
	 * Returns the entry's title.
	 * <p>
	 * XPath: <tt>entry/title</tt>
	 */
	public String getTitle() {
		return getText("title");
	}
	
	/**
	 * Returns the type of the string returned by 
	 * {@link #getTitle getTitle}.
	 * <p>
	 * To set this value, use {@link #setTitleType setTitleType}:
	 * 0 for text, 1 for html, 2 for xhtml, or 3 for application/xml.
	 * The default is 0.
	 * <p>
	 * XPath: <tt>entry/title/@type</tt>
	 */
	public int getTitleType() {
		int attr = getTypeOf("title@type");
		return attr == -1 ? this.titleType : attr;
	}
		
	/**
	 * Returns when the entry was last updated.
	 * <p>
	 * XPath: <tt>entry/updated</tt>
	 */
	public String getUpdated() {
		return getText("updated");
	}
	
	/**
	 * Sets the author's email address.
	 * <p>
	 * XPath: <tt>entry/author/email</tt>
	 */
	public void setAuthorEmail(String authorEmail) {
		setText("author/email", authorEmail);
	}
	
	/**
	 * Sets the author's name.
	 * <p>
	 * XPath: <tt>entry/author/name</tt>
	 */
	public void setAuthorName(String authorName) {
		setText("author/name", authorName);
	}
	
	/**
	 * Sets the author's URI.
	 * <p>
	 * XPath: <tt>entry/author/uri</tt>
	 */
	public void setAuthorUri(String authorUri) {
		setText("author/uri", authorUri);
	}
	
	/**
	 * Sets the entry's category label.
	 * <p>
	 * XPath: <tt>entry/category/@label</tt>
	 */
	public void setCategoryLabel(String label) {
		setText("category@label", label);
	}
	
	/**
	 * Sets the entry's category scheme.
	 * <p>
	 * XPath: <tt>entry/category/@scheme</tt>
	 */
	public void setCategoryScheme(String scheme) {
		setText("category@scheme", scheme);
	}
	
	/**
	 * Sets the entry's category term.
	 * <p>
	 * XPath: <tt>entry/category/@term</tt>
	 */
	public void setCategoryTerm(String term) {
		setText("category@term", term);
	}
	
	/**
	 * Sets the content of the entry and updates its type attribute.
	 * An empty string removes the content.
	 * <p>
	 * XPath: <tt>entry/content</tt>
	 */
	public void setContent(String content) {
		setText("content", content);
		// The type is read after setText, so an existing type attribute keeps its value. For empty
		// content the element is also removed by path, taking any remaining attributes with it.
		setTypeAttribute("content@type", getContentType(), content.length() == 0);
	}
	
	/**
	 * Sets the entry's content type.
	 * <p>
	 * 0 = text (default)<br>
	 * 1 = html<br>
	 * 2 = xhtml<br>
	 * 3 = application/xml<br>
	 * <p>
	 * XPath: <tt>entry/content/@type</tt>
	 */
	public void setContentType(int contentType) {
		// The field is always stored, but the attribute is written only when a content element
		// already exists. A later setContent then picks the field up through getContentType.
		this.contentType = contentType;
		setTypeAttribute("content@type", contentType, false);
	}
	
	/**
	 * Sets the contributor's email address.
	 * <p>
	 * XPath: <tt>entry/contributor/email</tt>
	 */
	public void setContributorEmail(String contributorEmail) {
		setText("contributor/email", contributorEmail);
	}
	
	/**
	 * Sets the contributor's name.
	 * <p>
	 * XPath: <tt>entry/contributor/name</tt>
	 */
	public void setContributorName(String contributorName) {
		setText("contributor/name", contributorName);
	}
	
	/**
	 * Sets the contributor's URI.
	 * <p>
	 * XPath: <tt>entry/contributor/uri</tt>
	 */
	public void setContributorUri(String contributorUri) {
		setText("contributor/uri", contributorUri);
	}
	
	/**
	 * Sets the entry's copyright.
	 * <p>
	 * XPath: <tt>entry/copyright</tt>
	 */
	public void setCopyright(String copyright) {
		setText("copyright", copyright);
	}
	
	/**
	 * Sets when the entry was created.
	 * <p>
	 * XPath: <tt>entry/created</tt>
	 */
	public void setCreated(String created) {
		setText("created", created);
	}
	
	/**
	 * Sets the entry's ID.
	 * <p>
	 * XPath: <tt>entry/id</tt>
	 */
	public void setId(String id) {
		setText("id", id);
	}
	
	/**
	 * Sets when the entry was issued.
	 * <p>
	 * XPath: <tt>entry/issued</tt>
	 */
	public void setIssued(String issued) {
		setText("issued", issued);
	}
	
	/**
	 * Sets the link's HREF (URI).
	 * <p>
	 * XPath: <tt>entry/link/@href</tt>
	 */
	public void setLinkHref(String linkHref) {
		setText("link@href", linkHref);
	}
	
	/**
	 * Sets the link's HREF language.
	 * <p>
	 * XPath: <tt>entry/link/@hreflang</tt>
	 */
	public void setLinkHreflang(String linkHreflang) {
		setText("link@hreflang", linkHreflang);
	}
	
	/**
	 * Sets the length of the linked resource.
	 * <p>
	 * XPath: <tt>entry/link/@length</tt>
	 */
	public void setLinkLength(String linkLength) {
		setText("link@length", linkLength);
	}
	
	/**
	 * Sets the relationship between the link and this entry.
	 * <p>
	 * XPath: <tt>entry/link/@rel</tt>
	 */
	public void setLinkRel(String linkRel) {
		setText("link@rel", linkRel);
	}
	
	/**
	 * Sets the link's title.
	 * <p>
	 * XPath: <tt>entry/link/@title</tt>
	 */
	public void setLinkTitle(String linkTitle) {
		setText("link@title", linkTitle);
	}
	
	/**
	 * Sets the link's mime type.
	 * <p>
	 * XPath: <tt>entry/link/@type</tt>
	 */
	public void setLinkType(String linkType) {
		setText("link@type", linkType);
	}
	
	/**
	 * Sets when the entry was last modified.
	 * <p>
	 * XPath: <tt>entry/modified</tt>
	 */
	public void setModified(String modified) {
		setText("modified", modified);
	}
	
	/**
	 * Sets when the entry was first published.
	 * <p>
	 * XPath: <tt>entry/published</tt>
	 */
	public void setPublished(String published) {
		setText("published", published);
	}
	
	/**
	 * Sets the entry's rights and updates their type attribute.
	 * <p>
	 * XPath: <tt>entry/rights</tt>
	 */
	public void setRights(String rights) {
		setText("rights", rights);
		// Same order as setContent: the text is set first, then the attribute is written from the
		// current type.
		setTypeAttribute("rights@type", getRightsType(), rights.length() == 0);
	}
	
	/**
	 * Sets the type of the {@link #setRights rights}.
	 * <p>
	 * Specify one of the following.<br>
	 * 0 = text<br>
	 * 1 = html<br>
	 * 2 = xhtml<br>
	 * 3 = application/xml<br>
	 * <p>
	 * XPath: <tt>entry/rights/@type</tt>
	 */
	public void setRightsType(int rightsType) {
		this.rightsType = rightsType;
		setTypeAttribute("rights@type", rightsType, false);
	}
	
	/**
	 * Sets the entry's source.
	 * <p>
	 * To remove a given source, set its value to an empty string.
	 * <p>
	 * XPath: <tt>entry/source</tt>
	 */
	public void setSource(String source) {
		setText("source", source);
	}
	
	/**
	 * Sets the summary of the entry and updates its type attribute.
	 * <p>
	 * XPath: <tt>entry/summary</tt>
	 */
	public void setSummary(String summary) {
		setText("summary", summary);
		setTypeAttribute("summary@type", getSummaryType(), summary.length() == 0);
	}
	
	/**
	 * Sets the type of the {@link #setSummary summary}.
	 * <p>
	 * Specify one of the following.<br>
	 * 0 = text<br>
	 * 1 = html<br>
	 * 2 = xhtml<br>
	 * 3 = application/xml<br>
	 * <p>
	 * XPath: <tt>entry/summary/@type</tt>
	 */
	public void setSummaryType(int summaryType) {
		this.summaryType = summaryType;
		setTypeAttribute("summary@type", summaryType, false);
	}
	
	/**
	 * Sets the entry's title and updates its type attribute.
	 * <p>
	 * XPath: <tt>entry/title</tt>
	 */
	public void setTitle(String title) {
		setText("title", title);
		setTypeAttribute("title@type", getTitleType(), title.length() == 0);
	}
	
	/**
	 * Sets the type of the {@link #setTitle title}.
	 * <p>
	 * Specify one of the following.<br>
	 * 0 = text<br>
	 * 1 = html<br>
	 * 2 = xhtml<br>
	 * 3 = application/xml<br>
	 * <p>
	 * XPath: <tt>entry/title/@type</tt>
	 */
	public void setTitleType(int titleType) {
		this.titleType = titleType;
		setTypeAttribute("title@type", titleType, false); 
	}
	
	/**
	 * Sets when the entry was last updated.
	 * <p>
	 * XPath: <tt>entry/updated</tt>
	 */
	public void setUpdated(String updated) {
		setText("updated", updated);
	}
	
	//Updates a type value in an Entry..
	private void setTypeAttribute(String nodePath, int typeVal, boolean clear) {
		XmlNode nextNode = this.root;
		String subNode = nodePath.substring(0, nodePath.indexOf("@"));
		String attr = nodePath.substring(nodePath.indexOf("@") + 1);
		// With clear, the element is gone, so the lookup below finds nothing and no attribute is
		// written.
		if (clear) this.root.removeByPath(subNode);
		if (nextNode.findChild(subNode) != null)
		{
			XmlNode child = nextNode.findChild(subNode);
			XmlAttribute prop = findElement(child.properties, attr);
			if (prop == null) {
				prop = new XmlAttribute(attr, "", "", typeToString(typeVal));
				child.properties.add(prop);
			} else prop.value = typeToString(typeVal);
			this.dirty = true;
		}
	}
	
	/**
	 * Used to set a value within the parsed entry. An '@' in the path
	 * specifies that the desired field is an attribute. For example, 
	 * "content" is a sub-element, whereas "content@type" is a sub-element's attribute.
	 * Missing elements are created; an empty value removes the field.
	 * 
	 * @param nodePath A slash-delimited list of element/child names
	 */
	public void setText(String nodePath, String value) {
		// An empty value never creates elements; it removes the element or attribute instead.
		if (value.length() == 0)
		{  
			removeElement(nodePath); //Remove element or attribute if empty String is used as a value
			return;
		}
		
		String[] items = StringUtil.split(nodePath, "/", false);
		XmlNode node = this.root;
		String attribute = "";
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i];
			if (item.indexOf("@") > 0) 
			{
				attribute = item.substring(item.indexOf("@")+1);
				item = item.substring(0, item.indexOf("@"));
			}
			// Missing elements are created with the Atom namespace and appended.
			// setText("author/name", "X") on an empty entry adds author, then name inside it, then
			// sets the text.
			if (node.findChild(item) == null) //Create the missing element
			{
				XmlNode temp = new XmlNode();
				temp.setInfo("", item, "http://www.w3.org/2005/Atom/");
				node.appendChild(temp);
				node = node.findChild(item);
			} else node = node.findChild(item);
		}
		// An attribute path sets only the attribute and leaves the element's text unchanged.
		if (attribute.length() > 0)
		{
			XmlAttribute prop = findElement(node.properties, attribute);
			if (prop == null) {
				prop = new XmlAttribute(attribute, "", "", value);
				node.properties.add(prop);
			} else prop.value = value;
			this.dirty = true;
			return;
		}
		node.setText(value);
		this.dirty = true;
	}
	
	/**
	 * Follows the path like setText, but returns without changes when an element or the named
	 * attribute is missing. It then prunes upward at most as many levels as the path has segments,
	 * removing each node with no child elements and no attributes other than "type". Example: for
	 * "author/email", email is removed if it qualifies, then author likewise.
	 */
	private void removeElement(String item) {
		String[] items = StringUtil.split(item, "/", false);
		XmlNode node = this.root;
		String attribute = "";
		for (int i = 0; i < items.length; i++)
		{
			String item1 = items[i];
			if (item1.indexOf("@") > 0) 
			{
				attribute = item1.substring(item1.indexOf("@")+1);
				item1 = item1.substring(0, item1.indexOf("@"));
			}
			if (node.findChild(item1) == null) return; //No element found. Done.
			else node = node.findChild(item1);
		}
		if (attribute.length() > 0)
		{
			XmlAttribute prop = findElement(node.properties, attribute);
			if (prop == null) return; //Attribute not found. Done.
			node.properties.remove(prop);
		}
		for (int i = items.length -1; i >= 0; i--)
		{
			// The loop count bounds pruning to the levels named in the path, so root itself is
			// never removed.
			if (node.getSize() == 0 && (node.properties.size() == 0 || hasOnlyTypeAttributes(node.properties)))
			{ 
				XmlNode pnode = node.getParent();
				pnode.removeChild(node);
				node = pnode; //Work backwords until we hit the value indicated, or a node with children/attributes
			} else break; //Work is done..
		}
		this.dirty = true;
	}
	
	/**
	 * Also true for an empty list; any attribute other than "type" makes it false.
	 */
	private boolean hasOnlyTypeAttributes(Vector properties) {
		boolean allTypes = true;
		for (int i= 0; i < properties.size(); i++)
		{
			XmlAttribute prop = (XmlAttribute)properties.get(i);
			if (!prop.getLocalName().equals("type")) allTypes = false;
		}
		return allTypes;
	}
	
	/**
	 * Returns the raw entry that the class represents.
	 */
	public String getXml() {
		// An entry without child elements serialises to an empty string, whatever is cached.
		if (this.root == null || this.root.getSize() == 0) return "";
		// Regenerates when a change marked the entry dirty or no cached text exists. Otherwise the
		// cache is returned as is, possibly the text given to parseXml or the constructor.
		if (this.dirty || this.xml == null || this.xml.length() <= 0)
		{
			ByteBuilder mem = new ByteBuilder();
			writeTo(mem);
			this.xml = mem.decode();
		}
		this.dirty = false;
		return this.xml;
	}
	
	/**
	 * Parses an entry's XML representation and makes it the root of this entry.
	 * If the entry has a position, the parsed node is inserted into the feed at that position.
	 * 
	 * @param xml  Raw XML to set
	 */
	public void parseXml(String xml) {
		// The Atom namespace URI is handed to the parser through onText before the fragment is
		// parsed.
		XmlParser parser = new XmlParser(this, new Object());
		parser.onText("http://www.w3.org/2005/Atom/");
		//Parse just the element
		parser.parseFragment(xml, true, false);
		// With a position set, the parsed node is also inserted into feed at that index, so feed
		// must be non-null whenever index is not -1.
		if (this.index > -1) this.feed.insertChildAt(parser.rootNode, this.index);
		this.root = parser.rootNode;
		// The input becomes the cache and dirty is cleared, so getXml returns exactly this text
		// until something changes.
		this.xml = xml;
		this.dirty = false;
	}
	
	//Writes the entry as XML text
	public void writeTo(ByteBuilder stream) {
		// An entry inside a feed is indented one tab and has no XML declaration; a standalone
		// entry starts with one. Lines are separated by CRLF.
		String pad = "";
		if (this.feed == null)
		{
			stream.appendEncoded("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		} else pad = "\t";
		stream.appendEncoded("\r\n" + pad + "<entry");
		for (int i = 0; i < this.namespaces.size(); i++)
		{
			XmlNamespace ns = (XmlNamespace)this.namespaces.get(i);
			stream.appendEncoded(" xmlns");
			// A namespace with prefix "xmlns" becomes the default xmlns="uri"; any other prefix p
			// is written as xmlns:p="uri".
			if (!ns.getPrefix().equals("xmlns"))
			{
				stream.appendEncoded(":");
				stream.appendEncoded(ns.getPrefix());
			}
			stream.appendEncoded("=\"");
			stream.appendEncoded(ns.getUri());
			stream.appendEncoded("\"");
		}
		stream.appendEncoded(">");
		writeElements(this.root, stream, pad+"\t");
		stream.appendEncoded("\r\n" + pad + "</entry>");
	}
	
	/**
	 * Writes each child of node with its attributes, recursing one tab deeper for child elements.
	 * An element with neither children nor text is self-closed. One with children gets its closing
	 * tag on its own line, and one with only text closes on the same line. If both children and
	 * text exist, only the children are written.
	 */
	private void writeElements(XmlNode node, ByteBuilder stream, String pad) {
		for (int i = 0; i < node.getSize(); i++)
		{
			XmlNode subNode = node.childAt(i);
			stream.appendEncoded("\r\n" + pad + "<" + subNode.getName());
			for (int c = 0; c < subNode.properties.size(); c++)
			{
				XmlAttribute prop = ((XmlAttribute)subNode.properties.elementAt(c));
				String propPrefix = "";
				if (prop.getPrefix().length() > 0) propPrefix = prop.getPrefix() + ":" + prop.getLocalName();
				else propPrefix = prop.getLocalName();
				// Attribute values are escaped with double quotes included.
				stream.appendEncoded(" " + propPrefix + "=\"" + escapeXml(prop.getValue(), true) + "\"");
			}
			if (subNode.getSize() == 0 && subNode.getText().length() == 0) stream.appendEncoded("/>");
			else 
			{
				
				stream.appendEncoded(">");
				if (subNode.getSize() > 0)
				{
					writeElements(subNode, stream, pad+"\t");
					stream.appendEncoded("\r\n" + pad + "</"+subNode.getName()+">");
				}
				else if (subNode.getText().length() > 0)
				{
					writeElementText(subNode, stream);
					stream.appendEncoded("</"+subNode.getName()+">");
				}
			}
		}
	}
	
	/**
	 * Without a type attribute the text is escaped. For "xhtml" the text goes out unescaped,
	 * wrapped in an XHTML div unless "div" appears before the first '>'. "<div>hi</div>" stays as
	 * is. "<p>div</p>" is wrapped, because '>' at index 2 precedes "div" at index 3. "text" and
	 * "html" are escaped, and "application/xml" is written raw.
	 */
	private void writeElementText(XmlNode node, ByteBuilder stream) {
		if (findElement(node.properties, "type") == null) stream.appendEncoded(escapeXml(node.getText(), false));
		else 
		{
			switch(parseType(findElement(node.properties, "type").getValue()))
			{
				case 2: //XHTML
					String text = node.getText();
					if (text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div"))
					{
						text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
					}
					stream.appendEncoded(text);
					break;
				case 1: //HTML
				case 0: //Text
					stream.appendEncoded(escapeXml(node.getText(), false));
					break;
				default:
					stream.appendEncoded(node.getText());
					break;
			}
		}
	}

	/**
	 * This function is used to convert XML content into properly-represented 
	 * XML-based text.
	 * <p>
	 * This function uses the following substitutions to 
	 * accommodate XML manipulations: 
	 * <ul>
	 * <li>\'&#38;\' (ampersand) is replaced by \'&#38;amp;\'</li>
	 * <li>\'&#60;\' (left angle) is replaced by \'&#38;lt;\'</li>
	 * <li>\'&#62;\' (right angle) is replaced by \'&#38;gt;\'</li>
	 * <li>If escape_quotes is true, \'&#34;\' replacement for '"' (double quote)</li>
	 * </ul>
	 * <p>
	 * @param s  A string to be encoded
	 * @param escape_quotes Indicates whether or not to escape quote characters
	 */
	private static String escapeXml(String s, boolean escape_quotes)
	{
		// Single quotes are never escaped. '&' is replaced even when it already starts an entity,
		// so "&amp;" becomes "&amp;amp;".
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); ++i)
		{
			switch (s.charAt(i))
			{
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '"':
				if (escape_quotes)
				result.append("&quot;");
				else
				result.append(s.charAt(i));
				break;
			default:
				result.append(s.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * Case-insensitive. "text", an empty string or any unknown value gives 0, so the default
	 * branch in writeElementText is reached only for "application/xml".
	 */
	private int parseType(String type) {
		if (type.equalsIgnoreCase("html")) return 1;
		else if (type.equalsIgnoreCase("xhtml")) return 2;
		else if (type.equalsIgnoreCase("application/xml")) return 3;
		return 0;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Reverses parseType for codes 0 to 3; any other code gives an empty string.
	 */
	private String typeToString(int type) {
		switch (type) {
			case 1:
				return "html";
			case 2:
				return "xhtml";
			case 3:
				return "application/xml";
			case 0:
				return "text";
		}
		return "";
	}
}
