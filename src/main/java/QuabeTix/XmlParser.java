/*
 * Parses markup incrementally. Each input method appends its text to xmlBuffer and runs the
 * scanBuffer state machine from charCount to the new end, raising listener events as tags,
 * attributes, text, references, comments and declarations complete. A chunk may end mid-token,
 * because the state and all offset fields persist and the next chunk resumes from them.
 * trackElements adds tag-balance checks and namespace resolution; buildDom also builds an XmlNode
 * tree that findNode and selectNode later walk by slash-separated paths. With cacheContent off,
 * compactBuffer drops consumed text before each append and shifts the offsets. After the last
 * chunk, checkEndOfInput must flush pending text and validate the end state.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Unknown config entries fall through to the base class's processConfigProperty; this class
 * overrides the base onFinished and onError hooks and calls its setError, setCharsetPair and
 * throwPendingError.
 */
public class XmlParser extends ProviderSettings
{
  /**
   * Reads name=value pairs out of a processing instruction. Group 1 is the name, group 2 an
   * optional opening quote and group 3 the value, which after a quote runs to the matching quote
   * and otherwise is a run of word characters; the trailing \2? consumes the same closing quote.
   * For encoding="utf-8" group 1 is encoding and group 3 is utf-8; for standalone=yes group 3 is
   * yes.
   */
  private static PatternWrapper attributePattern = new PatternWrapper("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");

  // CF_*: XML Char Types
  private static final byte CF_SPACE = 1;
  /**
   * The flags are separate bits, so one table entry can carry several; a letter such as 'a' holds
   * CF_NAMESTART | CF_NAMECHAR, which is 6, and each test masks only the bit it needs.
   */
  private static final byte CF_NAMESTART = 2;
  private static final byte CF_NAMECHAR = 4;

  // Character class flags (CF_*) indexed by character
  public static final byte[] charTypes = new byte[65536];

  /**
   * Runs once when the class loads and fills the table shared by every parser. Every entry is
   * OR'ed in, so the name-character section below adds to the bits set for name starts instead of
   * replacing them. Whitespace here covers form feed as well as space, tab, line feed and carriage
   * return.
   */
  static
  {
    // White space
    charTypes[0x20] |= CF_SPACE;
    charTypes[0x09/*\t*/] |= CF_SPACE;
    charTypes[0x0A /*\n*/] |= CF_SPACE;
    charTypes[0x0D] |= CF_SPACE;
    charTypes[0x0C] |= CF_SPACE;

    // Name start (name start characters are name characters too)
    charTypes[':'] |= CF_NAMESTART | CF_NAMECHAR;
    charTypes['_'] |= CF_NAMESTART | CF_NAMECHAR;
    // These ranges follow the XML 1.0 NameStartChar production as far as it fits into 16-bit
    // chars. The surrogate block 0xD800 to 0xDFFF gets no flags, so characters outside the Basic
    // Multilingual Plane never count as name characters.
    for (int i = 0x41; i <= 0x5A; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x61; i <= 0x7A; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0xC0; i <= 0xD6; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0xD8; i <= 0xF6; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0xF8; i <= 0x2FF; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x370; i <= 0x37D; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x37F; i <= 0x1FFF; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x200C; i <= 0x200D; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x2070; i <= 0x218F; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x2C00; i <= 0x2FEF; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0x3001; i <= 0xD7FF; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0xF900; i <= 0xFDCF; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }
    for (int i = 0xFDF0; i <= 0xFFFD; i++)
    {
      charTypes[i] |= CF_NAMESTART | CF_NAMECHAR;
    }

    // Name char
    charTypes['-'] |= CF_NAMECHAR;
    // These characters may continue a name but not start one: '-', '.', digits, the middle dot,
    // combining marks and two connector characters. So "a1" is a name while "1a" is not, unless
    // setAllowLeadingDigit adds the name-start bit to the digits.
    charTypes['.'] |= CF_NAMECHAR;
    charTypes[0xB7] |= CF_NAMECHAR;
    for (int i = 0x30; i <= 0x39; i++)
    {
      charTypes[i] |= CF_NAMECHAR;
    }
    for (int i = 0x300; i <= 0x36F; i++)
    {
      charTypes[i] |= CF_NAMECHAR;
    }
    for (int i = 0x203F; i <= 0x2040; i++)
    {
      charTypes[i] |= CF_NAMECHAR;
    }
  }

  // Parser states
  private static final int ST_TEXT = 0;
  /**
   * ST_TEXT is handled by the text loop after the switch in scanBuffer. Each other value marks a
   * position inside markup, and the value left in state when a chunk runs out is where the next
   * chunk continues.
   */
  private static final int ST_ELEMENT_TAG = 1;
  private static final int ST_TAG_AFTER_OPEN = 2;
  private static final int ST_ELEMENT_CONTINUE = 3;
  private static final int ST_ATTRIBUTE = 4;
  private static final int ST_ELEMENT_CONTINUE_AFTER_WS = 5;
  private static final int ST_ATTRIBUTE_AFTER_ASSIGNMENT = 6;
  private static final int ST_WITHOUT_QUOTES_ARGUMENT = 7;
  private static final int ST_EOL = 8;
  private static final int ST_SINGLE_QUOTE_ARGUMENT = 11;
  private static final int ST_DOUBLE_QUOTE_ARGUMENT = 12;
  private static final int ST_AFTER_SLASH = 13;
  private static final int ST_NAME_REFERENCE = 14;
  private static final int ST_VALUE_REFERENCE = 15;
  private static final int ST_SINGLE_QUOTE_VALUE_REFERENCE = 16;
  private static final int ST_DOUBLE_QUOTE_VALUE_REFERENCE = 17;
  private static final int ST_IGNORE_UNTIL_GREATER_SIGN = 18;

  // Comment:
  private static final int ST_COMMENT_START = 19;
  private static final int ST_COMMENT_BODY = 20;

  private static final int ST_XML_DECLARATION = 21;
  private static final int ST_AFTER_EXCLAM = 22;
  private static final int ST_DECLARATION = 23;
  private static final int ST_CDATA_BODY = 24;
  private static final int ST_CDATA_START = 25;
  private static final int ST_SINGLE_QUOTE_ARG = 26;
  private static final int ST_DOUBLE_QUOTE_ARG = 27;
  private static final int ST_INTERNAL_SUBSET = 28;
  private static final int ST_AFTER_END_TAG_NAME = 29;
  private static final int ST_COMMENT_END = 30;
  private static final int ST_COMMENT_RE_END = 31;

  // Text flush modes
  private static final int FLUSH_TEXT = 0;
  /**
   * These modes set how flushText reports the pending segment. FLUSH_TEXT reports it as characters
   * and FLUSH_WHITESPACE as ignorable whitespace. FLUSH_BEFORE_MARKUP reports characters and
   * splits trailing whitespace off as whitespace unless preserveWhitespace is set. FLUSH_LINE
   * reports characters without their trailing whitespace, which then stays pending.
   */
  private static final int FLUSH_WHITESPACE = 1;
  private static final int FLUSH_BEFORE_MARKUP = 2;
  private static final int FLUSH_LINE = 3;

  // Instance Fields
  private NestedItemList namespaces;
  /**
   * Holds only the string passed to the latest setNameStartChars call; the table bits added by
   * earlier calls remain set.
   */
  private String nameStartChars;
  private String whitespaceChars;
  /**
   * Cache for findNode: an absolute path equal to lastXPath returns lastXPathNode without walking
   * the tree again, even when that cached result was null.
   */
  private XmlNode lastXPathNode;
  private String lastXPath;
  /**
   * Raw span of the item most recently completed; compactBuffer treats textStart as the point
   * before which buffered text may be discarded.
   */
  private int textStart;
  private int textEnd;
  /**
   * Number of characters compactBuffer has removed from the front of xmlBuffer, so a buffer offset
   * plus this value gives the position in the whole input; with 4000 discarded and tagStart 25,
   * the tag began at input position 4025.
   */
  private int discardedOffset;
  /**
   * Pending text segment as a half-open range [segmentStart, segmentEnd) in xmlBuffer; flushText
   * reports it and then moves segmentStart up to segmentEnd.
   */
  private int segmentStart;
  private int segmentEnd;

  // span of the current name or value
  private int nameStart;
  /**
   * The same span is reused for element names, attribute names and values, comment bodies,
   * processing-instruction text, declaration text and section names; each handler reads it and
   * moves nameStart to charCount for the next item.
   */
  private int nameEnd;

  // entity locations
  private int refStart;
  /**
   * Bounds of an entity reference without the '&' and the terminator; for "&lt;" starting at
   * offset 10, refStart is 11 and refEnd is 13, so the span is "lt".
   */
  private int refEnd;

  // offset of the '<' that opened the current tag
  private int tagStart;

  /**
   * Starts as the shared static table; copyCharTable replaces it with a private copy before any
   * setter adds flags, so other parser instances keep the defaults.
   */
  private byte[] charTable = charTypes;

  private int state = ST_TEXT;
  /**
   * Interns names read from the buffer; resetState creates a new pool for every document.
   */
  private StringInterner stringPool = null;
  private String currentElementName = null;
  private String currentAttributeName = null;
  /**
   * All offsets in this class index into this buffer; resetState replaces it, and only
   * compactBuffer shortens it at the front.
   */
  protected StringBuilder xmlBuffer = null;
  private boolean trackElements = false;
  private boolean buildDom = false;
  private boolean cacheContent = true;
  private boolean validateLessThan = true;
  private boolean allowReservedCharacters = false;
  private boolean htmlComments = false;
  /**
   * Qualified names of open elements, pushed only while tracking, used by endElement to check
   * balance; elementInfoStack holds the matching resolved names and namespaces.
   */
  protected Vector elementStack = null; // of String
  protected Vector namespaceList = null; // of XmlNamespace
  private boolean recordNamespaces = true;
  private String lastXPathResult = "";
  private boolean resolveXPathOnSet = true;
  /**
   * A new Vector is created at each '<' unless reportMarkup is set, and selectNode swaps in a
   * node's own list. After parsing it therefore refers either to the attributes of the last tag or
   * to those of the selected node.
   */
  protected Vector attributeList = null;
  protected XmlNode rootNode = null;
  protected XmlNode currentNode = null;
  /**
   * Bit 0 ignores unknown attribute prefixes and bit 1 unknown element prefixes; the default 3
   * ignores both, which reports them through onError instead of throwing.
   */
  private int ignoreBadPrefixFlags = 3; // bit 0 = attributes, bit 1 = elements
  private boolean emitWhitespace = true;
  private boolean inScript = false;
  private boolean preserveWhitespace = false;
  private boolean errorOnEmptyAttr = false;
  /**
   * Index of the next character scanBuffer reads. After each completed processUntil call it equals
   * the buffer length, which is why callers pass charCount plus the length just appended.
   */
  private int charCount = 0;
  /**
   * When an attribute value contains a reference, the decoded pieces collect here and attrBuilding
   * is set; getAttributeValue then appends the raw tail still marked by nameStart..nameEnd and
   * returns the whole buffer.
   */
  private StringBuffer attrValueBuffer = new StringBuffer();
  private boolean attrBuilding = false;
  private XmlListener listener = null;
  /**
   * When set, errors recorded while scanning are raised after each processUntil call and again
   * after each chunk in loadXml.
   */
  private boolean checkPendingException = true;
  private boolean allowLeadingDigit = false;
  private boolean treatEntityAsText = false;
  private boolean namespaceAware = true;
  private boolean disableEntityEvent = false;
  private boolean reportMarkup = false;
  /**
   * With the value 1, references are decoded even when no tree is built; with buildDom they are
   * decoded whatever this value is.
   */
  private int entityMode = 0;
  /**
   * Set by detectEncoding and replaced by the encoding attribute of a processing instruction when
   * one is parsed; loadXml hands it to setCharsetPair before opening its reader.
   */
  private String encoding = "";

  /**
   * Resolved info for each open element while tracking: start tags push, matching end tags pop,
   * and addCustomNamespace fills in URIs for entries still lacking one.
   */
  private Stack<ElementInfo> elementInfoStack = new Stack<ElementInfo>();

