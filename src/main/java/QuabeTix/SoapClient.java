/*
 * Builds SOAP request envelopes from a method name, method URI, header XML and a parameter list,
 * sends them through the inherited HTTP client and parses the reply back into that same list.
 * Every public action passes an operation code through perform into doOperation, which lets only
 * one run at a time by checking state under syncObject. serializeRequest stores the envelope as
 * post data; parseSoapResponse loads the response body, or the post data when the body is empty,
 * into the shared XmlParser, whose current node also backs the response and fault getters.
 * Listener callbacks are forwarded only when the event listener is a SoapEventListener.
 */
package QuabeTix;

import java.util.Vector;

public class SoapClient extends HttpClient {

/**
 * Code of the operation in progress, 0 when idle; it is read and written under syncObject.
 */
private int state = 0;
/**
 * Mode 0 escapes parameter text and returned content, mode 1 writes parameter bytes raw and
 * returns content unchanged, and mode 2 makes getResponseString wrap the content in its element
 * tags.
 */
private int encodingMode = 1;
private String encodingNamespace = "http://schemas.xmlsoap.org/soap/encoding/";
private String headerXml = "";
private String methodName = "";
private String methodUri = "";
private String soapAction = "";
private int soapVersion = 0;
private Vector parameters = new Vector();
/**
 * Prefix for the method element and its namespace declaration; an empty prefix writes the method
 * unprefixed with a default xmlns.
 */
private String methodPrefix = "m";
/**
 * Local name of the encoding-style attribute placed on the Envelope under the envelope prefix.
 */
private String encodingStyleAttr = "encodingStyle";
/**
 * Raw attribute text added to the method element's start tag, with a leading space inserted when
 * missing.
 */
private String methodAttributes = "";
private XmlParser xmlDocument = null;
private SoapEventListener soapListener = null;
/**
 * When false, a successful sendRequest leaves the response unparsed.
 */
protected boolean parseResponse = true;


public SoapClient(Object eventListener, Object config) {
super(eventListener, config);
if (eventListener instanceof SoapEventListener) soapListener = (SoapEventListener)eventListener;

setTimeout(0);
this.xmlDocument = new XmlParser(null, config);
// A ProtocolException from parser setup is discarded, so the client is still constructed.
try {
xmlDocument.setTrackElements(true);
xmlDocument.setBuildDom(true);
setParameterCount(0);
} catch (ProtocolException e) {
}
}


@Override
public void onFinished(boolean includes) {
if (xmlDocument != null) xmlDocument.closeOnce();
super.onFinished(includes);
}


public String getRequestPacket() {
return StringUtil.bytesToString(getPostData());
}


/**
 * A name-only entry is a query that returns the current value; an entry with a value stores it and
 * returns an empty string. The four parser names are handed whole to the XmlParser and unmatched
 * names go to the base class; XSubTree and RequestPacket can only be queried, so assigning them
 * also falls through to the base class.
 */
@Override
protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
if (entry.matchesName("IgnoreBadAttributePrefixes") || entry.matchesName("IgnoreBadElementPrefixes")
|| entry.matchesName("CacheContent") || entry.matchesName("PreserveWhitespace")) {

return xmlDocument.processConfigProperty(entry);
}
if (entry.matchesName("MethodNamespacePrefix")) {

if (entry.isNameOnly()) return methodPrefix;
methodPrefix = entry.getRawValue();
} else if (entry.matchesName("EncodingStyleNamespacePrefix")) {

if (entry.isNameOnly()) return encodingStyleAttr;
encodingStyleAttr = entry.getRawValue();
} else if (entry.matchesName("XSubTree") && entry.isNameOnly()) {

return getXSubTree();
} else if (entry.matchesName("RequestPacket") && entry.isNameOnly()) {

return getRequestPacket();
} else if (entry.matchesName("MethodAttributes")) {
if (entry.isNameOnly()) return methodAttributes;
else
methodAttributes = entry.getRawValue();
} else if (entry.matchesName("ParseResponse")) {

if (entry.isNameOnly()) return parseResponse + "";
parseResponse = entry.getBoolean();
} else {
return super.processConfigProperty(entry);
}
return "";
}


