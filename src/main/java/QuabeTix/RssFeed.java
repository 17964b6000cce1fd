/*
 * Loads, edits and saves an RSS document, held both as raw bytes in content and as a parsed model
 * of channel, items and namespaces. readFile, setContent and getFeed all end in parseContent,
 * which resets state, decodes with the declared charset and walks the parser's DOM through
 * parseChildren. Edits through setProperty, insertItem, setVersion and the settings set modified
 * flags. getContent, writeFile and put then rebuild content through serializeFeed whenever a flag
 * is set. HTTP, OPML and log callbacks are forwarded to the ProtocolListener2 given at
 * construction, if one was given.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class RssFeed extends HttpClient
  implements OpmlEventListener, XmlListener
{
  /**
   * Indexed by version. setVersion accepts 0 to 3, serializeFeed writes versionNames[version] into
   * the rss tag, and parseContent maps a version attribute back to its index. So 3 stands for
   * "2.0", and 0 omits the attribute.
   */
  private static final String[] versionNames = { "", "0.91", "0.92", "2.0" };
  private static final int[] versionValues = { 0, 1, 2, 4 };
  /**
   * Shared by every feed instance and filled once by the static block at the end.
   */
  private static Hashtable channelRules = new Hashtable();
  private static Hashtable attributeRules = new Hashtable();
  private static Hashtable elementRules = new Hashtable();
  private static Hashtable itemRules = new Hashtable();

  private RssChannel channel = new RssChannel();

  private Vector namespaces = new Vector();

  private Vector items = new Vector();
  /**
   * -1 means no limit; otherwise parseChildren stores only the first maxItems items it meets.
   */
  private int maxItems = -1;
  private int version = 0;

  /**
   * Text written before the rss element on save. reset empties it, onPI appends each processing
   * instruction met while parsing, and the XMLProlog setting can replace it.
   */
  private String prolog = "";

  /**
   * Raw feed bytes: the serialized text after getContent, or the server response after fetchUrl
   * and put.
   */
  private byte[] content = emptyBytes;
  /**
   * Feed-level change flag. Items carry their own flag, and isModified checks both.
   */
  private boolean modified = false;
  private XmlParser parser = null;
  private OpmlReader opmlReader = null;
  private boolean checkContentType = true;

  private ProtocolListener2 listener = null;
  /**
   * 0 or 1; passed to setIndent of each modified item when serializing.
   */
  public int valueFormat = 0;

  public RssFeed(Object eventTarget, Object s)
  {
    super(eventTarget, s);
    // Only a target that implements ProtocolListener2 receives events. Otherwise listener stays
    // null and every forwarding method below does nothing.
    if ((eventTarget instanceof ProtocolListener2)) {
      this.listener = ((ProtocolListener2)eventTarget);
    }
    setTransferLimit(0L);
    // parser and opmlReader must exist before reset runs, because reset calls close2 on one and
    // start on the other.
    this.parser = new XmlParser(this, s);
    charsetConverter.setCharset("UTF-8");
    this.opmlReader = new OpmlReader(this, s);
    try
    {
      // A ProtocolException from this first reset is swallowed.
      reset();
    }
    catch (ProtocolException ex) {
    }
  }

  @Override
  public void onFinished(boolean lastOne) {
    // Each reader is closed once before the base class finishes.
    if (this.parser != null) this.parser.closeOnce();
    if (this.opmlReader != null) this.opmlReader.closeOnce();
    super.onFinished(lastOne);
  }

  public void setContent(String data)
    throws ProtocolException
  {
    // Parsing replaces the channel, items, namespaces and version with what the string contains.
    this.content = StringUtil.toBytes(data);

    parseContent();
  }

  public String getContent()
  {
    // Content is rebuilt only when something changed. If rebuilding throws, the exception message
    // itself becomes the content and is returned.
    if (isModified()) {
      try
      {
        serializeFeed();
      }
      catch (ProtocolException ex) {
        this.content = StringUtil.toBytes(ex.getMessage());
      }
    }

    return charsetConverter.decode(this.content);
  }

  private boolean isModified()
  {
    if (this.modified) {
      return true;
    }

    // A single modified item is enough to report a change, even when the feed flag is clear.
    for (int i = 0; i < this.items.size(); i++) {
      if (getItem(i).modified) {
        return true;
      }
    }

    return false;
  }

  public void setVersion(int newValue)
    throws ProtocolException
  {
    // For example, setVersion(4) throws 230 and leaves the version unchanged.
    if ((newValue < 0) || (newValue > 3)) {
      throw new ProtocolException(230, "Invalid RSS version.");
    }
    this.version = newValue;
    this.modified = true;
  }

  public int getVersion()
  {
    return this.version;
  }

  public XmlNamespace getNamespace(int index)
    throws ProtocolException
  {
    ensureNamespace(index);
    return (XmlNamespace)this.namespaces.elementAt(index);
  }

  void ensureNamespace(int index)
    throws ProtocolException
  {
    if ((index < 0) || (index >= this.namespaces.size())) {
      throw new ProtocolException(232, "Invalid array index.");
    }
    // Slots are filled lazily: a null entry is replaced by an empty XmlNamespace before it is
    // returned.
    if (this.namespaces.elementAt(index) == null) {
      this.namespaces.setElementAt(new XmlNamespace(), index);
    }
  }

  public Vector getNamespaces()
  {
    // Returns the same Vector that serializeFeed iterates; parseContent replaces it with the
    // parser's list.
    return this.namespaces;
  }

  public RssChannel getChannel()
  {
    return this.channel;
  }

  public void setChannel(RssChannel newValue) {
    this.channel = newValue;
  }

  public Vector getItems()
  {
    return this.items;
  }

  public int getItemCount()
  {
    return this.items.size();
  }

  private void checkItemIndex(int index)
    throws ProtocolException
  {
    if ((index < 0) || (index >= this.items.size())) {
      throw new ProtocolException(232, "Invalid array index.");
    }
  }

  /**
   * Throws 232 before the cast when the index is out of range.
   */
  private RssItem getItem(int index) throws ProtocolException {
    checkItemIndex(index);
    return (RssItem)this.items.get(index);
  }

  public void setValueFormat(int newValue) throws ProtocolException {
    // Only 0 and 1 are accepted; anything else throws 202 and leaves the format unchanged.
    if ((newValue != 0) && (newValue != 1)) {
      throw new ProtocolException(202, "Invalid value for ValueFormat.");
    }
    this.valueFormat = newValue;
  }

  public int getValueFormat()
  {
    return this.valueFormat;
  }

  @Override
  protected String processConfigProperty(ConfigEntry entry)
    throws ProtocolException
  {
    // Each recognised name returns its current value when given without a value; otherwise it
    // stores the value and returns an empty string.
    if (entry.matchesName("ValueFormat")) {
      if (entry.isNameOnly()) {
        return getValueFormat() + "";
      }
      setValueFormat(entry.getInteger());
    }
    else if (entry.matchesName("GetPropertyCount")) {
      // Counts the children of a group, as in item[1]/category.
      return countProperty(entry.getRawValue());
    }
    else if (entry.matchesName("MaxItems")) {
      if (entry.isNameOnly()) {
        return this.maxItems + "";
      }
      this.maxItems = entry.getInteger();
    }
    else if (entry.matchesName("XMLProlog")) {
      if (entry.isNameOnly()) {
        return this.prolog;
      }
      // Setting a prolog marks the feed modified, so the next getContent writes it out.
      this.prolog = entry.getValue();
      this.modified = true;
    }
    else if ((entry.matchesName("ItemAdditionalData")) && 
      (!entry.isNameOnly())) {
      // An index outside the item list is ignored without error.
      int index = entry.getIndex();
      if ((index >= 0) && (index < this.items.size())) {
        ((RssItem)this.items.elementAt(index)).setTrailingText(entry.getValue());
      }
    }
    else if (entry.matchesName("CheckContentType")) {
      if (entry.isNameOnly()) {
        return this.checkContentType + "";
      }
      this.checkContentType = entry.getBoolean();
    }
    else {
      // Names not handled here fall through to the HTTP client's own settings.
      return super.processConfigProperty(entry);
    }
    return "";
  }

  private String countProperty(String query)
    throws ProtocolException
  {
    // "item[2]/category" splits into the group item[2] and the child category; the group's
    // countChildren gives the result.
    String[] parts = splitPropertyPath(query);
    XmlElement e = findPropertyGroup(parts[0]);
    return e.countChildren(parts[1]);
  }

  private String[] splitPropertyPath(String path)
    throws ProtocolException
  {
    // Only the first slash separates group from child, and @ separates child from attribute.
    // "item[1]/enclosure@url" yields item[1], enclosure and url, while "title" yields channel,
    // title and an empty attribute.
    String[] parts = new String[3];

    int slashpos = path.indexOf("/");
    // With no slash, or a slash at position 0, the group falls back to channel and the path is
    // kept whole.
    if (slashpos <= 0)
    {
      parts[0] = "channel";
    } else if (slashpos > 0) {
      parts[0] = path.substring(0, slashpos);
      path = path.substring(slashpos + 1);
    }

    int atpos = path.indexOf("@");
    if (atpos < 0) {
      parts[1] = path;
      parts[2] = "";
    }
    else {
      parts[1] = path.substring(0, atpos);
      parts[2] = path.substring(atpos + 1);
    }

    return parts;
  }

  public String getProperty(String propertyPath)
    throws ProtocolException
  {
    // image and textInput fields live inside the channel, so "image/url" becomes
    // "channel/image/url"; otherwise findPropertyGroup would reject image as a group. The test
    // ignores case.
    if ((propertyPath.toLowerCase().startsWith("image")) || (propertyPath.toLowerCase().startsWith("textinput")))
    {
      propertyPath = "channel/" + propertyPath;
    }

    String[] parts = splitPropertyPath(propertyPath);

    // The child is looked up under the group; a missing child raises 233 naming the full path.
    XmlElement g = findPropertyGroup(parts[0]).findChild(parts[1]);
    if (g == null) {
      throw new ProtocolException(233, "Invalid property name (" + propertyPath + ").");
    }

    // A name after @ selects that attribute's value instead of the element text; a missing
    // attribute also raises 233.
    if (parts[2].length() > 0) {
      String result = g.getAttribute(parts[2]);
      if (result == null) {
        throw new ProtocolException(233, "Invalid attribute name (" + propertyPath + ").");
      }

      return result;
    }

    return g.getValue();
  }

  public void setProperty(String propertyPath, String newValue)
    throws ProtocolException
  {
    if ((propertyPath.toLowerCase().startsWith("image")) || (propertyPath.toLowerCase().startsWith("textinput")))
    {
      propertyPath = "channel/" + propertyPath;
    }

    String[] parts = splitPropertyPath(propertyPath);

    XmlElement g = findPropertyGroup(parts[0]).findChild(parts[1]);
    if (g == null) {
      throw new ProtocolException(233, "Invalid property name (" + propertyPath + ").");
    }

    if (parts[2].length() > 0) {
      // The value is written onto the existing element; a path whose element is missing throws
      // before anything changes.
      g.setAttribute(parts[2], newValue);
    }
    else {
      g.setValue(newValue);
    }
    this.modified = true;
  }

  public void fetchUrl(String url)
    throws ProtocolException
  {
    get(url);

    // Only the body is stored; parsing waits until getFeed calls parseContent.
    this.content = StringUtil.copyBytes(getResponseBody());
  }

  @Override
  public void put(String filename)
    throws ProtocolException
  {
    // The feed text is serialized if needed, encoded with the current charset and sent as the
    // request body.
    String data = getContent();
    setPostData(charsetConverter.encodeBytes(data));

    super.put(filename);
    // Afterwards content holds the server's response, while the channel and items keep their
    // parsed values.
    this.content = StringUtil.copyBytes(getResponseBody());
  }

  public void getFeed(String url)
    throws ProtocolException
  {
    fetchUrl(url);

    // When checkContentType is on, an Atom response type is refused with 230 before any parsing.
    if ((this.checkContentType) && (StringUtil.containsIgnoreCase(getResponseContentType(), "application/atom+xml")))
    {
      throw new ProtocolException(230, "Cannot parse Atom data.");
    }

    parseContent();
  }

  public void addItem(String title, String pubDate, String description)
    throws ProtocolException
  {
    // Inserts at index 0, so each new item goes to the front of the list.
    insertItem(0, title, pubDate, description);
  }

  public void insertItem(int index, String title, String pubDate, String description)
    throws ProtocolException
  {
    // Index 0 is always allowed, even on an empty list. Otherwise the index must be below the item
    // count, so with 3 items, index 3 throws 202.
    if ((index < 0) || ((getItemCount() > 0) && (index >= getItemCount()))) {
      throw new ProtocolException(202, "Index must be between 0 and ItemCount.");
    }
    this.items.insertElementAt(new RssItem(title, pubDate, description), index);
    this.modified = true;
  }

  public void addNamespace(String localName, String value)
    throws ProtocolException
  {
    // Added namespaces are written as xmlns attributes on the next save.
    this.namespaces.add(new XmlNamespace(value, localName));
    this.modified = true;
  }

  @Override
  public void reset()
    throws ProtocolException
  {
    this.channel.reset();
    this.items.clear();
    this.content = emptyBytes;

    // After a reset the version is 3, which serializes as "2.0".
    this.version = 3;
    this.namespaces.clear();
    this.parser.close2();
    // DOM building must be on, because parseContent walks parser.rootNode after parsing.
    this.parser.setBuildDom(true);
    this.prolog = "";
    this.modified = false;
    // 0 is a valid format, so this call does not throw.
    setValueFormat(0);
    this.opmlReader.start();
  }

  public String getOpmlAttribute(String s)
    throws ProtocolException
  {
    return this.opmlReader.getAttribute(s);
  }

  public void readOpml(String s) throws ProtocolException
  {
    this.opmlReader.open(s);
  }

  public void readFile(String filename)
    throws ProtocolException
  {
    InputStream is = null;
    ByteBuilder s = new ByteBuilder();
    try {
      is = new BufferedInputStream(new FileInputStream(filename));
      // Reads in 16384-byte chunks until read reports no more bytes.
      byte[] buf = new byte[16384];
      int cnt;
      while ((cnt = is.read(buf, 0, buf.length)) > 0)
      {
        s.appendRange2(buf, 0, cnt);
      }
    }
    catch (IOException ex)
    {
      // Any read failure becomes error 305 naming the file; a failure while closing is ignored.
      throw new ProtocolException(305, "Can't read file \"" + filename + "\".");
    }
    finally
    {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException ex)
        {
        }
      }
    }

    // The whole file is parsed, replacing the current model.
    this.content = s.toArray();

    parseContent();
  }

  public void writeFile(String filename)
    throws ProtocolException
  {
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(filename));
      // Writes the serialized feed encoded with the current charset; open or write failures become
      // 304.
      os.write(charsetConverter.encodeBytes(getContent()));
    }
    catch (IOException ex)
    {
      throw new ProtocolException(304, "Can't write to file \"" + filename + "\".");
    }
    finally
    {
      if (os != null) {
        try {
          os.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
  }

  private XmlElement findPropertyGroup(String propertyGroup)
    throws ProtocolException
  {
    // "channel" in any case selects the channel; item groups need a one-based index in brackets.
    if (propertyGroup.equalsIgnoreCase("channel")) {
      return this.channel;
    }
    if (propertyGroup.toLowerCase().startsWith("item")) {
      int rb = -1;
      // A bare "item" leaves rb at -1 and throws 232. Any character other than [ after item, as in
      // "items", throws 233.
      if (propertyGroup.length() > 4) {
        if (propertyGroup.charAt(4) == '[') {
          rb = propertyGroup.indexOf("]", 4);
        }
        else
          throw new ProtocolException(233, "Invalid property name (" + propertyGroup + ").");
      }
      if (rb <= -1) {
        throw new ProtocolException(232, "Invalid array index.");
      }
      // The bracket text is one-based: "item[2]" gives rb 6, the substring "2" and index 1.
      // Non-digit text makes Integer.parseInt throw NumberFormatException.
      int index = Integer.parseInt(propertyGroup.substring(5, rb)) - 1;
      return (XmlElement)this.items.elementAt(index);
    }
    throw new ProtocolException(233, "Invalid property name (" + propertyGroup + ").");
  }

  private void serializeFeed()
    throws ProtocolException
  {
    String versionString = "";
    // Version 0 writes no version attribute; any other index writes its name, for example
    // version="0.92" for 2.
    if (this.version != 0) {
      versionString = "version=\"" + versionNames[this.version] + "\"";
    }

    // An empty generator is filled with this component's name before writing, which also changes
    // the channel object itself.
    if (this.channel.getGenerator().equals(""))
    {
      this.channel.setGenerator("TelteTix Version 7.0 RSS Component");
    }

    StringBuffer buf = new StringBuffer();

    // A custom prolog replaces the default XML declaration and always ends with CRLF.
    if ((this.prolog != null) && (this.prolog.length() > 0)) {
      buf.append(this.prolog);
      if (!this.prolog.endsWith("\r\n")) {
        buf.append("\r\n");
      }
    }
    else {
      buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
    }
    buf.append("<rss " + versionString);
    for (int i = 0; i < this.namespaces.size(); i++) {
      XmlNamespace ns = getNamespace(i);
      buf.append(" xmlns");
      // A namespace with an empty prefix is written as a plain xmlns attribute.
      if (ns.getPrefix().length() > 0) {
        buf.append(":");
        buf.append(ns.getPrefix());
      }
      buf.append("=\"");
      buf.append(ns.getUri());
      buf.append("\"");
    }

    buf.append(">\r\n");
    // Output order is the channel open tag, its own elements, image, textInput, then the items,
    // then the channel close tag.
    this.channel.writeOpenTag(buf);
    this.channel.writeContent(buf);
    this.channel.appendImage(buf);
    this.channel.appendTextInput(buf);

    for (int i = 0; i < this.items.size(); i++) {
      // Modified items are regenerated with the chosen indentation; unchanged ones reuse their
      // stored XML text.
      if (getItem(i).modified) {
        ((XmlElement)this.items.elementAt(i)).setIndent(getValueFormat());
        ((XmlElement)this.items.elementAt(i)).writeTo(buf);
      }
      else {
        buf.append(getItem(i).getXml());
      }
    }
    this.channel.writeCloseTag(buf);
    buf.append("</rss>\r\n");

    this.content = StringUtil.toBytes(buf.toString());
    this.modified = false;
  }

  private void parseContent()
    throws ProtocolException
  {
    // This first decode uses the current charset only to find the XML declaration.
    String content_string = charsetConverter.decode(this.content);

    int pos = content_string.indexOf("<?xml");

    int encpos = content_string.indexOf("encoding=\"");
    // 10 is the length of encoding=", so encpos then points at the first character of the charset
    // name.
    if (encpos > 0)
      encpos += 10;
    // The charset is switched only when the encoding attribute starts before the declaration's
    // closing >. For <?xml version="1.0" encoding="ISO-8859-1"?>, the bytes are decoded again as
    // ISO-8859-1.
    if ((pos >= 0) && (encpos > 0) && (encpos < content_string.indexOf(">", pos)))
    {
      String encoding = content_string.substring(encpos, content_string.indexOf("\"", encpos));
      charsetConverter.setCharset(encoding);
      content_string = charsetConverter.decode(this.content);
    }

    // reset() clears the content, so keep a copy to restore afterwards
    byte[] rawcontent = StringUtil.copyBytes(this.content);
    reset();
    this.content = rawcontent;

    if ((content_string != null) && (content_string.length() > 0))
    {
      // Drops the UTF-8 byte-order mark, which appears as three characters when its bytes are
      // decoded one character each.
      if (content_string.startsWith("\u00EF\u00BB\u00BF"))
      {
        content_string = content_string.substring(3);
      }

      this.parser.parseString(content_string);
      // Version defaults to 3 and changes only when the root version attribute equals a name in
      // versionNames; an empty attribute maps to 0.
      this.version = 3;
      this.parser.assertXPath("/");

      // Namespaces now come from the parser, replacing the list that reset cleared.
      this.namespaces = this.parser.getNamespaces();

      String vers = this.parser.getAttribute("version");
      for (int i = 0; i < versionNames.length; i++) {
        if (versionNames[i].equals(vers)) {
          this.version = i;
        }
      }

      // Traversal starts with no parent, so unknown elements directly under the root are dropped.
      parseChildren(null, this.parser.rootNode);
    }
    // A fresh parse counts as unmodified, so getContent returns the raw bytes until something
    // changes.
    this.modified = false;
  }

  private void parseChildren(XmlElement parent, XmlNode curnode)
    throws ProtocolException
  {
    for (XmlNode node = curnode.getFirstChild(); 
      node != null; node = node.getNextSibling())
    {
      String nodename = node.getName();
      // The channel first reads its own node, then collects that node's children.
      if (nodename.equalsIgnoreCase("channel")) {
        this.channel.parseFrom(this.parser, node, false);
        parseChildren(this.channel, node);
      }
      else if (nodename.equalsIgnoreCase("image")) {
        // image and textInput children are added directly to the channel rather than to a separate
        // element.
        parseChildren(this.channel, node);
      }
      else if (nodename.equalsIgnoreCase("textInput")) {
        parseChildren(this.channel, node);
      }
      else if (nodename.equalsIgnoreCase("item")) {
        RssItem newitem = new RssItem(this.parser, node, false);
        // Items beyond maxItems are built and their children parsed, but they are never stored;
        // with maxItems 2, the third item is discarded.
        if ((this.maxItems == -1) || (this.items.size() < this.maxItems)) {
          this.items.add(newitem);
        }
        parseChildren(newitem, node);
      } else {
        // Any other element is wrapped and attached to the current parent, when there is one.
        XmlElement e = new XmlElement(this.parser, node, true);
        if (parent != null)
          parent.add(e);
      }
    }
  }

  @Override
  public void fireConnectedEvent(int statusCode, String description) {
    if (this.listener != null)
      this.listener.fireConnected(statusCode, description);
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventType)
  {
    // The eventType argument is not forwarded.
    if (this.listener != null)
      this.listener.fireConnectionStatus(connectionEvent, statusCode, description);
  }

  @Override
  public void fireDisconnectedEvent(int statusCode, String description)
  {
    if (this.listener != null)
      this.listener.fireDisconnected(statusCode, description);
  }

  @Override
  public void onProgress(int dir)
  {
    if (this.listener != null) {
      // The start and end of a transfer map to fireStartTransfer here and fireEndTransfer in
      // onLength.
      this.listener.fireStartTransfer(dir);
    }
  }

  @Override
  public void notifyTransfer(int dir, long transferred, int percentDone, byte[] text)
  {
    if (this.listener != null)
      this.listener.fireTransfer(dir, transferred, percentDone, text);
  }

  @Override
  public void onLength(int dir)
  {
    if (this.listener != null)
      this.listener.fireEndTransfer(dir);
  }

  @Override
  public void onError(int errorCode, String description)
  {
    if (this.listener != null)
      this.listener.fireError(errorCode, description);
  }

  @Override
  public void notifyHeader(String field, String value)
  {
    if (this.listener != null)
      this.listener.fireHeader(field, value);
  }

  @Override
  public void notifyRedirect(String location, boolean[] accept)
  {
    if (this.listener != null)
      this.listener.fireRedirect(location, accept);
  }

  @Override
  public void notifySetCookie(String ip, String path, String name, String smth, String value, boolean g)
  {
    if (this.listener != null)
      this.listener.fireSetCookie(ip, path, name, smth, value, g);
  }

  @Override
  public void notifyStatus(String httpversion, int statuscode, String msg)
  {
    if (this.listener != null)
      this.listener.fireStatus(httpversion, statuscode, msg);
  }

  @Override
  public void onLog(int direction, String evid, String ev)
  {
    if (this.listener != null)
      this.listener.fireLog(direction, evid, ev);
  }

  @Override
  public void onMetaEntry(String evid, String ev)
  {
    // OPML head entries and outlines are forwarded as OPML events.
    if (this.listener != null)
      this.listener.fireOPMLHeader(evid, ev);
  }

  @Override
  public void onOutline(int level, String text, String type, String iscomment, String isbreakpoint, String url, String htmlurl, String xmlurl, String language, String title)
  {
    if (this.listener != null)
      this.listener.fireOPMLOutline(level, text, type, iscomment, isbreakpoint, url, htmlurl, xmlurl, language, title);
  }

  /**
   * This and the other empty parser events are ignored; the feed is read from the DOM after
   * parsing.
   */
  @Override
  public void onCharacters(String ev)
  {
  }

  @Override
  public void onComment(String ev)
  {
  }

  @Override
  public void onEndPrefixMapping(String ev)
  {
  }

  @Override
  public void onPI(String ev) {
    // Each processing instruction is appended to the prolog on its own line, so serializeFeed
    // writes it back.
    this.prolog += "<?" + ev + "?>\r\n";
  }

  @Override
  public void onIgnorableWhitespace(String ev)
  {
  }

  @Override
  public void onMeta(String ev)
  {
  }

  @Override
  public void onStartElement(String ev, String a_0, String a_1, boolean bool)
  {
  }

  @Override
  public void onEvalEntity(String evid, String[] ev)
  {
  }

  @Override
  public void onStartPrefixMapping(String ev, String a_0)
  {
  }

  @Override
  public void onEndElement(String ev, String a_0, String a_1, boolean bool)
  {
  }

  @Override
  public void onSpecialSection(String ev, String a_0)
  {
  }

  static
  {
    // Registers each channel element name, including the image/ and textInput/ sub-paths, with a
    // two-number PropertyRule in the shared static table.
    NetworkUtils.mapPut(channelRules, "title", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "link", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "description", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "language", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "copyright", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "managingEditor", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "webMaster", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "pubDate", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "lastBuildDate", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "docs", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "ttl", new PropertyRule(4, 0));
    NetworkUtils.mapPut(channelRules, "generator", new PropertyRule(4, 0));
    NetworkUtils.mapPut(channelRules, "rating", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "skipHours", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "skipDays", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "category", new PropertyRule(4, 0));
    NetworkUtils.mapPut(channelRules, "cloud", new PropertyRule(2, 0));
    NetworkUtils.mapPut(channelRules, "image/description", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "image/url", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "image/title", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "image/link", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "image/width", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "image/height", new PropertyRule(1, 0));
    NetworkUtils.mapPut(channelRules, "textInput/title", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "textInput/description", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "textInput/name", new PropertyRule(1, 1));
    NetworkUtils.mapPut(channelRules, "textInput/link", new PropertyRule(1, 1));

    // Item element names get their own rules, filled once when the class loads.
    NetworkUtils.mapPut(itemRules, "title", new PropertyRule(1, 1));
    NetworkUtils.mapPut(itemRules, "description", new PropertyRule(1, 1));
    NetworkUtils.mapPut(itemRules, "link", new PropertyRule(1, 0));
    NetworkUtils.mapPut(itemRules, "author", new PropertyRule(4, 0));
    NetworkUtils.mapPut(itemRules, "comments", new PropertyRule(4, 0));
    NetworkUtils.mapPut(itemRules, "pubDate", new PropertyRule(4, 0));
    NetworkUtils.mapPut(itemRules, "source", new PropertyRule(2, 0));
    NetworkUtils.mapPut(itemRules, "category", new PropertyRule(2, 0));
    NetworkUtils.mapPut(itemRules, "guid", new PropertyRule(4, 0));
    NetworkUtils.mapPut(itemRules, "enclosure", new PropertyRule(2, 0));
  }
}