  /**
   * The first argument becomes the event listener only when it implements XmlListener; any other
   * object leaves the parser without a listener, and every notify method then does nothing. The
   * second argument goes to the base class.
   */
  public XmlParser(Object obj, Object xObj)
  {
    super(xObj);

    if (obj instanceof XmlListener)
    {
      this.listener = (XmlListener) obj;
    }

    initialize();
  }

  /**
   * Reads the shared static table, so characters that setNameStartChars adds on an instance are
   * not seen here.
   */
  static boolean isNameStart(char c)
  {
    return (charTypes[c] & CF_NAMESTART) != 0;
  }

  static boolean isNameChar(char c)
  {
    return (charTypes[c] & CF_NAMECHAR) != 0;
  }

  @Override
  public void onFinished(boolean throwEx)
  {
    // Drops the buffer, stacks, lists and tree so they can be collected, then lets the base class
    // finish.
    elementStack = null;
    namespaces = null;
    attributeList = null;
    namespaceList = null;
    stringPool = null;
    rootNode = null;
    currentNode = null;
    xmlBuffer = null;
    super.onFinished(throwEx);
  }

  public void setRootNode(XmlNode root)
  {
    this.rootNode = root;
  }

  // Handles the parser's config settings. Getters return the value as a string,
  // setters return an empty string; other settings are passed to the base class.
  @Override
  protected String processConfigProperty(ConfigEntry entry) throws ProtocolException
  {
    // HasXPath answers only when a path is given, while XContents, RawText and
    // CurrentElementOffset answer only when read; the opposite form of these four matches no
    // branch and falls to the base class.
    if (entry.matchesName("IgnoreBadAttributePrefixes"))
    {
      if (entry.isNameOnly())
      {
        return "" + getIgnoreBadAttributePrefixes();
      }
      else
      {
        setIgnoreBadAttributePrefixes(entry.getBoolean());
      }
    }
    else if (entry.matchesName("IgnoreBadElementPrefixes"))
    {
      if (entry.isNameOnly())
      {
        return "" + getIgnoreBadElementPrefixes();
      }
      else
      {
        setIgnoreBadElementPrefixes(entry.getBoolean());
      }
    }
    else if (entry.matchesName("CacheContent"))
    {
      if (entry.isNameOnly())
      {
        return "" + getCacheContent();
      }
      else
      {
        setCacheContent(entry.getBoolean());
      }
    }
    else if (entry.matchesName("DisableEvalEntityEvent"))
    {
      if (entry.isNameOnly())
      {
        return "" + getDisableEntityEvent();
      }
      else
      {
        setDisableEntityEvent(entry.getBoolean());
      }
    }
    else if (entry.matchesName("HTMLComments"))
    {
      if (entry.isNameOnly())
      {
        return "" + htmlComments;
      }
      else
      {
        htmlComments = entry.getBoolean();
      }
    }
    else if (entry.matchesName("ResolveXPathOnSet"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.resolveXPathOnSet;
      }
      else
      {
        this.resolveXPathOnSet = entry.getBoolean();
      }
    }
    else if (entry.matchesName("CustomNamespace"))
    {
      if (entry.isNameOnly())
      {
        // CustomNamespace cannot be read back, so a name-only entry just returns "".
        return "";
      }
      else
      {
        this.addCustomNamespace(entry.getValue());
      }
    }
    else if (entry.matchesName("PreserveWhitespace"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.preserveWhitespace;
      }
      else
      {
        this.preserveWhitespace = entry.getBoolean();
      }
    }
    else if (entry.matchesName("ErrorOnEmptyAttr"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.errorOnEmptyAttr;
      }
      else
      {
        this.errorOnEmptyAttr = entry.getBoolean();
      }
    }
    else if (entry.matchesName("HasXPath") && !entry.isNameOnly())
    {
      return "" + hasNode(entry.getValue());
    }
    else if (entry.matchesName("CheckPendingException"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.checkPendingException;
      }
      else
      {
        this.checkPendingException = entry.getBoolean();
      }
    }
    else if (entry.matchesName("AllowLeadingDigit"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.getAllowLeadingDigit();
      }
      else
      {
        this.setAllowLeadingDigit(entry.getBoolean());
      }
    }
    else if (entry.matchesName("XContents") && entry.isNameOnly())
    {
      return this.getContentText();
    }
    else if (entry.matchesName("RawText") && entry.isNameOnly())
    {
      return this.getRawText();
    }
    else if (entry.matchesName("StringProcessingOptions"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.getEntityMode();
      }
      else
      {
        this.setEntityMode(entry.getInteger());
      }
    }
    else if (entry.matchesName("CurrentElementOffset") && entry.isNameOnly())
    {
      // Without caching, compactBuffer has shifted tagStart down, so the discarded count is added
      // back to give the position in the whole input.
      if (!this.cacheContent)
      {
        return "" + (this.discardedOffset + this.tagStart);
      }
      else
      {
        return "" + this.tagStart;
      }
    }
    else if (entry.matchesName("ValidateLessThanSign"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.validateLessThan;
      }
      else
      {
        this.validateLessThan = entry.getBoolean();
      }
    }
    else if (entry.matchesName("AllowReservedCharacters"))
    {
      if (entry.isNameOnly())
      {
        // Unlike the other boolean settings, which print as "true" or "false", this one returns
        // capitalized "True" or "False".
        return (this.allowReservedCharacters ? "True" : "False");
      }
      else
      {
        this.allowReservedCharacters = entry.getBoolean();
      }
    }
    else if (entry.matchesName("TreatEntityAsText"))
    {
      if (entry.isNameOnly())
      {
        return "" + this.getTreatEntityAsText();
      }
      else
      {
        this.setTreatEntityAsText(entry.getBoolean());
      }
    }
    else
    {
      return super.processConfigProperty(entry);
    }

    return "";
  }

  protected boolean getPreserveWhitespace()
  {
    return this.preserveWhitespace;
  }

  protected void setPreserveWhitespace(boolean preserve)
  {
    this.preserveWhitespace = preserve;
  }

  protected boolean getTreatEntityAsText()
  {
    return this.treatEntityAsText;
  }

  protected void setTreatEntityAsText(boolean treat)
  {
    this.treatEntityAsText = treat;
  }

  protected boolean getNamespaceAware()
  {
    return this.namespaceAware;
  }

  protected void setNamespaceAware(boolean aware)
  {
    this.namespaceAware = aware;
  }

  protected boolean getDisableEntityEvent()
  {
    return this.disableEntityEvent;
  }

  protected void setDisableEntityEvent(boolean disable)
  {
    this.disableEntityEvent = disable;
  }

  protected boolean getReportMarkup()
  {
    return this.reportMarkup;
  }

  protected void setReportMarkup(boolean markup)
  {
    this.reportMarkup = markup;
  }

  protected int getEntityMode()
  {
    return this.entityMode;
  }

  protected void setEntityMode(int mode)
  {
    this.entityMode = mode;
  }

  public void addCustomNamespace(String data)
  {
    // Check if there is a valid separating colon:
    int split = data.indexOf(":");

    // The text is split at its first colon, so "soap:urn:x" gives prefix "soap" and URI "urn:x";
    // text without a colon changes nothing.
    if (split > -1)
    {
      String prefix = data.substring(0, split);
      String uri = data.substring(split + 1);
      XmlNamespace ns = new XmlNamespace(uri, prefix);

      if (recordNamespaces)
      {
        namespaceList.add(ns);
      }

      // If element stack has members we need to assign the namespace to the appropriate elements
      // Otherwise, just add the namespace to the stack
      int stackSize = elementInfoStack.size();

      // With elements open, the declaration does not enter the namespace scope; it only fills in
      // the URI of open elements whose prefix matches and whose URI is still empty. With none
      // open, it enters the scope so later tags can resolve the prefix.
      if (stackSize > 0)
      {
        for(int i = 0; i < stackSize; i++){
          ElementInfo info = elementInfoStack.get(i);

          if (info.prefix.equals(prefix) && info.namespaceUri.equals(""))
          {
            info.namespaceUri = uri;
          }
        }
      }
      else
      {
        namespaces.add(ns);
      }
    }
  }

  public boolean getResolveXPathOnSet()
  {
    return resolveXPathOnSet;
  }

  public void setResolveXPathOnSet(boolean resolve)
  {
    this.resolveXPathOnSet = resolve;
  }

  public void setIgnoreBadAttributePrefixes(boolean ignore)
  {
    // Sets or clears bit 0 without touching bit 1; with flags 3, passing false gives 3 & ~1, which
    // is 2.
    ignoreBadPrefixFlags = (ignore) ? ignoreBadPrefixFlags | 1 : ignoreBadPrefixFlags & ~1;
  }

  public boolean getIgnoreBadAttributePrefixes()
  {
    return (ignoreBadPrefixFlags & 1) != 0;
  }

  public void setIgnoreBadElementPrefixes(boolean ignore)
  {
    // Same for bit 1; with flags 3, passing false gives 1.
    ignoreBadPrefixFlags = (ignore) ? ignoreBadPrefixFlags | 2 : ignoreBadPrefixFlags & ~2;
  }

  public boolean getIgnoreBadElementPrefixes()
  {
    return (ignoreBadPrefixFlags & 2) != 0;
  }

  public void setRecordNamespaces(boolean flag)
  {
    this.recordNamespaces = flag;
  }

  public String getRawText()
  {
    // Raw text of the last completed item, from textStart to textEnd, markup characters included.
    return StringUtil.substring(xmlBuffer, textStart, textEnd);
  }

  public String getText()
  {
    return (segmentEnd <= segmentStart) ? "" : StringUtil.substring(xmlBuffer, segmentStart, segmentEnd);
  }

  public String getNameText()
  {
    return StringUtil.substring(xmlBuffer, nameStart, nameEnd);
  }

  public String getAttributeValue()
  {
    if (attrBuilding)
    {
      if (nameStart < nameEnd)
      {
        attrValueBuffer.append(StringUtil.substring(xmlBuffer, nameStart, nameEnd));
      }

      return attrValueBuffer.toString();
    }
    else
    {
      // Without reference decoding the value is the plain span; an empty or inverted span, as for
      // a valueless attribute, gives "".
      return (nameEnd <= nameStart) ? "" : StringUtil.substring(xmlBuffer, nameStart, nameEnd);
    }
  }

  public String getSubstring(int startPos, int endPos)
  {
    return StringUtil.substring(xmlBuffer, startPos, endPos);
  }

  private void initialize()
  {
    // Creates the collections once; resetState then clears or replaces them for each new document.
    elementStack = new Vector();
    namespaces = new NestedItemList();
    attributeList = new Vector();
    namespaceList = new Vector();
    resetState();
  }

  private void resetState()
  {
    // Every offset returns to 0 because xmlBuffer is replaced below, and offsets into the old
    // buffer would be meaningless.
    state = ST_TEXT;
    inScript = false;
    currentElementName = "";
    currentAttributeName = "";
    charCount = 0;
    tagStart = 0;
    textStart = textEnd = 0;
    discardedOffset = 0;
    segmentStart = segmentEnd = 0;
    nameStart = nameEnd = 0;
    refStart = refEnd = 0;
    elementStack.clear();
    namespaces.clear();
    rootNode = null;
    currentNode = null;
    attributeList = new Vector();
    namespaceList = new Vector(); // a kept node still holds the old lists
    // A fresh pool drops the names interned from the previous document.
    stringPool = new StringInterner();
    xmlBuffer = new StringBuilder();

    // Set up the default encoding, which will be overwritten
    // by the BOM detection when loading a file
    setCharsetPair("utf-8");
  }

  int getAttributeCount() throws ProtocolException
  {
    return attributeList.size();
  }

  String getAttributeName(int index) throws ProtocolException
  {
    // elementAt throws ArrayIndexOutOfBoundsException for an index outside the list, which holds
    // the attributes of the latest tag or of the node chosen by selectNode.
    XmlAttribute attr = (XmlAttribute) attributeList.elementAt(index);

    return attr.getLocalName();
  }

