package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * JSON parser behind JsonWriter2. Input may arrive in chunks: each top-level value is parsed once
 * it is complete, its events are then raised through the owner's TransferListener2 callbacks
 * (onComplete start of document, onWarning start element, onRemoteName characters, onLocalName
 * whitespace, onInfo end element, onAbort end of document), and with BuildDom the value becomes a
 * JsonNode tree rooted at a node named "json", walked and edited by XPath. Node types (ordinal)
 * are 0 object, 1 array, 2 string, 3 number, 4 bool, 5 null.
 */
class JsonReader extends ProtocolSettings
{
  private static final int T_OBJECT = 0, T_ARRAY = 1, T_STRING = 2, T_NUMBER = 3, T_BOOL = 4, T_NULL = 5;

  private TransferListener2 listener = null;
  JsonNode documentInfo = null;
  JsonNode current = null;

  private boolean buildDom = true;
  private boolean cacheContent = true;
  private boolean decodeStrings = true;
  private boolean ignoreExtraChars = false;
  private boolean fireEventsOnBrackets = false;
  private boolean xpathZeroBased = false;
  private boolean trackNameStackIndexes = false;
  private boolean fireEndElementBeforeStackUpdate = false;
  private boolean showXTextForComplexElement = false;
  private boolean fireEventsForXml = false;
  private int xpathNotation = 0;
  private int inputFormat = 0;
  private int stringProcessingOptions = 0;
  private String recordStartDelimiter = "";
  private String recordEndDelimiter = "";
  private String elementXPath = "";

  /** Input not yet parsed: the start of a top-level value that is not complete yet. */
  private StringBuilder pending = new StringBuilder();
  private int documents = 0;

  // scan state of one pass over pending
  private String text;
  private int pos;
  private boolean atEnd;
  private Vector events = new Vector();

  /** Thrown inside a pass when the input ends in the middle of a value. */
  private static final class Incomplete extends RuntimeException
  {
  }

  JsonReader(Object owner, Object syncObject)
  {
    super(syncObject);
    if (owner instanceof TransferListener2)
    {
      this.listener = (TransferListener2) owner;
    }
  }

  public boolean getBuildDom() { return buildDom; }
  public void setBuildDom(boolean value) { buildDom = value; }
  public boolean isCacheContent() { return cacheContent; }
  public void setCacheContent(boolean value) { cacheContent = value; }
  public boolean isDecodeStrings() { return decodeStrings; }
  public void setDecodeStrings(boolean value) { decodeStrings = value; }
  public boolean isIgnoreExtraChars() { return ignoreExtraChars; }
  public void setIgnoreExtraChars(boolean value) { ignoreExtraChars = value; }
  public boolean isFireEventsOnBrackets() { return fireEventsOnBrackets; }
  public void setFireEventsOnBrackets(boolean value) { fireEventsOnBrackets = value; }
  public boolean isXPathZeroBased() { return xpathZeroBased; }
  public void setXPathZeroBased(boolean value) { xpathZeroBased = value; }
  public boolean isTrackNameStackIndexes() { return trackNameStackIndexes; }
  public void setTrackNameStackIndexes(boolean value) { trackNameStackIndexes = value; }
  public boolean isFireEndElementBeforeStackUpdate() { return fireEndElementBeforeStackUpdate; }
  public void setFireEndElementBeforeStackUpdate(boolean value) { fireEndElementBeforeStackUpdate = value; }
  public boolean isShowXTextForComplexElement() { return showXTextForComplexElement; }
  public void setShowXTextForComplexElement(boolean value) { showXTextForComplexElement = value; }
  public boolean isFireEventsForXml() { return fireEventsForXml; }
  public void setFireEventsForXml(boolean value) { fireEventsForXml = value; }
  public int getXPathNotation() { return xpathNotation; }
  public void setXPathNotation(int value) { xpathNotation = value; }
  public int getInputFormat() { return inputFormat; }
  public void setInputFormat(int value) { inputFormat = value; }
  public int getStringProcessingOptions() { return stringProcessingOptions; }
  public void setStringProcessingOptions(int value) { stringProcessingOptions = value; }
  public String getRecordStartDelimiter() { return recordStartDelimiter; }
  public void setRecordStartDelimiter(String value) { recordStartDelimiter = (value == null) ? "" : value; }
  public String getRecordEndDelimiter() { return recordEndDelimiter; }
  public void setRecordEndDelimiter(String value) { recordEndDelimiter = (value == null) ? "" : value; }

