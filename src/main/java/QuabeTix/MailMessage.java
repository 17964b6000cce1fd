/*
 * Extends an HTTP client so that every get, post and put also parses the response body and
 * republishes parser and transfer callbacks to one listener. performAndParse sends the request,
 * then chooses the XML parser, the JSON reader or a plain character event from the response
 * content type. The useXml flag it leaves behind routes every later path query and node accessor
 * to the parser that ran last. lookupKey and processingOptions are read at parse time, so they
 * must be set before the request. Each event method forwards only when a listener was found at
 * construction.
 */
package QuabeTix;

import java.util.Vector;

/**
 * HTTP client that parses each response as XML or JSON and forwards events to a {@link ProtocolListener}.
 */
public class MailMessage extends HttpClient implements TransferListener2, XmlListener
{
  public MailMessage(Object senderID, Object context)
  {
    super(senderID, context);

    // The listener comes only from senderID; when senderID does not implement ProtocolListener,
    // every forwarding method below does nothing.
    if (senderID instanceof ProtocolListener)
      listener = (ProtocolListener) senderID;

    // Both parsers must exist before reset(), which clears them.
    xmlEngine = new XmlParser(this, context);
    jsonEngine = new JsonReader(this, context);

    // A ProtocolException raised while applying the defaults is caught here and not rethrown.
    try
    {
      reset();
    }
    catch (ProtocolException e)
    {
    }
  }

  @Override
  public void onFinished(boolean e)
  {
    // The XML parser gets the flag and the JSON reader is released; only then does the HTTP layer
    // finish.
    if (xmlEngine != null)
      xmlEngine.onFinished(e);

    if (jsonEngine != null)
      jsonEngine.release();

    super.onFinished(e);
  }

  protected XmlParser xmlEngine;

  /**
   * Starts true and is switched only by selectXmlMode and selectJsonMode.
   */
  protected boolean useXml = true;
  private ProtocolListener listener;
  /**
   * Empty disables the error-path check after parsing.
   */
  private String lookupKey;
  /**
   * Kept in 0..3 by setStringProcessingOptions. Values above 1 switch the XML parser to entity
   * mode 1, and the JSON reader gets the value unchanged.
   */
  private int processingOptions = 0;
  private JsonReader jsonEngine;

  @Override
  protected String processConfigProperty(ConfigEntry ent1) throws ProtocolException
  {
    // A name-only entry reads the setting and returns it as text, and an entry with a value
    // applies it and returns empty text. Unknown names go to the parent.
    if (ent1.matchesName("From"))
    {
      if (ent1.isNameOnly())
        return "" + super.getFrom();
      super.setFrom(ent1.getRawValue());
    }
    else if (ent1.matchesName("CacheContent"))
    {
      if (ent1.isNameOnly())
        return "" + xmlEngine.getCacheContent();
      xmlEngine.setCacheContent(ent1.getBoolean());
    }
    else if (ent1.matchesName("ParseJSON"))
    {
      // Only an entry with a value acts, and any value reparses the current response body as JSON;
      // the name-only form returns empty text.
      if (!ent1.isNameOnly())
        selectJsonMode();
    }
    else if (ent1.matchesName("AttachedFile"))
    {
      if (ent1.isNameOnly())
        return getAttachedFile();
      setAttachedFile(ent1.getValue());
    }
    else if (ent1.matchesName("StringProcessingOptions"))
    {
      if (ent1.isNameOnly())
        return "" + getStringProcessingOptions();
      setStringProcessingOptions(ent1.getInteger());
    }
    else
      return super.processConfigProperty(ent1);

    return "";
  }

  /**
   * Restores the default settings and clears both parsers.
   */
  @Override
  public void reset() throws ProtocolException
  {
    // Clearing lookupKey and processingOptions means a reset client raises no error-path failures
    // and parses with option 0.
    setTransferLimit(-1L);
    lookupKey = "";
    processingOptions = 0;

    super.perform(4);
    super.setContentType("text/xml");

    xmlEngine.close2();
    jsonEngine.reset();
  }

