/*
 * Wraps a core SOAP client object in a component API for Android. Nearly every property getter and
 * setter forwards to the core, and setters rethrow the core's ProtocolException as
 * TelteTixException. Operation methods such as buildPacket, sendPacket and evalPacket first pass a
 * one-time runtime license check, which can show a blocking notice dialog when a Context was
 * supplied. The class is also the core's event sink: the core calls the fire methods, which copy
 * their arguments into event objects for the single registered SoapEventListener and turn any
 * handler failure into a core error. Call dispose when finished so the core is closed.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;
import QuabeTix.ProtocolException;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.SoapClient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;

/**
 * The constructor passes this instance to the core twice, which is how the fire methods below
 * receive the core's events; the listener field is transient and is not serialized.
 */
public class Soap implements QuabeTix.SoapEventListener, Serializable {

  /**
   * Codes for setAuthScheme; the constructor's setAuthScheme(0) selects authBasic.
   */
  public final static int authBasic  = 0,
                          authDigest  = 1,
                          authProprietary  = 2,
                          authNone  = 3,
                          authNtlm  = 4,
                          authNegotiate  = 5,
                          authOAuth  = 6;

  /**
   * Codes for setFollowRedirects; the constructor's value 0 matches frNever.
   */
  public final static int frNever  = 0,
                          frAlways  = 1,
                          frSameScheme  = 2;

  /**
   * Codes for setValueFormat, which the core stores as its encoding mode.
   */
  public final static int vfText  = 0,
                          vfXML  = 1,
                          vfFullXML  = 2;


  /**
   * Text comes from AboutPropertyEditor; setAbout at the end ignores its argument, so this value
   * cannot be changed through this class.
   */
  public String getAbout(){
     return AboutPropertyEditor.getAboutText();
  }

  private transient String lastValue = null;

  /**
   * Every public member delegates here; it is created in the constructor and closed by dispose.
   */
  private SoapClient core = null;
  /**
   * Holds at most one listener; because it is transient, a deserialized instance delivers no
   * events until a listener is added again.
   */
  private transient SoapEventListener eventListener = null;
  /**
   * Null or empty means getRuntimeLicense asks the license manager for a machine key on its next
   * call.
   */
  private String runtimeLicense = null;
  /**
   * Set only after checkLicense returns, so later operations skip the check; it stays false when
   * the check throws, so the next operation checks again.
   */
  private boolean licenseChecked = false;

  /**
   * Used only to build the notice dialog; checkLicense clears it in its finally block, so a dialog
   * appears at most once per instance and any later failing check throws instead.
   */
  private android.content.Context context = null;

  /**
   * Chains with no Context and no key, so a failing license check throws instead of showing a
   * dialog.
   */
  public Soap() {
    this((android.content.Context)null, (String)null);
  }
  public Soap(android.content.Context context) {
    this(context, (String)null);
  }

  public Soap(String runtimeLicense) {
    this((android.content.Context)null, runtimeLicense);
  }

  /**
   * All other constructors end here, passing null for whichever argument they lack.
   */
  public Soap(android.content.Context context, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = context;

    try {
      // The core receives this instance for both arguments, connecting its events to the fire
      // methods below.
      core = new SoapClient(this, this);
      // The flag stays raised while the defaults below are applied and is lowered after the try.
      core.constructing = true;

      // Fallback mode is set only when the core reports it is reusable, and then only to true if
      // the calling thread has a Looper; a plain worker thread without one gets false.
      if (core.isReusable())
        core.setFallbackMode((android.os.Looper.myLooper() == null) ? false : true);

      // Starts a fresh instance from known values: string properties are empty, the auth scheme is
      // authBasic (0), redirects are frNever (0), the timeout is 60 and the transfer limit is 0.
      core.setAccept("");
      core.setActionURI("");
      core.setAuthorization("");
      core.setAuthScheme(0);
      core.setFollowRedirects(0);
      core.setLocalFile("");
      core.setMethod("");
      core.setMethodURI("");
      core.setPassword("");
      // The default encoding style is the standard SOAP 1.1 encoding namespace URI.
      core.setSOAPEncoding("http://schemas.xmlsoap.org/soap/encoding/");
      core.setTimeout(60);
      core.setTransferLimit(0L);
      core.setRequestUrl("");
      core.setUserName("");
      // setXPath makes this same call, so this resets the current path to empty.
      core.navigateTo("");
    } catch (ProtocolException e) {
    }

    // Lowered outside the try so the flag is cleared even when one of the default setters throws a
    // ProtocolException.
    core.constructing = false;
  }