  String getAttributeValue(int index) throws ProtocolException
  {
    XmlAttribute attr = (XmlAttribute) attributeList.elementAt(index);

    return attr.getValue();
  }

  String getAttributeValueByName(String name) throws ProtocolException
  {
    // Matches on the local name only, so p:id and q:id both match "id", and the first in document
    // order wins.
    for (int i = 0; i < attributeList.size(); i++)
    {
      XmlAttribute attr = (XmlAttribute) attributeList.elementAt(i);

      if (attr.getLocalName().equals(name))
      {
        return attr.getValue();
      }
    }

    // A missing name gives "" unless ErrorOnEmptyAttr is set, in which case code 107 is thrown.
    if (errorOnEmptyAttr)
    {
      throw new ProtocolException(107, "Attribute does not exist.");
    }
    else
    {
      return "";
    }
  }

  public void removeNode(boolean collapseNode)
  {
    // Requires a built tree and a current node. With collapseNode, the current node is detached
    // and its parent becomes current; a node without a parent just leaves no current node.
    // Otherwise only its children are removed.
    if (!buildDom || (currentNode == null))
    {
      throw new ProtocolException(210, "BuildDOM must have been enabled when parsing the file");
    }
    else
    {
      if (collapseNode)
      {
        // Move up to parent node
        if (currentNode.getParent() == null)
        {
          // The current node has no parent, and so the root disappears. Set to null.
          currentNode = null;
        }
        else
        {
          // Remove self from parent, then return the parent node.
          XmlNode parent = currentNode.getParent();
          parent.removeChild(currentNode);
          currentNode = parent;
        }
      }
      else
      {
        currentNode.clearChildren();
      }

      // The cached path result may point into the removed part, so the cache is cleared.
      lastXPathNode = null;
      lastXPath = "";
    }
  }

  public String getAttribute(String name) throws ProtocolException
  {
    return getAttributeValueByName(name);
  }

  public void endDocument() throws ProtocolException
  {
    // Closes the input: trailing text is flushed, and an exception is thrown if elements are
    // unbalanced, no tree was built, or scanning stopped inside markup.
    checkEndOfInput(true);
  }

  public void parseString(String data) throws ProtocolException
  {
    append2(data);
  }

  private void detectEncoding(InputStream stream) throws IOException
  {
    // Reads the first three or four bytes to pick an encoding, then feeds the bytes up to the
    // first '>' to the parser. The stream is left just after them, so the reader loadXml opens
    // continues from there.
    encoding = "";
    ByteBuilder preamble = new ByteBuilder();
    int b0 = stream.read() & 0xFF;
    int b1 = stream.read() & 0xFF;
    int b2 = stream.read() & 0xFF;
    boolean singleByteSkip = false;

    // A UTF-8 byte order mark is three bytes and carries no content, so returning here leaves the
    // stream just after it.
    if ((b0 == 0xEF) && (b1 == 0xBB) && (b2 == 0xBF))
    {
      encoding = "UTF-8";
      return;
    }
    else
    {
      int b3 = stream.read() & 0xFF;

      // A four-byte UTF-32 mark is fully consumed by these reads, so those branches return below
      // without a preamble.
      if ((b0 == 0x00) && (b1 == 0x00) && (b2 == 0xFE) && (b3 == 0xFF))
      {
        encoding = "UTF-32BE";
      }
      else if ((b0 == 0xFF) && (b1 == 0xFE) && (b2 == 0x00) && (b3 == 0x00))
      {
        encoding = "UTF-32LE";
      }
      else if ((b0 == 0xFE) && (b1 == 0xFF))
      {
        encoding = "UTF-16BE";
        singleByteSkip = true;
      }
      else if ((b0 == 0xFF) && (b1 == 0xFE))
      {
        encoding = "UTF-16LE";
        singleByteSkip = true;
      }

      if (!StringUtil.isNullOrEmpty(encoding))
      {
        if (singleByteSkip)
        {
          // The two bytes read after a two-byte BOM belong to the document
          preamble.appendBytes(new byte[] { (byte) b2, (byte) b3 });
        }
        else
        {
          return;
        }
      }
      else // No BOM found
      {
        // Guess UTF-16 (BE or LE) from a "<?" written with two-byte characters
        if ((b0 == 0) && (b1 == 60/*<*/) && (b2 == 0) && (b3 == 63/*?*/))
        {
          // Without a mark, "<?" written in two-byte characters shows the byte order: bytes 0, 60,
          // 0, 63 mean big-endian and 60, 0, 63, 0 little-endian; anything else is read as UTF-8.
          encoding = "UTF-16BE";
        }
        else if ((b0 == 60/*<*/) && (b1 == 0) && (b2 == 63/*?*/) && (b3 == 0))
        {
          encoding = "UTF-16LE";
        }
        else
        {
          encoding = "UTF-8";
        }

        // Keep all four bytes as document content
        preamble.appendBytes(new byte[] { (byte) b0, (byte) b1, (byte) b2, (byte) b3 });
      }
    }

    // Add to pre-amble until we see a '>' character
    byte b = 0;

    // Reads one byte at a time, up to and including the first byte equal to '>' or until no more
    // bytes are available, so a leading declaration normally ends the preamble.
    do
    {
      b = (byte)(stream.read() & 0xFF);
      preamble.appendByte(b);
    }
    while (b != 62/*>*/ && stream.available() > 0);

    // Get the string value
    String pre = StringUtil.decodeCharset(preamble.toArray(), encoding);

    // Ensure the decoded text ends with a closing '>'
    while (!pre.endsWith(">") && stream.available() > 0)
    {
      // Stopping at the '>' byte can split a character. In UTF-16LE '>' is the two bytes 62, 0, so
      // the decoded text lacks the final '>' until the 0 byte is read here.
      preamble.appendByte((byte)(stream.read() & 0xFF));
      pre = StringUtil.decodeCharset(preamble.toArray(), encoding);
    }

    // Store the value
    append2(pre);
  }

  public void loadXml(String filename) throws ProtocolException
  {
    lastXPath = "";
    InputStream fileStream = null;
    BufferedReader reader = null;

    try
    {
      // The file stream goes through detectEncoding first. The reader created below wraps the same
      // stream, so it only sees the bytes after the preamble that was already parsed.
      fileStream = new FileInputStream(filename);
      detectEncoding(fileStream);
      // The preamble has already been parsed, so an encoding attribute in a leading declaration
      // has replaced the encoding guessed from the bytes.
      setCharsetPair(encoding);

      reader = NetworkUtils.openReader(new BufferedInputStream(fileStream), getCharset());
      final int BUF_SIZE = 10000;
      char[] buf = new char[BUF_SIZE];

      while (true)
      {
        // bytesRead counts chars, not bytes; each chunk of up to 10000 is appended and scanned
        // before the next read.
        int bytesRead = reader.read(buf, 0, BUF_SIZE);

        if (bytesRead <= 0)
        {
          break;
        }

        if (cacheContent)
        {
          xmlBuffer.append(buf, 0, bytesRead);
        }
        else
        {
          // Consumed text is dropped before the append, so the buffer holds only the unscanned
          // input plus the item still pending.
          compactBuffer();
          xmlBuffer.append(buf, 0, bytesRead);
        }

        // charCount equals the old buffer length after the previous scan, so this scans exactly
        // the chunk just appended.
        processUntil(charCount + bytesRead);

        if (checkPendingException)
        {
          throwPendingError();
        }
      }

      // Select the document root
      if (rootNode != null)
      {
        // Leaves the root as the current node, so the element getters work right after loading.
        assertXPath("/");
      }
    }
    catch (IOException ex)
    {
      throw new ProtocolException(ex, 303, "Could not parse XML file: " + ProtocolException.describe(ex));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ex)
        {
        }
      }