  /**
   * Performs a GET request to the given URL and parses the response.
   *
   * @param url the request URL
   */
  @Override
  public void get(String url) throws ProtocolException
  {
    performAndParse(url, 1);
  }

  /**
   * Performs a POST request to the given URL and parses the response.
   *
   * @param url the request URL
   */
  @Override
  public void post(String url) throws ProtocolException
  {
    performAndParse(url, 2);
  }

  /**
   * Performs a PUT request to the given URL and parses the response.
   *
   * @param url the request URL
   */
  @Override
  public void put(String url) throws ProtocolException
  {
    performAndParse(url, 5);
  }

  // Sends the request, then parses the body by content type; a request error wins over a parse error.
  private void performAndParse(String url, int method) throws ProtocolException
  {
    setRequestUrl(url);

    ProtocolException e = null;

    try
    {
      // Parsing below still runs after a failed request, so whatever body is present is still
      // parsed and reported.
      perform(method);
    }
    catch (ProtocolException exception)
    {
      e = exception;
    }

    try
    {
      // Matched by substring with XML first, so a content type containing both words goes to the
      // XML parser. Anything else is decoded with the client's charset and sent as a single
      // characters event.
      if (getResponseContentType().indexOf("xml") >= 0)
        selectXmlMode();
      else if (getResponseContentType().indexOf("json") >= 0)
        selectJsonMode();
      else
        onRemoteName(StringUtil.decodeCharset(getResponseBody(), charsetConverter.getCharset()));
    }
    catch (ProtocolException exception)
    {
      // A parse failure, including the one thrown when lookupKey matches, is reported only if the
      // request succeeded.
      if (e == null)
        throw exception;
    }

    if (e != null)
      throw e;
  }

  protected void selectXmlMode()
  {
    useXml = true;

    // Clearing first keeps nodes of an earlier response out of the new tree.
    xmlEngine.close2();
    // Options 2 and 3 select entity mode 1; options 0 and 1 select mode 0.
    xmlEngine.setEntityMode(processingOptions > 1 ? 1 : 0);

    xmlEngine.parseString(StringUtil.normalizeInput(getResponseBody()));

    // When the error path is found, it becomes the current node and its content is thrown with
    // code 0. ProtocolException must be unchecked, since this method declares no throws clause.
    if (lookupKey.length() > 0 && xmlEngine.hasNode(lookupKey))
    {
      xmlEngine.assertXPath(lookupKey);
      throw new ProtocolException(0, xmlEngine.getNodeContent());
    }
  }

  private void selectJsonMode()
  {
    useXml = false;

    jsonEngine.reset();
    // The JSON reader takes the full option value, unlike the XML parser's two-way mapping.
    jsonEngine.setStringProcessingOptions(processingOptions);

    jsonEngine.parseText(StringUtil.normalizeInput(getResponseBody()));

    // Same error-path rule as the XML branch, using the JSON reader's text.
    if (lookupKey.length() > 0 && jsonEngine.matchesXPath(lookupKey))
    {
      jsonEngine.setXPath(lookupKey);
      throw new ProtocolException(0, jsonEngine.getText());
    }

  }

  /**
   * Returns the attribute for the given path; empty when the last response was JSON.
   */
  public String getAttribute(String xpath)
  {
    return useXml ? xmlEngine.getAttribute(xpath) : "";
  }

  public boolean hasXPath(String xpath)
  {
    // Like the accessors below, asks whichever parser handled the last response.
    return useXml ? xmlEngine.hasNodePath(xpath) : jsonEngine.matchesXPath(xpath);
  }

  public boolean tryXPath(String xpath)
  {
    return useXml ? xmlEngine.selectNodeIfExists(xpath) : jsonEngine.tryXPath(xpath);
  }

  /**
   * Reports the XML parser's element-tracking flag, which setValidating sets.
   */
  public boolean isValidating()
  {
    return xmlEngine.getTrackElements();
  }

