/*
 * Wraps a MailMessage engine in an HTTP client object whose property getters and setters forward
 * straight to it, turning each ProtocolException into a TelteTixException. The constructor gives
 * the engine a fixed set of defaults. This object is handed to the engine as a ProtocolListener,
 * and its fire methods copy their arguments into typed event objects for a single
 * RestEventListener. Operation methods such as get, post, put, delete and the XPath queries first
 * pass a per-instance license gate. When that check fails and a Context is present, the gate shows
 * a dialog instead of throwing. The Context is dropped after the first check, so a check repeated
 * after a thrown failure has no dialog to fall back on.
 */
package teltetix;

import QuabeTix.ProtocolListener;
import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;
import QuabeTix.MailMessage;
import QuabeTix.ProtocolException;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
* RESTful Client Component.
* 
* The REST component is used to send and receive HTTP/HTTPS messages to a
* server. It can be used to interact with RESTful servers or any other web
* server, to publish and retrieve data.
* 
*/
public class Rest implements ProtocolListener, Serializable {

  /**
   * Codes for setAuthScheme; the constructor selects authBasic (0). They go to the engine
   * unchanged, and no range check is made in this class.
   */
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;
  public static final int authNegotiate = 5;
  public static final int authOAuth = 6;

  /**
   * Codes for setFollowRedirects; the constructor selects frNever (0).
   */
  public static final int frNever = 0;
  public static final int frAlways = 1;
  public static final int frSameScheme = 2;

  private transient String bufferedText = null;
  /**
   * Holds all request, response and XML state; every property of this class reads or writes it,
   * and it is created once in the constructor.
   */
  private MailMessage engine = null;
  /**
   * Only one listener is held. The field is transient, so on a deserialized instance it is null
   * and the fire methods drop events until a listener is added.
   */
  private transient RestEventListener eventListener = null;
  /**
   * Key handed to the license check. Null or empty means none was given, and getRuntimeLicense may
   * fill it in lazily.
   */
  private String runtimeLicense = null;
  /**
   * Set once a gated method's first license check returns normally, or after the dialog is shown,
   * so a passing check runs only once per instance.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the evaluation dialog; checkEvaluation clears it in its finally block, so
   * it is null after the first check.
   */
  private Context context;

  public String getAbout()
  {
    // Returns fixed text from AboutPropertyEditor; setAbout ignores its argument, so the value
    // cannot be changed.
    return AboutPropertyEditor.getAboutText();
  }

  /**
  * Creates a new instance of REST.
  */
  public Rest() {
    // Chains to the two-argument constructor with no Context and no key; without a Context a
    // failed license check throws rather than showing a dialog.
    this(null, null);
  }

  /**
  * Creates a new instance of REST.
  */
  public Rest(Context context) {
    // With a Context, a failed license check may show a dialog instead of throwing.
    this(context, null);
  }

  /**
  * Creates a new instance of REST.
  */
  public Rest(String runtimeKey) {
    this(null, runtimeKey);
  }

  /**
  * Creates a new instance of REST.
  */
  public Rest(Context context, String runtimeKey) {

    // The key is stored as given, including null; getRuntimeLicense treats null and empty alike.
    runtimeLicense = runtimeKey;
    this.context = context;

    try {

      // This object implements ProtocolListener and is passed as both engine constructor
      // arguments.
      engine = new MailMessage(this, this);
      // The flag is raised around the default setters below and lowered after the try block, which
      // happens even if a setter threw because the catch is empty.
      engine.disabled = true;
      // Only a reusable engine is told whether the constructing thread has a Looper;
      // Looper.myLooper() is null on a plain worker thread.
      if (engine.isReusable()) {
        engine.setMainThread(Looper.myLooper() != null);
      }

      // Defaults: empty strings for the text properties, basic auth, no redirects, timeout 60,
      // transfer limit 0, and DOM building and validation on.
      engine.setAccept("");
      engine.setAuthorization("");
      engine.setAuthScheme(authBasic);
      engine.setBuildDOM(true);
      engine.setFollowRedirects(frNever);
      engine.setLocalFile("");
      engine.setPassword("");
      engine.setTimeout(60);
      engine.setTransferLimit(0L);
      engine.setRequestUrl("");
      engine.setUserName("");
      engine.setValidating(true);
      engine.setXErrorPath("");
      // A ProtocolException from any default setter is swallowed, leaving later defaults unset instead
      // of failing the constructor.
      engine.setXPath("");
    }catch (ProtocolException e) {}
    // Runs whether or not a default setter failed.
    engine.disabled = false;

  }

