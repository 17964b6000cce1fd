/*
 * Parses a WebDAV multistatus XML stream incrementally and feeds what it finds into the DavClient
 * session. Characters enter through append2 one at a time, so the raw copies kept in rawBuffer and
 * responseBuilder grow alongside the parse events. The start and end callbacks walk a state
 * machine from top level (0) through multistatus (1), response (2) and propstat (3) to prop (4),
 * with skipDepth counting ignored elements. When session.propfindActive is set, known DAV
 * properties are gathered into directory entries; otherwise each property element is stored whole
 * with its attributes and resolved namespace, and each response's raw XML is handed to the
 * session.
 */
package QuabeTix;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

class MultiStatusParser extends XmlParser {

  /**
   * Depth of elements being ignored; inside prop (state 4) it instead counts the depth below the
   * prop element, 1 meaning a direct property child.
   */
  private int skipDepth;

  /**
   * Where character data currently goes; set when a wanted element starts and cleared at every
   * start element, so text that follows a nested child is not captured.
   */
  private StringBuffer textBuffer;
  /**
   * Raw XML of the current property element in non-propfind mode: the rebuilt start tag plus every
   * later input character.
   */
  private StringBuffer rawBuffer;

  /**
   * Raw bytes of the current response element, reported to the session when the response closes.
   */
  private ByteBuilder responseBuilder;

  private StringBuffer hrefText = new StringBuffer();
  private StringBuffer statusText = new StringBuffer();
  private StringBuffer descriptionText = new StringBuffer();

  /**
   * Values collected from the current propstat in propfind mode, passed to addDirectoryEntry when
   * the propstat closes.
   */
  private StringBuffer displayNameText = new StringBuffer();
  private StringBuffer contentLanguageText = new StringBuffer();
  private StringBuffer contentLengthText = new StringBuffer();
  private StringBuffer contentTypeText = new StringBuffer();
  private StringBuffer lastModifiedText = new StringBuffer();

  private boolean isCollection = false;
  private int state;
  /**
   * Property count at the start of the current propstat, so that its status is applied only to
   * properties added inside it; -1 when no propstat is open.
   */
  private int statusStartIndex = -1;

  private DavClient session;
  /**
   * Parallel vectors: the in-scope prefix at index i maps to the URI at the same index of
   * prefixUris.
   */
  private Vector prefixes = new Vector();
  private Vector prefixUris = new Vector();
  /**
   * Copy of the attributes of the element last passed to buildAttributeText, turned into the
   * property's attribute string when that property closes.
   */
  private Vector savedAttributes = new Vector();

  /**
   * Starts at top level with DOM building switched off, because results are pushed straight to the
   * session as elements close.
   */
  MultiStatusParser(DavClient session, Object source) {
    super(null, source);

    state = 0;

    this.session = session;

    this.setBuildDom(false);
    this.setTrackElements(true);
  }

  @Override
  public void append2(String data)
      throws ProtocolException {

    if ((data != null) && (data.length() != 0)) {
      int index = 0;

      // Each character is copied into the active raw buffers before the base parser handles it,
      // one character per call.
      while (index < data.length()) {
        char ch = data.charAt(index);

        if (rawBuffer != null)
          rawBuffer.append(ch);

        if (responseBuilder != null)
          responseBuilder.appendByte((byte) ch);

        super.append2(StringUtil.substring(data, index, ++index));
      }
    }
  }

  @Override
  public void resetParser() {
    super.resetParser();

    // Only the element state machine returns to top level; the other fields keep their values.
    state = 0;
  }


  // Builds the namespace declarations and attributes of the current element.
  private String buildAttributeText() {
    // Output is the namespace declarations in scope followed by the current attributes; the
    // attribute list is also saved for use when the property element ends.
    StringBuffer buffer = new StringBuffer();

    for (int idx = 0; idx < prefixes.size(); idx++) {
      try {
        buffer.append(" xmlns:");
        buffer.append((String) prefixes.elementAt(idx));
        buffer.append("=\"");
        buffer.append((String) prefixUris.elementAt(idx));
        buffer.append("\"");
      } catch (Exception ex) {}
    }

    for (int idx = 0; idx < this.attributeList.size(); idx++) {
      XmlAttribute attribute = (XmlAttribute) this.attributeList.elementAt(idx);

      try {
        buffer.append(attribute.getLocalName());
        buffer.append("=\"");
        buffer.append(attribute.getValue());
        buffer.append("\"");
      } catch (ProtocolException ex) {
        this.setError(ex);
      }
    }
    savedAttributes = (Vector)this.attributeList.clone();
    return buffer.toString();
  }

