/*
 * Keeps an Atom feed as an XmlNode tree rooted at a "feed" element, and reads and writes its
 * fields through short path strings: "/" separates nested elements and "@" picks an attribute, as
 * in "author/name" or "link@href". getValue walks such a path and returns "" when any step is
 * missing. setValue creates missing elements along the way, while setting an empty string goes to
 * removeValue, which deletes the value and then prunes elements left empty. Text-type codes 0, 1
 * and 2 map to "text", "html" and "xhtml" in a "type" attribute, and the int fields only give a
 * default when the tree has none. writeTo serializes the children of feed as indented XML, with
 * entry children after all others.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class AtomFeed extends BaseRecord2 {
  private int linkType;
  /**
   * Default text-type codes (0 text, 1 html, 2 xhtml) returned by the type getters when the
   * element has no type attribute; the setters for the type also store them here.
   */
  private int rightsType;
  private int subtitleType;
  private int titleType;
  /**
   * Every path in this class is resolved from this node, and writeElements compares against it by
   * identity so the entry filter applies only to its direct children.
   */
  private XmlNode feed;

  public boolean changed;

  public AtomFeed() {
    linkType = 0;
    rightsType = 0;
    subtitleType = 0;
    titleType = 0;
    changed = false;

    feed = null;
    feed = new XmlNode();
    // The root element itself is never written by writeElements; only its children and their
    // subtrees are emitted.
    feed.setValue("feed");
  }

  public void setFeed(XmlNode feed) {
    this.feed = feed;
  }

  public XmlNode getFeed() {
    return feed;
  }

  /**
   * Linear search by local name, ignoring any prefix, returning the first match or null; with
   * duplicate names only the first attribute is read or updated.
   */
  protected XmlAttribute findElement(Vector v, String name) {
    for (int i = 0; i < v.size(); i++) {
      if (((XmlAttribute) v.elementAt(i)).getLocalName().equals(name)) {
        return (XmlAttribute) v.elementAt(i);
      }
    }

    return null;
  }

  /**
   * Resolves "element@attr" one level below feed and maps the attribute value with typeFromName,
   * so "title@type" holding "html" gives 1. It returns -1 only when the element or the attribute
   * is missing, because unknown names map to 0. The path must contain "@", otherwise substring(0,
   * -1) throws.
   */
  private int lookupTypeCode(String path) {
    XmlNode node = feed;

    String attrName = path.substring(path.indexOf("@") + 1);
    String eleName = path.substring(0, path.indexOf("@"));
    XmlNode child = node.findChild(eleName);

    if (child != null && findElement(child.properties, attrName) != null) {
      return typeFromName(findElement(child.properties, attrName).getValue());
    }

    return -1;
  }

  /**
   * Splits the path on "/" and descends one child per step, using the first child with a matching
   * name. A step with "@" after its first character selects the element before it and records the
   * attribute after it. For "author/email", feed's first author child is found, then its email
   * child, and that child's text is returned. A missing element or attribute gives "" instead of
   * null.
   */
  protected String getValue(String path) {
    XmlNode node = feed;
    String[] pathList = StringUtil.split(path, "/", false);
    String attrName = "";

    for (int i = 0; i < pathList.length; i++) {
      String p = pathList[i];
      int atIdx = p.indexOf("@");

      XmlNode child;
      // atIdx must be above 0, so a step that starts with "@" is looked up as a plain element
      // name.
      if (atIdx > 0) {
        if (StringUtil.substring(p, atIdx - 1, atIdx) == "[") {
          int nextAtIdx = atIdx + 1;
          if (p.indexOf("@", nextAtIdx) > atIdx) {
            nextAtIdx = p.indexOf("@", nextAtIdx);
            attrName = StringUtil.dropFirst(p, nextAtIdx + 1);
            String subPath = StringUtil.substring(p, 0, nextAtIdx);
            StringTokenizer st = new StringTokenizer(subPath, "/");

            if (st.hasMoreTokens() && node != null) {
              node = node.navigateStep(st, false);
            }
          }
        }
        else {
          // For "link@href" the attribute name "href" is kept and only "link" is looked up among
          // the children.
          attrName = StringUtil.dropFirst(p, atIdx + 1);
          node = node.findChild(StringUtil.substring(p, 0, atIdx));
        }
      }
      else {
        child = node.findChild(p);
        node = child;
      }

      // The walk stops at the first missing element, so later steps are never looked at.
      if (node == null) {
        return "";
      }
    }

    // attrName keeps the attribute from the last step that named one, and it is applied to the
    // node reached at the end of the path.
    if (attrName.length() > 0) {
      if (findElement(node.properties, attrName) == null) {
        return "";
      }
      else {
        return findElement(node.properties, attrName).getValue();
      }
    }
    else {
      return node.getText();
    }
  }

  /**
   * Every getter passes a fixed path to getValue, so an absent element or attribute reads as ""
   * and never as null.
   */
  public String getAuthorEmail() {
    return getValue("author/email");
  }

  public String getAuthorName() {
    return getValue("author/name");
  }

  public String getAuthorUri() {
    return getValue("author/uri");
  }

  public String getCategoryLabel() {
    return getValue("category@label");
  }

  public String getCategoryScheme() {
    return getValue("category@scheme");
  }

  public String getCategoryTerm() {
    return getValue("category@term");
  }

  public String getContributorEmail() {
    return getValue("contributor/email");
  }

  public String getContributorName() {
    return getValue("contributor/name");
  }

  public String getContributorUri() {
    return getValue("contributor/uri");
  }

  public String getGenerator() {
    return getValue("generator");
  }

  public String getIcon() {
    return getValue("icon");
  }

  public String getId() {
    return getValue("id");
  }

  public String getLinkHref() {
    return getValue("link@href");
  }

  public String getLinkHreflang() {
    return getValue("link@hreflang");
  }

  public String getLinkLength() {
    return getValue("link@length");
  }

  public String getLinkRel() {
    return getValue("link@rel");
  }

  public String getLinkTitle() {
    return getValue("link@title");
  }

  public String getLinkType() {
    return getValue("link@type");
  }

  public String getLogo() {
    return getValue("logo");
  }

  public String getRights() {
    return getValue("rights");
  }

  public int getRightsType() {
    // The attribute stored in the tree wins over the field; the field is used only when
    // lookupTypeCode reports the element or attribute missing.
    int type = lookupTypeCode("rights@type");
    if (type == -1) {
      type = rightsType;
    }
    return type;
  }

  public String getSubtitle() {
    return getValue("subtitle");
  }

  public int getSubtitleType() {
    int type = lookupTypeCode("subtitle@type");
    if (type == -1) {
      type = subtitleType;
    }
    return type;
  }

  public String getTitle() {
    return getValue("title");
  }

  public int getTitleType() {
    int type = lookupTypeCode("title@type");
    if (type == -1) {
      type = titleType;
    }
    return type;
  }

  public String getUpdated() {
    return getValue("updated");
  }

  /**
   * As with every setter here, passing "" removes the value through setValue instead of storing an
   * empty element; a null value throws on its length check.
   */
  public void setAuthorEmail(String author_email) {
    setValue("author/email", author_email);
  }

  public void setAuthorName(String author_name) {
    setValue("author/name", author_name);
  }

  public void setAuthorUri(String author_uri) {
    setValue("author/uri", author_uri);
  }

  public void setCategoryLabel(String category_label) {
    setValue("category@label", category_label);
  }

  public void setCategoryScheme(String category_scheme) {
    setValue("category@scheme", category_scheme);
  }

  public void setCategoryTerm(String category_term) {
    setValue("category@term", category_term);
  }

  public void setContributorEmail(String contributor_email) {
    setValue("contributor/email", contributor_email);
  }

  public void setContributorName(String contributor_name) {
    setValue("contributor/name", contributor_name);
  }

  public void setContributorUri(String contributor_uri) {
    setValue("contributor/uri", contributor_uri);
  }

  public void setGenerator(String generator) {
    setValue("generator", generator);
  }

  public void setIcon(String icon) {
    setValue("icon", icon);
  }

  public void setId(String id) {
    setValue("id", id);
  }

  public void setLinkHref(String link_href) {
    setValue("link@href", link_href);
  }

  public void setLinkHreflang(String link_hreflang) {
    setValue("link@hreflang", link_hreflang);
  }

  public void setLinkLength(String link_length) {
    setValue("link@length", link_length);
  }

  public void setLinkRel(String link_rel) {
    setValue("link@rel", link_rel);
  }

  public void setLinkTitle(String link_title) {
    setValue("link@title", link_title);
  }

  public void setLinkType(String link_type) {
    setValue("link@type", link_type);
  }

  public void setLogo(String logo) {
    setValue("logo", logo);
  }

  public void setRights(String rights) {
    setValue("rights", rights);
    // The type is rewritten from the current attribute or the default. For an empty text the
    // element is also removed, because removeValue keeps an element that still carries a type
    // attribute; setTypeAttribute then finds nothing left to update.
    setTypeAttribute("rights@type", getRightsType(), rights.length() == 0);
  }

  public void setRightsType(int rights_type) {
    // The type attribute is written only if the element already exists; otherwise the code waits
    // in the field until the next setRights. A code outside 0..2 is written as "", which
    // typeFromName reads back as 0.
    rightsType = rights_type;
    setTypeAttribute("rights@type", rights_type, false);
  }

  public void setSubtitle(String subtitle) {
    setValue("subtitle", subtitle);
    setTypeAttribute("subtitle@type", getSubtitleType(), subtitle.length() == 0);
  }

  public void setSubtitleType(int subtitle_type) {
    subtitleType = subtitle_type;
    setTypeAttribute("subtitle@type", subtitle_type, false);
  }

  public void setTitle(String title) {
    setValue("title", title);
    setTypeAttribute("title@type", getTitleType(), title.length() == 0);
  }

  public void setTitleType(int title_type) {
    titleType = title_type;
    setTypeAttribute("title@type", title_type, false);
  }

  public void setUpdated(String updated) {
    setValue("updated", updated);
  }

  /**
   * Splits "element@attr", optionally removes the element first, then updates or adds the
   * attribute on the first matching child of feed. No element is created when it is absent.
   */
  private void setTypeAttribute(String path, int text_type, boolean remove) {
    XmlNode node = feed;
    String atName = path.substring(path.indexOf("@") + 1);
    String name = path.substring(0, path.indexOf("@"));

    if (remove && feed.findChild(name) != null) {
      feed.removeByPath(name);
    }

    if (node.findChild(name) != null) {
      XmlNode child = node.findChild(name);
      XmlAttribute attr = findElement(child.properties, atName);
      if (attr == null) {
        XmlAttribute newAtt = new XmlAttribute(atName, "", "", typeName(text_type));
        child.properties.add(newAtt);
      }
      else {
        attr.value = typeName(text_type);
      }
    }
  }

  /**
   * Steps are resolved through resolveElement, so a step may also be "name[n]" to address the n-th
   * element with that name. Any element missing along the path is appended, so the whole path
   * exists afterwards. The value must not be null, since its length is checked first.
   */
  public void setValue(String path, String value) {
    if (value.length() == 0) {
      removeValue(path);
      return;
    }

    XmlNode child;
    String at_name = "";
    XmlNode node = feed;
    String[] severalSteps = StringUtil.split(path, "/", false);

    for (int i = 0; i < severalSteps.length; i++) {
      String currentStep = severalSteps[i];
      // As in getValue, an "@" suffix on a step names the attribute and is cut off before the
      // element lookup.
      if (currentStep.indexOf("@") > 0) {
        at_name = currentStep.substring(currentStep.indexOf("@") + 1);
        currentStep = currentStep.substring(0, currentStep.indexOf("@"));
      }

      child = resolveElement(currentStep, node);
      if (child != null) {
        node = child;
      }
      else {
        // Reached for a plain name with no match, so the findChild after the append returns the
        // element just created.
        child = new XmlNode();
        child.setInfo("", currentStep, "http://www.w3.org/2005/Atom/");
        node.appendChild(child);
        node = node.findChild(currentStep);
      }
    }

    // The value goes into the attribute when the path named one; otherwise it replaces the
    // element's text.
    if (at_name.length() > 0) {
      XmlAttribute att = findElement(node.properties, at_name);
      if (att == null) {
        XmlAttribute newAtt = new XmlAttribute(at_name, "", "", value);
        node.properties.add(newAtt);
      }
      else {
        att.value = value;
      }
    }
    else {
      node.setText(value);
    }
  }

  /**
   * Walks the path without creating anything and returns quietly at the first missing element or
   * attribute. It then climbs up at most one level per path step, removing each node that has no
   * children and no attributes, and stops at the first non-empty node. getSize counts only
   * children, so an element holding only text is removed as well. Removing "author/email" when
   * author holds only email drops email and then author. The climb is bounded by the path length,
   * so feed itself is never removed.
   */
  private void removeValue(String path) {
    XmlNode node = feed;
    String[] pathList = StringUtil.split(path, "/", false);
    String at_name = "";

    for (int i = 0; i < pathList.length; i++) {
      String p = pathList[i];
      if (p.indexOf("@") > 0) {
        at_name = p.substring(p.indexOf("@") + 1);
        p = p.substring(0, p.indexOf("@"));
      }

      XmlNode child = node.findChild(p);
      if (child == null) {
        return;
      }

      node = child;
    }

    if (at_name.length() > 0) {
      XmlAttribute att = findElement(node.properties, at_name);
      if (att == null) {
        return;
      }
      node.properties.remove(att);
    }

    for (int i = pathList.length - 1; i >= 0; i--) {
      if (node.getSize() == 0 && node.properties.size() == 0) {
        XmlNode parent = node.getParent();
        parent.removeChild(node);
        node = parent;
      }
      else {
        return;
      }
    }
  }

  /**
   * For "name[n]" this returns the n-th child called name, counting from 1. Elements with an empty
   * namespace are appended until that index exists, so "link[3]" with one existing link appends
   * two and returns the last of them. The index must parse as an int, or NumberFormatException is
   * thrown. A plain name gives the first match or null.
   */
  private XmlNode resolveElement(String name, XmlNode parent) {
    boolean found = false;

    if (name.indexOf("[") > -1) {
      int bracketIdx = name.indexOf("[");
      String eleName = name.substring(0, bracketIdx);
      int eleIdx = Integer.parseInt(name.substring(name.indexOf("[") + 1, name.length() - 1));
      int count = 1;

      for (int i = 0; i < parent.getSize(); i++) {
        XmlNode child = parent.childAt(i);
        if (child.matchesName(eleName)) {
          if (count == eleIdx) {
            found = true;
            parent = child;
            break;
          }
          count++;
        }
      }

      if (!found) {
        // append new elements until the requested index exists
        XmlNode created = null;
        for (; count <= eleIdx; count++) {
          created = new XmlNode();
          created.setInfo("", eleName, "");
          parent.appendChild(created);
        }
        parent = created;
      }
    }
    else {
      parent = parent.findChild(name);
    }

    return parent;
  }

  /**
   * Write the Atom feed to a byte builder.
   *
   * @param bb the ByteBuilder where the Atom record will be written.
   */
  public void writeTo(ByteBuilder bb) {
    // Two passes over the same tree: the first skips entry children of feed and the second writes
    // only those, so entries always come after the other feed elements, whatever order they were
    // added in.
    writeElements(feed, bb, "\t", false);
    writeElements(feed, bb, "\t", true);
  }

  /**
   * Writes each child on a new line indented by tabs, and recurses one tab deeper for nested
   * elements; the entries filter only applies directly under feed. An element with no children and
   * no text becomes self-closing. A text-only element gets its content and closing tag on the same
   * line, while an element with children has its own text left out.
   */
  private void writeElements(XmlNode node, ByteBuilder bb, String tabs, boolean entries) {
    String attName = "";
    String attValue = "";
    String attPrefix = "";
    XmlAttribute att = null;

    for (int i = 0; i < node.getSize(); i++) {
      XmlNode child = node.childAt(i);

      if (!entries && node == feed && "entry".equalsIgnoreCase(child.getName())) {
        continue;
      }
      else if (entries && node == feed && !"entry".equalsIgnoreCase(child.getName())) {
        continue;
      }

      bb.appendEncoded("\r\n" + tabs + "<" + child.getName());

      for (int j = 0; j < child.properties.size(); j++) {
        att = (XmlAttribute) child.properties.elementAt(j);
        attPrefix = att.getPrefix();
        // A prefixed attribute is written as prefix:localName; otherwise the local name alone is
        // used.
        attName = (attPrefix.length() > 0 ? attPrefix + ":" + att.getLocalName() : att.getLocalName());
        attValue = escapeXml(att.getValue(), true);

        // Attribute values are escaped, quotes included.
        bb.appendEncoded(" " + attName + "=\"" + attValue + "\"");
      }

      if ((child.getSize() == 0) && (child.getText().length() == 0)) {
        bb.appendEncoded("/>");
      }
      else {
        bb.appendEncoded(">");
        if (child.getSize() > 0) {
          writeElements(child, bb, tabs + "\t", entries);
          bb.appendEncoded("\r\n" + tabs + "</" + child.getName() + ">");
        }
        else if (child.getText().length() > 0) {
          writeContent(child, bb);
          bb.appendEncoded("</" + child.getName() + ">");
        }
      }
    }
  }

  private void writeContent(XmlNode child, ByteBuilder bb) {
    if (findElement(child.properties, "type") == null) {
      bb.appendEncoded(escapeXml(child.getText(), false));
      return;
    }

    // The type attribute selects the encoding: text and html are escaped, and unknown names fall
    // to 0 and are escaped as text.
    int type = typeFromName(findElement(child.properties, "type").getValue());
    switch (type) {
      case 0:
      case 1:
        bb.appendEncoded(escapeXml(child.getText(), false));
        break;

      case 2:
        String text = child.getText();
        // XHTML content is written unescaped. It is wrapped in an XHTML div unless "div" occurs
        // before the first ">", so "<div>x</div>" stays as it is and "<p>div</p>" is wrapped.
        if (text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div")) {
          text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
        }
        bb.appendEncoded(text);
        break;

      default:
        bb.appendEncoded(child.getText());
    }
  }

  /**
   * Escapes <, > and &, and escapes double quotes only when removeNewLines is true, which
   * writeElements passes for attribute values. Newlines pass through unchanged.
   */
  private static String escapeXml(String value, boolean removeNewLines) {
    StringBuffer buff = new StringBuffer();

    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);

      switch (c) {
        case '<':
          buff.append("&lt;");
          break;

        case '>':
          buff.append("&gt;");
          break;

        case '&':
          buff.append("&amp;");
          break;

        case '"':
          if (removeNewLines) {
            buff.append("&quot;");
          }
          else {
            buff.append(c);
          }
          break;

        default:
          buff.append(c);
          break;
      }
    }

    return buff.toString();
  }

  /**
   * The match is case-insensitive, and any other name, including "", gives 0.
   */
  private int typeFromName(String contentType) {
    if (contentType.equalsIgnoreCase("text")) {
      return 0;
    }
    if (contentType.equalsIgnoreCase("html")) {
      return 1;
    }
    if (contentType.equalsIgnoreCase("xhtml")) {
      return 2;
    }

    return 0;
  }

  @Override
  public Object clone() throws
      CloneNotSupportedException {
    AtomFeed copy = (AtomFeed) super.clone();
    // The copied reference to the tree is replaced with a deep copy rooted at the same parent as
    // the original.
    copy.feed = copyNode(feed, feed.getParent());
    return copy;
  }

  // Copies the node with its attributes and children, so a setter on a clone leaves the original.
  private static XmlNode copyNode(XmlNode node, XmlNode parent) throws CloneNotSupportedException {
    // Each attribute is cloned on its own. The attributes vector is copied with Vector.clone,
    // which copies the list but shares its elements.
    Vector props = new Vector();
    for (int i = 0; i < node.properties.size(); i++) {
      props.add(((XmlAttribute) node.properties.elementAt(i)).clone());
    }
    XmlNode copy = new XmlNode(parent, node.getPrefix(), node.getLocalName(), node.getNamespace(), node.getName(),
        props, (Vector) node.attributes.clone(), node.lnlevel, node.nslevel);
    copy.setValue(node.getValue());
    copy.setText(node.getText());
    // Children are reached through sibling links and copied recursively, each with the new copy as
    // its parent, so the recursion is as deep as the tree.
    for (XmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      copy.appendChild(copyNode(child, copy));
    }
    return copy;
  }

  /**
   * Inverse of typeFromName for 0..2; any other code gives "".
   */
  private String typeName(int attributeType) {
    switch (attributeType) {
      case 0:
        return "text";

      case 1:
        return "html";

      case 2:
        return "xhtml";

      default:
        return "";
    }
  }

}