  /** XPath of the element whose event is being raised. */
  public String getElementXPath() { return elementXPath; }

  public void reset()
  {
    pending.setLength(0);
    documents = 0;
    documentInfo = null;
    current = null;
    elementXPath = "";
  }

  public void release()
  {
    reset();
  }

  // ----------------------------------------------------------------------------------------------
  // parsing

  public void parseChunk(char[] buffer, int offset, int length)
  {
    pending.append(buffer, offset, length);
    drain(false);
  }

  /**
   * Parses the text as the whole remaining input: a value still open at its end is an error.
   */
  public void parseText(String value)
  {
    pending.append(value);
    drain(true);
  }

  /**
   * Ends the input: a value still open is an error.
   */
  public void flush()
  {
    if (pending.toString().trim().length() > 0)
    {
      drain(true);
    }
  }

  private void drain(boolean end)
  {
    while (true)
    {
      text = pending.toString();
      pos = 0;
      atEnd = end;
      events.clear();
      try
      {
        whitespace();
        if (pos < text.length() && recordStartDelimiter.length() > 0 && inputFormat != 0 && text.startsWith(recordStartDelimiter, pos))
        {
          pos += recordStartDelimiter.length();
          whitespace();
        }
        if (pos >= text.length())
        {
          if (end && documents == 0)
          {
            fail(205, "Invalid end state for parser.");
          }
          fireQueued();
          pending.setLength(0);
          return;
        }
        if (documents > 0 && inputFormat == 0)
        {
          if (ignoreExtraChars)
          {
            pending.setLength(0);
            return;
          }
          fail(204, "Invalid JSON: extra characters after the document at offset " + pos + ".");
        }
        JsonNode root = buildDom ? new JsonNode(null, "json", 0) : null;
        events.add(new Object[] {"D", "", ""});
        value(root, null, "/json");
        events.add(new Object[] {"E", "", ""});
        if (recordEndDelimiter.length() > 0 && inputFormat != 0)
        {
          whitespace();
          if (text.startsWith(recordEndDelimiter, pos))
          {
            pos += recordEndDelimiter.length();
          }
          else if (text.length() - pos < recordEndDelimiter.length() && recordEndDelimiter.startsWith(text.substring(pos)) && !end)
          {
            throw new Incomplete();
          }
        }
        documents++;
        if (root != null)
        {
          documentInfo = root;
          current = root;
        }
        pending.delete(0, pos);
        fireQueued();
      }
      catch (Incomplete e)
      {
        if (end)
        {
          pending.setLength(0);
          fail(205, "Invalid end state for parser.");
        }
        return;
      }
      catch (ProtocolException e)
      {
        pending.setLength(0);
        throw e;
      }
    }
  }

  private void fail(int code, String message)
  {
    throw new ProtocolException(code, message);
  }

  private char peek()
  {
    if (pos >= text.length())
    {
      throw new Incomplete();
    }
    return text.charAt(pos);
  }

  private void whitespace()
  {
    int start = pos;
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
    {
      pos++;
    }
    if (pos > start)
    {
      events.add(new Object[] {"W", text.substring(start, pos), ""});
    }
  }

  private void expect(char c)
  {
    if (peek() != c)
    {
      fail(204, "Invalid JSON: expected '" + c + "' but found '" + text.charAt(pos) + "' at offset " + pos + ".");
    }
    pos++;
  }