  public void setValidating(boolean value)
  {
    // Affects only the XML parser; the JSON reader is left unchanged.
    xmlEngine.setTrackElements(value);
  }

  public boolean isBuildDOM()
  {
    // Reads from the last-used parser, while setBuildDOM writes both so the two stay in step.
    return useXml ? xmlEngine.getBuildDom() : jsonEngine.getBuildDom();
  }

  public void setBuildDOM(boolean value)
  {
    xmlEngine.setBuildDom(value);
    jsonEngine.setBuildDom(value);
  }

  /**
   * Returns the StringProcessingOptions value (0 to 3).
   */
  public int getStringProcessingOptions()
  {
    return processingOptions;
  }

  /**
   * Sets the StringProcessingOptions value; only 0, 1, 2 and 3 are accepted.
   */
  public void setStringProcessingOptions(int value)
  {
    if (value < 0 || value > 3)
      throw new ProtocolException(202, "StringProcessingOptions may be set to 0, 1, 2, or 3.");

    // Takes effect at the next parse, when selectXmlMode or selectJsonMode reads it.
    processingOptions = value;

  }

  public Vector getNamespaces()
  {
    // A JSON response yields a new empty Vector on each call.
    return useXml ? xmlEngine.getNamespaces() : new Vector();
  }

  /**
   * Returns the child nodes; for JSON, each child is converted to an {@link XmlNode}.
   */
  public Vector getXChildren()
  {
    if (useXml)
      return xmlEngine.getChildren();
    else
    {
      Vector prop = jsonEngine.getChildren();
      Vector res = new Vector();
      for (int i = 0; i < prop.size(); i++)
      {
        JsonNode json = (JsonNode) prop.get(i);
        // Only the JSON name and value carry over; the remaining constructor arguments are empty
        // strings, empty vectors, null and zeros.
        XmlNode xml = new XmlNode(null, "", json.getName(), "", "", new Vector(), new Vector(), 0, 0);
        xml.setText(json.getValue());
        res.add(xml);
      }
      return res;
    }
  }

  public String getXElement()
  {
    return useXml ? xmlEngine.getElementName() : jsonEngine.getElementName();
  }

  public String getXNamespace()
  {
    return useXml ? xmlEngine.getElementUri() : "";
  }

  public String getXParent()
  {
    return useXml ? xmlEngine.getParentName() : jsonEngine.getParentName();
  }

  public String getXPath()
  {
    return useXml ? xmlEngine.getXPathResult() : jsonEngine.getLastXPath();
  }

  public void setXPath(String xpath) throws ProtocolException
  {
    if (useXml)
      xmlEngine.assertXPath(xpath);
    else
      jsonEngine.setXPath(xpath);
  }

  public String getXPrefix()
  {
    // Returns the XML parser's node text under this name; JSON responses give empty text.
    return useXml ? xmlEngine.getNodeText() : "";
  }

  public String getXSubTree()
  {
    return useXml ? xmlEngine.getTagText() : jsonEngine.getSubTree();
  }

  public String getXText()
  {
    return useXml ? xmlEngine.getNodeContent() : jsonEngine.getText();
  }

  public Vector getXAttributes()
  {
    return useXml ? xmlEngine.getAttributes() : new Vector();
  }

  public String getXErrorPath()
  {
    return lookupKey;
  }

  /**
   * Sets the path that, when present in a parsed response, makes the request fail with its content.
   */
  public void setXErrorPath(String newKey)
  {
    lookupKey = newKey;
  }

  // ============ Transfer =============

  @Override
  public void fireConnectedEvent(int statusCode, String description)
  {
    if (listener != null)
      listener.fireConnected(statusCode, description);
  }

  @Override
  public void onProgress(int direction)
  {
    if (listener != null)
      listener.fireStartTransfer(direction);
  }

  @Override
  public void notifyTransfer(int direction, long bytesTransferred, int percentDone, byte[] text)
  {
    // onChunk runs before the listener sees the same data.
    onChunk(direction, bytesTransferred, text);
    if (listener != null)
      listener.fireTransfer(direction, bytesTransferred, percentDone, text);
  }