  @Override
  public void notifyStartElement(
      String prefix,
      String localName,
      String qName,
      boolean isEmpty) {

    // Any text target left from the previous element is dropped before a new one is chosen.
    textBuffer = null;

    // Outside prop, once an element is skipped every descendant is skipped too, only deepening the
    // count.
    if ((skipDepth > 0) && (state != 4)) {
      skipDepth += 1;
      return;
    }

    // Names compare as prefix followed by local name, so a response element must match
    // "DAV:response".
    String name = prefix + localName;
    switch (state) {
    // Top level state
    case 0:
      if (name.equals("DAV:multistatus")) {
        state = 1;
      } else {
        skipDepth += 1;
      }
      break;
    // Multistatus level state
    case 1:
      if (name.equals("DAV:response")) {
        state = 2;

        // Each response starts with an empty property list in the session.
        session.clearProperties();

        responseBuilder = new ByteBuilder();
        hrefText = new StringBuffer();

        // The response start tag is rebuilt here; the characters that follow reach responseBuilder
        // through append2.
        responseBuilder
            .appendEncoded("<")
            .appendEncoded(qName)
            .appendEncoded(this.buildAttributeText())
            .appendEncoded(">");
      } else {
        skipDepth += 1;
      }
      break;
      // Response level state
    case 2:
      // href text is captured, but the element still falls through to the skip count, which its
      // end tag undoes.
      if (name.equals("DAV:href")) {
        textBuffer = hrefText;
      } else if (name.equals("DAV:propstat")) {
        state = 3;

        statusStartIndex = session.getPropertyCount();
        statusText = new StringBuffer();
        descriptionText = new StringBuffer();

        // Returns without skipping, because the children of propstat are handled in state 3.
        return;
      }

      skipDepth += 1;
      break;
      // Propstat level state
    case 3:
      if (name.equals("DAV:status")) {
        textBuffer = statusText;
      } else if (name.equals("DAV:prop")) {
        state = 4;
        return;
      } else if (name.equals("DAV:responsedescription")) {
        textBuffer = descriptionText;
      }

      // status and responsedescription also count as skipped, and their text goes to the buffer
      // just chosen.
      skipDepth += 1;
      break;
    case 4:
      // Only direct children of prop (skipDepth 0) choose a text target or start a raw copy;
      // deeper elements only add depth.
      if (skipDepth == 0) {
        if (session.propfindActive) {
          if (name.equals("DAV:displayname")) {
            textBuffer = new StringBuffer();
          } else if (name.equals("DAV:getcontentlanguage")) {
            textBuffer = new StringBuffer();
          } else if (name.equals("DAV:getcontentlength")) {
            textBuffer = new StringBuffer();
          } else if (name.equals("DAV:getcontenttype")) {
            textBuffer = new StringBuffer();
          } else if (name.equals("DAV:getlastmodified")) {
            textBuffer = new StringBuffer();
          } else if (session.queryNames.indexOfString(localName) >= 0) {
            textBuffer = new StringBuffer();
          }
        } else {
          rawBuffer = new StringBuffer();
          // isEmpty decides whether the rebuilt start tag is self-closed.
          rawBuffer.append("<").append(qName).append(this.buildAttributeText()).append(isEmpty ? "/>" : ">");
        }
      }

      // Every element inside prop adds one level, and its end tag removes it again; returning to 0
      // marks a finished property.
      skipDepth += 1;
      break;
    }
  }