  /**
   * Reads one value into node (when a DOM is built), queueing its events; path is its XPath.
   */
  private void value(JsonNode node, String name, String path)
  {
    whitespace();
    char c = peek();
    if (c == '{')
    {
      setType(node, T_OBJECT);
      pos++;
      bracket("{", path);
      whitespace();
      if (peek() == '}')
      {
        pos++;
      }
      else
      {
        while (true)
        {
          whitespace();
          if (peek() != '"')
          {
            fail(204, "Invalid JSON: expected a property name at offset " + pos + ".");
          }
          String member = string();
          whitespace();
          expect(':');
          member(node, member, path + "/" + member);
          whitespace();
          char d = peek();
          pos++;
          if (d == '}')
          {
            break;
          }
          if (d != ',')
          {
            fail(204, "Invalid JSON: expected ',' or '}' but found '" + d + "' at offset " + (pos - 1) + ".");
          }
        }
      }
      bracket("}", path);
    }
    else if (c == '[')
    {
      setType(node, T_ARRAY);
      pos++;
      bracket("[", path);
      whitespace();
      if (peek() == ']')
      {
        pos++;
      }
      else
      {
        int index = 1;
        while (true)
        {
          member(node, "", path + "/[" + (xpathZeroBased ? index - 1 : index) + "]");
          index++;
          whitespace();
          char d = peek();
          pos++;
          if (d == ']')
          {
            break;
          }
          if (d != ',')
          {
            fail(204, "Invalid JSON: expected ',' or ']' but found '" + d + "' at offset " + (pos - 1) + ".");
          }
        }
      }
      bracket("]", path);
    }
    else if (c == '"')
    {
      setType(node, T_STRING);
      scalar(node, string(), path);
    }
    else if (c == '-' || (c >= '0' && c <= '9'))
    {
      setType(node, T_NUMBER);
      scalar(node, number(), path);
    }
    else if (c == 't' || c == 'f' || c == 'n')
    {
      String word = (c == 't') ? "true" : (c == 'f') ? "false" : "null";
      for (int i = 0; i < word.length(); i++)
      {
        if (peek() != word.charAt(i))
        {
          fail(204, "Invalid JSON: unexpected character '" + text.charAt(pos) + "' at offset " + pos + ".");
        }
        pos++;
      }
      setType(node, (c == 'n') ? T_NULL : T_BOOL);
      scalar(node, word, path);
    }
    else
    {
      fail(204, "Invalid JSON: unexpected character '" + c + "' at offset " + pos + ".");
    }
  }

  private void member(JsonNode parent, String name, String path)
  {
    JsonNode child = null;
    if (parent != null)
    {
      child = new JsonNode(parent, name, 0);
      child.position = parent.getChildCount() + 1;
      child.setDepth(parent.getDepth() + 1);
      parent.appendChild(child);
    }
    events.add(new Object[] {"S", name, path});
    value(child, name, path);
    events.add(new Object[] {"X", name, path});
  }

  private void setType(JsonNode node, int type)
  {
    if (node != null)
    {
      node.ordinal = type;
      node.ordinalCopy = type;
    }
  }

  private void bracket(String b, String path)
  {
    if (fireEventsOnBrackets)
    {
      events.add(new Object[] {"C", b, path});
    }
  }

  private void scalar(JsonNode node, String value, String path)
  {
    if (node != null)
    {
      node.setValue(value);
    }
    events.add(new Object[] {"C", value, path});
  }

  /**
   * Reads a quoted string at pos; the result is decoded, or the raw text between the quotes when
   * DecodeStrings is off.
   */
  private String string()
  {
    pos++;
    int start = pos;
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      char c = peek();
      pos++;
      if (c == '"')
      {
        break;
      }
      if (c == '\\')
      {
        char e = peek();
        pos++;
        switch (e)
        {
          case '"': sb.append('"'); break;
          case '\\': sb.append('\\'); break;
          case '/': sb.append('/'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'u':
            if (pos + 4 > text.length())
            {
              throw new Incomplete();
            }
            try
            {
              sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
            }
            catch (NumberFormatException ex)
            {
              fail(204, "Invalid JSON: bad escape sequence at offset " + (pos - 2) + ".");
            }
            pos += 4;
            break;
          default:
            fail(204, "Invalid JSON: bad escape sequence at offset " + (pos - 2) + ".");
        }
      }
      else if (c < 0x20)
      {
        fail(204, "Invalid JSON: control character in string at offset " + (pos - 1) + ".");
      }
      else
      {
        sb.append(c);
      }
    }
    return decodeStrings ? sb.toString() : text.substring(start, pos - 1);
  }

  private String number()
  {
    int start = pos;
    while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
    {
      pos++;
    }
    if (pos >= text.length() && !atEnd)
    {
      // more digits may follow in the next chunk
      throw new Incomplete();
    }
    String n = text.substring(start, pos);
    if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
    {
      fail(204, "Invalid JSON: bad number '" + n + "' at offset " + start + ".");
    }
    return n;
  }

