/*
 * Models one XML element as a Vector of child XmlElement objects, plus a name, a text value and a
 * list of XmlAttribute entries. parseFrom fills the element from a parsed XmlNode. getValueAt and
 * setValueAt reach a child by name or by name[index], with "@attr" selecting one of its
 * attributes. writeTo serialises the open tag, the content including children, and the close tag
 * into a StringBuffer. The modified flag is raised by setValueAt and cleared by writeTo and reset.
 */
package QuabeTix;

import java.util.Vector;

//region < class definition >

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "rawtypes"})
class XmlElement extends Vector {

  private String name = "";
  private String value = "";
  boolean modified = false;
  Vector attributes;
  Vector childNodes;
  public int indent = 0;

  public XmlElement(XmlParser parser, XmlNode node, boolean parseChildren) throws ProtocolException {
    attributes = new Vector();
    childNodes = new Vector();
    // parseFrom later replaces attributes with the node's own properties list, so the two share
    // one Vector.
    parseFrom(parser, node, parseChildren);
  }

  public XmlElement(String name, String value) {
    this.attributes = new Vector();
    this.childNodes = new Vector();
    this.name = name;
    this.value = value;
  }

  //endregion

  //region < methods >

  protected void parseFrom(XmlParser parser, XmlNode sourceNode, boolean parseChildren) throws ProtocolException {
    name = sourceNode.getName();
    XmlNode parent = sourceNode.getParent();
    // The "image" parent match ignores case while "textinput" must match exactly. The resulting
    // "image/" and "textInput/" names make the write methods skip the element.
    if (parent != null && parent.getName().toLowerCase().equals("image")) {
      name = "image/" + name;
    } else if (parent != null && parent.getName().equals("textinput")) {
      name = "textInput/" + name;
    }
    attributes = sourceNode.properties;
    // This is only a capacity hint for the buffer and does not limit the value's length.
    int cnt = parseChildren ? sourceNode.counter - sourceNode.lnlevel : 16;
    StringBuffer buf = new StringBuffer(cnt);
    buf.append(sourceNode.text.toString());
    if (parseChildren) {
      XmlNode node = sourceNode.getFirstChild();
      while (node != null) {
        // The value is the node's text followed by the raw source range of each direct child.
        // Child markup therefore stays inside the value and does not become XmlElement children.
        buf.append(parser.getRange(node.nslevel, node.limit));
        node = node.getNextSibling();
      }
    }
    value = buf.toString();
  }


  //endregion

  //region < queries >

  public String countChildren(String nameOfChildren) {
    // Names are compared exactly. The count is returned as a decimal string, for example "3".
    int count = 0;
    for (int i = 0; i < size(); i++) {
      XmlElement child = getChild(i);
      if (child.getName().equals(nameOfChildren)) {
        count++;
      }
    }
    return "" + count;
  }

  @Override
  public Object clone() {
    // Vector.clone copies the element array but not the children. The other fields are copied by
    // reference, so the clone shares attributes and childNodes with this element.
    return super.clone();
  }

  //endregion

  //region < builder >

  public String getValueAt(String path) {
    // "title" returns the child's value, and "link@href" returns that child's href attribute. A
    // missing child gives "", but a missing attribute gives null.
    String[] parts = StringUtil.split(path, "@", false);
    XmlElement child = findChild(parts[0]);
    String retVal = "";
    if (child == null) {
    } else if (parts.length > 1) {
      retVal = child.getAttribute(parts[1]);
    } else {
      retVal = child.getValue();
    }
    return retVal;
  }