  @Override
  public void notifyEndElement(
      String prefix,
      String localName,
      String qName,
      boolean isEmpty) {

    // Mirrors the start-element skip: the end of a skipped element only unwinds one level.
    if ((skipDepth > 0) && (state != 4)) {
      skipDepth -= 1;
      return;
    }

    switch (state) {
    // Multistatus level state
    case 1:
      state = 0;
      break;
      // Response level state
    case 2:
      state = 1;
      // Outside propfind, the whole raw response goes to the session together with its href.
      if (!session.propfindActive)
        session.notifyResourceProperties(
            hrefText.toString(), responseBuilder.toString());
      hrefText = null;
      responseBuilder = null;
      break;
      // Propstat level state
    case 3:
      state = 2;

      if (session.propfindActive) {
        // In propfind mode each propstat yields one directory entry from the values collected in
        // it, using the href of the enclosing response.
        session.addDirectoryEntry(
            hrefText.toString(),
            displayNameText.toString(),
            contentLanguageText.toString(),
            contentLengthText.toString(),
            contentTypeText.toString(),
            lastModifiedText.toString(),
            isCollection);
      } else {
        try {

          String statusCode = this.parseStatusCode(statusText.toString());
          String value = this.parseStatusText(statusText.toString());
          // Example: status "HTTP/1.1 404 Not Found" with description "gone" gives "Not Found:
          // gone"; a 200 status never gets the description appended.
          if (!statusCode.equals("200") && descriptionText.length() > 0) {
            value += ": " + descriptionText.toString();
          }
          // Only the properties added since this propstat began get the status, and only when the
          // status element had text.
          if (statusStartIndex > -1 && statusText.length() > 0) {
            for (int idx = statusStartIndex; idx < session.getPropertyCount(); idx++) {
              session.getProperty(idx).setStatus(value);
            }
          }
        } catch (ProtocolException ex) {
          // ignored
        }
      }

      // Reset for each propstat so that values do not carry over into the next entry.
      displayNameText = new StringBuffer();
      contentLanguageText = new StringBuffer();
      contentLengthText = new StringBuffer();
      contentTypeText = new StringBuffer();
      lastModifiedText = new StringBuffer();
      isCollection = false;

      if (session.queryNames.size() > 0 && session.propfindActive)
        session.clearProperties();
      statusStartIndex = -1;
      statusText = new StringBuffer();
      break;
      // Prop level state
    case 4:
      // skipDepth 0 here means the end of the prop element itself.
      if (skipDepth == 0) {
        state = 3;
      } else {
        skipDepth -= 1;
        // Back at 0, a direct property child has closed, so its value is stored.
        if (skipDepth == 0) {
          String name = prefix + localName;
        try {
          if (session.propfindActive) {
            if (name.equals("DAV:displayname")) {
              displayNameText = textBuffer;
            } else if (name.equals("DAV:getcontentlanguage")) {
              contentLanguageText = textBuffer;
            } else if (name.equals("DAV:getcontentlength")) {
              contentLengthText = textBuffer;
            } else if (name.equals("DAV:getcontenttype")) {
              contentTypeText = textBuffer;
            } else if (name.equals("DAV:getlastmodified")) {
              lastModifiedText = textBuffer;
            } else if (session.queryNames.indexOfString(localName) >= 0) {
              // Grows the session's property list by one and fills the new last slot.
              int index = session.getPropertyCount();
              session.setPropertyCount(index + 1);
              DavProperty property = session.getProperty(index);
              property.setName(localName);
              property.setNamespace(prefix);
              property.setValue(textBuffer != null ? textBuffer.toString() : "");
            }
          } else {
            int index = session.getPropertyCount();
            session.setPropertyCount(index + 1);
            DavProperty property = session.getProperty(index);
            String value = "";
            // Attributes become prefix:name="value" pairs separated by single spaces.
            for(int i =0; i < this.savedAttributes.size(); i++) {
              if(i > 0)
                value += " ";

              XmlAttribute att = (XmlAttribute)this.savedAttributes.get(i);
              value += att.getPrefix() + ":" + att.getLocalName() + "=" + "\"" + att.getValue() + "\"";
            }
            savedAttributes.clear();
            String namespace = "";
            // The prefix of the qualified name is resolved to a URI; an unprefixed name yields an
            // empty prefix.
            if(qName.indexOf(":") >= 0)
              namespace = qName.substring(0,qName.indexOf(":"));
            property.setAttr(value);
            property.setName(localName);
            property.setNamespace(resolveNamespace(namespace));
            String result = rawBuffer.toString();
            // The value lies between the first '>' (the end of the rebuilt start tag) and the last
            // '<'; for <D:foo a="1">bar</D:foo> that is bar. When no '<' follows the start tag, no
            // value is set.
            int valueStart = result.indexOf(">") + 1;
            int valueEnd = result.lastIndexOf("<");
            if(valueStart > 0 && valueEnd > valueStart)
              property.setValue(result.substring(valueStart, valueEnd));
            rawBuffer = null;
          }
        } catch (ProtocolException ex) {
          // ignored
        }
        }
        else if ((skipDepth == 1) && (session.propfindActive)) {

          // skipDepth 1 after the decrement means a child of a property element closed; a
          // DAV:collection there marks the entry as a collection.
          String name = prefix + localName;
          if (name.equals("DAV:collection")) {

            isCollection = true;
          }
        }

      }
      break;
    }

  }

