package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.ConnectionListener2;
import QuabeTix.FirewallSettings;
import QuabeTix.HttpRequest;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.ProxySettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
Used to upload files and form data to an HTTP server.
 
{@link Webupload} sends one or more files from the local system, together with
form variables, to a remote HTTP server.
 <p>
 
The <b>AddFormVar</b> method allows the client to specify associated 
form variables (name/value pairs) which are sent (uploaded) along with 
the files.  See the <b>Upload</b> and <b>UploadTo</b> methods
below.
 */
public class Webupload implements ConnectionListener2, Serializable {
  
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authBasic = 0;
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authDigest = 1;
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authNegotiate = 5;
  
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authNone = 3;
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authNtlm = 4;
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authOAuth = 6;
  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int authProprietary = 2;
  /**
   * Whether redirects should be followed.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int frAlways = 1;
  private transient String pendingValue = null;
  private HttpRequest engine = null;
  private transient WebuploadEventListener eventListener = null;
  /**
   * Whether redirects should be followed.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int frNever = 0;
  /**
   * Whether redirects should be followed.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   */
  public static final int frSameScheme = 2;
  
  private Context context;
  private String runtimeLicense = null;
  private boolean evaluationShown = false;
  
    
  /**
   * Information about the component and the version.
   */
  public String getAbout() { return AboutPropertyEditor.getAboutText(); }

  public void  setAbout(String about) { } 

  /**
   * Creates the component.
   *
   * param context   The current android activity's context, used for displaying an evaluation (trial) dialog if required.
   *                 If null (or omitted), no evaluation message will be displayed and instead a RuntimeException thrown.
   */
  public Webupload(Context context, String runtimeLicense) {
    // The license string is only stored here; it is checked later, on the first call to a method
    // that runs checkLicense.
    this.runtimeLicense = runtimeLicense;

    this.context = context;

    try {
        // The component passes itself twice, once as the connection listener and once as the
        // owner, so the fire* methods below receive the engine's events.
        engine = new HttpRequest(this, this); 

        // While constructing is true, the engine receives the default values below as initial
        // state rather than as user changes; it is reset after the catch so a failed setter cannot
        // leave it set.
        engine.constructing = true;

        // Main-thread mode is enabled only when the calling thread has a Looper, so a component
        // built on a plain worker thread does not rely on one.
        if (engine.isReusable()) {
          engine.setMainThread(Looper.myLooper() == null ? false : true);
        }

        engine.setAccept("");
        engine.setAuthorization("");
        engine.setAuthScheme(authBasic);
        engine.setFollowRedirects(frNever);
        engine.setLocalFile("");
        engine.setPassword("");
        // The default timeout is 60, while authScheme 0 (authBasic), followRedirects 0 (frNever)
        // and a transfer limit of 0 are the other starting values.
        engine.setTimeout(60);
        engine.setTransferLimit(0L);
        engine.setRequestUrl("");
        engine.setUserName("");
    } catch (ProtocolException e) {
           }
    engine.constructing = false;
  }

  /**
   * With no context and no license, a failed license check throws from checkLicense instead of
   * showing a dialog.
   */
  public Webupload() {  this(null, null); } 

  public Webupload(Context context) {    this(context, null); } 

  public Webupload(String runtimeLicense) {    this(null, runtimeLicense); } 

  /**
   * The list of data types the client should accept.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setAccept
   */
  public String  getAccept() {
    
    return engine.getAccept();
  }