/**
 * Operation codes used by doOperation: 1 builds and sends, 2 resets, 3 only builds, 4 sends the
 * current post data, 5 parses the current packet, and 0 interrupts.
 */
public void buildPacket() throws ProtocolException {
perform(3);
}


public void evalPacket() throws ProtocolException {
perform(5);
}


@Override
public void interrupt() throws ProtocolException {
perform(0);
}


public void onReset() throws ProtocolException {
perform(2);
}


public void sendPacket() throws ProtocolException {
perform(4);
}


public void sendRequest() throws ProtocolException {
perform(1);
}


/**
 * The name must match exactly and the first match wins; if none matches, error 174 is thrown.
 */
public String getParamValue(String name) throws ProtocolException {
for (int i = 0; i < parameters.size(); i++) {
MimeAttachment a = (MimeAttachment) parameters.elementAt(i);
if (a.getName().equals(name)) return a.getText();

}
throw new ProtocolException(174, "The requested parameter was not found.");
}


public void addNamespace(String prefix, String uri) throws ProtocolException {
xmlDocument.getNamespaces().add(new XmlNamespace(uri, prefix));
}


/**
 * Duplicate names are kept, so getParamValue returns the first one added.
 */
public void addParam(String name, String value) throws ProtocolException {

parameters.add(new MimeAttachment(name, value));
}


public String getActionURI() {
return soapAction;
}


public void setActionURI(String value) throws ProtocolException {
soapAction = value == null ? "" : value;
}


public String getMethod() {
return methodName;
}


/**
 * Setting the method or method URI rebuilds soapAction as uri#method, e.g. urn:x and Add give
 * urn:x#Add, so setActionURI must come afterwards to keep a custom action; if both are empty,
 * soapAction keeps its previous value.
 */
public void setMethod(String value) throws ProtocolException {
methodName = value == null ? "" : value;
if (methodUri.length() > 0 || methodName.length() > 0)
soapAction = methodUri + "#" + methodName;
}


public String getMethodURI() {
return methodUri;
}


public void setMethodURI(String value) throws ProtocolException {
methodUri = value == null ? "" : value;
if (methodUri.length() > 0 || methodName.length() > 0)
soapAction = methodUri + "#" + methodName;
}


public int getSOAPVersion() {
return soapVersion;
}


public String getXSubTree() {
return xmlDocument.getTagText();
}


public Vector getNamespaces() {
return xmlDocument.getNamespaces();
}


public Vector getParams() {
return parameters;
}


/**
 * Vector.setSize truncates or pads with nulls; it is called with 0 to clear the list before
 * parsing and on reset.
 */
private void setParameterCount(int count) throws ProtocolException {
if (count < 0) throw new ProtocolException(202, "SOAPParamCount must be greater than or equal to 0.");

parameters.setSize(count);
}


public String getAttribute(String expression) {
return xmlDocument.getAttribute(expression);
}


public boolean hasXPath(String expression) {
return xmlDocument.hasNodePath(expression);
}


public boolean tryXPath(String expression) {
return xmlDocument.selectNodeIfExists(expression);
}


/**
 * After parsing, the first parameter is the first child of the body's first element; a null slot
 * gives an empty string.
 */
public String getReturnValue() {
if (parameters.size() == 0) return "";
MimeAttachment att = (MimeAttachment) parameters.elementAt(0);
return att != null ? att.getText() : "";
}


public String getSOAPEncoding() {
return encodingNamespace;
}


public void setSOAPEncoding(String value) throws ProtocolException {
encodingNamespace = value == null ? "" : value;
}


public String getHeaderXml() {
return headerXml;
}


public void setHeaderXml(String value) throws ProtocolException {
headerXml = value == null ? "" : value;
}


/**
 * Prefers the response body; when that is empty it returns the post data, which holds the built
 * request or an error body copied there by doOperation.
 */