  public void setValueAt(String path, String value) {
    String[] parts = StringUtil.split(path, "@", false);
    XmlElement child = findChild(parts[0]);
    if (child == null) {
      // An index path that does not resolve creates a child literally named, for example,
      // "item[2]".
      child = new XmlElement(parts[0], "");
      add(child);
    }
    if (parts.length > 1) {
      child.setAttribute(parts[1], value);
    } else {
      child.setValue(value);
    }
    modified = true;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getAttribute(String localName) {
    XmlAttribute attr = findAttribute(localName);
    if (attr == null) {
      return null;
    }
    return attr.value;
  }

  private XmlAttribute findAttribute(String localName) {
    for (int i = 0; i < attributes.size(); i++) {
      if (((XmlAttribute) attributes.elementAt(i)).getLocalName().equals(localName)) {
        return ((XmlAttribute) attributes.elementAt(i));
      }
    }
    return null;
  }

  public void setAttribute(String localName, String value) {
    XmlAttribute attr = findAttribute(localName);
    if (attr == null) {
      // A new attribute receives only its local name; its prefix keeps XmlAttribute's default.
      attr = new XmlAttribute();
      attributes.add(attr);
      attr.localName = localName;
    }
    attr.value = value;
  }

  public XmlElement getChild(int index) {
    return (XmlElement) elementAt(index);
  }

  public XmlElement findChild(String nm) {
    for (int i = 0; i < size(); i++) {
      XmlElement child = getChild(i);
      if (child.getName().equals(nm)) { // by name
        return child;
      } else if (nm.startsWith(child.getName()) && nm.endsWith("]")) { //by index i.e. "item[0]"
        int childIndex = Integer.parseInt(nm.substring(nm.indexOf("[") + 1, nm.length() - 1));
        return i + childIndex < size() ? getChild(i + childIndex) : null;
      }
    }
    return null;
  }

  //endregion

  //region < write to buffer >

  public void writeOpenTag(StringBuffer buf) {
    if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
      return;
    }
    buf.append("<" + name);
    writeAttributes(buf);
    if (hasContent()) {
      // A text value is followed directly by ">" with no line break. An element holding only
      // children gets a line break instead.
      buf.append(value.length() > 0 ? ">" : ">\r\n");
    } else {
      // With no value and no children the tag closes itself, and writeContent and writeCloseTag
      // then write nothing.
      buf.append("/>\r\n");
    }
  }

  public boolean hasContent() {
    return value.length() > 0 || size() > 0;
  }

  public void writeAttributes(StringBuffer buf) {
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute attr = (XmlAttribute) attributes.elementAt(i);
      buf.append(" ");
      if (attr.prefix.length() > 0) {
        buf.append(attr.prefix + ":");
      }
      // Attribute values are escaped and quoted; prefixes and local names are written as they are.
      buf.append(attr.localName + "=\"" + escapeXml(attr.value, true) + "\"");
    }
  }

  public void writeCloseTag(StringBuffer buf) {
    if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
      return;
    }
    if (hasContent()) {
      buf.append("</" + name + ">\r\n");
    }
  }

  public void writeContent(StringBuffer buf) {
    if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
      return;
    }
    if (!hasContent()) {
      return;
    }
    // The value is escaped only at indent 0. At any other level it is written raw, which keeps
    // child markup embedded by parseFrom. Each child is given this element's indent.
    buf.append(indent == 0 ? escapeXml(value, false) : value);
    for (int i = 0; i < size(); i++) {
      getChild(i).setIndent(indent);
      getChild(i).writeTo(buf);
    }
  }

  public void setIndent(int level) {
    this.indent = level;
  }

  // '<', '>' and '&' are always escaped, and '"' only inside attributes. Example: a<"b" becomes
  // a&lt;"b" as text and a&lt;&quot;b&quot; as an attribute. Every other character is copied
  // unchanged.
  private static String escapeXml(String content, boolean attribute) {
    StringBuffer escapedContent = new StringBuffer();
    for (int i = 0; i < content.length(); i++) {
      char temp = content.charAt(i);
      switch (temp) {
        case '<':
          escapedContent.append("&lt;");
          break;
        case '>':
          escapedContent.append("&gt;");
          break;
        case '&':
          escapedContent.append("&amp;");
          break;
        case '"':
          if (attribute) {
            escapedContent.append("&quot;");
          } else {
            escapedContent.append(temp);
          }
          break;
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          escapedContent.append(temp);
          break;
        default:
          escapedContent.append(temp);
      }
    }
    return escapedContent.toString();
  }

  public void writeTo(StringBuffer buf) {
    writeOpenTag(buf);
    writeContent(buf);
    writeCloseTag(buf);
    // Only this element's flag is cleared here; each child clears its own in its writeTo.
    modified = false;
  }

  //endregion

  //region < clear data >

  public void reset() {
    clear();
    // When attributes came from a parsed node, clearing it also empties that node's properties
    // list, because both refer to one Vector.
    attributes.clear();
    childNodes.clear();
    // The name survives a reset unless it is "item".
    if (name.equals("item")) {
      name = "";
    }
    value = "";
    modified = false;
  }

  //endregion

}