  private void fireQueued()
  {
    Vector queued = new Vector(events);
    events.clear();
    if (listener == null)
    {
      return;
    }
    for (int i = 0; i < queued.size(); i++)
    {
      Object[] ev = (Object[]) queued.get(i);
      String kind = (String) ev[0];
      String value = (String) ev[1];
      elementXPath = (String) ev[2];
      if (kind.equals("D"))
      {
        listener.onComplete();
      }
      else if (kind.equals("E"))
      {
        listener.onAbort();
      }
      else if (kind.equals("S"))
      {
        listener.onWarning(value);
      }
      else if (kind.equals("X"))
      {
        listener.onInfo(value);
      }
      else if (kind.equals("C"))
      {
        listener.onRemoteName(value);
      }
      else if (kind.equals("W"))
      {
        listener.onLocalName(value);
      }
    }
  }

  // ----------------------------------------------------------------------------------------------
  // DOM: XPath

  private void requireDom()
  {
    if (documentInfo == null)
    {
      fail(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
    }
  }

  private JsonNode find(String xpath)
  {
    if (xpath.startsWith("/"))
    {
      StringTokenizer tokens = new StringTokenizer(xpath, "/");
      return tokens.hasMoreTokens() ? documentInfo.resolveStep(tokens, true, xpathZeroBased) : documentInfo;
    }
    if (PathTokenizer.isXPath(xpath))
    {
      PathTokenizer tokens = new PathTokenizer();
      tokens.setPath(xpath);
      return tokens.hasMoreTokens() ? documentInfo.resolvePath(tokens) : documentInfo;
    }
    return current.resolve(new StringTokenizer(xpath, "/"));
  }

  /**
   * True when the path names a node; the current node does not move.
   */
  public boolean matchesXPath(String xpath)
  {
    if (xpath == null || xpath.equals("") || xpath.equals(".") || documentInfo == null)
    {
      return false;
    }
    return find(xpath) != null;
  }

  /**
   * Moves to the node the path names when there is one, and tells whether there was.
   */
  public boolean tryXPath(String xpath)
  {
    if (!matchesXPath(xpath))
    {
      return false;
    }
    current = find(xpath);
    return true;
  }

  public void setXPath(String xpath)
  {
    if (xpath == null || xpath.equals("") || xpath.equals("."))
    {
      return;
    }
    requireDom();
    JsonNode node = find(xpath);
    if (node == null)
    {
      fail(207, "Invalid XPath.");
    }
    current = node;
  }

  /**
   * Path of the current node, as /json/a/[2] or, with XPathNotation 1, as $['a'][1].
   */
  public String getLastXPath()
  {
    if (current == null)
    {
      return "";
    }
    String path = "";
    for (JsonNode n = current; n != null; n = n.getParent())
    {
      int index = xpathZeroBased ? n.position - 1 : n.position;
      if (xpathNotation == 1)
      {
        path = ((n.getParent() == null) ? "$" : (n.getName().length() > 0) ? "['" + n.getName() + "']" : "[" + (n.position - 1) + "]") + path;
      }
      else
      {
        path = "/" + ((n.getParent() == null || n.getName().length() > 0) ? n.getName() : "[" + index + "]") + path;
      }
    }
    return path;
  }

  /** Name of the current node (XElement). */
  public String getElementName()
  {
    return (current == null) ? "" : current.getName();
  }

  /** Type of the current node (XElementType). */
  public int getElementType()
  {
    return (current == null) ? 0 : current.ordinal;
  }

  /** Name of the parent of the current node (XParent). */
  public String getParentName()
  {
    return (current == null || current.getParent() == null) ? "" : current.getParent().getName();
  }

  /** Children of the current node (XChildren), as copies. */
  public Vector getChildren()
  {
    return (current == null) ? new Vector() : current.copyChildren();
  }

  /** The current node written as JSON (XSubTree). */
  public String getSubTree()
  {
    return (current == null) ? "" : write(current, false, 0);
  }

  /**
   * Value of the current node (XText); an object or array gives its JSON only with
   * ShowXTextForComplexElement.
   */
  public String getText()
  {
    if (current == null)
    {
      return "";
    }
    if (current.ordinal == T_OBJECT || current.ordinal == T_ARRAY)
    {
      return showXTextForComplexElement ? write(current, false, 0) : "";
    }
    return current.getValue();
  }

  // ----------------------------------------------------------------------------------------------
  // DOM: editing

  /** Removes the current node; its parent becomes current. */
  public void remove()
  {
    requireDom();
    JsonNode parent = current.getParent();
    if (parent == null)
    {
      fail(207, "The root element cannot be removed.");
    }
    parent.removeChild(current);
    renumber(parent);
    current = parent;
  }

  /** Renames the current node. */
  public void setName(String name)
  {
    requireDom();
    current.setName(name);
  }

  /** Gives the current node a new value of the given type; its children are dropped. */
  public void setValue(String value, int type)
  {
    requireDom();
    current.clear();
    setType(current, type);
    current.setValue((type == T_OBJECT || type == T_ARRAY) ? "" : value);
  }

  /**
   * Inserts an unnamed value: position 0 before the current node, 1 after it, 2 as its first
   * child, 3 as its last child.
   */
  public void insertValue(String value, int type, int position)
  {
    insert("", value, type, position);
  }

  /** Inserts a named value, placed as insertValue places it. */
  public void insertProperty(String name, String value, int type, int position)
  {
    insert(name, value, type, position);
  }

  private void insert(String name, String value, int type, int position)
  {
    requireDom();
    JsonNode node = new JsonNode(null, name, type);
    node.setValue((type == T_OBJECT || type == T_ARRAY) ? "" : value);
    if (!current.insertRelative(node, position))
    {
      fail(207, "A value cannot be inserted beside the root element.");
    }
    renumber(node.getParent());
  }

  private static void renumber(JsonNode parent)
  {
    int i = 1;
    for (JsonNode n = parent.getFirstChild(); n != null; n = n.getNext())
    {
      n.position = i++;
      n.setDepth(parent.getDepth() + 1);
    }
  }

  // ----------------------------------------------------------------------------------------------
  // writing

  public String toJson()
  {
    requireDom();
    return write(documentInfo, false, 0);
  }

  public String toPrettyJson()
  {
    requireDom();
    return write(documentInfo, true, 0);
  }

  private String write(JsonNode node, boolean pretty, int depth)
  {
    switch (node.ordinal)
    {
      case T_OBJECT:
      case T_ARRAY:
      {
        boolean object = node.ordinal == T_OBJECT;
        StringBuilder sb = new StringBuilder(object ? "{" : "[");
        String indent = "";
        for (int i = 0; i <= depth; i++)
        {
          indent += "  ";
        }
        for (JsonNode n = node.getFirstChild(); n != null; n = n.getNext())
        {
          if (n != node.getFirstChild())
          {
            sb.append(',');
          }
          if (pretty)
          {
            sb.append("\r\n").append(indent);
          }
          if (object)
          {
            sb.append('"').append(escape(n.getName(), false, false)).append(pretty ? "\": " : "\":");
          }
          sb.append(write(n, pretty, depth + 1));
        }
        if (pretty && node.getFirstChild() != null)
        {
          sb.append("\r\n").append(indent.substring(2));
        }
        return sb.append(object ? "}" : "]").toString();
      }
      case T_STRING:
        return "\"" + (decodeStrings ? escape(node.getValue(), false, false) : node.getValue()) + "\"";
      default:
        return node.getValue();
    }
  }

  /**
   * Escapes a string for use between JSON quotes; characters above 127 become \\uXXXX with
   * escape8Bit, and '/' becomes \\/ with escapeSlashes.
   */
  public static String escape(String value, boolean escape8Bit, boolean escapeSlashes)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '/':
          sb.append(escapeSlashes ? "\\/" : "/");
          break;
        default:
          if (c < 0x20 || (escape8Bit && c > 127))
          {
            String hex = Integer.toHexString(c);
            sb.append("\\u").append("0000".substring(hex.length())).append(hex);
          }
          else
          {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * A number value is written as given, without the spaces around it.
   */
  public static String formatValue(String value)
  {
    return value.trim();
  }
}