public String getSOAPPacket() {
byte[] binaryPacket = getResponseBody();
return StringUtil.bytesToString(binaryPacket.length == 0 ? getPostData() : binaryPacket);
}


public void setSOAPPacket(String requestPacket) throws ProtocolException {
setPostData(requestPacket != null ? StringUtil.toBytes(requestPacket) : EMPTY_BYTES);
}


public int getEncodingMode() {
return encodingMode;
}


public void setEncodingMode(int value) throws ProtocolException {
encodingMode = value;
}


public Vector getResponseAttributes() {
return xmlDocument.getAttributes();
}


public Vector getResponseElements() {
return xmlDocument.getChildren();
}


public String getResponseName() {
return xmlDocument.getElementName();
}


public String getResponseNamespace() {
return xmlDocument.getElementUri();
}


public String getXParent() {
return xmlDocument.getParentName();
}


public String getXPath() {
return xmlDocument.getXPathResult();
}


public void navigateTo(String xpath) throws ProtocolException {
xmlDocument.assertXPath(xpath);
}


public String getResponseContent() {
return xmlDocument.getNodeText();
}


/**
 * Any mode other than 0, 1 or 2 returns an empty string.
 */
public String getResponseString() {
switch (encodingMode) {
case 0:
return escapeXml(xmlDocument.getNodeContent(), false);
case 1:
return xmlDocument.getNodeContent();
case 2:
return getElementXml();
default:
return "";
}

}


/**
 * Rebuilds the current node from its name and content only, without attributes; empty content
 * gives a self-closing tag such as <x/>.
 */
public String getElementXml() {
if (xmlDocument.getNodeContent().length() > 0) {
return "<" + xmlDocument.getElementName() + ">" + xmlDocument.getNodeContent()
+ "</" + xmlDocument.getElementName() + ">";

} else
return "<" + xmlDocument.getElementName() + "/>";

}


public String getEnvelopeNamespace() {
// Version 1 selects the SOAP 1.2 envelope namespace and any other value the SOAP 1.1 one.
return getSOAPVersion() != 1 ? "http://schemas.xmlsoap.org/soap/envelope/" : "http://www.w3.org/2003/05/soap-envelope";
}


public String getSOAPContentType() {

// SOAP 1.2 carries the action inside the content type, while version 0 sends it as a SOAPAction
// header from appendHeaders.
return getSOAPVersion() != 1 ? "text/xml;charset=UTF-8" : "application/soap+xml; action=\"" + soapAction + "\";charset=UTF-8";

}


@Override
public void perform(int operation) throws ProtocolException {

doOperation(operation);
}


/**
 * Escapes &, < and > always and double quotes only for attributes; e.g. a<b & "c" with isAttribute
 * false becomes a&lt;b &amp; "c".
 */
private static String escapeXml(String value, boolean isAttribute) {
StringBuffer encoded = new StringBuffer();
for (int i = 0; i < value.length(); i++) {
char c = value.charAt(i);
switch (c) {
case '&': encoded.append("&amp;"); break;
case '<': encoded.append("&lt;"); break;
case '>': encoded.append("&gt;"); break;
case '\"': if (isAttribute) encoded.append("&quot;"); else encoded.append(c); break;
default: encoded.append(c); break;
}

}
return encoded.toString();        }