  @Override
  public void notifyEntity(String token, StringBuffer buffer) {
    // The buffer is cleared and refilled with the replacement; the five predefined XML entities
    // and decimal character references are mapped, so "#65" becomes A.
    buffer.setLength(0);

    if (token.equals("lt"))
      buffer.append("<");
    else if (token.equals("gt"))
      buffer.append(">");
    else if (token.equals("amp"))
      buffer.append("&");
    else if (token.equals("apos"))
      buffer.append("'");
    else if (token.equals("quot"))
      buffer.append("\"");
    else if (token.startsWith("#")) {
      try {
        buffer.appendCodePoint(Integer.parseInt(token.substring(1)));
      } catch (Exception e) {}
    }

    // Anything unmapped, such as "#x41", which parseInt rejects, is kept as the literal &token;
    // text.
    if (buffer.length() == 0)
      buffer.append("&" + token + ";");
  }


     /**
      * Looks the prefix up among the in-scope declarations first, then among every namespace the
      * session has seen; returns an empty string when neither has it.
      */
     private String resolveNamespace(String prefix) {

        int local = prefixes.indexOf(prefix);
        if (local > -1) {
          return (String) prefixUris.elementAt(local);
        }

        for (int idx = 0; idx < session.getNamespaces().size(); idx++) {
          XmlNamespace namespace = (XmlNamespace) session.getNamespaces().get(idx);

          if (namespace.getPrefix().equals(prefix)) {
            return namespace.getUri();
          }
        }

        return "";
      }

      /**
       * Returns the second whitespace-separated token, so "HTTP/1.1 404 Not Found" gives "404";
       * with fewer than two tokens it returns "200".
       */
      protected String parseStatusCode(String data) {
        StringTokenizer tokens = new StringTokenizer(data);
        try {

          tokens.nextToken();


          return tokens.nextToken();
        } catch (NoSuchElementException ex) {
          //No status, default to 200, HTTP_OK
        }

        return "200";
      }

      /**
       * Returns everything after the code and one separator: in "HTTP/1.1 200 OK" the code is
       * found at index 9, so the text starts at 13 and is "OK". With fewer than two tokens, or
       * nothing after the code, "OK" is returned.
       */
      protected String parseStatusText(String data) {
        StringTokenizer tokens = new StringTokenizer(data);

        try {
          tokens.nextToken();
          String statusCode = tokens.nextToken();
          int startIndex = data.indexOf(statusCode) + statusCode.length() + 1;
          if(startIndex < data.length())
            return data.substring(startIndex);
        } catch (NoSuchElementException ex) {
          //No status, default to HTTP_OK
        }
        return "OK";
      }

  @Override
  public void notifyNamespace(String prefix, String uri) {
    // A URI is added to the session's list only once, under the first prefix seen for it; the
    // local prefix table is updated on every declaration, and a redeclared prefix takes the new
    // URI.
    boolean known = false;
    Vector headers = session.getNamespaces();
    for( int i =0; i <headers.size(); i++) {
      XmlNamespace ns = (XmlNamespace)headers.get(i);
      if(ns.getUri().equals(uri))
        known = true;
    }
    if(!known)
      session.getNamespaces().add(new XmlNamespace(uri, prefix));
    int index = prefixes.indexOf(prefix);
    if(index < 0) {
      prefixes.addElement(prefix);
      prefixUris.addElement(uri);
    }
    else{
      prefixUris.setElementAt(uri, index);
    }
  }

  @Override
  public void removeNamespace(String prefix) {
    // Removing from both vectors at the same index keeps them aligned.
    int index = prefixes.indexOf(prefix);
    if (index > -1) {
        prefixes.removeElementAt(index);

        prefixUris.removeElementAt(index);
    }
  }

  @Override
  public void notifyCharacters(String data) {
    if (textBuffer != null)
      textBuffer.append(data);
  }

  @Override
  public void notifyDeclaration(String type, String data) {
    // CDATA sections count as text of the current target; other declarations are dropped.
    if ((textBuffer != null) && (type.equals("CDATA")))
      textBuffer.append(data);
  }

}