  @Override
  public void onLength(int direction)
  {
    if (listener != null)
      listener.fireEndTransfer(direction);
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventMessage)
  {
    if (listener != null)
      listener.fireConnectionStatus(connectionEvent, statusCode, description);
  }

  @Override
  public void notifyRedirect(String location, boolean[] cancel)
  {
    if (listener != null)
      listener.fireRedirect(location, cancel);
  }

  @Override
  public void fireDisconnectedEvent(int statusCode, String description)
  {
    // Parent handling runs first, then the listener is told.
    super.fireDisconnectedEvent(statusCode, description);
    if (listener != null)
      listener.fireDisconnected(statusCode, description);
  }

  @Override
  public void notifyHeader(String field, String value)
  {
    if (listener != null)
      listener.fireHeader(field, value);
  }

  @Override
  public void notifySetCookie(String name, String value, String expires, String domain, String path, boolean secure)
  {
    if (listener != null)
      listener.fireSetCookie(name, value, expires, domain, path, secure);
  }

  @Override
  public void onComplete()
  {

  }

  @Override
  public void onAbort()
  {

  }

  // ============ Socket2 =============

  @Override
  public void onError(int errorCode, String description)
  {
    if (listener != null)
      listener.fireError(errorCode, description);
  }

  @Override
  public void notifyStatus(String statusMessage, int socketStatus, String statusDescription)
  {
    if (listener != null)
      listener.fireStatus(statusMessage, socketStatus, statusDescription);
  }

  @Override
  public void onLog(int logLevel, String message, String logType)
  {
    if (listener != null)
      listener.fireLog(logLevel, message, logType);
  }

  // ============ Xml =============

  @Override
  public void onRemoteName(String characters)
  {
    // Also receives the decoded body of responses that are neither XML nor JSON, and onCharacters
    // routes here.
    if (listener != null)
      listener.fireCharacters(characters);
  }

  @Override
  public void onCharacters(String text)
  {
    onRemoteName(text);
  }

  @Override
  public void onIgnorableWhitespace(String text)
  {
    // Whitespace reaches the listener through onLocalName, which raises fireIgnorableWhitespace.
    onLocalName(text);
  }

  @Override
  public void onComment(String comment)
  {
    if (listener != null)
      listener.fireComment(comment);
  }

  @Override
  public void onEndElement(String uri, String localName, String qName, boolean empty)
  {
    if (listener != null)
      listener.fireEndElement(uri, localName, qName, empty);
  }

  @Override
  public void onInfo(String target)
  {
    if (listener != null)
      listener.fireEndElement("", target, "", false);
  }

  @Override
  public void onEndPrefixMapping(String prefix)
  {
    if (listener != null)
      listener.fireEndPrefixMapping(prefix);
  }

  @Override
  public void onEvalEntity(String name, String[] value)
  {
    if (listener != null)
      listener.fireEvalEntity(name, value);
  }

  @Override
  public void onLocalName(String whitespace)
  {
    if (listener != null)
      listener.fireIgnorableWhitespace(whitespace);
  }

  @Override
  public void onMeta(String data)
  {
    if (listener != null)
      listener.fireMeta(data);
  }

  @Override
  public void onPI(String data)
  {
    if (listener != null)
      listener.firePI(data);
  }

  @Override
  public void onSpecialSection(String name, String value)
  {
    if (listener != null)
      listener.fireSpecialSection(name, value);
  }

  @Override
  public void onStartElement(String uri, String localName, String qName, boolean empty)
  {
    if (listener != null)
      listener.fireStartElement(uri, localName, qName, empty);
  }

  @Override
  public void onWarning(String target)
  {
    if (listener != null)
      listener.fireStartElement("", target, "", false);
  }

  @Override
  public void onStartPrefixMapping(String prefix, String uri)
  {
    if (listener != null)
      listener.fireStartPrefixMapping(prefix, uri);
  }
}