// Runs the operation given by its code; 0 interrupts the running one.
private void doOperation(int operation) throws ProtocolException {
// Interrupt skips the busy check, so it can be issued while another operation holds state.
if (operation == 0) {
interruptWait();
return;
}
// The check and the assignment share one lock, so two callers cannot both start; the second one
// gets error 168.
synchronized (syncObject) {
if (state != 0) throw new ProtocolException(168, "Busy performing current operation.");

resetWaiter();
state = operation;
}

try {
switch (operation) {
case 1:
try {
serializeRequest();
try {
super.perform(2);
} catch (ProtocolException e) {
// For errors 151 and 163 with an XML content type, the error body is copied into the post data and
// parsed so fault details can be read; if it holds a Fault, error 173 from parseSoapResponse
// replaces the original error.
if ((e.getErrorCode() == 151) || (e.getErrorCode() == 163)) {
if (getResponseContentType().indexOf("xml") >= 0) {

setPostData(getResponseBody());
parseSoapResponse();
}
}
throw e;
}
if (parseResponse) parseSoapResponse();
} catch (ProtocolException e) {
setPostData(EMPTY_BYTES);
setError(e);
}
break;
case 2:
try {
// Post data, parser state and parameters are cleared before the inherited reset operation 4 runs.
setPostData(EMPTY_BYTES);

xmlDocument.resetParser();
setParameterCount(0);
super.perform(4);
} catch (ProtocolException e) {
setPostData(EMPTY_BYTES);
setError(e);
}
break;
case 3:
try {
serializeRequest();
} catch (ProtocolException e) {
setPostData(EMPTY_BYTES);
setError(e);
}
break;
case 5:
try {
parseSoapResponse();
} catch (ProtocolException e) {
setPostData(EMPTY_BYTES);
setError(e);
}
break;
case 4:
try {
try {
super.perform(2);
} catch (ProtocolException e) {
if ((e.getErrorCode() == 151) || (e.getErrorCode() == 163)) {
if (getResponseContentType().indexOf("xml") >= 0) {

setPostData(getResponseBody());
parseSoapResponse();
}
}
throw e;
}
// Unlike sendRequest, a successful sendPacket clears the request, so getSOAPPacket returns only
// the response body afterwards.
setPostData(EMPTY_BYTES);
} catch (ProtocolException e) {
setPostData(EMPTY_BYTES);
setError(e);
}
break;
default:
break;
}
} finally {
// State returns to idle even after a failure; error 201 also closes the connection before the
// recorded error is thrown to the caller.
synchronized (syncObject) {
state = 0;
if (error != null) {
if (error.getErrorCode() == 201) closeSafely();

throwPendingError();
}
}
}
}


@Override
protected void appendHeaders(StringBuffer headers) {
// Only version 0 adds this header; version 1 puts the action in the content type, and other
// versions send it nowhere.
if (getSOAPVersion() == 0)
headers.append("SOAPAction: "+soapAction+"\r\n");

}


/**
 * Returns the prefix of the first declared namespace whose URI matches the envelope namespace,
 * ignoring case, or SOAP-ENV when none matches.
 */
private String findEnvelopePrefix() {
String Envelope = getEnvelopeNamespace();
for(int i=0;i<getNamespaces().size();i++) {
XmlNamespace currentNamespace = (XmlNamespace)(getNamespaces().get(i));
if(Envelope.equalsIgnoreCase(currentNamespace.getUri())) return currentNamespace.getPrefix();
}
return "SOAP-ENV";
}