  /**
   * Value of Accept header sent to server.
   */
  public String getAccept() {
    return engine.getAccept();
  }
  /**
   * Like every setter here, forwards the value unchecked and passes any ProtocolException from the
   * engine to the TelteTixException constructor.
   */
  public void setAccept(String accept) throws TelteTixException {
    try {
      engine.setAccept(accept);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Credentials to be sent back, depending on the selected AuthScheme.
   */
  public String getAuthorization() {
    return engine.getAuthorization();
  }
  public void setAuthorization(String authorization) throws TelteTixException {
    try {
      engine.setAuthorization(authorization);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The authentication scheme.
   */
  public int getAuthScheme() {
    return engine.getAuthScheme();
  }
  /**
   * Takes one of the auth constants above as a plain int.
   */
  public void setAuthScheme(int authScheme) throws TelteTixException {
    try {
      engine.setAuthScheme(authScheme);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether a DOM tree is built from the response.
   */
  public boolean isBuildDOM() {
    return engine.isBuildDOM();
  }
  public void setBuildDOM(boolean buildDOM) throws TelteTixException {
    try {
      engine.setBuildDOM(buildDOM);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Set this property to true to connect to the server.
   */
  public boolean isConnected() {
    return engine.isConnected();
  }
  /**
   * No local flag is kept: the getter and the setter both go to the engine.
   */
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      engine.setConnected(connected);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Specifies the content-type of the request.
   */
  public String getContentType() {
    return engine.getContentType();
  }
  public void setContentType(String contentType) throws TelteTixException {
    try {
      engine.setContentType(contentType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The cookies of the request and response.
   */
  public HTTPCookieList getCookies() {
    // A new wrapper is built on every call. Here false is passed as the second argument, while the
    // namespace, header, attribute and element list wrappers pass true.
    return new HTTPCookieList(engine.getCookies(), false);
  }

  /**
   * A set of properties related to firewall access.
   */
  public Firewall getFirewall() {
    // Returns null when the engine has no firewall settings, otherwise a fresh Firewall wrapper
    // each time.
    FirewallSettings retVal = engine.getFirewallSettings();
    return (retVal == null) ? null : new Firewall(retVal);
  }
  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // A null Firewall is forwarded as null; otherwise the result of its getCore() goes to the
      // engine.
      engine.setFirewall((firewall == null) ? null : firewall.getCore());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Determines under what conditions a redirect will be followed.
   */
  public int getFollowRedirects() {
    return engine.getFollowRedirects();
  }
  /**
   * Takes one of the fr constants; the constructor default is frNever.
   */
  public void setFollowRedirects(int followRedirects) throws TelteTixException {
    try {
      engine.setFollowRedirects(followRedirects);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Email address of the requester, sent as From header.
   */
  public String getFrom() {
    return engine.getFrom();
  }
  public void setFrom(String from) throws TelteTixException {
    try {
      engine.setFrom(from);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * HTTPMethod to be used in composing the HTTP request.
   */
  public String getHTTPMethod() {
    // The property is named HTTPMethod here but HttpMethod on the engine; the method string is not
    // checked in this class.
    return engine.getHttpMethod();
  }
  public void setHTTPMethod(String HTTPMethod) throws TelteTixException {
    try {
      engine.setHttpMethod(HTTPMethod);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether the component is idle.
   */
  public boolean isIdle() {
    return engine.isIdle();
  }

  /**
   * If-Modified-Since header to be sent.
   */
  public String getIfModifiedSince() {
    return engine.getIfModifiedSince();
  }
  public void setIfModifiedSince(String ifModifiedSince) throws TelteTixException {
    try {
      engine.setIfModifiedSince(ifModifiedSince);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Name of local file to save the response to or to post in the request.
   */
  public String getLocalFile() {
    return engine.getLocalFile();
  }
  public void setLocalFile(String localFile) throws TelteTixException {
    try {
      engine.setLocalFile(localFile);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The name of the local host or user-assigned IP interface through which connections are initiated or accepted.
   */
  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Used to resolve namespace prefixes.
   */
  public XMLNamespaceList getNamespaces() {
    return new XMLNamespaceList(engine.getNamespaces(), true);
  }

  /**
   * Any other headers to send in the HTTP request, separated by CrLf.
   */
  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }
  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      engine.setOtherHeaders(otherHeaders);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Used to read parsed headers from the server response.
   */
  public HeaderList getParsedHeaders() {
    return new HeaderList(engine.getParsedHeaders(), true);
  }

  /**
   * Password that accompanies the User, for those advanced authentication schemes that require it.
   */
  public String getPassword() {
    return engine.getPassword();
  }
  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setPassword(password);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The data to post.
   */
  public byte[] getPostData() {
    // Returns the engine's array as the engine gives it; the setPostData overloads decide how the
    // body is built.
    return engine.getPostData();
  }
  public void setPostData(byte[] postData) throws TelteTixException {
    try {
      // The caller's array is cloned, so changing it after this call does not alter the stored
      // body; null is passed through as null.
      engine.setPostData((postData != null) ? postData.clone() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Set of proxy properties.
   */
  public Proxy getProxy() {
    // Returns null when the engine has no proxy settings, otherwise a new Proxy wrapper.
    ProxySettings retVal = engine.getProxy();
    return (retVal == null) ? null : new Proxy(retVal);
  }
  public void setProxy(Proxy proxy) throws TelteTixException {
    try {
      // A null Proxy is forwarded as null; otherwise the wrapped delegate is.
      engine.setProxy((proxy == null) ? null : proxy.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Referer value to send in the Referer header.
   */
  public String getReferer() {
    return engine.getReferer();
  }
  public void setReferer(String referer) throws TelteTixException {
    try {
      engine.setReferer(referer);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The server certificate to accept.
   */
  public Certificate getSSLAcceptServerCert() {
    // Each certificate getter wraps the engine's CertHandle in a new Certificate, or returns null
    // when the engine has none.
    CertHandle retVal = engine.getAcceptServerCert();
    return (retVal == null) ? null : new Certificate(retVal);
  }
  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {
    try {
      // A null Certificate is forwarded as null; otherwise its delegate handle is.
      engine.setAcceptServerCert((SSLAcceptServerCert == null) ? null : SSLAcceptServerCert.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The client certificate for the connection.
   */
  public Certificate getSSLCert() {
    CertHandle retVal = engine.getSslCertificate();
    return (retVal == null) ? null : new Certificate(retVal);
  }
  public void setSSLCert(Certificate SSLCert) throws TelteTixException {
    try {
      engine.setSslCertificate((SSLCert == null) ? null : SSLCert.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The server certificate for the last established connection.
   */
  public Certificate getSSLServerCert() {
    // Read-only: this class offers no setter for the server certificate.
    CertHandle retVal = engine.getServerCertificate();
    return (retVal == null) ? null : new Certificate(retVal);
  }

  /**
   * The first line of the headers of the last retrieved HTTP page.
   */
  public String getStatusLine() {
    return engine.getStatusLine();
  }

  /**
   * The timeout for the component.
   */
  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Upon successful completion of a Get, contains the content of the response from the web server.
   */
  public byte[] getTransferredData() {
    // Reads engine.getResponseBody; the property name differs from the engine's.
    return engine.getResponseBody();
  }

  /**
   * The maximum amount of data that will be retrieved from within a page.
   */
  public long getTransferredDataLimit() {
    return engine.getTransferLimit();
  }
  /**
   * Passed through as a long with no range check here; the constructor sets 0.
   */
  public void setTransferredDataLimit(long transferredDataLimit) throws TelteTixException {
    try {
      engine.setTransferLimit(transferredDataLimit);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The headers that were last transferred from the REST server.
   */
  public String getTransferredHeaders() {
    return engine.getResponseHeaders();
  }

  /**
   * The URL to access.
   */
  public String getURL() {
    // getURL reads engine.getUrl, while setURL writes engine.setRequestUrl, two differently named
    // engine members.
    return engine.getUrl();
  }
  public void setURL(String URL) throws TelteTixException {
    try {
      engine.setRequestUrl(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * User credentials for the selected AuthScheme.
   */
  public String getUser() {
    return engine.getUserName();
  }
  public void setUser(String user) throws TelteTixException {
    try {
      engine.setUserName(user);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether the parser validates the document.
   */
  public boolean isValidate() {
    return engine.isValidating();
  }
  public void setValidate(boolean validate) throws TelteTixException {
    try {
      engine.setValidating(validate);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A list of attributes in this element.
   */
  public XMLAttributeList getXAttributes() {
    // A new list wrapper is built on every call, with true as the second argument.
    return new XMLAttributeList(engine.getXAttributes(), true);
  }

  /**
   * A list of elements that are children of this element.
   */
  public XMLElementList getXChildren() {
    return new XMLElementList(engine.getXChildren(), true);
  }

  /**
   * The name of the current element.
   */
  public String getXElement() {
    return engine.getXElement();
  }

  /**
   * The path of the element used when reporting errors.
   */
  public String getXErrorPath() {
    return engine.getXErrorPath();
  }
  public void setXErrorPath(String XErrorPath) throws TelteTixException {
    try {
      engine.setXErrorPath(XErrorPath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The namespace part of this element.
   */
  public String getXNamespace() {
    return engine.getXNamespace();
  }

  /**
   * The parent of this element.
   */
  public String getXParent() {
    return engine.getXParent();
  }

  /**
   * The current path in the XML tree.
   */
  public String getXPath() {
    return engine.getXPath();
  }
  public void setXPath(String XPath) throws TelteTixException {
    try {
      // Unlike hasXPath and tryXPath, this setter runs no license check.
      engine.setXPath(XPath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The namespace prefix of this element.
   */
  public String getXPrefix() {
    return engine.getXPrefix();
  }

  /**
   * The subtree of the current element.
   */
  public String getXSubTree() {
    return engine.getXSubTree();
  }

  /**
   * The text of this element.
   */
  public String getXText() {
    return engine.getXText();
  }

  /**
   * Adds the specified cookie to the request.
   */
  public void addCookie(String cookie, String value) throws TelteTixException {
    try {
      // One-time gate shared by the operation methods. checkEvaluation runs only while
      // evaluationShown is false. A RuntimeException from it is not caught by the
      // ProtocolException handler, so it leaves unwrapped and the flag stays false, and the next
      // call checks again.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      // Name and value go to engine.setCookie as given.
      engine.setCookie(cookie, value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sets PostData from a range of the given array.
   */
  public void setPostData(byte[] postData, int offset, int len) throws TelteTixException {
    try {
      // The bytes from offset to offset plus len become the body; the bounds are checked by
      // StringUtil.copyRange, not here.
      engine.setPostData(StringUtil.copyRange(postData, offset, len));
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sets PostData from the bytes of the given string.
   */
  public void setPostData(String postData) throws TelteTixException {
    try {
      // getBytes() uses the platform default charset, which on Android is UTF-8, so "é" becomes
      // two bytes. A null string throws NullPointerException here, outside the ProtocolException
      // handler.
      engine.setPostData(postData.getBytes());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Returns the value of the given attribute.
   */
  public String attr(String icmd) throws TelteTixException {
    try {
      // Same gate as addCookie; afterwards the name goes unchanged to engine.getAttribute and its
      // result is returned.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      return engine.getAttribute(icmd);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Gets or sets a runtime property of the product.
   */
  public String config(String icmd) throws TelteTixException {
    try {
      // Gated like the others; the command string is passed as is to engine.getConfigProperty, and
      // its result is returned.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      return engine.getConfigProperty(icmd);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Deletes the resource specified by the URL.
   */
  public void delete(String URL) throws TelteTixException {
    try {
      // After the gate, the URL argument goes directly to engine.delete.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.delete(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Processes events from the internal event queue.
   */
  public void doEvents() throws TelteTixException {
    try {
      // After the gate, delegates to engine.pause().
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Gets the resource as given by the url.
   */
  public void get(String URL) throws TelteTixException {
    try {
      // After the gate, the URL argument goes directly to engine.get.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.get(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Returns true if the given path exists.
   */
  public boolean hasXPath(String XPathToTest) throws TelteTixException {
    try {
      // Returns engine.hasXPath's result directly once the gate has passed.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      return engine.hasXPath(XPathToTest);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Interrupt the current method.
   */
  public void interrupt() throws TelteTixException {
    try {
      // Even interrupting goes through the license gate when it is the first gated call on this
      // instance.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Posts the specified resource.
   */
  public void post(String URL) throws TelteTixException {
    try {
      // Passes only the URL; any body must be given to the engine beforehand through the setters.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.post(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Puts the specified resource.
   */
  public void put(String URL) throws TelteTixException {
    try {
      // Same shape as post, calling engine.put.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.put(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Resets the component.
   */
  public void reset() throws TelteTixException {
    try {
      // Resets only the engine; the listener, license key and evaluationShown of this object are
      // left as they are.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Returns true if you can get the value for the given path.
   */
  public boolean tryXPath(String XPathToTest) throws TelteTixException {
    try {
      // Returns engine.tryXPath's result directly once the gate has passed.
      if (!evaluationShown) {
        checkEvaluation();
        evaluationShown = true;
      }
      return engine.tryXPath(XPathToTest);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Releases the resources held by the component.
   */
  public void dispose() throws TelteTixException {
    try {
      // The null check covers an engine that was never assigned; the field is not cleared
      // afterwards, so later calls reach engine.close() again.
      if (engine != null) engine.close();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    // dispose runs when the object is finalized, and super.finalize() runs even if dispose throws.
    try {
      dispose();
    }
    finally
    {
      super.finalize();
    }
  }

  @Override
  public void fireCharacters(String text) {

    // Pattern shared by the fire methods: with no listener the event is dropped. A Throwable from
    // the handler is wrapped in a ProtocolException with code -1 and a message naming the event.
    // It is reported to the same listener's error method and then stored with engine.setError. The
    // error call sits outside any try, so if it throws, setError is skipped and the Throwable
    // leaves this method.
    if (eventListener != null) {
      RestCharactersEvent e = new RestCharactersEvent(this);
      e.text = text;
      try {
        eventListener.characters(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Characters event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireComment(String text) {

    if (eventListener != null) {
      RestCommentEvent e = new RestCommentEvent(this);
      e.text = text;
      try {
        eventListener.comment(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Comment event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireConnected(int statusCode, String description) {

    if (eventListener != null) {
      // Status code and description are copied unchanged into the event.
      RestConnectedEvent e = new RestConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {

    if (eventListener != null) {
      // All three arguments are copied into the event, and the handler is guarded the same way as
      // in fireCharacters.
      RestConnectionStatusEvent e = new RestConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireDisconnected(int statusCode, String description) {

    if (eventListener != null) {
      // Same copying as fireConnected, sent to the disconnected handler instead.
      RestDisconnectedEvent e = new RestDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireEndElement(String namespace, String element, String QName, boolean complete) {

    if (eventListener != null) {
      RestEndElementEvent e = new RestEndElementEvent(this);
      e.namespace = namespace;
      e.element = element;
      e.QName = QName;
      // The engine's complete flag is exposed to handlers as isEmpty.
      e.isEmpty = complete;
      try {
        eventListener.endElement(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndElement event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireEndPrefixMapping(String prefix) {

    if (eventListener != null) {
      RestEndPrefixMappingEvent e = new RestEndPrefixMappingEvent(this);
      // Only the prefix is passed; compare fireStartPrefixMapping, which also carries the URI.
      e.prefix = prefix;
      try {
        eventListener.endPrefixMapping(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndPrefixMapping event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireEndTransfer(int direction) {

    if (eventListener != null) {
      RestEndTransferEvent e = new RestEndTransferEvent(this);
      // The direction code is copied unchanged and is not checked here.
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireError(int errorCode, String description) {

    // Unlike the other fire methods, a throwing error handler is not called again for its own
    // failure; the failure goes only to engine.setError.
    if (eventListener != null) {
      RestErrorEvent e = new RestErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireEvalEntity(String entity, String[] value) {

    if (eventListener != null) {
      RestEvalEntityEvent e = new RestEvalEntityEvent(this);
      e.entity = entity;
      // Only value[0] is read; the array serves as an in-out parameter.
      e.value = value[0];
      try {
        eventListener.evalEntity(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EvalEntity event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
      // Copied back even when the handler threw, so a value set before the throw still reaches the
      // engine. For example, if a handler sets e.value to "x" and then throws, value[0] becomes
      // "x". With no listener, value[0] is left unchanged.
      value[0] = e.value;
    }
  }

  @Override
  public void fireHeader(String field, String value) {

    if (eventListener != null) {
      // Field name and value are copied as received.
      RestHeaderEvent e = new RestHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        eventListener.header(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireIgnorableWhitespace(String whitespace) {

    if (eventListener != null) {
      RestIgnorableWhitespaceEvent e = new RestIgnorableWhitespaceEvent(this);
      e.text = whitespace;
      try {
        eventListener.ignorableWhitespace(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the IgnorableWhitespace event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireLog(int logLevel, String message, String logType) {

    if (eventListener != null) {
      // Level, message and type are copied unchanged; no filtering by level happens here.
      RestLogEvent e = new RestLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        eventListener.log(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireMeta(String text) {

    if (eventListener != null) {
      // The text is copied unchanged into the event.
      RestMetaEvent e = new RestMetaEvent(this);
      e.text = text;
      try {
        eventListener.meta(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Meta event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void firePI(String data) {

    if (eventListener != null) {
      RestPIEvent e = new RestPIEvent(this);
      // The data argument is exposed as the event's text field.
      e.text = data;
      try {
        eventListener.PI(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the PI event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireRedirect(String location, boolean[] accept) {

    if (eventListener != null) {
      RestRedirectEvent e = new RestRedirectEvent(this);
      e.location = location;
      // accept[0] seeds the event, so a handler that leaves e.accept alone returns the engine's
      // own choice.
      e.accept = accept[0];
      try {
        eventListener.redirect(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
      // Written back after the handler. For example, accept[0] false going in and a handler
      // setting e.accept = true gives true back to the engine; with no listener the array is
      // untouched.
      accept[0] = e.accept;
    }
  }

  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {

    if (eventListener != null) {
      // All six cookie attributes are copied as received; the cookie is not added to the request
      // by this method.
      RestSetCookieEvent e = new RestSetCookieEvent(this);
      e.name = name;
      e.value = value;
      e.expires = expires;
      e.domain = domain;
      e.path = path;
      e.secure = secure;
      try {
        eventListener.setCookie(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SetCookie event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireSpecialSection(String sectionId, String section) {

    if (eventListener != null) {
      RestSpecialSectionEvent e = new RestSpecialSectionEvent(this);
      // sectionId and the section text go into separate event fields.
      e.sectionId = sectionId;
      e.text = section;
      try {
        eventListener.specialSection(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SpecialSection event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {

    if (eventListener != null) {
      RestSSLServerAuthenticationEvent e = new RestSSLServerAuthenticationEvent(this);
      // The certificate array is assigned to the event as the same reference, not copied.
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // Same in-out pattern as fireRedirect; if the handler throws, whatever e.accept held at that
      // moment is written back.
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
      accept[0] = e.accept;
    }
  }

  @Override
  public void fireSSLStatus(String message) {

    if (eventListener != null) {
      RestSSLStatusEvent e = new RestSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStartElement(String namespace, String element, String QName, boolean complete) {

    if (eventListener != null) {
      // Same mapping as fireEndElement: complete becomes isEmpty.
      RestStartElementEvent e = new RestStartElementEvent(this);
      e.namespace = namespace;
      e.element = element;
      e.QName = QName;
      e.isEmpty = complete;
      try {
        eventListener.startElement(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartElement event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStartPrefixMapping(String prefix, String URI) {

    if (eventListener != null) {
      // Prefix and URI are copied as received.
      RestStartPrefixMappingEvent e = new RestStartPrefixMappingEvent(this);
      e.prefix = prefix;
      e.URI = URI;
      try {
        eventListener.startPrefixMapping(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartPrefixMapping event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStartTransfer(int direction) {

    if (eventListener != null) {
      RestStartTransferEvent e = new RestStartTransferEvent(this);
      // The direction code is passed as the engine gives it, as in fireEndTransfer.
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStatus(String httpVersion, int statusCode, String description) {

    if (eventListener != null) {
      RestStatusEvent e = new RestStatusEvent(this);
      // httpVersion lands in the event's HTTPVersion field.
      e.HTTPVersion = httpVersion;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.status(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Status event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {

    if (eventListener != null) {
      // bytesTransferred is a long and percentDone an int. text is the engine's array assigned as
      // the same reference, not copied.
      RestTransferEvent e = new RestTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      e.text = text;
      try {
        eventListener.transfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
        RestErrorEvent e2 = new RestErrorEvent(this);
        e2.errorCode = ex.getErrorCode();
        e2.description = ex.getMessage();
        eventListener.error(e2);
        engine.setError(ex);
      }
    }
  }

  public synchronized void addRestEventListener(RestEventListener listener) throws TooManyListenersException {

    // Only one listener is kept: adding replaces any earlier one, and TooManyListenersException is
    // declared but not thrown here.
    this.eventListener = listener;
  }

  public synchronized void removeRestEventListener(RestEventListener listener) {

    // Clears the listener whatever argument is given, including one that is not the current
    // listener.
    this.eventListener = null;
  }

  public void setAbout(String value)
  {
    // Intentionally does nothing.
  }

  public String getRuntimeLicense() {

    // A non-empty stored key is returned at once; otherwise LicenseManager.checkMachineKey is
    // asked, and any exception from it is ignored.
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }
    try {
      // The result is cached in runtimeLicense, so a non-empty answer makes later calls return
      // early.
      runtimeLicense = LicenseManager.checkMachineKey(34, Rest.class, new int[1]);
    } catch(Exception e) {}
    // Never returns null: a missing key comes back as the empty string.
    if (runtimeLicense == null) {
      return "";
    }
    return runtimeLicense;
  }

  public void setRuntimeLicense(String value) {
    // Null and empty values are ignored and keep the current key.
    if (value != null && value.length() > 0) {
      runtimeLicense = value;
    }
    // "-" first becomes the key above and is then replaced by null, which clears it so that
    // getRuntimeLicense queries LicenseManager again.
    if ("-".equals(value)) {
      runtimeLicense = null;
    }
  }

  private void checkEvaluation() {
    try {
      // Passes the stored key as it is, possibly null.
      LicenseManager.checkRuntimeKey(34, Rest.class, runtimeLicense);
    } catch(RuntimeException e) {

      // Every failure is logged before the code decides whether to throw.
      Log.e("TelteTix 2020", e.getMessage());

      // With no Context no dialog can be built, so the failure propagates to the caller of the
      // gated method.
      if (context == null) throw e;
      // Failures whose message contains either of these two substrings are rethrown even when a
      // Context is present.
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }

      String msg = "TelteTix 2020 (" + "Rest" + " component).\r\n";
      msg        += "This application uses an evaluation version of the component. ";
      msg        += "You may test it for a period of 30 days as specified in the Licensing ";
      msg        += "Agreement.  Further use requires a license.  For more information, ";
      msg        += "please visit www.vendor.example.";

      // On a thread without a Looper this call blocks until OK is pressed. Setting the flag
      // afterwards keeps the gate from running again.
      showEvaluationMessage(msg);
      evaluationShown = true;

      // Returning normally lets the gated operation continue after the dialog.
      return;
    }
    finally {
      // Runs on every path, after any dialog has been shown, so showEvaluationMessage still has
      // the Context but any later check finds it null.
      context = null;
    }
  }

  private void showEvaluationMessage(final String message) {

    // Without a looper on this thread, run a temporary one until the dialog is dismissed.
    boolean needsQuit = (Looper.myLooper() == null);
    if (needsQuit) {
      // Looper.prepare() binds a new Looper to this thread, and the Handler below then uses it.
      Looper.prepare();
    }

    // Built from the Context, which checkEvaluation clears only after this method returns.
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The no-argument Handler attaches to the current thread's Looper, which exists by now on both
    // paths.
    final Handler handler = new Handler();

    // Final copy of needsQuit so the anonymous listener can capture it.
    final boolean needsQuit2 = needsQuit;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Quitting through a posted Runnable makes Looper.loop() below return, since the Runnable
        // runs on this thread's Looper; with an existing Looper nothing is quit.
        if (needsQuit2) {
          handler.post(
            new Runnable() {
              @Override
              public void run() {
                Looper.myLooper().quit();
              }
            }
          );
        }
      }
    };

    // Not cancelable, so the dialog can only be closed with OK, and that click is what ends the
    // temporary loop.
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", listener);

    if (needsQuit) {
      // show() is posted so it runs inside the loop started next; loop() then blocks this thread
      // until the OK handler quits it.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              builder.show();
            }
          }
      );
      Looper.loop();
      // Reached only after the temporary loop has been quit.
      Log.d("SSL", "Out of looper!");
    }
    else {
      // With an existing Looper the dialog is shown and this method returns at once, without
      // waiting for OK.
      builder.show();
    }
  }
}