  /**
   * The list of data types the client should accept.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param accept value to be set as an string.
   * @see #getAccept
   */
  public void  setAccept(String accept) throws TelteTixException {
    try {
      engine.setAccept(accept);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The contents of the Authorization header.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setAuthorization
   */
  public String  getAuthorization() {
    
    return engine.getAuthorization();
  }

  /**
   * The contents of the Authorization header.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param authorization value to be set as an string.
   * @see #getAuthorization
   */
  public void  setAuthorization(String authorization) throws TelteTixException {
    try {
      engine.setAuthorization(authorization);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   * @return The currently set value as an int.
   * @see #setAuthScheme
   */
  public int  getAuthScheme() {
    
    return engine.getAuthScheme();
  }

  /**
   * The authorization scheme.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   * @param authScheme value to be set as an int.
   * @see #getAuthScheme
   */
  public void  setAuthScheme(int authScheme) throws TelteTixException {
    try {
      engine.setAuthScheme(authScheme);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * This property contains true if the web server is connected.
   * 
   * @return true if the object has a currently open connection; otherwise, false.
   */
  public boolean  isConnected() {
     return engine.isConnected(); 
  }

  /**
   * This property contains true if the web server is connected.
   * 
   * @param value value to be assigned as a boolean.
   */
  public void setConnected(boolean value) throws TelteTixException {
     try { engine.setConnected(value); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * The content type of the packet.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setContentType
   */
  public String  getContentType() {
    
    return engine.getContentType();
  }

  /**
   * The content type of the packet.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param contentType value to be set as an string.
   * @see #getContentType
   */
  public void  setContentType(String contentType) throws TelteTixException {
    try {
      engine.setContentType(contentType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Outgoing cookies.
   * 
   * Cookies are added via the AddCookie method.
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   */
  public HTTPCookieList getCookies() { 
    // Each call wraps the engine's cookie collection in a new list object; the false flag is
    // passed the same way for file and form variables, while parsed headers pass true.
    return new HTTPCookieList(engine.getCookies(), false);
  }

  /**
   * An array of the files being sent to the server.
   * 
   * Files are added with the AddFileVar method.
   */
  public FileVarList getFileVars() { 
    // The file variable list is built from the engine's sendBasicConnect result.
    return new FileVarList(engine.getFileVars(), false);
  }

  /**
   * A set of properties related to firewall access.
   * 
   * Returns null if no firewall settings are present.
   */
  public Firewall getFirewall() { 
    FirewallSettings aSet = engine.getFirewallSettings();
    // A null firewall setting from the engine maps to a null Firewall, not an empty one.
    return (aSet == null) ? null : new Firewall(aSet);
  }

  public void setFirewall(Firewall value) throws TelteTixException {
      // Passing null clears the engine's firewall settings.
      try { engine.setFirewallSettings((value == null) ? null : value.getCore()); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * Whether redirects should be followed.
   * 
   * One of frNever, frAlways or frSameScheme.
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   * @return The currently set value as an int.
   * @see #setFollowRedirects
   */
  public int  getFollowRedirects() {
    
    return engine.getFollowRedirects();
  }

  /**
   * Whether redirects should be followed.
   * 
   * One of frNever, frAlways or frSameScheme.
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   * @param followRedirects value to be set as an int.
   * @see #getFollowRedirects
   */
  public void  setFollowRedirects(int followRedirects) throws TelteTixException {
    try {
      engine.setFollowRedirects(followRedirects);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * An array of the form variables to be sent.
   * 
   * Form variables are added with the AddFormVar method.
   */
  public FormVarList getFormVars() { 
    return new FormVarList(engine.getFormVars(), false);
  }

  /**
   * The from line to send as part of the HTTP header.
   * 
   * This property contains an e-mail address to be optionally sent as the from field
   * in the HTTP header.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setFrom
   */
  public String  getFrom() {
    
    return engine.getFrom();
  }

  /**
   * The from line to send as part of the HTTP header.
   * 
   * This property contains an e-mail address to be optionally sent as the from field
   * in the HTTP header.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param from value to be set as an string.
   * @see #getFrom
   */
  public void  setFrom(String from) throws TelteTixException {
    try {
      engine.setFrom(from);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The current status of the component.
   * 
   * @return true if the component is idle; otherwise, false.
   */
  public boolean  isIdle() {
     return engine.isIdle(); 
  }

  public String  getLocalFile() {
    
    return engine.getLocalFile();
  }

  /**
   * The path of a local file used by the component.
   * 
   * @param value value to be assigned as a string.
   */
  public void setLocalFile(String value) throws TelteTixException {
     try { engine.setLocalFile(value); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * The local host name or user-specified IP address.
   * 
   * @return The currently set value as an string.
   * @see #setLocalHost
   */
  public String  getLocalHost() {
    
    return engine.getLocalHost();
  }

  /**
   * The local host name or user-specified IP address.
   * 
   * @param localHost value to be set as an string.
   * @see #getLocalHost
   */
  public void  setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Other headers as determined by the user (optional).
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setOtherHeaders
   */
  public String  getOtherHeaders() {
    
    return engine.getOtherHeaders();
  }

  /**
   * Other headers as determined by the user (optional).
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param otherHeaders value to be set as an string.
   * @see #getOtherHeaders
   */
  public void  setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      engine.setOtherHeaders(otherHeaders);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * An array of parsed headers.
   * 
   * This property is an array of the parsed headers that were returned
   * by the remote HTTP server.
   */
  public HeaderList getParsedHeaders() { 
    return new HeaderList(engine.getParsedHeaders(), true);
  }

  /**
   * The password used for authentication.
   * 
   * @return The currently set value as an string.
   * @see #setPassword
   */
  public String  getPassword() {
    
    return engine.getPassword();
  }

  /**
   * The password used for authentication.
   * 
   * @param password value to be set as an string.
   * @see #getPassword
   */
  public void  setPassword(String password) throws TelteTixException {
    try {
      engine.setPassword(password);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * A set of properties related to Proxy access.
   * 
   * Returns null if no proxy settings are present.
   */
  public Proxy getProxy() { 
    ProxySettings aSet = engine.getProxy();
    return (aSet == null) ? null : new Proxy(aSet);
  }

  public void setProxy(Proxy value) throws TelteTixException {
      // Passing null clears the engine's proxy settings.
      try { engine.setProxy((value == null) ? null : value.getDelegate()); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * Web page that referred the user.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setReferer
   */
  public String  getReferer() {
    
    return engine.getReferer();
  }

  /**
   * Web page that referred the user.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param referer value to be set as an string.
   * @see #getReferer
   */
  public void  setReferer(String referer) throws TelteTixException {
    try {
      engine.setReferer(referer);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The server certificate to accept.
   * 
   * Returns null if no certificate is set.
   * @see Certificate 
   */
  public Certificate getSSLAcceptServerCert() { 
    CertHandle aCert = engine.getAcceptServerCert();
    return (aCert == null) ? null : new Certificate(aCert);
  }

  public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
      // Passing null clears the accepted server certificate.
      try { engine.setAcceptServerCert((value == null) ? null : value.getDelegate()); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * The client certificate for SSL client authentication.
   * 
   * Returns null if no certificate is set.
   * @see Certificate 
   */
  public Certificate getSSLCert() { 
    CertHandle aCert = engine.getSslCertificate();
    return (aCert == null) ? null : new Certificate(aCert);
  }

  public void setSSLCert(Certificate value) throws TelteTixException {
      // Passing null clears the client certificate.
      try { engine.setSslCertificate((value == null) ? null : value.getDelegate()); } catch (ProtocolException e) { throw new TelteTixException(e); }
  }

  /**
   * The server certificate for the last established connection.
   * 
   * Returns null if no certificate is available.
   * @see Certificate 
   */
  public Certificate getSSLServerCert() { 
    CertHandle aCert = engine.getServerCertificate();
    return (aCert == null) ? null : new Certificate(aCert);
  }

  /**
   * The HTTP status line returned by the server.
   * 
   * @return The currently set value as an string.
   */
  public String  getStatusLine() {
    
    return engine.getStatusLine();
  }

  /**
   * The timeout for the component.
   * 
   * @return The currently set value as an int.
   * @see #setTimeout
   */
  public int  getTimeout() {
    
    return engine.getTimeout();
  }

  /**
   * The timeout for the component.
   * 
   * @param timeout value to be set as an int.
   * @see #getTimeout
   */
  public void  setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The data received back from the server.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;
   * @return The currently set value as a byte array.
   */
  public byte[]  getTransferredData() {
    
    return engine.getResponseBody();
  }

  /**
   * Maximum bytes of transferred data.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an long.
   * @see #setTransferredDataLimit
   */
  public long  getTransferredDataLimit() {
    
    return engine.getTransferLimit();
  }

  /**
   * Maximum bytes of transferred data.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param transferredDataLimit value to be set as an long.
   * @see #getTransferredDataLimit
   */
  public void  setTransferredDataLimit(long transferredDataLimit) throws TelteTixException {
    try {
      engine.setTransferLimit(transferredDataLimit);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The headers as received (or sent) (read-only).
   * 
   * @return The currently set value as an string.
   */
  public String  getTransferredHeaders() {
    
    return engine.getResponseHeaders();
  }

  /**
   * The URL to upload to.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @return The currently set value as an string.
   * @see #setURL
   */
  public String  getURL() {
    
    return engine.getUrl();
  }

  /**
   * The URL to upload to.
   * 
   * Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   * @param URL value to be set as an string.
   * @see #getURL
   */
  public void  setURL(String URL) throws TelteTixException {
    try {
      engine.setRequestUrl(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * The user name used for authentication.
   * 
   * @return The currently set value as an string.
   * @see #setUser
   */
  public String  getUser() {
    
    return engine.getUserName();
  }

  /**
   * The user name used for authentication.
   * 
   * @param user value to be set as an string.
   * @see #getUser
   */
  public void  setUser(String user) throws TelteTixException {
    try {
      engine.setUserName(user);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }


  /**
   * RuntimeLicense.
   *
   * The runtime license key for the component.
   */
  public String getRuntimeLicense() {
    // if no license is set, check to see if a machine key is present
    if (runtimeLicense == null || runtimeLicense.length() <= 0)
      try { runtimeLicense = LicenseManager.checkMachineKey(51,
		Webupload.class,
		new int[1]); } catch (Exception e) { }
    // Callers never get null, only an empty string when no license is known.
    return runtimeLicense == null ? "" : runtimeLicense;
  }
    /**
   * Sets the license to be used when loading the component at runtime. See <b>RuntimeLicense</b> for more information.
   *
   */
  public void setRuntimeLicense(String value) {
    // Null and empty values are ignored, so they keep the current license; only a non-empty value
    // replaces it.
    if (value != null)
      if (value.length() > 0)
        runtimeLicense = value;

    // The single value "-" clears the stored license, so the next getRuntimeLicense call looks up
    // the machine key again.
    if ("-".equals(value))
      runtimeLicense = null;
  }

  /**
   * The license check runs once per instance, guarded by evaluationShown in the public methods. A
   * failure rethrows when no context was given, or when the message contains "code: N" or "code:
   * O"; otherwise it shows the evaluation dialog and lets the call continue.
   */
  private void checkLicense() {
    try {
        LicenseManager.checkRuntimeKey(51, 
		Webupload.class,
		runtimeLicense);
    } catch (RuntimeException e) {
        Log.e("TelteTix 2020", e.getMessage());

        if (context != null) {
          // These two error codes stay fatal even when a context is available, so the dialog is
          // never offered for them.
          if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
             throw e;
          
          String msg = "";

          msg += "TelteTix 2020 (Webupload component).\r\n";
          msg += "This application uses an evaluation version of the component. ";
          msg += "You may test it for a period of 30 days as specified in the Licensing ";
          msg += "Agreement.  Further use requires a license.  For more information, ";
          msg += "please visit www.vendor.example.";

          showEvaluationDialog(msg);

          evaluationShown = true;
        } else 
          throw e;
    } finally {
        // The context is released after the first check whatever the outcome, so a later check
        // could only throw and this instance does not keep the Activity alive.
        context = null;
    }
  }

  private void showEvaluationDialog(final String msg) {
    // AlertDialog needs a Looper thread; when the caller has none, one is prepared here and run
    // until the dialog is dismissed.
    boolean looperCreated = Looper.myLooper() == null;
    if (looperCreated) Looper.prepare();

    final AlertDialog.Builder b = new AlertDialog.Builder(context);

    final boolean needsQuit = looperCreated;
    // The Handler is bound to the current thread's Looper, which was prepared above when none
    // existed.
    final Handler handler = new Handler();
    DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A Looper that was created here is quit from inside its own loop, which ends the
        // Looper.loop() call below.
        if (needsQuit) {
          handler.post(new Runnable() {
            public void run() { Looper.myLooper().quit(); }});
        }
      }
    };

    // The dialog is not cancelable, so the OK button is the only path that ends a loop started
    // here.
    b.setMessage(msg).setCancelable(false).setPositiveButton("OK", c);

    if (looperCreated) {
      // The dialog is shown from inside the loop, so its events are handled before Looper.loop()
      // returns.
      handler.post(new Runnable() {
        @Override
        public void run() {
          b.show();
        }
      });
      // This blocks the calling thread until the user presses OK.
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      // When a Looper already exists, the dialog is shown without blocking the caller.
      b.show();
    }
  }

  /**
   * Adds an outgoing cookie to the client.
   */
  public void addCookie(String name, String value) throws TelteTixException {
    try {
      // The license check runs on the first call only; the flag is set even when checkLicense only
      // showed the dialog, so the dialog appears once.
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.setCookie(name, value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Adds a file to upload.
   */
  public void addFileVar(String varname, String filename) throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The file is registered with the engine through addFileVar, under the given variable name.
      engine.addFileVar(varname, filename);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Adds a form variable to upload.
   * 
   * This method allows you to specify a form variable (name/value pair)
   * which will be sent along with the transferred files.
   */
  public void addFormVar(String name, String value) throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The form variable is stored in the engine through processHeader, under the given name.
      engine.addFormVar(name, value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Sets or queries a configuration setting.
   * 
   * @param config Configures the component by name/value pair.
   * @return The value of the setting.
   */
  public String config(String config) throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // Config both reads and sets values; the engine handles a name=value string as well as a
      // plain name.
      return engine.getConfigProperty(config);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Processes events from the internal message queue.
   */
  public void doEvents() throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Interrupts the current action.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;, &lt;b&gt;UploadTo&lt;/b&gt;.
   */
  public void interrupt() throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Resets the component.
   */
  public void reset() throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Uploads the files and form variables to the server.
   * 
   * Form variables and files are specified through the AddFormVar and AddFileVar methods.
   * 
   *  Applies to: &lt;b&gt;Upload&lt;/b&gt;.
   */
  public void upload() throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The upload is sent to the URL property; uploadTo takes the target URL as an argument
      // instead.
      engine.submit();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  /**
   * Uploads the files and form variables to the given URL.
   * 
   * Form variables and files are specified by AddFormVar and AddFileVar.
   * 
   *  Applies to: &lt;b&gt;UploadTo&lt;/b&gt;.
   */
  public void uploadTo(String URL) throws TelteTixException {
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      // The given URL is passed straight to the engine's uploadTo call.
      engine.uploadTo(URL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  
  
  public void dispose() throws TelteTixException {
    try {
      // Closing the engine through closeOnce lets dispose be called both explicitly and from
      // finalize.
      if (engine != null) engine.close();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
                   }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // super.finalize runs even if dispose throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  
  
  /**
   * Only one listener is kept; adding another replaces the previous one without throwing
   * TooManyListenersException.
   */
  public synchronized void addWebuploadEventListener(WebuploadEventListener
      webuploadEventListener) throws TooManyListenersException {
    eventListener = webuploadEventListener;
  }

  public synchronized void removeWebuploadEventListener(WebuploadEventListener
      webuploadEventListener) {
    // Any listener is cleared, whatever argument is passed.
    eventListener = null;
  }

  /**
   * Each fire* method does nothing when no listener is set. A Throwable thrown by a handler is
   * reported to the error handler and stored in the engine with code -1, so it is not thrown back
   * into the engine's thread.
   */
  public void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      WebuploadConnectedEvent e = new WebuploadConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Connected event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      WebuploadConnectionStatusEvent e = new WebuploadConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      WebuploadDisconnectedEvent e = new WebuploadDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      WebuploadEndTransferEvent e = new WebuploadEndTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      WebuploadErrorEvent e = new WebuploadErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Error event handler: " + t.getMessage());
        // The error handler is not called again for its own failure, which avoids recursion; the
        // failure is only stored in the engine.
        engine.setError(pe);
      }
    }
  }

  public void fireHeader(String field, String value) {
    if (eventListener != null) {
      WebuploadHeaderEvent e = new WebuploadHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        eventListener.header(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Header event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireLog(int logLevel, String message, String logType) {
    if (eventListener != null) {
      WebuploadLogEvent e = new WebuploadLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        eventListener.log(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Log event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireRedirect(String location, boolean[] accept) {
    if (eventListener != null) {
      WebuploadRedirectEvent e = new WebuploadRedirectEvent(this);
      e.location = location;
      // The boolean array lets the listener change the engine's decision; the value is copied back
      // even when the handler throws.
      e.accept = accept[0];
      try {
        eventListener.redirect(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
      // Any change the handler made before it threw is kept.
      accept[0] = e.accept;
    }
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (eventListener != null) {
      WebuploadSetCookieEvent e = new WebuploadSetCookieEvent(this);
      e.name = name;
      e.value = value;
      e.expires = expires;
      e.domain = domain;
      e.path = path;
      e.secure = secure;
      try {
        eventListener.setCookie(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the SetCookie event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      WebuploadSSLServerAuthenticationEvent e = new WebuploadSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // The listener may set accept to trust a certificate that failed validation; the result goes
      // back through the array.
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
      accept[0] = e.accept;
    }
  }

  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      WebuploadSSLStatusEvent e = new WebuploadSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      WebuploadStartTransferEvent e = new WebuploadStartTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireStatus(String HTTPVersion, int statusCode, String description) {
    if (eventListener != null) {
      WebuploadStatusEvent e = new WebuploadStatusEvent(this);
      e.HTTPVersion = HTTPVersion;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.status(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Status event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    if (eventListener != null) {
      WebuploadTransferEvent e = new WebuploadTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      e.text = text;
      try {
        eventListener.transfer(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

  public void fireUploadProgress(int percentDone) {
    if (eventListener != null) {
      WebuploadUploadProgressEvent e = new WebuploadUploadProgressEvent(this);
      e.percentDone = percentDone;
      try {
        eventListener.uploadProgress(e);
      } catch(final Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1,
          "An unhandled error occurred in the UploadProgress event handler: " + t.getMessage());
        final WebuploadErrorEvent ee = new WebuploadErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        eventListener.error(ee);
        engine.setError(pe);
      }
    }
  }

}