protected void serializeRequest() throws ProtocolException {
if (methodName.length() == 0)
throw new ProtocolException(171, "No method name. Please specify a valid MethodName.");

if (methodUri.length() == 0)
throw new ProtocolException(172, "No method URI. Please specify a valid MethodURI.");


// A content type already set by the caller is kept.
if (StringUtil.isNullOrEmpty(getContentType())) setContentType(getSOAPContentType());
String Envelope = findEnvelopePrefix();
String envelopeNamespace = getEnvelopeNamespace();
ByteBuilder data = new ByteBuilder();
data.setEncoding("UTF8");
data.appendEncoded("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
data.appendEncoded("<" + Envelope + ":Envelope xmlns:" + Envelope + "=\""
+ envelopeNamespace + "\"");
if (encodingNamespace.length() > 0) {

data.appendEncoded(" " + Envelope + ":" + encodingStyleAttr + "=\""
+ encodingNamespace + "\"");
}
// Declarations of the envelope namespace are skipped because the Envelope start tag already
// declares it.
for (int i = 0; i < xmlDocument.getNamespaceCount(); i++) {
XmlNamespace n = xmlDocument.getNamespace(i);
if (n.matchesUri(envelopeNamespace)) continue;
data.appendEncoded(" xmlns:" + n.getPrefix() + "=\"" + n.getUri() + "\"");
}
data.appendEncoded(">");
if (headerXml.length() > 0) {
data.appendEncoded("<" + Envelope + ":Header>" + headerXml + ""
+ "</" + Envelope + ":Header>");
}
// With prefix m, method Add and URI urn:x, the body holds <m:Add xmlns:m="urn:x"> followed by one
// element per parameter.
data.appendEncoded("<" + Envelope + ":Body><");
if (methodPrefix.length() > 0)
data.appendEncoded(methodPrefix + ":");


data.appendEncoded(methodName);
if (methodUri.length() > 0) {
data.appendEncoded(" xmlns");
if (methodPrefix.length() > 0) data.appendEncoded(":" + methodPrefix);

data.appendEncoded("=\"" + methodUri + "\"");

}
if ((methodAttributes != null) && (methodAttributes.length() > 0)) {
if (!methodAttributes.startsWith(" ")) data.appendEncoded(" ");
data.appendEncoded(methodAttributes);
}
data.appendEncoded(">");

for (int i = 0; i < parameters.size(); i++) {
MimeAttachment a = (MimeAttachment) parameters.elementAt(i);
// Null slots left by setParameterCount are skipped.
if (a == null) continue;
String name = a.getName();
if (name == null) name = "";
String attrs = a.getAttrs();
if (attrs == null) attrs = "";
else if (attrs.length() > 0) {
// In mode 1 the attribute text is escaped as element text, so the quotes around values are kept.
if (encodingMode == 1) attrs = escapeXml(
attrs, false);
attrs = " " + attrs;
}
data.appendEncoded("<" + name + attrs + ">");

int length = a.getLength();
if (length == 0) {
data.appendEncoded("");
} else {
// Mode 0 writes escaped text; other modes copy raw bytes in chunks of at most 0x10000, so a
// 150000-byte value goes out as 65536, 65536 and 18928 bytes.
if (encodingMode == 0) {
data.                            appendEncoded(escapeXml(a.getText(), false));
} else {
int offset = 0;
while (length > 0) {
int chunkLength = length > 0x10000 ? 0x10000 : length;
data.append(a.getBytes(offset, chunkLength));
length -= chunkLength;
offset += chunkLength;
}

}

}
data.appendEncoded("</" + name + ">");
}
if (methodPrefix.length() > 0) data.appendEncoded("</" + methodPrefix + ":");

else data.appendEncoded("</");

data.appendEncoded(methodName + "></" + Envelope + ":Body>");
data.appendEncoded("</" + Envelope + ":Envelope>");
setPostData(data.toArray());
}


protected void loadResponse() throws ProtocolException {
// The packet text is parsed as a fragment into the shared parser, replacing what it held.
xmlDocument.parseFragment(getSOAPPacket(), false);
}


protected void parseSoapResponse() throws ProtocolException {
loadResponse();
String envelope = "/Envelope";
String body = envelope+"/Body";
// Paths are written without prefixes; on a Fault the fault node is selected and error 173 is
// thrown, leaving the parameters unchanged.
if (xmlDocument.hasNode(body+"/Fault")) {
xmlDocument.assertXPath(body+"/Fault");
throw new ProtocolException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
} else {
setParameterCount(0);
// A Body with no child leaves the parameter list empty.
if (!xmlDocument.selectNodeIfExists(body+"/[1]")) return;

// The child count of the body's first element is taken before the loop moves the selection, and
// positions in the paths are 1-based.
int elements = xmlDocument.getChildren().size();
for (int j = 1; j <= elements; j++) {
if (!xmlDocument.selectNodeIfExists(body+"/[1]/["+j+"]"))
break;
StringBuffer attrs = new StringBuffer();
boolean first = true;
// Attributes become name="value" pairs separated by single spaces, e.g. a="1" b="2".
for (int i = 0; i < xmlDocument.attributeList.size(); i++) {
XmlAttribute a = (XmlAttribute) xmlDocument.attributeList.elementAt(i);
if (!first) attrs.append(' ');
first = false;
attrs.append(a.getLocalName());
attrs.append("=\"");
attrs.append(a.getValue());
attrs.append("\"");
}
parameters.add(new MimeAttachment(xmlDocument.getElementName(),
xmlDocument.getNodeContent(), attrs.toString()));

}
}
}


public String getFaultCode() {
String value = "";

// SOAP 1.2 joins Code/Value and Subcode/Value with a space, and SOAP 1.1 reads faultcode; each
// assertXPath moves the parser's current node.
if (getSOAPVersion() == 1) {
if (xmlDocument.hasNode("/Envelope/Body/Fault/Code/Value")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/Code/Value");
value = xmlDocument.getNodeContent();
if (xmlDocument.hasNode("../Subcode/Value")) {

xmlDocument.assertXPath("../Subcode/Value");
value += " " + xmlDocument.getNodeContent();
}
}
} else {
if (xmlDocument.hasNode("/Envelope/Body/Fault/faultcode")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/faultcode");
value = xmlDocument.getNodeContent();
}
}
return value;
}


/**
 * Reason/Text is read for SOAP 1.2 and faultstring for other versions, or an empty string when
 * absent.
 */
public String getFaultString() {
String value = "";
if (getSOAPVersion() == 1) {
if (xmlDocument.hasNode("/Envelope/Body/Fault/Reason/Text")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/Reason/Text");
value = xmlDocument.getNodeContent();
}
} else {
if (xmlDocument.hasNode("/Envelope/Body/Fault/faultstring")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/faultstring");
value = xmlDocument.getNodeContent();
}
}
return value;
}


/**
 * Role is read for SOAP 1.2 and faultactor for other versions, or an empty string when absent.
 */
public String getFaultActor() {
String value = "";
if (getSOAPVersion() == 1) {
if (xmlDocument.hasNode("/Envelope/Body/Fault/Role")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/Role");
value = xmlDocument.getNodeContent();
}
} else {
if (xmlDocument.hasNode("/Envelope/Body/Fault/faultactor")) {
xmlDocument.assertXPath("/Envelope/Body/Fault/faultactor");
value = xmlDocument.getNodeContent();
}
}
return value;
}


@Override
public void fireConnectedEvent(int statusCode, String description) {
if (soapListener != null) soapListener.fireConnected(statusCode, description);
}


@Override
public void fireConnectionStatusEvent(String host, int port, String statusLine, String responseHeaders) {
// The response headers argument is not passed to the listener.
if (soapListener != null) soapListener.fireConnectionStatus(host, port, statusLine);
}


@Override
public void notifyRedirect(String location, boolean[] stop) {
if (soapListener != null) soapListener.fireRedirect(location, stop);
}


@Override
public void fireDisconnectedEvent(int statusCode, String description) {
super.fireDisconnectedEvent(statusCode, description);
if (soapListener != null) soapListener.fireDisconnected(statusCode, description);
}


@Override
public void notifyHeader(String field, String value) {
if (soapListener != null) soapListener.fireHeader(field, value);
}


@Override
public void notifySetCookie(String name, String value, String expireDate, String path, String domain, boolean secure) {
if (soapListener != null) soapListener.fireSetCookie(name, value, expireDate, path, domain, secure);
}


@Override
public void onProgress(int direction) {
// Only direction 1 is reported for transfer start, progress and end; other directions are dropped.
if (direction == 1 && soapListener != null) soapListener.fireStartTransfer(direction);
}


@Override
public void notifyTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
if (direction == 1 && soapListener != null) soapListener.fireTransfer(
direction, bytesTransferred, percentDone);

}


@Override
public void onLength(int direction) {
if (direction == 1 && soapListener != null) soapListener.fireEndTransfer(direction);
}


@Override
public void onError(int errorCode, String description) {
if (soapListener != null) soapListener.fireError(errorCode, description);
}


@Override
public void onLog(int logLevel, String message, String logType) {
if (soapListener != null) soapListener.fireLog(logLevel, message, logType);
}

}