  public String getAccept() {
    return core.getAccept();
  }
  /**
   * Every setter follows this shape: the value goes straight to the core, and a ProtocolException
   * is wrapped in TelteTixException. Property access never runs the license check.
   */
  public void setAccept(String Accept) throws TelteTixException {
    try{
      core.setAccept(Accept);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getActionURI() {
    return core.getActionURI();
  }
  public void setActionURI(String ActionURI) throws TelteTixException {
    try{
      core.setActionURI(ActionURI);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getAuthorization() {
    return core.getAuthorization();
  }
  public void setAuthorization(String AuthorizationHeader) throws TelteTixException {
    try{
      core.setAuthorization(AuthorizationHeader);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public int getAuthScheme() {
    return core.getAuthScheme();
  }
  public void setAuthScheme(int AuthScheme) throws TelteTixException {
    try{
      core.setAuthScheme(AuthScheme);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public boolean isConnected() {
    return core.isConnected();
  }
  public void setConnected(boolean Connected) throws TelteTixException {
    try{
      core.setConnected(Connected);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getContentType() {
    return core.getContentType();
  }
  public void setContentType(String ContentType) throws TelteTixException {
    try{
      core.setContentType(ContentType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * A new wrapper is built on each call, with false as the second argument. The namespace and
   * parameter lists use the same pattern with false, while parsed headers, XAttributes and
   * XChildren pass true.
   */
  public HTTPCookieList getCookies() {
    return new HTTPCookieList(core.getCookies(), false);
  }
  public String getFaultActor() {
    return core.getFaultActor();
  }
  /**
   * Fault actor, code and string are read from the core on each call; this class keeps no copy.
   */
  public String getFaultCode() {
    return core.getFaultCode();
  }
  public String getFaultString() {
    return core.getFaultString();
  }
  /**
   * A null from the core stays null rather than being wrapped.
   */
  public Firewall getFirewall() {
    FirewallSettings tmpObj = core.getFirewallSettings();
    return tmpObj != null ? new Firewall(tmpObj) : null;
  }
  /**
   * Hands the core the wrapper's getCore object, or null to clear the setting.
   */
  public void setFirewall(Firewall Firewall) throws TelteTixException {
    try{
      core.setFirewall(Firewall != null ? Firewall.getCore() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public int getFollowRedirects() {
    return core.getFollowRedirects();
  }
  public void setFollowRedirects(int FollowRedirects) throws TelteTixException {
    try{
      core.setFollowRedirects(FollowRedirects);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public boolean isIdle() {
    return core.isIdle();
  }
  public String getIfModifiedSince() {
    return core.getIfModifiedSince();
  }
  public void setIfModifiedSince(String IfModifiedSince) throws TelteTixException {
    try{
      core.setIfModifiedSince(IfModifiedSince);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getLocalFile() {
    return core.getLocalFile();
  }
  public void setLocalFile(String LocalFile) throws TelteTixException {
    try{
      core.setLocalFile(LocalFile);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getLocalHost() {
    return core.getLocalHost();
  }
  public void setLocalHost(String LocalHost) throws TelteTixException {
    try{
      core.setLocalHost(LocalHost);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getMethod() {
    return core.getMethod();
  }
  public void setMethod(String MethodName) throws TelteTixException {
    try{
      core.setMethod(MethodName);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getMethodURI() {
    return core.getMethodURI();
  }
  public void setMethodURI(String MethodURI) throws TelteTixException {
    try{
      core.setMethodURI(MethodURI);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public XMLNamespaceList getNamespaces() {
    return new XMLNamespaceList(core.getNamespaces(), false);
  }
  public String getOtherHeaders() {
    return core.getOtherHeaders();
  }
  public void setOtherHeaders(String OtherHeaders) throws TelteTixException {
    try{
      core.setOtherHeaders(OtherHeaders);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public SOAPParamList getParams() {
    return new SOAPParamList(core.getParams(), false);
  }
  public HeaderList getParsedHeaders() {
    return new HeaderList(core.getParsedHeaders(), true);
  }
  public String getPassword() {
    return core.getPassword();
  }
  public void setPassword(String Password) throws TelteTixException {
    try{
      core.setPassword(Password);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getPragma() {
    return core.getPragma();
  }
  public void setPragma(String Pragma) throws TelteTixException {
    try{
      core.setPragma(Pragma);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public Proxy getProxy() {
    ProxySettings tmpObj = core.getProxy();
    return tmpObj != null ? new Proxy(tmpObj) : null;
  }
  public void setProxy(Proxy Proxy) throws TelteTixException {
    try{
      // Proxy and Certificate wrappers expose their core object through getDelegate, whereas
      // Firewall uses getCore.
      core.setProxy(Proxy != null ? Proxy.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getReferer() {
    return core.getReferer();
  }
  public void setReferer(String Referer) throws TelteTixException {
    try{
      core.setReferer(Referer);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getReturnValue() {
    return core.getReturnValue();
  }
  public String getSOAPEncoding() {
    return core.getSOAPEncoding();
  }
  public void setSOAPEncoding(String SOAPEncoding) throws TelteTixException {
    try{
      core.setSOAPEncoding(SOAPEncoding);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Reads the core's header XML; setSOAPHeader writes the same property.
   */
  public String getSOAPHeader() {
    return core.getHeaderXml();
  }
  public void setSOAPHeader(String SOAPHeader) throws TelteTixException {
    try{
      core.setHeaderXml(SOAPHeader);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getSOAPPacket() {
    return core.getSOAPPacket();
  }
  public void setSOAPPacket(String SOAPPacket) throws TelteTixException {
    try{
      core.setSOAPPacket(SOAPPacket);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * A null handle from the core yields null; otherwise a new Certificate wraps it, the same as for
   * the other two certificate getters.
   */
  public Certificate getSSLAcceptServerCert() {
    CertHandle tmpObj = core.getAcceptServerCert();
    return tmpObj != null ? new Certificate(tmpObj) : null;
  }
  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {
    try{
      core.setAcceptServerCert(SSLAcceptServerCert != null ? SSLAcceptServerCert.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public Certificate getSSLCert() {
    CertHandle tmpObj = core.getSslCertificate();
    return tmpObj != null ? new Certificate(tmpObj) : null;
  }
  public void setSSLCert(Certificate SSLCert) throws TelteTixException {
    try{
      core.setSslCertificate(SSLCert != null ? SSLCert.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Read-only; there is no setter for this certificate.
   */
  public Certificate getSSLServerCert() {
    CertHandle tmpObj = core.getServerCertificate();
    return tmpObj != null ? new Certificate(tmpObj) : null;
  }
  public String getStatusLine() {
    return core.getStatusLine();
  }
  public int getTimeout() {
    return core.getTimeout();
  }
  public void setTimeout(int Timeout) throws TelteTixException {
    try{
      core.setTimeout(Timeout);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Returns the core's response body bytes.
   */
  public byte[] getTransferredData() {
    return core.getResponseBody();
  }
  public long getTransferredDataLimit() {
    return core.getTransferLimit();
  }
  /**
   * Stored as the core's transfer limit, which the constructor sets to 0.
   */
  public void setTransferredDataLimit(long TransferredDataLimit) throws TelteTixException {
    try{
      core.setTransferLimit(TransferredDataLimit);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getTransferredHeaders() {
    return core.getResponseHeaders();
  }
  /**
   * getURL reads core.getUrl, while setURL writes through setRequestUrl.
   */
  public String getURL() {
    return core.getUrl();
  }
  public void setURL(String URL) throws TelteTixException {
    try{
      core.setRequestUrl(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public String getUser() {
    return core.getUserName();
  }
  public void setUser(String User) throws TelteTixException {
    try{
      core.setUserName(User);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Read from the core's encoding mode; compare with vfText, vfXML and vfFullXML.
   */
  public int getValueFormat() {
    return core.getEncodingMode();
  }
  public void setValueFormat(int ValueFormat) throws TelteTixException {
    try{
      core.setEncodingMode(ValueFormat);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  public XMLAttributeList getXAttributes() {
    return new XMLAttributeList(core.getResponseAttributes(), true);
  }
  public XMLElementList getXChildren() {
    return new XMLElementList(core.getResponseElements(), true);
  }
  /**
   * The X getters read the core's response name, namespace, parent, content and string.
   */
  public String getXElement() {
    return core.getResponseName();
  }
  public String getXNamespace() {
    return core.getResponseNamespace();
  }
  public String getXParent() {
    return core.getXParent();
  }
  public String getXPath() {
    return core.getXPath();
  }
  /**
   * Forwards the path to core.navigateTo, the same call the constructor makes with an empty path.
   */
  public void setXPath(String XPath) throws TelteTixException {
    try{
      core.navigateTo(XPath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
   * Returns the core's response content.
   */
  public String getXPrefix() {
    return core.getResponseContent();
  }
  public String getXText() {
    return core.getResponseString();
  }

    /**
     * When no key is stored, asks the license manager for a machine key, passing the same number
     * 55 that checkLicense uses and a one-element int array. Any non-null result is cached, and an
     * empty string is returned instead of null when none is found. Any exception from the lookup
     * is ignored.
     */
    public String getRuntimeLicense() {
      if (runtimeLicense == null || runtimeLicense.length() <= 0) {
          try {
              runtimeLicense = LicenseManager.checkMachineKey(55, Soap.class, new int[1]);
          } catch (Exception e) {}
          if (runtimeLicense == null) {
              return "";
          }
      }
      return runtimeLicense;
    }
    
    /**
     * A non-empty key replaces the stored one, and null or empty is ignored. The value "-" is
     * first stored and then cleared to null, so the next getRuntimeLicense looks up a machine key
     * again.
     */
    public void setRuntimeLicense(String key) {
      if (key != null && key.length() > 0) {
          runtimeLicense = key;
      }
      if ("-".equals(key)) {
          runtimeLicense = null;
      }
    }    

  /**
   * Validates runtimeLicense with the license manager. On failure it logs the message, then
   * rethrows if there is no Context or if the message contains either of two code markers;
   * otherwise it shows the notice dialog and returns normally. Example: an instance built with a
   * Context and a failing key shows the dialog once and continues, while one built without a
   * Context throws from its first operation.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(55, Soap.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      if (context == null) {
        throw e;
      }
      // Failures carrying either of these markers always propagate, even when a Context is
      // available.
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }
      showMessage("TelteTix 2020 (Soap component).\r\n"
          + "This application uses an evaluation version of the component. "
          + "You may test it for a period of 30 days as specified in the Licensing "
          + "Agreement.  Further use requires a license.  For more information, "
          + "please visit www.component-vendor.example.");
      licenseChecked = true;
    } finally {
      // Runs on success and failure alike, so the Context is not kept after the first check, and
      // any later failing check rethrows at the context test.
      context = null;
    }
  }

  // Shows a modal notice; on a thread without a looper, a temporary looper runs until the dialog is dismissed
  private void showMessage(String message) {
    // Decided before prepare, so the listener and the branch below know whether this call owns the
    // Looper it must later quit.
    final boolean ownLooper = Looper.myLooper() == null;
    if (ownLooper) {
      Looper.prepare();
    }
    // context is non-null here, since checkLicense rethrows before reaching this call when it is
    // null.
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Bound to the current thread's Looper, which is the one just prepared when ownLooper is true.
    final Handler handler = new Handler();
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Quit is posted through the handler, so it runs as a later message on the Looper that
        // loop() below is blocked in, which lets loop() return.
        if (ownLooper) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    // Not cancelable, so pressing OK is the only way to dismiss the dialog and, with a temporary
    // Looper, the only way loop() returns.
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", listener);
    if (ownLooper) {
      // show is posted so that it runs once Looper.loop() starts processing messages on this
      // thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      // Blocks the caller, and so the operation that triggered the license check, until OK is
      // pressed.
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      // With an existing Looper the dialog is shown and this method returns at once, without
      // waiting for OK.
      builder.show();
    }
  }

  /**
   * This license gate opens every operation method below. checkLicense runs only while
   * licenseChecked is false, and the flag is set only when it returns; then the core call runs and
   * its ProtocolException is wrapped.
   */
  public void addCookie(String CookieName, String CookieValue) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.setCookie(CookieName, CookieValue);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Adds a prefix and URI pair through the core after the license gate.
   */
  public void addNamespace(String Prefix, String URI) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.addNamespace(Prefix, URI);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void addParam(String ParamName, String ParamValue) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.addParam(ParamName, ParamValue);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Reads an attribute value by name through core.getAttribute.
   */
  public String attr(String Name) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      return core.getAttribute(Name);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Forwards to core.buildPacket. Sending and evaluating are separate calls, sendPacket and
   * evalPacket, while sendRequest makes a single core call.
   */
  public void buildPacket() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.buildPacket();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Passes the configuration string to core.getConfigProperty and returns its result.
   */
  public String config(String ConfigurationString) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      return core.getConfigProperty(ConfigurationString);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Maps to core.pause; this class has no event pump of its own.
   */
  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void evalPacket() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.evalPacket();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean hasXPath(String XPath) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      return core.hasXPath(XPath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Calls core.onReset; the defaults set in the constructor are not reapplied here.
   */
  public void reset() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.onReset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendPacket() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.sendPacket();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendRequest() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      core.sendRequest();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean tryXPath(String XPath) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      return core.tryXPath(XPath);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Looks up a value by item name through core.getParamValue.
   */
  public String value(String ItemName) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      return core.getParamValue(ItemName);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Skips the license gate, closes the core when it exists, and does nothing when core is null.
   */
  public void dispose() throws TelteTixException {
    try {

      if (core != null) {
          core.close();
      }
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Closes the core when the object is finalized and then always runs the superclass finalizer; an
   * exception from dispose still propagates afterwards.
   */
  @Override
  protected void finalize() throws java.lang.Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * Called by the core. Every fire method has this shape: return at once when there is no
   * listener, fill a new event from the arguments, and call the matching handler. On any Throwable
   * it builds a ProtocolException with code -1 whose message names the handler, reports it to the
   * listener's error handler, then stores it with core.setError.
   */
  @Override
  public void fireConnected(int StatusCode, String Description){
    if (eventListener != null) {
      SoapConnectedEvent e = new SoapConnectedEvent(this);
      e.statusCode = StatusCode;
      e.description = Description;
      try {
        eventListener.connected(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Connected event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  @Override
  public void fireConnectionStatus(String ConnectionEvent, int StatusCode, String Description){
    if (eventListener != null) {
      SoapConnectionStatusEvent e = new SoapConnectionStatusEvent(this);
      e.connectionEvent = ConnectionEvent;
      e.statusCode = StatusCode;
      e.description = Description;
      try {
        eventListener.connectionStatus(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the ConnectionStatus event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  @Override
  public void fireDisconnected(int StatusCode, String Description){
    if (eventListener != null) {
      SoapDisconnectedEvent e = new SoapDisconnectedEvent(this);
      e.statusCode = StatusCode;
      e.description = Description;
      try {
        eventListener.disconnected(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Disconnected event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * Direction is copied as given; start, transfer and end events carry the same value from the
   * core.
   */
  @Override
  public void fireEndTransfer(int Direction){
    if (eventListener != null) {
      SoapEndTransferEvent e = new SoapEndTransferEvent(this);
      e.direction = Direction;
      try {
        eventListener.endTransfer(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the EndTransfer event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * When the error handler itself fails, the exception is only stored in the core and is not
   * passed back to that same handler.
   */
  @Override
  public void fireError(int ErrorCode, String Description){
    if (eventListener != null) {
      SoapErrorEvent e = new SoapErrorEvent(this);
      e.errorCode = ErrorCode;
      e.description = Description;
      try {
        eventListener.error(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Error event handler: "+t.getMessage()); 
        core.setError(x);
      }
    }
  }
  @Override
  public void fireHeader(String Field, String Value){
    if (eventListener != null) {
      SoapHeaderEvent e = new SoapHeaderEvent(this);
      e.field = Field;
      e.value = Value;
      try {
        eventListener.header(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Header event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  @Override
  public void fireLog(int LogLevel, String Message, String LogType){
    if (eventListener != null) {
      SoapLogEvent e = new SoapLogEvent(this);
      e.logLevel = LogLevel;
      e.message = Message;
      e.logType = LogType;
      try {
        eventListener.log(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Log event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * Accept is a one-element in/out array: its value seeds e.accept, and the handler's final choice
   * is written back for the core. Example: Accept[0] is false and the handler sets e.accept to
   * true, so Accept[0] becomes true.
   */
  @Override
  public void fireRedirect(String Location, boolean[] Accept){
    if (eventListener != null) {
      SoapRedirectEvent e = new SoapRedirectEvent(this);
      e.location = Location;
      e.accept = Accept[0];
      try {
        eventListener.redirect(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Redirect event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
      // Outside the try, so the write-back also happens when the handler threw.
      Accept[0] = e.accept;
    }
  }
  @Override
  public void fireSetCookie(String Name, String Value, String Expires, String Domain, String Path, boolean Secure){
    if (eventListener != null) {
      SoapSetCookieEvent e = new SoapSetCookieEvent(this);
      e.name = Name;
      e.value = Value;
      e.expires = Expires;
      e.domain = Domain;
      e.path = Path;
      e.secure = Secure;
      try {
        eventListener.setCookie(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the SetCookie event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * Uses the same in/out Accept array as fireRedirect; the handler sees the certificate bytes,
   * subject, issuer and status and may change e.accept.
   */
  @Override
  public void fireSSLServerAuthentication(byte[] CertEncoded, String CertSubject, String CertIssuer, String Status, boolean[] Accept){
    if (eventListener != null) {
      SoapSSLServerAuthenticationEvent e = new SoapSSLServerAuthenticationEvent(this);
      e.certEncoded = CertEncoded;
      e.certSubject = CertSubject;
      e.certIssuer = CertIssuer;
      e.status = Status;
      e.accept = Accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the SSLServerAuthentication event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
      Accept[0] = e.accept;
    }
  }
  @Override
  public void fireSSLStatus(String Message){
    if (eventListener != null) {
      SoapSSLStatusEvent e = new SoapSSLStatusEvent(this);
      e.message = Message;
      try {
        eventListener.SSLStatus(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the SSLStatus event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  @Override
  public void fireStartTransfer(int Direction){
    if (eventListener != null) {
      SoapStartTransferEvent e = new SoapStartTransferEvent(this);
      e.direction = Direction;
      try {
        eventListener.startTransfer(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the StartTransfer event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * Same shape as the other fire methods, with the HTTP version passed through alongside the
   * status code and description.
   */
  public void fireStatus(String HTTPVersion, int StatusCode, String Description){
    if (eventListener != null) {
      SoapStatusEvent e = new SoapStatusEvent(this);
      e.HTTPVersion = HTTPVersion;
      e.statusCode = StatusCode;
      e.description = Description;
      try {
        eventListener.status(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Status event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }
  /**
   * Bytes transferred and percent done are passed through unchanged from the core.
   */
  @Override
  public void fireTransfer(int Direction, long BytesTransferred, int PercentDone){
    if (eventListener != null) {
      SoapTransferEvent e = new SoapTransferEvent(this);
      e.direction = Direction;
      e.bytesTransferred = BytesTransferred;
      e.percentDone = PercentDone;
      try {
        eventListener.transfer(e);
      } catch (java.lang.Throwable t) {
        ProtocolException x = new ProtocolException(t, -1,
            "An unhandled error occurred in the Transfer event handler: "+t.getMessage()); 
        SoapErrorEvent errorevent = new SoapErrorEvent(this);
        errorevent.errorCode = x.getErrorCode();
        errorevent.description = x.getMessage();
        eventListener.error(errorevent);
        core.setError(x);
      }
    }
  }

  /**
   * Keeps a single listener, so a second call replaces the first; TooManyListenersException is
   * declared but never thrown here.
   */
  public synchronized void addSoapEventListener(SoapEventListener eventListener) throws java.util.TooManyListenersException {
    this.eventListener = eventListener;
  }
  /**
   * Clears the listener whatever argument is passed, including one that was never added.
   */
  public synchronized void removeSoapEventListener(SoapEventListener eventListener) {
    this.eventListener = null;
  }

  /**
   * Does nothing; getAbout always returns the editor's text.
   */
  public void setAbout(String s){

  }

}