      // The file is meant to be closed through the reader; the raw stream is closed directly only
      // when the reader was never created.
      if (reader == null && fileStream != null)
      {
        try
        {
          fileStream.close();
        }
        catch (Exception ex)
        {
        }
      }
    }
  }

  public void close2() throws ProtocolException
  {
    resetParser();
  }

  public void saveDom(String filename) throws ProtocolException
  {
    FileEnvelopeWriter writer = new FileEnvelopeWriter();
    writer.writeFile(this, filename);
  }

  public boolean hasNodePath(String xpath) throws ProtocolException
  {
    return hasNode(xpath);
  }

  public boolean selectNodeIfExists(String xpath)
  {
    // Unlike selectNode, returns false instead of throwing when no tree exists.
    if (xpath == null || xpath.equals("") || xpath.equals("."))
    {
      return false;
    }

    if (rootNode == null)
    {
      return false;
    }

    return selectNode(xpath);
  }

  public void writeDom(String target) throws ProtocolException
  {
    if (!buildDom || rootNode == null)
    {
      throw new ProtocolException(210, "BuildDOM must have been enabled when parsing the file");
    }

    new DomFileWriter().write(this, target);
  }

  public void setCacheContent(boolean cache)
  {
    cacheContent = cache;
  }

  public boolean getCacheContent()
  {
    return cacheContent;
  }

  public Vector getAttributes()
  {
    return attributeList;
  }

  void addAttribute(String name, String namespaceUri, String prefix, String value)
  {
    XmlAttribute attr = new XmlAttribute(name, namespaceUri, prefix, value);
    attributeList.add(attr);
  }

  public Vector getChildren()
  {
    // With no current node, an empty Vector is returned rather than null.
    if (currentNode == null)
    {
      return new Vector();
    }
    else
    {
      return currentNode.getChildren();
    }
  }

  public XmlNamespace getNamespace(int index) throws ProtocolException
  {
    // An index outside 0 to count minus 1 throws 202 before the list is read.
    checkNamespaceIndex(index);
    return (XmlNamespace) namespaceList.elementAt(index);
  }

  void checkNamespaceIndex(int index) throws ProtocolException
  {
    if (index < 0 || index >= namespaceList.size())
    {
      throw new ProtocolException(202, "Invalid NamespaceIndex.");
    }
  }

  public Vector getNamespaces()
  {
    return namespaceList;
  }

  public int getNamespaceCount()
  {
    return namespaceList.size();
  }

  public String getNameStartChars()
  {
    return (nameStartChars == null) ? "" : nameStartChars;
  }

  public void setNameStartChars(String chars)
  {
    if (chars == null || chars.length() == 0)
    {
      return;
    }

    // Adds the name-start and name-character bits to each given char in this instance's private
    // table. Bits are only added, never removed, and null or empty input changes nothing.
    copyCharTable();

    for (int i =0; i < chars.length(); i++)
    {
      charTable[chars.charAt(i)] |= CF_NAMECHAR | CF_NAMESTART;
    }

    nameStartChars = chars;
  }

  public String getWhitespaceChars()
  {
    return (whitespaceChars == null) ? "" : whitespaceChars;
  }

  public void setWhitespaceChars(String chars)
  {
    if (chars == null || chars.length() == 0)
    {
      return;
    }

    copyCharTable();

    for (int i =0; i < chars.length(); i++)
    {
      charTable[chars.charAt(i)] |= CF_SPACE;
    }

    whitespaceChars = chars;
  }

  public boolean getAllowLeadingDigit()
  {
    return allowLeadingDigit;
  }

  public void setAllowLeadingDigit(boolean allow)
  {
    if (allow)
    {
      copyCharTable();

      // Marks '0' to '9' as name starts in the private table, so a tag such as <1a> is accepted.
      for (int i = 0x30; i < 0x3A; i++)
      {
        charTable[i] |= CF_NAMESTART;
      }
    }

    this.allowLeadingDigit = allow;
  }

  public boolean getEmitWhitespace()
  {
    return emitWhitespace;
  }

  public void setEmitWhitespace(boolean emit)
  {
    emitWhitespace = emit;
  }

  public boolean getBuildDom()
  {
    return buildDom;
  }

  public void setBuildDom(boolean buildDom)
  {
    // Building a tree needs element tracking and the cached buffer, since node offsets index into
    // it. Turning the tree off also turns caching off, so compactBuffer runs again, but tracking
    // stays on.
    this.buildDom = buildDom;

    if (buildDom)
    {
      trackElements = true;
      cacheContent = true;
    }
    else
    {
      cacheContent = false;
    }
  }

  public boolean getTrackElements()
  {
    return trackElements;
  }

  public void setTrackElements(boolean trackElements)
  {
    this.trackElements = trackElements;
  }

  public int getCharCount()
  {
    // The count is relative to the current buffer, which compactBuffer may have shortened, so
    // without caching it is not the total number of characters read.
    return charCount;
  }

  public void parseFragment(String markup, boolean closeInput) throws ProtocolException
  {
    parseFragment(markup, closeInput, true);
  }

  public void parseFragment(String markup, boolean closeInput, boolean resetState) throws ProtocolException
  {
    // By default the parser is reset first, so the fragment is parsed as a new document; passing
    // false appends it to the current state. The tree is forced on and the root is selected, so a
    // fragment without any element fails with code 210.
    if (resetState)
    {
      resetParser();
    }

    setBuildDom(true);
    append2(markup);
    checkEndOfInput(closeInput);
    assertXPath("/");
  }

  public void append2(String markup) throws ProtocolException
  {
    // New content can change the tree, so the cached query is dropped.
    lastXPath = "";

    if (cacheContent)
    {
      xmlBuffer.append(markup);
    }
    else
    {
      compactBuffer();
      xmlBuffer.append(markup);
    }

    int inputLen = markup.length();
    processUntil(charCount + inputLen);
  }

  public void appendChars(char[] markupChars, int off, int len) throws ProtocolException
  {
    // Null arrays and negative offsets are ignored, and a length past the array end is clipped;
    // with an array of 10, offset 8 and length 5, two chars are appended.
    if (markupChars == null || off < 0)
    {
      return;
    }

    lastXPath = "";

    if (off + len > markupChars.length)
    {
      len = markupChars.length - off;
    }

    if (cacheContent)
    {
      xmlBuffer.append(markupChars, off, len);
    }
    else
    {
      compactBuffer();
      xmlBuffer.append(markupChars, off, len);
    }

    lastXPath = "";
    processUntil(charCount + len);
  }

  public void resetParser()
  {
    // Text still pending is reported before the state is dropped; the segment end is only set in
    // states where scanning was in plain text.
    if (segmentStart >= segmentEnd)
    {
      if (state == ST_EOL || state == ST_TEXT || state == ST_NAME_REFERENCE)
      {
        // Text finished
        segmentEnd = charCount;
      }
    }

    // End text segment
    flushText(FLUSH_TEXT);

    // Reinitialize all the parser state
    resetState();

    // Reset the current XPath, the query result, and the last node queried
    lastXPathResult = "";
    lastXPath = "";
    lastXPathNode = null;

    // Reset the current error
    setError(null);
  }

  void checkEndOfInput(boolean eof) throws ProtocolException
  {
    // Same end-of-text step as resetParser, except that trailing whitespace is reported as
    // whitespace rather than as characters.
    textEnd = charCount;

    if (segmentStart >= segmentEnd)
    {
      if (state == ST_EOL || state == ST_TEXT || state == ST_NAME_REFERENCE)
      {
        // Text finished
        segmentEnd = charCount;
      }
    }

    // End text segment
    flushText(FLUSH_BEFORE_MARKUP);

    // The checks run in this order: unbalanced tags (206), no tree after closing the input (210),
    // then scanning stopped inside markup (205), as after "<a" without a '>'.
    if (trackElements && elementStack.size() > 0)
    {
      // Stack should be empty (e.g. - each opening tag should have its corresponding closing tag)
      throw new ProtocolException(206, "Document contains unbalanced elements.");
    }

    if (buildDom
        && eof
        && currentNode == null)
    {
      throw new ProtocolException(210, "DOM tree unavailable: no XML markup was found in input text.");
    }

    if (!(state == ST_TEXT || state == ST_EOL))
    {
      // Not in a valid end state
      throw new ProtocolException(205, "Invalid end state for parser.");
    }
  }

  public String getTagText()
  {
    // Node offsets index xmlBuffer and are only valid while nothing was discarded, so without
    // caching "" is returned. The range runs from lnlevel to counter, which endElement sets just
    // past the element's final '>'.
    if (currentNode == null || !cacheContent)
    {
      return "";
    }
    else
    {
      return getRange(currentNode.lnlevel, currentNode.counter);
    }
  }

  public String getContentText()
  {
    // endElement sets limit to the '<' of the end tag, or to nslevel for a self-closing tag, which
    // makes its content empty.
    if (currentNode == null || !cacheContent)
    {
      return "";
    }
    else
    {
      return getRange(currentNode.nslevel, currentNode.limit);
    }
  }

  public String getRange(int rangeStart, int rangeEnd)
  {
    return StringUtil.substring(xmlBuffer, rangeStart, rangeEnd);
  }

  public String getElementName()
  {
    if (currentNode == null)
    {
      return "";
    }
    else
    {
      return currentNode.getName();
    }
  }

  public String getElementPrefix()
  {
    if (currentNode == null)
    {
      return "";
    }
    else
    {
      return currentNode.getPrefix();
    }
  }

  public String getElementUri()
  {
    if (currentNode == null)
    {
      return "";
    }
    else
    {
      return currentNode.getNamespace();
    }
  }

  public String getParentName()
  {
    if (currentNode == null || currentNode.getParent() == null)
    {
      return "";
    }
    else
    {
      return currentNode.getParent().getName();
    }
  }

  public int getNodeDepth()
  {
    if (currentNode == null)
    {
      return 0;
    }
    else
    {
      return currentNode.getDepth();
    }
  }

  /**
   * Returns the text of the current node.
   */
  public String getNodeText()
  {
    if (currentNode == null)
    {
      return "";
    }
    else
    {
      return currentNode.getText();
    }
  }

  public String getNodeContent()
  {
    if (currentNode == null)
    {
      return "";
    }
    else
    {
      return currentNode.text.toString();
    }
  }

  /**
   * Returns the path of the node last selected.
   */
  public String getXPathResult()
  {
    return lastXPathResult;
  }

  public boolean hasNode(String xpath)
  {
    // Empty paths and "." count as missing, and with no tree the answer is false instead of an
    // exception.
    if (xpath == null || xpath.equals("") || xpath.equals("."))
    {
      return false;
    }

    if (rootNode == null)
    {
      return false;
    }

    return (findNode(xpath) != null);
  }

  public XmlNode findNode(String xpath)
  {
    // Return the last node found if the query is absolute and the same as before
    if (xpath.equals(lastXPath) && lastXPath.startsWith("/"))
    {
      // Only absolute paths are cached, because a relative result depends on which node is
      // current.
      return lastXPathNode;
    }

    // Store the query to compare next time
    lastXPath = xpath;
    // An absolute path, or no current node, starts the walk at the root; otherwise it starts at
    // the current node. For "/" the stripped path is empty, no token is found, and the root itself
    // is returned.
    boolean queryAtRoot = false;

    // Process an absolute path if present
    if (xpath.startsWith("/"))
    {
      queryAtRoot = true;
      xpath = xpath.substring(1); // strip the absolute specifier '/'
    }

    XmlNode captured = (queryAtRoot || currentNode == null) ? rootNode : currentNode;
    StringTokenizer tokenizer = new StringTokenizer(xpath, "/");

    if (tokenizer.hasMoreTokens() && captured != null)
    {
      captured = captured.navigateStep(tokenizer, queryAtRoot);
    }

    lastXPathNode = captured;
    return captured;
  }

  public void assertXPath(String xpath) throws ProtocolException
  {
    // Empty and "." paths leave the selection unchanged; a path with no match throws 207, and a
    // missing tree throws 210 from selectNode.
    if (xpath == null || xpath.equals("") || xpath.equals("."))
    {
      return;
    }

    // Throw an exception if the node could not be found
    if (!selectNode(xpath))
    {
      throw new ProtocolException(207, "Invalid XPath.");
    }
  }

  public boolean selectNode(String xpath)
  {
    if (xpath == null || xpath.equals("") || xpath.equals("."))
    {
      return false;
    }

    if (rootNode == null)
    {
      throw new ProtocolException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
    }
    else
    {
      XmlNode captured = findNode(xpath);

      if (captured != null)
      {
        currentNode = captured;
        // The attribute and namespace getters read these lists, so selecting a node swaps in the
        // lists that node kept when it was parsed.
        attributeList = captured.properties;
        namespaceList = currentNode.attributes;

        // With resolveXPathOnSet, getXPathResult reports the path built from the node found;
        // otherwise it echoes the path as given.
        if (resolveXPathOnSet)
        {
          lastXPathResult = captured.getPath();
        }
        else
        {
          lastXPathResult = xpath;
        }
      }

      return (captured != null);
    }
  }

  // Returns true if elements are not tracked or reserved characters are allowed
  private boolean isLenientMode()
  {
    return !trackElements || allowReservedCharacters;
  }

  // Reports character data and adds it to the current node
  private void appendCharacterData(String data)
  {
    // Used for decoded reference text. Afterwards both spans move to their ends, so the decoded
    // part is not reported again along with the raw text.
    if (data.length() <= 0)
    {
      return;
    }

    notifyCharacters(data);

    if (buildDom && currentNode != null)
    {
      currentNode.text += data;
    }

    textStart = textEnd;
    segmentStart = segmentEnd;
  }

  private void flushText(int mode)
  {
    String text;
    int endOffset = segmentEnd;

    if (segmentStart >= endOffset)
    {
      if (preserveWhitespace || state != ST_EOL)
      {
        segmentStart = charCount;
      }

      return;
    }

    switch (mode)
    {
      case FLUSH_TEXT :
        text = getText();
        notifyCharacters(text);

        if (buildDom && currentNode != null)
        {
          currentNode.text += text;
        }

        break;

      case FLUSH_WHITESPACE :
        notifyWhitespace(getText());
        break;

      case FLUSH_BEFORE_MARKUP :
        if (!preserveWhitespace)
        {
          // Trailing whitespace before markup is split off, so "abc  <" reports the characters
          // "abc" and then the whitespace "  ".
          while (endOffset > segmentStart && (charTable[xmlBuffer.charAt(endOffset - 1)] & CF_SPACE) != 0)
          {
            endOffset--;
          }
        }

        if (endOffset > segmentStart)
        {
          text = StringUtil.substring(xmlBuffer, segmentStart, endOffset);
          notifyCharacters(text);

          if (buildDom && currentNode != null)
          {
            currentNode.text += text;
          }
        }

        if (endOffset < segmentEnd)
        {
          notifyWhitespace(StringUtil.substring(xmlBuffer, endOffset, segmentEnd));
        }

        break;

      case FLUSH_LINE :

        // Report the text without its trailing whitespace
        while (endOffset > segmentStart && (charTable[xmlBuffer.charAt(endOffset - 1)] & CF_SPACE) != 0)
        {
          endOffset--;
        }

        if (endOffset > segmentStart)
        {
          text = StringUtil.substring(xmlBuffer, segmentStart, endOffset);
          notifyCharacters(text);

          textStart = textEnd;
          if (buildDom && currentNode != null)
          {
            currentNode.text += text;
          }
        }

        // segmentStart stays on the first trimmed character, so for "ab \n" the " \n" stays
        // pending and is reported with the next flush; the return skips the reset below, which
        // would drop it.
        segmentStart = endOffset;
        return;

      default :
        break;
    }

    textStart = textEnd;
    segmentStart = segmentEnd;
  }

  // decodes an entity
  private void decodeEntity(StringBuilder buffer, int start, int end, StringBuffer resultSb)
  {
    // Recognizes the five predefined entities and numeric character references; anything else
    // leaves resultSb unchanged, which decodeReference treats as unrecognized.
    int len = end - start;

    if (len == 2 && buffer.charAt(start) == 'l' && buffer.charAt(start + 1) == 't')
    {
      // Less-Than
      resultSb.append('<');
    }
    else if (len == 2 && buffer.charAt(start) == 'g' && buffer.charAt(start + 1) == 't')
    {
      // Greater-Than
      resultSb.append('>');
    }
    else if (len == 3 && buffer.charAt(start) == 'a' && buffer.charAt(start + 1) == 'm' && buffer.charAt(start + 2) == 'p')
    {
      // Ampersand
      resultSb.append('&');
    }
    else if (len == 4 && buffer.charAt(start) == 'a' && buffer.charAt(start + 1) == 'p' && buffer.charAt(start + 2) == 'o' && buffer.charAt(start + 3) == 's')
    {
      // Apostrophe
      resultSb.append('\'');
    }
    else if (len == 4 && buffer.charAt(start) == 'q' && buffer.charAt(start + 1) == 'u' && buffer.charAt(start + 2) == 'o' && buffer.charAt(start + 3) == 't')
    {
      // Quotation-Mark
      resultSb.append('"');
    }
    else if (len > 0 && buffer.charAt(start) == '#')
    {
      // Character reference; the output stays empty if the number is invalid
      try
      {
        // Only a lowercase 'x' selects hex, so "#x41" and "#65" both yield 'A', while "#X41" fails
        // to parse and stays unrecognized.
        if (buffer.charAt(start + 1) == 'x')
        {
          // Hex
          resultSb.appendCodePoint((int) StringUtil.parseHex(StringUtil.substring(buffer, start + 2, end)));
        }
        else
        {
          // Decimal
          resultSb.appendCodePoint(Integer.parseInt(StringUtil.substring(buffer, start + 1, end)));
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  // Decodes the reference and returns the resulting text. Unrecognized
  // references are returned as written, including the '&'.
  private String decodeReference(char currChar)
  {
    StringBuffer entityBuffer = new StringBuffer(16);

    // Decode the entity when building the DOM or in entity decoding mode
    if (buildDom || entityMode == 1)
    {
      // Without a tree and with entityMode other than 1, nothing is decoded here, so every
      // reference passes through as written, such as "&amp;".
      decodeEntity(xmlBuffer, refStart, refEnd, entityBuffer);
    }

    // If nothing was decoded, then this was an unrecognized entity reference
    if (entityBuffer.length() == 0)
    {
      String extractedString = getSubstring(refStart, refEnd);

      // A bare '&' is not allowed in strict mode
      if (!isLenientMode() && StringUtil.isNullOrEmpty(extractedString))
      {
        // An empty name means the '&' was followed directly by a non-name character;
        // charAt(refStart - 1) is that '&'.
        throw new ProtocolException(204, "Unescaped character " + xmlBuffer.charAt(refStart - 1) + " in the XML");
      }

      entityBuffer.append('&');
      entityBuffer.append(extractedString);

      // Any other terminator is left out, because the scanner reads it again as ordinary input.
      if (currChar == ';')
      {
        entityBuffer.append(currChar);
      }
    }

    if (!disableEntityEvent)
    {
      // The listener sees the reference name and may rewrite the text that is returned.
      notifyEntity(getSubstring(refStart, refEnd), entityBuffer);
    }

    return entityBuffer.toString();
  }

  private void captureElementName()
  {
    // The name is interned from the buffer span. While tracking, a new namespace level opens and
    // the name is pushed; endElement undoes both.
    currentElementName = stringPool.intern(xmlBuffer, nameStart, nameEnd);
    nameStart = charCount;
    currentAttributeName = "";

    if (trackElements)
    {
      namespaces.beginLevel();
      elementStack.addElement(currentElementName);
    }
  }

  private void captureAttributeName()
  {
    // nameStart moves past the name, so a value, if any, starts after the name's terminator.
    currentAttributeName = stringPool.intern(xmlBuffer, nameStart, nameEnd);
    nameStart = charCount;
  }

  private void handleAttribute()
  {
    // While tracking, namespace declarations (xmlns and xmlns:p) are not stored as attributes.
    // They join the recorded list and the open scope, and the listener gets a prefix-mapping
    // start; plain xmlns declares the default prefix "".
    if (trackElements && currentAttributeName.startsWith("xmlns"))
    {
      int split = currentAttributeName.indexOf(":");
      String prefix = "";

      if (split > 0)
      {
        prefix = StringUtil.dropFirst(currentAttributeName, split + 1);
      }

      final String nsvalue = getNameText();
      final XmlNamespace ns = new XmlNamespace(nsvalue, prefix);

      if (recordNamespaces)
      {
        namespaceList.add(ns);
      }

      namespaces.add(ns);

      // Update any attributes that match the newly added prefix
      for (int i = 0; i < attributeList.size(); i++)
      {
        // A declaration may follow attributes of the same tag that use its prefix, as in <a
        // p:x="1" xmlns:p="urn:p">, so those earlier attributes get the URI now.
        XmlAttribute attr = (XmlAttribute) attributeList.get(i);

        if (attr != null && prefix.equals(attr.getPrefix()))
        {
          attr.setNamespace(nsvalue);
        }
      }

      notifyNamespace(prefix, nsvalue);
    }
    else
    {
      if (reportMarkup)
      {
        this.onAttributeSet(currentAttributeName, getAttributeValue());
      }
      else
      {
        ElementInfo attrInfo;

        try
        {
          // An unknown prefix that would throw 203 is caught, and the attribute is stored from its
          // full name instead, so a bad attribute prefix does not abort the tag here.
          attrInfo = resolveAttributeInfo(currentAttributeName);
        }
        catch (ProtocolException ex)
        {
          attrInfo = new ElementInfo(currentAttributeName);
        }

        addAttribute(attrInfo.localName, attrInfo.namespaceUri, attrInfo.prefix, getAttributeValue());
      }
    }

    // Reset so that the next attribute starts fresh and a later getAttributeValue does not reuse
    // the reference buffer.
    currentAttributeName = "";
    nameStart = charCount;
    attrBuilding = false;
  }

  // handles a self-closing element
  private void handleEmptyElement() throws ProtocolException
  {
    // A self-closing tag produces both events back to back, with the flag set so a listener can
    // tell it from <a></a>.
    startElement(true);
    endElement(true);
  }

  // Called when a start tag is complete; the element name has been captured.
  private void startElement(boolean selfClosingTag) throws ProtocolException
  {
    // Entering a SCRIPT element, in any case, sets inScript; under it, a '<' that starts a start
    // tag is scanned as text.
    if (currentElementName.length() == 6 && StringUtil.equalsIgnoreCase("SCRIPT", currentElementName))
    {
      inScript = true;
    }

    // Without tracking or a tree, the event carries no namespace and the name is not resolved; the
    // local name is the full name, or the part after the colon when namespaceAware is off.
    if (!buildDom && !trackElements)
    {
      notifyStartElement("", (namespaceAware ? currentElementName : this.stripPrefix(currentElementName)), currentElementName, selfClosingTag);
    }
    else
    {
      ElementInfo info;

      // Resolve the prefix
      if (trackElements)
      {
        info = resolveElement(currentElementName, true);
      }
      else if (namespaceAware)
      {
        info = new ElementInfo(currentElementName);
      }
      else
      {
        info = new ElementInfo(this.stripPrefix(currentElementName));
      }

      notifyStartElement(info.namespaceUri, info.localName, currentElementName, selfClosingTag);

      // Track this element
      if (buildDom)
      {
        // The node keeps the attribute list of its tag and the current namespace list, which
        // selectNode swaps back in later.
        XmlNode node = new XmlNode(currentNode, info, attributeList, namespaceList, tagStart, charCount);

        // The first node has no parent and becomes the root; later elements attach to the current
        // node. When the root closes, endElement leaves it current, so queries can start from it
        // after parsing.
        if (node.getParent() == null)
        {
          // Root element
          rootNode = node;
        }
        else
        {
          // Add the node to the current node's collection
          node.getParent().appendChild(node);
        }

        currentNode = node;

        // If we're not holding onto a node we can clear the XPath
        if (lastXPathNode == null && lastXPath != null && lastXPath.length() > 0)
        {
          lastXPath = "";
        }
      }
    }

    textStart = textEnd;
  }

  private void endElement(boolean selfClosingTag) throws ProtocolException
  {
    // Flush the current segment
    flushText(FLUSH_TEXT);
    // Text before the end tag is flushed first, so it is added to this node before the scan moves
    // up to the parent.
    String elementName;

    if (selfClosingTag)
    {
      // A self-closing tag has no separate end-tag name, so the start tag's name is reused;
      // otherwise nameStart..nameEnd holds the name read after "</".
      elementName = currentElementName;
    }
    else
    {
      // For a regular end tag the name lies between nameStart and nameEnd
      elementName = stringPool.intern(xmlBuffer, nameStart, nameEnd);
    }

    if (inScript && elementName.equalsIgnoreCase("SCRIPT"))
    {
      inScript = false;
    }

    if (!buildDom && !trackElements)
    {
      notifyEndElement("", (namespaceAware ? elementName : this.stripPrefix(elementName)), elementName, selfClosingTag);
    }
    else
    {
      ElementInfo info;

      // Resolve the element prefix
      if (trackElements)
      {
        info = resolveElement(elementName, false);
      }
      else if (namespaceAware)
      {
        info = new ElementInfo(elementName);
      }
      else
      {
        info = new ElementInfo(this.stripPrefix(elementName));
      }

      if (buildDom && currentNode != null)
      {
        // counter marks the position just past the tag's closing '>'.
        currentNode.counter = charCount;

        if (selfClosingTag)
        {
          currentNode.limit = currentNode.nslevel;
        }
        else
        {
          currentNode.limit = tagStart;
        }

        // When whitespace is preserved and the node has no value,
        // a content made only of whitespace becomes the node's value
        if (preserveWhitespace && (currentNode.getValue().length() == 0) && (currentNode.limit > currentNode.nslevel))
        {
          // For <a> \n</a> every character checked is whitespace, so " \n" becomes the value; for
          // <a> x </a> the check stops at 'x' and the value stays empty.
          int pos = currentNode.nslevel;
          boolean isWhiteSpace = true;

          while ((isWhiteSpace) && (pos < currentNode.limit))
          {
            isWhiteSpace = (charTable[xmlBuffer.charAt(pos)] & CF_SPACE) != 0;

            pos++;
          }

          String content = getRange(currentNode.nslevel, currentNode.limit);

          if (isWhiteSpace)
          {
            currentNode.setValue(content);
          }
        }
      }

      // Move up one level
      XmlNode parent = (currentNode == null) ? null : currentNode.getParent();

      // The parent was read before this event and the move up happens after it, so the listener
      // still sees this element as the current node.
      notifyEndElement(info.namespaceUri, info.localName, elementName, selfClosingTag);

      if (buildDom && parent != null)
      {
        currentNode = parent;
      }

      if (trackElements)
      {
        // Names must match exactly, including prefix and case, so <a></A> throws 201 while
        // tracking.
        if (elementStack.isEmpty() || !elementName.equals(elementStack.lastElement()))
        {
          throw new ProtocolException(201, "Unbalanced element tag: " + elementName);
        }

        // Pop the stack
        elementStack.removeElementAt(elementStack.size() - 1);

        // Report the end of the namespaces declared at this level
        List<XmlNamespace> deletedNamespaces = namespaces.getItems();

        if (deletedNamespaces != null)
        {
          for (int i = 0; i < deletedNamespaces.size(); i++)
          {
            removeNamespace(deletedNamespaces.get(i).getUri());
          }
        }

        // Remove the current level from the list of namespace objects
        namespaces.endLevel();
      }
    }

    nameStart = charCount;
    textStart = textEnd;
  }

  // handles a comment
  private void handleComment()
  {
    // Make sure current text segment is processed
    flushText(FLUSH_TEXT);

    notifyComment(getNameText());
    textStart = textEnd;
  }

  // handles a processing instruction
  private void handleProcessingInstruction()
  {
    flushText(FLUSH_TEXT);
    // For <?xml version="1.0"?> the span holds xml version="1.0", the text between "<?" and "?>".
    String instructText = (nameStart < nameEnd) ? getSubstring(nameStart, nameEnd) : "";

    int spaceIndex = instructText.indexOf(" ");
    String localInstructText;

    if (spaceIndex > -1)
    {
      localInstructText = instructText.substring(spaceIndex + 1);
      // Only the text after the first space is scanned for name=value pairs, so an instruction
      // without a space, such as <?target?>, yields no attributes.
      RegexMatcher matcher = attributePattern.matcher(localInstructText);

      if (matcher.hasMatch())
      {
        String attrName;
        String attrValue;

        do
        {
          attrName = matcher.group(1);
          attrValue = matcher.group(3);

          // An encoding attribute overrides the detected encoding
          if (attrName.equalsIgnoreCase("encoding"))
          {
            // When the declaration falls in the preamble read by detectEncoding, this runs before
            // loadXml calls setCharsetPair, so the declared encoding decides how the rest of the
            // file is decoded.
            encoding = attrValue;
          }

          if (reportMarkup)
          {
            this.onAttributeSet(attrName, attrValue);
          }
          else
          {
            attributeList.add(new XmlAttribute(attrName, "", "", attrValue));
          }
        }
        while (matcher.find());
      }
    }

    notifyProcessingInstruction(instructText);

    // The attributes only belong to the processing instruction
    if (!reportMarkup)
    {
      // The pairs belong only to the instruction, so they are cleared after the event and do not
      // show up through getAttributes.
      attributeList.clear();
    }

    textStart = textEnd;
    nameStart = charCount;
  }

  // handles a DOCTYPE declaration
  private void handleDoctype()
  {
    flushText(FLUSH_TEXT);
    // The span holds the text between "<!" and the closing '>', for example DOCTYPE html.
    notifyDoctype(getNameText());
    textStart = textEnd;
  }

  // handles special sections such as CDATA
  private void handleDeclaration()
  {
    // For <![CDATA[a<b]]> the name span holds CDATA and the segment holds a<b; only a section
    // named exactly CDATA adds its text to the current node.
    String declarationType = getNameText();
    String value = (segmentEnd > segmentStart) ? getText() : "";

    notifyDeclaration(declarationType.trim(), value);
    if (buildDom && declarationType.equals("CDATA") && currentNode != null)
    {
      currentNode.text += value;
    }

    textStart = textEnd;
    nameStart = segmentStart = charCount;
  }

  private ElementInfo resolveElement(String elementString, boolean isStartTag) throws ProtocolException
  {
    ElementInfo info;

    // Start tags resolve and push. End tags reuse the pushed info when the qualified name matches
    // the top, so the namespace in force at the start tag is also reported at the end tag.
    if (isStartTag)
    {
      info = createElementInfo(elementString);
      elementInfoStack.push(info);
    }
    else
    {
      try
      {
        info = elementInfoStack.peek();
      }
      catch(Exception ex)
      {
        throw new ProtocolException(201, "Unbalanced element tag: " + elementString);
      }

      // Pop the element off the stack only if the element names match;
      // otherwise resolve the name without touching the stack
      if (info.qualifiedName.equals(elementString))
      {
        elementInfoStack.pop();
      }
      else
      {
        // A mismatched end tag is resolved on its own and the stack is left alone; endElement then
        // throws 201 for the mismatch.
        info = createElementInfo(elementString);
      }
    }

    return info;
  }

  private ElementInfo createElementInfo(String element) throws ProtocolException
  {
    // Find the colon delimiter
    int sepIndex = element.indexOf(':');
    String local;
    String prefix = "";

    // Get the local and prefix names
    if (sepIndex > 0)
    {
      // The split uses the first colon and needs at least one character before it, so ":a" stays
      // the local name ":a" with no prefix, and "a:b:c" gives prefix "a" and local "b:c".
      local = element.substring(sepIndex + 1);
      prefix = element.substring(0, sepIndex);
    }
    else
    {
      local = element;
    }

    // Resolve the namespace and return the constructed info object
    String uri = resolveNamespace(prefix);
    return new ElementInfo(prefix, local, uri, element);
  }

  private String resolveNamespace(String prefix)
  {
    // Looks the prefix up in the open namespace scopes, "" included for unprefixed names. A miss
    // throws 202 unless element prefix errors are ignored; in that case onError reports it and the
    // URI is "".
    XmlNamespace ns = namespaces.findByName(prefix);

    if (ns == null)
    {
      if (!getIgnoreBadElementPrefixes())
      {
        throw new ProtocolException(202, "Unknown element prefix (can't find namespace).");
      }

      onError(202, "Unknown element prefix (can't find namespace).");
      return "";
    }

    return ns.getUri();
  }

  private String resolveAttributeNamespace(String prefix)
  {
    // Unprefixed attributes are in no namespace, so no lookup is made for them, unlike unprefixed
    // elements.
    if (prefix == null || prefix.length() == 0)
    {
      // No errors
      return "";
    }

    XmlNamespace ns = namespaces.findByName(prefix);

    if (ns == null)
    {
      if (!getIgnoreBadAttributePrefixes())
      {
        throw new ProtocolException(203, "Unknown attribute prefix (can't find namespace).");
      }

      onError(203, "Unknown attribute prefix (can't find namespace).");
      return "";
    }

    return ns.getUri();
  }

  private String stripPrefix(String element)
  {
    // Uses the same first-colon rule as createElementInfo: "p:a" becomes "a", while ":a" and "a"
    // stay as they are.
    int sepIndex = element.indexOf(':');

    if (sepIndex > 0)
    {
      return element.substring(sepIndex + 1);
    }

    return element;
  }

  // Discards processed text from the start of the buffer and shifts all offsets
  private void compactBuffer()
  {
    // In text, keep the pending text segment
    if (state == ST_TEXT && segmentStart < textStart)
    {
      // In text, the pending segment may start before textStart. The buffer is then cut at
      // segmentStart so that text survives, and textStart moves there so the shift below uses the
      // same amount.
      xmlBuffer.delete(0, segmentStart);
      textStart = segmentStart;
      discardedOffset += textStart;
    }
    else if (textStart > 0)
    {
      // The cut is clamped to the buffer length.
      int moveOffset = (textStart < xmlBuffer.length()) ? textStart : xmlBuffer.length();
      xmlBuffer.delete(0, moveOffset);
      discardedOffset += moveOffset;
    }

    if (textStart > 0)
    {
      // Every offset drops by the number of characters removed, and anything that pointed into the
      // removed part is clamped to 0; with textStart 100, nameStart 120 and charCount 150, the
      // results are 20 and 50.
      nameStart = (nameStart < textStart) ? 0 : nameStart - textStart;
      nameEnd = (nameEnd < textStart) ? 0 : nameEnd - textStart;
      segmentStart = (segmentStart < textStart) ? 0 : segmentStart - textStart;
      segmentEnd = (segmentEnd < textStart) ? 0 : segmentEnd - textStart;
      textEnd = (textEnd < textStart) ? 0 : textEnd - textStart;
      charCount = (charCount < textStart) ? 0 : charCount - textStart;
      tagStart = (tagStart < textStart) ? 0 : tagStart - textStart;
      refStart = (refStart < textStart) ? 0 : refStart - textStart;
      refEnd = (refEnd < textStart) ? 0 : refEnd - textStart;

      // The content start of an open node is shifted as well
      if (preserveWhitespace && buildDom && currentNode != null && currentNode.limit == 0 &&
        currentNode.nslevel >= textStart)
      {
        // An open node's content start is kept in step only in this case, since endElement reads
        // it to test for whitespace-only content.
        currentNode.nslevel -= textStart;
      }

      textStart = 0;
    }
  }

  private ElementInfo resolveAttributeInfo(String element) throws ProtocolException
  {
    String uri = "";
    int sepIndex = element.indexOf(':');
    String local;
    String prefix = "";

    if (sepIndex > 0)
    {
      prefix = element.substring(0, sepIndex);
      boolean builtIn = prefix.equals("xml");

      local = element.substring(sepIndex + 1);
    }
    else
    {
      local = element;
    }

    uri = resolveAttributeNamespace(prefix);
    return new ElementInfo(prefix, local, uri, element);
  }

  private void processUntil(int pos) throws ProtocolException
  {
    // pos is an absolute index into xmlBuffer, not a count of new characters.
    scanBuffer(pos);

    // Throw any errors that may have been added while processing
    if (checkPendingException)
    {
      throwPendingError();
    }
  }

  private void scanBuffer(int buflen) throws ProtocolException
  {
    // Each pass of the outer loop reads the character at charCount and advances, then the switch
    // continues the current state. Inner loops consume runs of characters and return when input
    // runs out, leaving state and offsets for the next call. A case ending with break drops into
    // the text loop with the current character, and decrementing charCount makes the next pass
    // read the same character again.
    char currChar;

    // For each character, continue in the code for the current state
    while (charCount != buflen)
    {
      currChar = xmlBuffer.charAt(charCount);
      charCount++;

      switch (state)
      {
        case ST_TEXT :
          // handled by the text loop below the switch
          break;

        case ST_TAG_AFTER_OPEN :
          // Beginning of tag
          tagStart = charCount - 2; // points to < char

          // A '<' not followed by a name start, '/', '?' or '!' is text: for "a < b" the segment
          // moves back to include the '<', and the space is read again as text. In strict mode
          // with ValidateLessThanSign set, this throws 204 instead.
          if ((charTable[currChar] & CF_NAMESTART) == 0 && currChar != '/' && currChar != '?' && currChar != '!')
          {
            // Not markup: the '<' is treated as text
            segmentStart = charCount - 2;
            state = ST_TEXT;
            charCount--;

            if (!isLenientMode() && validateLessThan && xmlBuffer.charAt(charCount - 1) == '<')
            {
              throw new ProtocolException(204, "Unescaped character < in the XML");
            }

            continue;
          }

          // After falling through, currChar is still the first character after '<', so the name
          // loop below starts with it.
          state = ST_ELEMENT_TAG;

        // fall through
        case ST_ELEMENT_TAG :
          while (state == ST_ELEMENT_TAG)
          {
            if ((charTable[currChar] & CF_NAMECHAR) != 0)
            {
              // Stopping mid-name is safe: the state stays ST_ELEMENT_TAG and nameStart still
              // marks the start, so the next chunk continues the name.
              if (charCount == buflen)
              {
                return;
              }

              currChar = xmlBuffer.charAt(charCount++);
              continue;
            }

            // Reaching here means currChar ended the name.
            textEnd = charCount;

            if (currChar == '!')
            {
              nameStart = charCount;
              flushText(FLUSH_TEXT);
              state = ST_AFTER_EXCLAM;
              continue;
            }

            if (currChar == '?')
            {
              // Processing instruction
              nameStart = charCount;
              flushText(FLUSH_TEXT);
              state = ST_XML_DECLARATION;
              continue;
            }

            // Only "</" directly starts an end tag; a '/' after a name, as in <br/>, ends the name
            // and is later read as the self-closing marker.
            if (currChar == '/' && xmlBuffer.charAt(charCount - 2) == '<')
            {
              // End tag
              state = ST_AFTER_SLASH;
              nameStart = charCount;
              continue;
            }

            if (inScript)
            {
              // Inside a <script> block a '<' does not start an element
              segmentStart--;
              state = ST_TEXT;
              charCount--;
              continue;
            }

            // For "<ab x>" nameStart is 1, and the space ends the scan with charCount 4, so
            // nameEnd is 3 and the name is "ab".
            nameEnd = charCount - 1;
            captureElementName();

            if (currChar == '>')
            {
              segmentStart = charCount;

              // Check for self-closing tag
              if (xmlBuffer.charAt(segmentStart - 2) == '/')
              {
                handleEmptyElement();
              }
              else
              {
                startElement(false);
              }

              // After a tag, ST_EOL decides whether the whitespace that follows is reported
              // separately.
              state = ST_EOL;
              continue;
            }

            state = ST_ELEMENT_CONTINUE;
          }

          continue;

        case ST_ELEMENT_CONTINUE :
          // Skip whitespace and '/' before an attribute name
          while ((charTable[currChar] & CF_SPACE) != 0 || currChar == '/')
          {
            segmentStart = charCount;

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          if (currChar == '>')
          {
            textEnd = charCount;
            segmentStart = charCount;

            // Check for self-closing tag
            if (xmlBuffer.charAt(charCount - 2) == '/')
            {
              // For <br/> the '/' was skipped by the loop above, so the character two places back
              // from '>' is '/'.
              handleEmptyElement();
            }
            else
            {
              startElement(false);
            }

            state = ST_EOL;
            continue;
          }

          // In strict mode an attribute must begin with a name start character, so <a 1x="y">
          // throws 204 unless setAllowLeadingDigit is on.
          if (!isLenientMode() && (charTable[currChar] & CF_NAMESTART) == 0)
          {
            throw new ProtocolException(204, "Invalid character " + currChar + " used as the Attribute Name");
          }

          nameStart = charCount - 1; // set to start of attribute name
          state = ST_ATTRIBUTE;
          continue;

        case ST_ATTRIBUTE :
          // Attribute name
          while (state == ST_ATTRIBUTE)
          {
            final boolean isspace = ((charTable[currChar] & CF_SPACE) != 0);
            final boolean isendmark = (currChar == '>');
            final boolean isequals = (currChar == '=');

            // An attribute name ends at whitespace, '=', '>' or '/'.
            if (!isspace && !isendmark && !isequals && currChar != '/')
            {
              if (!isLenientMode() && (charTable[currChar] & CF_NAMECHAR) == 0)
              {
                throw new ProtocolException(204, "Invalid character " + currChar + " used as the Attribute Name");
              }

              if (charCount == buflen)
              {
                return;
              }

              currChar = xmlBuffer.charAt(charCount++);
              continue;
            }

            nameEnd = charCount - 1;
            // captureAttributeName moves nameStart to charCount. For a valueless name such as
            // <input disabled>, nameEnd below is charCount - 1, so the span is empty and the value
            // is "".
            captureAttributeName();

            if (isspace)
            {
              state = ST_ELEMENT_CONTINUE_AFTER_WS;
              nameStart = charCount;
              continue;
            }

            if (isequals)
            {
              state = ST_ATTRIBUTE_AFTER_ASSIGNMENT;
              continue;
            }

            // attribute without a value
            nameEnd = charCount - 1;
            handleAttribute();

            if (isendmark)
            {
              segmentStart = charCount;

              // Check for self-closing tag
              if (xmlBuffer.charAt(charCount - 2) == '/')
              {
                handleEmptyElement();
              }
              else
              {
                startElement(false);
              }

              state = ST_EOL;
              continue;
            }

            // A '/' after a name, as in <a x/>, stores x with an empty value and continues in
            // ST_ELEMENT_CONTINUE_AFTER_WS.
            state = ST_ELEMENT_CONTINUE_AFTER_WS;
          }

          continue;

        case ST_ELEMENT_CONTINUE_AFTER_WS :
          // Skip whitespace after an attribute name
          while ((charTable[currChar] & CF_SPACE) != 0)
          {
            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          nameStart = charCount - 1;

          if (currChar == '=')
          {
            state = ST_ATTRIBUTE_AFTER_ASSIGNMENT;
            continue;
          }

          if (currChar == '>')
          {
            textEnd = charCount;
            nameEnd = charCount - 1;
            handleAttribute();

            // Check for self-closing tag
            if (xmlBuffer.charAt(charCount - 2) == '/')
            {
              handleEmptyElement();
            }
            else
            {
              startElement(false);
            }

            state = ST_EOL;
            continue;
          }

          // The previous attribute had no value; a new name starts here
          nameEnd = charCount - 1;
          // For <x a b> the 'b' shows that "a" had no value, so "a" is stored with "" and the name
          // span restarts at 'b'.
          handleAttribute();
          nameStart = charCount - 1;
          state = ST_ATTRIBUTE;
          continue;

        case ST_ATTRIBUTE_AFTER_ASSIGNMENT :
          // skip whitespace after '=' sign
          while ((charTable[currChar] & CF_SPACE) != 0)
          {
            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          if (currChar == '\"')
          {
            state = ST_DOUBLE_QUOTE_ARGUMENT;
            // The value span starts after the opening quote.
            nameStart = charCount;
            continue;
          }

          if (currChar == '\'')
          {
            state = ST_SINGLE_QUOTE_ARGUMENT;
            nameStart = charCount;
            continue;
          }

          if (currChar == '&')
          {
            // A value that begins with a reference goes straight to reference decoding, with the
            // value buffer started empty.
            state = ST_VALUE_REFERENCE;
            refStart = charCount;
            attrBuilding = true;
            attrValueBuffer.setLength(0);
            continue;
          }

          if (currChar == '>')
          {
            if (trackElements)
            {
              // "<a x=>" is rejected while tracking; otherwise x gets an empty value.
              throw new ProtocolException(204, "Invalid XML markup.");
            }

            textEnd = charCount;
            nameEnd = charCount - 1;
            handleAttribute();

            // Check for self-closing tag
            if (xmlBuffer.charAt(charCount - 2) == '/')
            {
              handleEmptyElement();
            }
            else
            {
              startElement(false);
            }

            state = ST_EOL;
            continue;
          }

          nameStart = charCount - 1; // set to start of attribute value
          state = ST_WITHOUT_QUOTES_ARGUMENT;
          continue;

        case ST_WITHOUT_QUOTES_ARGUMENT :
          // Skip non-quoted value
          while (state == ST_WITHOUT_QUOTES_ARGUMENT)
          {
            final boolean isendmark = (currChar == '>');

            if (currChar == '&')
            {
              if (!attrBuilding)
              {
                attrBuilding = true;
                attrValueBuffer.setLength(0);
              }

              nameEnd = charCount - 1;
              state = ST_VALUE_REFERENCE;
              refStart = charCount;
              continue;
            }

            // An unquoted value ends at whitespace or '>'.
            if (((charTable[currChar] & CF_SPACE) == 0) && !isendmark)
            {
              if (charCount == buflen)
              {
                return;
              }

              currChar = xmlBuffer.charAt(charCount++);
              continue;
            }

            nameEnd = charCount - 1;

            // Check for self-closing tag
            final boolean selfClosing = (xmlBuffer.charAt(charCount - 2) == '/');

            // ignore the trailing '/' in the attribute value
            if (isendmark && selfClosing)
            {
              // For <a b=c/> the '/' is not part of the value, which is "c".
              nameEnd = charCount - 2;
            }

            textEnd = charCount;
            handleAttribute();

            if (isendmark)
            {
              segmentStart = charCount;

              if (selfClosing)
              {
                handleEmptyElement(); // as in <empty/>
              }
              else
              {
                startElement(false); // non-self-closing
              }

              state = ST_EOL;
              continue;
            }

            // After whitespace, more attributes may follow.
            state = ST_ELEMENT_CONTINUE;
          }

          continue;

        case ST_EOL :
          // After a tag: skip whitespace
          while ((charTable[currChar] & CF_SPACE) != 0)
          {
            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          // Whitespace after a tag is reported as ignorable when markup follows or whitespace is
          // not preserved. With preserveWhitespace and text following, as in "<a>  hi", the spaces
          // stay in the segment and "  hi" is reported as characters.
          if (currChar == '<' || !preserveWhitespace)
          {
            // Report the skipped whitespace
            textEnd = charCount - 1;
            segmentEnd = charCount - 1;
            nameStart = charCount - 1;
            flushText(FLUSH_WHITESPACE);
          }

          // continue in the text loop with the current character
          state = ST_TEXT;
          // break keeps the current character for the text loop after the switch.
          break;

        case ST_SINGLE_QUOTE_ARGUMENT :
          while (state == ST_SINGLE_QUOTE_ARGUMENT)
          {
            if (currChar == '\'')
            {
              // The closing quote ends the value; getAttributeValue then uses the span, or the
              // buffer when a reference was decoded.
              nameEnd = charCount - 1;
              handleAttribute();
              state = ST_ELEMENT_CONTINUE;
              continue;
            }

            // With TreatEntityAsText, the '&' stays in the value as written.
            if (currChar == '&' && !treatEntityAsText)
            {
              if (!attrBuilding)
              {
                attrBuilding = true;
                attrValueBuffer.setLength(0);
              }

              // Start of entity reference
              nameEnd = charCount - 1;
              refStart = charCount;
              // With decoding on, 'a&amp;b' saves the raw "a", decodes "amp" to '&' at the ';',
              // restarts the raw span after the ';', and the closing quote adds "b", giving "a&b".
              state = ST_SINGLE_QUOTE_VALUE_REFERENCE;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_DOUBLE_QUOTE_ARGUMENT :
          while (state == ST_DOUBLE_QUOTE_ARGUMENT)
          {
            if (currChar == '\"')
            {
              nameEnd = charCount - 1;
              handleAttribute();
              state = ST_ELEMENT_CONTINUE;
              continue;
            }

            if (currChar == '&' && !treatEntityAsText)
            {
              if (!attrBuilding)
              {
                attrBuilding = true;
                attrValueBuffer.setLength(0);
              }

              // Start of entity reference
              nameEnd = charCount - 1;
              refStart = charCount;
              state = ST_DOUBLE_QUOTE_VALUE_REFERENCE;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_AFTER_SLASH :
          // After "</": a character that cannot start a name makes it text
          if (xmlBuffer.charAt(charCount - 2) == '/' && (charTable[currChar] & CF_NAMESTART) == 0)
          {
            // Only the first character after "</" has the '/' two places back, so this test runs
            // once even if the name continues in a later chunk; "</ " is turned back into text.
            segmentStart--;
            state = ST_TEXT;
            charCount--;
            continue;
          }

          while ((charTable[currChar] & CF_NAMECHAR) != 0)
          {
            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          state = ST_AFTER_END_TAG_NAME;
          // For "</a >" nameEnd marks the space, so the name is "a".
          nameEnd = charCount - 1;

        // fall through
        case ST_AFTER_END_TAG_NAME :
          // Whitespace after the end-tag name is skipped; the first other character ends the tag,
          // and anything other than '>', as in "</a x>", sends the scan to
          // ST_IGNORE_UNTIL_GREATER_SIGN.
          if ((charTable[currChar] & CF_SPACE) == 0)
          {
            textEnd = charCount;
            endElement(false);
            state = (currChar != '>') ? ST_IGNORE_UNTIL_GREATER_SIGN : ST_EOL;
          }

          continue;

        case ST_NAME_REFERENCE :
          // Entity reference in text
          while (state == ST_NAME_REFERENCE)
          {
            // '#' is allowed so that "&#38;" and "&#x26;" are read as one reference. The first
            // other non-name character ends it, whether or not it is ';'.
            if ((charTable[currChar] & CF_NAMECHAR) == 0 && currChar != '#')
            {
              textEnd = charCount;
              refEnd = charCount - 1;
              // Text before the '&' is reported first, so events keep document order.
              flushText(FLUSH_TEXT);

              String entityText = decodeReference(currChar);
              // The decoded text is reported on its own, and the segment restarts after the
              // terminator.
              segmentEnd = charCount;
              appendCharacterData(entityText);
              state = ST_TEXT;

              // if the entity ended with a non-semicolon, reuse that char
              if (currChar != ';')
              {
                // A terminator other than ';' is not part of the reference, so it is scanned again
                // as text. For example, "&amp x" keeps the space as text.
                segmentStart--;
                charCount--;
                break;
              }

              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_VALUE_REFERENCE :
          // Entity reference in a non-quoted attribute value
          while (state == ST_VALUE_REFERENCE)
          {
            // In an unquoted value, the raw text before the '&' and the decoded text are both
            // added to the value buffer.
            if ((charTable[currChar] & CF_NAMECHAR) == 0 && currChar != '#')
            {
              textEnd = charCount;
              refEnd = charCount - 1;

              String entityText = decodeReference(currChar);

              if (nameEnd > nameStart)
              {
                attrValueBuffer.append(getSubstring(nameStart, nameEnd));
              }

              attrValueBuffer.append(entityText);
              state = ST_WITHOUT_QUOTES_ARGUMENT;

              // if the entity ended with a non-semicolon, reuse that char
              if (currChar != ';')
              {
                charCount--;
                break;
              }

              // After the ';', the raw span restarts behind it.
              nameStart = charCount;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_SINGLE_QUOTE_VALUE_REFERENCE :
          // Entity reference in a single-quoted attribute value
          while (state == ST_SINGLE_QUOTE_VALUE_REFERENCE)
          {
            if ((charTable[currChar] & CF_NAMECHAR) == 0 && currChar != '#')
            {
              textEnd = charCount;
              refEnd = charCount - 1;

              String entityText = decodeReference(currChar);

              // Add the raw value read so far and the decoded entity
              attrValueBuffer.append(getSubstring(nameStart, nameEnd));
              attrValueBuffer.append(entityText);

              // The raw span is reset to the end of the reference. When the terminator is not ';',
              // the reused character becomes the first raw character, so "a&amp'b" gets no extra
              // characters.
              nameStart = nameEnd = refEnd;
              state = ST_SINGLE_QUOTE_ARGUMENT;

              // if the entity ended with a non-semicolon, reuse that char
              if (currChar != ';')
              {
                charCount--;
                break;
              }

              nameStart = charCount;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_DOUBLE_QUOTE_VALUE_REFERENCE :
          // Entity reference in a double-quoted attribute value
          while (state == ST_DOUBLE_QUOTE_VALUE_REFERENCE)
          {
            if ((charTable[currChar] & CF_NAMECHAR) == 0 && currChar != '#')
            {
              textEnd = charCount;
              refEnd = charCount - 1;

              String entityText = decodeReference(currChar);

              // Add the raw value read so far and the decoded entity
              attrValueBuffer.append(getSubstring(nameStart, nameEnd));
              attrValueBuffer.append(entityText);

              nameStart = nameEnd = refEnd;
              state = ST_DOUBLE_QUOTE_ARGUMENT;

              // if the entity ended with a non-semicolon, reuse that char
              if (currChar != ';')
              {
                charCount--;
                break;
              }

              nameStart = charCount;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_IGNORE_UNTIL_GREATER_SIGN :
          // Skip whatever follows an end tag name until the next '>'
          if (trackElements)
          {
            // Anything but whitespace after an end-tag name is malformed, so tracking mode throws
            // 204; otherwise characters up to '>' are dropped and scanning resumes in text.
            throw new ProtocolException(204, "Invalid XML markup.");
          }

          if (currChar == '>')
          {
            state = ST_TEXT;
          }

          continue;

        case ST_COMMENT_START :
          // After "<!-": a second '-' starts a comment
          if (currChar == '-')
          {
            // The comment body starts after "<!--".
            nameStart = charCount;
            state = ST_COMMENT_BODY;
            continue;
          }

          // "<!-x" is scanned as a declaration.
          state = ST_DECLARATION;
          continue;

        case ST_COMMENT_BODY :
          while (state == ST_COMMENT_BODY)
          {
            if (currChar == '-')
            {
              // A '-' may begin the closing "--"; ST_COMMENT_END returns to the body if the next
              // character is not another '-'.
              state = ST_COMMENT_END;
              break;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_XML_DECLARATION :
          // Processing instruction, ends with "?>"
          while (state == ST_XML_DECLARATION)
          {
            if (currChar == '>' && xmlBuffer.charAt(charCount - 2) == '?')
            {
              textEnd = charCount;
              // nameEnd points at the '?' of "?>", so the span excludes it.
              nameEnd = charCount - 2;
              handleProcessingInstruction();
              state = ST_EOL;
              break;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_AFTER_EXCLAM :
          // After "<!": a comment, a special section or a declaration
          if (currChar == '-')
          {
            state = ST_COMMENT_START;
          }
          else if (currChar == '>')
          {
            // "<!>" produces no event.
            segmentStart = charCount;
            state = ST_EOL;
          }
          else if (currChar == '[')
          {
            // After "<![", the span collects the section name up to the next '['.
            nameStart = charCount;
            state = ST_CDATA_START;
          }
          else
          {
            state = ST_DECLARATION;
          }

          continue;

        case ST_DECLARATION :
          while (state == ST_DECLARATION)
          {
            // Quoted literals and a bracketed internal subset are skipped, so a '>' inside them,
            // as in <!DOCTYPE x [<!ENTITY e "a>b">]>, does not end the declaration.
            if (currChar == '\"')
            {
              state = ST_DOUBLE_QUOTE_ARG;
            }
            else if (currChar == '\'')
            {
              state = ST_SINGLE_QUOTE_ARG;
            }
            else if (currChar == '>')
            {
              textEnd = charCount;
              nameEnd = charCount - 1;
              handleDoctype();
              state = ST_EOL;
            }
            else if (currChar == '[')
            {
              state = ST_INTERNAL_SUBSET;
            }
            else
            {
              if (charCount == buflen)
              {
                return;
              }

              currChar = xmlBuffer.charAt(charCount++);
            }
          }

          continue;

        case ST_CDATA_BODY :
          // Section content, ends with "]]>"
          while (state == ST_CDATA_BODY)
          {
            if (currChar == '>' && xmlBuffer.charAt(charCount - 2) == ']' && xmlBuffer.charAt(charCount - 3) == ']')
            {
              textEnd = charCount;
              // segmentEnd lands on the first ']' of "]]>", so the section text excludes the
              // terminator.
              segmentEnd = textEnd - 3;
              handleDeclaration();
              state = ST_TEXT;
              break;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_CDATA_START :
          // Name of a special section after "<!["
          while (state == ST_CDATA_START)
          {
            if (currChar == '[')
            {
              state = ST_CDATA_BODY;
              // For <![CDATA[ the name span is "CDATA", and the body starts after the second '['.
              segmentStart = charCount;
              nameEnd = charCount - 1;
              break;
            }

            if (currChar == '>' && xmlBuffer.charAt(charCount - 2) == ']')
            {
              textEnd = charCount;
              // A section closed by "]>" before any second '[' is reported with the text between
              // "<![" and "]>" as its name.
              nameEnd = charCount - 2;
              handleDeclaration();
              state = ST_TEXT;
              break;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_SINGLE_QUOTE_ARG :
          while (state == ST_SINGLE_QUOTE_ARG)
          {
            if (currChar == '\'')
            {
              state = ST_DECLARATION;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_DOUBLE_QUOTE_ARG :
          while (state == ST_DOUBLE_QUOTE_ARG)
          {
            if (currChar == '\"')
            {
              state = ST_DECLARATION;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_INTERNAL_SUBSET :
          while (state == ST_INTERNAL_SUBSET)
          {
            if (currChar == ']')
            {
              // The first ']' ends the internal subset; the declaration then continues until its
              // '>'.
              state = ST_DECLARATION;
              continue;
            }

            if (charCount == buflen)
            {
              return;
            }

            currChar = xmlBuffer.charAt(charCount++);
          }

          continue;

        case ST_COMMENT_END :
          if (currChar == '-')
          {
            // "--" has now been seen; in XML mode the next character must be '>'.
            state = ST_COMMENT_RE_END;
            continue;
          }

          state = ST_COMMENT_BODY;
          continue;

        case ST_COMMENT_RE_END :
          if (htmlComments)
          {
            // With HTMLComments, a further '-' restarts comment detection, and whitespace after
            // "--" is accepted instead of raising 204.
            if (currChar == '-')
            {
              state = ST_COMMENT_START;
              continue;
            }

            if (Character.isWhitespace(currChar))
            {
              // Whitespace right after "--" reports the comment at that point, with nameEnd before
              // the "--".
              if (xmlBuffer.charAt(charCount - 3) == '-' && xmlBuffer.charAt(charCount - 2) == '-')
              {
                textEnd = charCount;
                nameEnd = charCount - 3;
                handleComment();
              }

              continue;
            }
          }

          if (currChar != '>')
          {
            throw new ProtocolException(204, "Invalid XML: extra characters in comment declaration.");
          }

          textEnd = charCount;
          // For <!--hi--> nameEnd lands on the first '-' of "-->", so the comment text is "hi".
          nameEnd = charCount - 3;
          handleComment();
          segmentStart = charCount;
          state = ST_EOL;
          continue;

        default :
          continue;
      } // switch

      // Text content
      while (state == ST_TEXT)
      {
        // With emitWhitespace on, each newline flushes the line so far, so long text arrives in
        // line-sized pieces.
        if (currChar == '\n')
        {
          if (emitWhitespace)
          {
            // Flush the current line
            segmentEnd = textEnd = charCount;
            flushText(FLUSH_LINE);
          }
        }
        else if (currChar == '&')
        {
          if (!treatEntityAsText)
          {
            // Start of entity reference
            segmentEnd = charCount - 1;
            // The segment ends before the '&', and the reference name starts after it.
            refStart = charCount;
            state = ST_NAME_REFERENCE;
            continue;
          }
        }
        else if (currChar == '<')
        {
          // Start of markup: flush the current segment
          textEnd = charCount - 1;
          segmentEnd = charCount - 1;
          nameStart = charCount;
          // Text before markup is reported now, so it comes before the element's events.
          flushText(FLUSH_BEFORE_MARKUP);
          state = ST_TAG_AFTER_OPEN;

          // Start a new attribute collection for the coming tag
          if (!reportMarkup)
          {
            // Each tag gets a new list because a node may already hold the previous one; with
            // reportMarkup, attributes go to onAttributeSet instead and no list is needed.
            attributeList = new Vector();
          }

          continue;
        }

        // Input ran out in text; the segment stays pending and the next chunk continues it.
        if (charCount == buflen)
        {
          return;
        }

        currChar = xmlBuffer.charAt(charCount++);
      }
    } // while
  } // end scanBuffer(int)

  // Gives this parser its own copy of the shared character table before changing it
  private void copyCharTable()
  {
    // Copy on first write: only the first customization copies the 65536-entry table, and later
    // ones reuse the private copy.
    if (charTable == charTypes)
    {
      charTable = new byte[charTypes.length];
      System.arraycopy(charTypes, 0, charTable, 0, charTypes.length);
    }
  }

  public void notifyCharacters(String text)
  {
    if (listener != null)
    {
      listener.onCharacters(text);
    }
  }

  public void notifyNamespace(String prefix, String uri)
  {
    if (listener != null)
    {
      listener.onStartPrefixMapping(prefix, uri);
    }
  }

  public void removeNamespace(String uri)
  {
    if (listener != null)
    {
      listener.onEndPrefixMapping(uri);
    }
  }

  public void notifyWhitespace(String text)
  {
    if (listener != null)
    {
      listener.onIgnorableWhitespace(text);
    }
  }

  public void notifyEntity(String entity, StringBuffer value)
  {
    if (listener != null)
    {
      // The listener may replace the entity's value
      String[] result = { value.toString() };
      // The listener receives a one-element array holding the current value; whatever it leaves in
      // slot 0 replaces the value, so decodeReference returns the listener's text.
      listener.onEvalEntity(entity, result);
      value.setLength(0);
      value.append(result[0]);
    }
  }

  public void notifyStartElement(String namespaceUri, String localName, String qualifiedName, boolean selfClosing)
  {
    if (listener != null)
    {
      listener.onStartElement(namespaceUri, localName, qualifiedName, selfClosing);
    }
  }

  public void notifyEndElement(String namespaceUri, String localName, String qualifiedName, boolean selfClosing)
  {
    if (listener != null)
    {
      listener.onEndElement(namespaceUri, localName, qualifiedName, selfClosing);
    }
  }

  public void notifyProcessingInstruction(String text)
  {
    if (listener != null)
    {
      listener.onPI(text);
    }
  }

  public void notifyComment(String text)
  {
    if (listener != null)
    {
      listener.onComment(text);
    }
  }

  public void notifyDeclaration(String sectionId, String text)
  {
    if (listener != null)
    {
      listener.onSpecialSection(sectionId, text);
    }
  }

  public void notifyDoctype(String text)
  {
    if (listener != null)
    {
      listener.onMeta(text);
    }
  }

  @Override
  public void onError(int code, String message)
  {
    // Forwards errors, including the unknown-prefix reports from the namespace lookups, to the
    // listener when there is one.
    if (listener != null)
    {
      listener.onError(code, message);
    }
  }

  /**
   * Receives attributes, including processing-instruction pairs, when reportMarkup is on; it is
   * empty here, so with that setting those attributes are not stored by this class.
   */
  public void onAttributeSet(String name, String value) {}

  public void onText(String text) {}
}
