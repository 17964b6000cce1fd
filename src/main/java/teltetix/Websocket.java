/*
 * Wraps a WebSocketClient engine behind properties and operation methods, turning each engine
 * ProtocolException into a TelteTixException. Property getters and setters pass straight through
 * to the engine, while operation methods first run a one-time runtime license check. That check
 * may show a blocking Android dialog built from the Context given at construction. The instance is
 * also the engine's ClientEventListener: each fire method copies its arguments into an event
 * object and delivers it to the one registered WebsocketEventListener. A failure inside a handler
 * becomes an Error event plus an engine error. State shared across calls is the engine, the
 * listener, the license string, the evaluationShown flag and the Context, which is dropped after
 * the first license check.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.ClientEventListener;
import QuabeTix.ProxySettings;
import QuabeTix.ProtocolException;
import QuabeTix.WebSocketClient;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Websocket client wrapper that forwards each property to the engine and turns engine
 * ProtocolExceptions into TelteTixException.
 */
public class Websocket implements ClientEventListener, Serializable {
  /**
   * setAbout ignores its argument, so the about text is read-only and always comes from
   * AboutPropertyEditor.
   */
  public void setAbout(String about) {}
  public String getAbout() {return AboutPropertyEditor.getAboutText();}

  /**
   * Values for setDataFormat; the constructor's default of 0 is dfAutomatic.
   */
  static final public int dfAutomatic = 0;
  static final public int dfText = 1;
  static final public int dfBinary = 2;
  static final public int dfPing = 9;
  static final public int dfPong = 10;
  /**
   * Values for setAuthScheme; the constructor's default of 0 is authBasic.
   */
  static final public int authBasic = 0;
  static final public int authDigest = 1;
  static final public int authProprietary = 2;
  static final public int authNone = 3;
  static final public int authNtlm = 4;
  static final public int authNegotiate = 5;
  static final public int authOAuth = 6;
  /**
   * Values for setFollowRedirects; the constructor's default of 0 is frNever.
   */
  static final public int frNever = 0;
  static final public int frAlways = 1;
  static final public int frSameScheme = 2;
  private transient String cachedText = null;

  /**
   * Holds all connection state; every property accessor reads or writes it, and it calls back into
   * the fire methods below because this object is handed to its constructor.
   */
  private WebSocketClient engine = null;

  /**
   * Single receiver for all events; being transient, a deserialized instance starts with none, and
   * its fire methods then do nothing until one is added.
   */
  private transient WebsocketEventListener listener = null;

//===============================================
// DATA
//===============================================
  private java.lang.String runtimeLicense = null;
  /**
   * Becomes true once the first license check passes or its evaluation dialog has been shown;
   * until then each operation method runs checkLicense before touching the engine.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the evaluation dialog; checkLicense sets it to null after the first check,
   * so any later license failure is rethrown instead of shown.
   */
  private Context context;

  /**
   * Delegating constructors; a missing Context or license is passed on as null.
   */
  public Websocket() { this(null, null); }
  public Websocket(String runtimeLicense) { this(null, runtimeLicense); }
  public Websocket(Context context) { this(context, null); }

  public Websocket(Context context, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = context;

    try {
      engine = new WebSocketClient(this, this);
      // The flag stays raised while the defaults below are applied; a ProtocolException from any
      // of these setters is swallowed, so it does not leave the constructor.
      engine.constructing = true;
      if (engine.isReusable()) {
        // Fallback mode is turned on only when the constructing thread has a Looper, and is set
        // only for an engine that reports itself reusable.
        engine.setFallbackMode(Looper.myLooper() != null);
      }

      // Defaults: empty authorization and credentials, authBasic, dfAutomatic, frNever, local port
      // 0 and a timeout of 60.
      engine.setAuthorization("");
      engine.setAuthScheme(0);
      engine.setDataFormat(0);
      engine.setFollowRedirects(0);
      engine.setLocalPort(0);
      engine.setPassword("");
      engine.setTimeout(60);
      engine.setUserName("");

    }
    catch (ProtocolException pe) {
    }
    // Sits after the try, so the flag is lowered whether or not a default setter failed.
    engine.constructing = false;
  }

  /**
   * Accepting data maps onto the engine's read-enabled flag.
   */
  public boolean isAcceptData() {
    return engine.isReadEnabled();
  }
  /**
   * Property setters, unlike the operation methods further down, do not run the license check.
   */
  public void setAcceptData(boolean acceptData) throws TelteTixException {

    try {
      engine.setReadEnabled(acceptData);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public String getAuthorization() {
    return engine.getAuthorization();
  }
  public void setAuthorization(String authorization) throws TelteTixException {

    try {
      engine.setAuthorization(authorization);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public int getAuthScheme() {
    return engine.getAuthScheme();
  }
  public void setAuthScheme(int authScheme) throws TelteTixException {

    try {
      engine.setAuthScheme(authScheme);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public int getBytesSent() {
    return engine.getAvailableBytes();
  }

  public boolean isConnected() {
    return engine.isConnected();
  }
  /**
   * The value goes to doConnect, so connecting or disconnecting through this property skips the
   * license check that connect() and disconnect() perform.
   */
  public void setConnected(boolean connected) throws TelteTixException {

    try {
      engine.doConnect(connected);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * A new HTTPCookieList wrapper around the engine's cookies is built on every call.
   */
  public HTTPCookieList getCookies() {
    return new HTTPCookieList(engine.getCookies(), false);
  }

  public int getDataFormat() {
    return engine.getDataFormat();
  }
  public void setDataFormat(int dataFormat) throws TelteTixException {

    try {
      engine.setDataFormat(dataFormat);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * The array is cloned before sending, so later changes to the caller's buffer do not reach the
   * engine; a null array is passed on as null.
   */
  public void setDataToSend(byte[] dataToSend) throws TelteTixException {

    try {
      engine.sendData((dataToSend != null) ? dataToSend.clone() : null);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Each call wraps the engine's FirewallSettings in a new Firewall, or returns null when the
   * engine has none.
   */
  public Firewall getFirewall() {
    FirewallSettings core = engine.getFirewallSettings();
    return (core != null) ? new Firewall(core) : null;
  }
  /**
   * A null Firewall is passed to the engine as null settings.
   */
  public void setFirewall(Firewall firewall) throws TelteTixException {

    try {
      engine.setFirewallSettings((firewall != null) ? firewall.getCore() : null);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public int getFollowRedirects() {
    return engine.getFollowRedirects();
  }
  public void setFollowRedirects(int followRedirects) throws TelteTixException {

    try {
      engine.setFollowRedirects(followRedirects);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String localHost) throws TelteTixException {

    try {
      engine.setLocalHost(localHost);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public int getLocalPort() {
    return engine.getLocalPort();
  }
  public void setLocalPort(int localPort) throws TelteTixException {

    try {
      engine.setLocalPort(localPort);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public String getOrigin() {
    return engine.getOrigin();
  }
  public void setOrigin(String origin) throws TelteTixException {

    try {
      engine.setOrigin(origin);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }
  public void setOtherHeaders(String otherHeaders) throws TelteTixException {

    try {
      engine.setOtherHeaders(otherHeaders);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Built fresh on each call from the engine's parsed headers.
   */
  public HeaderList getParsedHeaders() {
    return new HeaderList(engine.getParsedHeaders(), true);
  }

  public String getPassword() {
    return engine.getPassword();
  }
  public void setPassword(String password) throws TelteTixException {

    try {
      engine.setPassword(password);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Each call wraps the engine's ProxySettings in a new Proxy, or returns null when the engine has
   * none; setProxy likewise passes null through.
   */
  public Proxy getProxy() {
    ProxySettings core = engine.getProxy();
    return (core != null) ? new Proxy(core) : null;
  }
  public void setProxy(Proxy proxy) throws TelteTixException {

    try {
      engine.setProxy((proxy != null) ? proxy.getDelegate() : null);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public boolean isReadyToSend() {
    return engine.isReadyToSend();
  }

  /**
   * Certificate the engine is told to accept from the server, wrapped anew on each call, or null
   * when none is set.
   */
  public Certificate getSSLAcceptServerCert() {
    CertHandle core = engine.getAcceptServerCert();
    return (core != null) ? new Certificate(core) : null;
  }
  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {

    try {
      engine.setAcceptServerCert((SSLAcceptServerCert != null) ? SSLAcceptServerCert.getDelegate() : null);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public Certificate getSSLCert() {
    CertHandle core = engine.getSslCertificate();
    return (core != null) ? new Certificate(core) : null;
  }
  public void setSSLCert(Certificate SSLCert) throws TelteTixException {

    try {
      engine.setSslCertificate((SSLCert != null) ? SSLCert.getDelegate() : null);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Read-only: the certificate the engine received from the server, wrapped anew on each call, or
   * null.
   */
  public Certificate getSSLServerCert() {
    CertHandle core = engine.getServerCertificate();
    return (core != null) ? new Certificate(core) : null;
  }

  public String getSubProtocols() {
    return engine.getSubProtocols();
  }
  public void setSubProtocols(String subProtocols) throws TelteTixException {

    try {
      engine.setSubProtocols(subProtocols);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int timeout) throws TelteTixException {

    try {
      engine.setTimeout(timeout);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Returns the engine's response headers.
   */
  public String getTransferredHeaders() {
    return engine.getResponseHeaders();
  }

  public String getUser() {
    return engine.getUserName();
  }
  public void setUser(String user) throws TelteTixException {

    try {
      engine.setUserName(user);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * The range given by offset and length is taken through StringUtil.copyRange before sending; no
   * license check runs here.
   */
  public void setDataToSend(byte[] dataToSend, int offset, int length) throws TelteTixException {

    try {
      engine.sendData(StringUtil.copyRange(dataToSend,offset,length));
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Encodes with the platform default charset through getBytes(); a null string throws
   * NullPointerException here, outside the ProtocolException handling.
   */
  public void setDataToSend(String dataToSend) throws TelteTixException {

    try {
      engine.sendData(dataToSend.getBytes());
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Returns a non-empty stored license as is; otherwise it asks LicenseManager for a machine key,
   * caches whatever comes back, and returns an empty string when that lookup fails or yields null.
   */
  public String getRuntimeLicense() {
    if (this.runtimeLicense != null && this.runtimeLicense.length() > 0) {
      return this.runtimeLicense;
    }
    else {
      // Any exception from the lookup is swallowed and leaves the field unchanged, so the null
      // check below decides the result.
      try { this.runtimeLicense = LicenseManager.checkMachineKey(20, Websocket.class, new int[1]); }
      catch (Exception e){}
      if (this.runtimeLicense == null) {
        return "";
      }
      else {return this.runtimeLicense;}
    }
  }

  /**
   * A null or empty argument leaves the current license unchanged; the single value "-" clears it
   * to null, after the branch above has first stored it.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      this.runtimeLicense = runtimeLicense;
    }
    if ("-".equals(runtimeLicense)) {
      this.runtimeLicense = null;
    }
  }

  /**
   * Validates the runtime license. A failure is rethrown when there is no Context or when the
   * message carries error code N or O. Otherwise the evaluation dialog is shown and the call
   * returns normally.
   */
  private void checkLicense() {
    try {
      // check the key
      LicenseManager.checkRuntimeKey(20, Websocket.class, runtimeLicense);
    } catch(RuntimeException e) {
      // The failure message is logged before deciding whether to rethrow.
      Log.e("TelteTix 2020", e.getMessage()); // get the errstring

      // if context is null then throw an exception.
      if (context == null) throw e;

      // these license error codes are always rethrown.
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;

      // otherwise show an evaluation notice and continue execution.
      String errRpt = "TelteTix 2020 (Websocket component).\r\n";
          errRpt += "This application uses an evaluation version of the component. ";
          errRpt += "You may test it for a period of 30 days as specified in the Licensing ";
          errRpt += "Agreement.  Further use requires a license.  For more information, ";
          errRpt += "please visit www.vendor.example.";
      showEvaluationDialog(errRpt);
      // Marks the notice as shown so later operation calls skip the check.
      this.evaluationShown = true;
    } finally {
      // Cleared on every path, so the dialog can appear at most once per instance; a later failing
      // check finds no Context and rethrows.
      context = null;
    }
  }

  /**
   * Shows the notice as a non-cancellable dialog with one OK button; on a thread without a Looper
   * it blocks in Looper.loop() until OK is pressed.
   */
  private void showEvaluationDialog(final String message) {
    // A thread without a looper still needs to show the licensing notice,
    // so a looper is prepared here for the duration of the dialog.
    boolean quitLooper = false;
    if (Looper.myLooper() == null) {
      quitLooper = true;
      Looper.prepare();
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Created after prepare(), so it is bound to this thread's Looper, which is where both the
    // show and the quit are posted.
    final Handler handler = new Handler();
    // Final copy so the anonymous click listener can read the flag.
    final boolean shouldQuitLooper = quitLooper;

    final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which) {
        dialog.dismiss();
        // quit the looper that was prepared above.
        if (shouldQuitLooper) {
          // Quitting is posted rather than done inline, so the loop exits only after the current
          // click callback has completed.
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };

    builder.setMessage( message )
      .setCancelable( false )
      .setPositiveButton( "OK", okListener);
    // With a freshly prepared Looper, showing is posted so it runs once loop() starts; loop() then
    // blocks this thread until the OK listener posts quit.
    if (quitLooper) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      // With an existing Looper the dialog is shown and the method returns at once, without
      // waiting for OK.
      builder.show();
    }
  }

  /**
   * Operation methods share this pattern: the first call runs checkLicense and marks it done. A
   * RuntimeException from the check passes the ProtocolException catch unchanged, and
   * evaluationShown then stays false, so the next call checks again, this time without a Context.
   */
  public void addCookie(String name, String value) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.setCookie(name, value);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Passes the configuration string to the engine and returns the engine's answer.
   */
  public String config(String configurationString) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      return engine.getConfigProperty(configurationString);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void connect(String requestedURL) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.connect(requestedURL);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void disconnect() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.disconnect();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void doEvents() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.pause();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void interrupt() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.interrupt();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void ping() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.ping();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void reset() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.reset();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void resetHeaders() throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.resetHeaders();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * The caller's array is handed over without a clone, and the license check runs first, unlike
   * setDataToSend.
   */
  public void send(byte[] data) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.sendData(data);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void sendFile(String filename) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.sendFile(filename);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void sendText(String text) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.sendText(text);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void setReceiveStream(OutputStream receiveStream) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.setOutputStream(receiveStream);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  public void setSendStream(InputStream sendStream) throws TelteTixException {
    try {
      if (!evaluationShown) { checkLicense(); evaluationShown = true; }
      engine.sendStream(sendStream);
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }

  /**
   * Closes the engine when one exists and skips the license check; finalize also calls it.
   */
  public void dispose() throws TelteTixException {
    try {
      if (engine != null) engine.close();
    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }

  }


  /**
   * super.finalize runs in finally, so it still happens when dispose throws.
   */
  @Override
  protected void finalize() throws java.lang.Throwable {
    try {
      dispose();
    }
    finally {
      super.finalize();
    }
  }


//===============================================
// CONNECTED EVENT
//===============================================
  @Override
  public void fireConnected(int statusCode, String description) {
    // No event is built when no listener is registered.
    if (listener != null) {
      WebsocketConnectedEvent e = new WebsocketConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      // Any Throwable from the handler is wrapped in a ProtocolException with code -1, reported
      // through listener.error and stored on the engine with setError, so it does not propagate
      // back into the engine's callback.
      try {
        listener.connected(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Connected event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// CONNECTION STATUS EVENT
//===============================================
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    // Same delivery and failure handling as fireConnected, also carrying the connection event
    // name.
    if (listener != null) {
      WebsocketConnectionStatusEvent e = new WebsocketConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.connectionStatus(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the ConnectionStatus event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// DATA IN EVENT
//===============================================
  @Override
  public void fireDataIn(int dataFormat, byte[] text, boolean EOM) {
    // The engine's byte array is placed in the event as is, without a copy.
    if (listener != null) {
      WebsocketDataInEvent e = new WebsocketDataInEvent(this);
      e.dataFormat = dataFormat;
      e.text = text;
      e.EOM = EOM;
      try {
        listener.dataIn(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the DataIn event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// DISCONNECTED EVENT
//===============================================
  @Override
  public void fireDisconnected(int statusCode, String description) {
    if (listener != null) {
      WebsocketDisconnectedEvent e = new WebsocketDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        listener.disconnected(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Disconnected event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// ERROR EVENT
//===============================================
  @Override
  public void fireError(int errorCode, String description) {
    // A failing error handler is only stored with setError and is not re-reported through
    // listener.error, which would call the same failing handler again.
    if (listener != null) {
      WebsocketErrorEvent e = new WebsocketErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        listener.error(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: "+ex.getMessage());
        engine.setError(pe);
      }
    }
  }
//===============================================
// HEADER EVENT
//===============================================
  @Override
  public void fireHeader(String field, String value) {
    // One event is fired per header field and value pair passed in by the engine.
    if (listener != null) {
      WebsocketHeaderEvent e = new WebsocketHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        listener.header(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Header event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }

  /**
   * Log entries follow the same pattern; a failing log handler is reported through listener.error.
   */
  @Override
  public void fireLog(int logLevel, String message, String logType) {
    if (listener != null) {
      WebsocketLogEvent e = new WebsocketLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        listener.log(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Log event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// READY TO SEND EVENT
//===============================================
  @Override
  public void fireReadyToSend() {
    // The event carries nothing beyond its source.
    if (listener != null) {
      WebsocketReadyToSendEvent e = new WebsocketReadyToSendEvent(this);
      try {
        listener.readyToSend(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the ReadyToSend event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// REDIRECT EVENT
//===============================================
  @Override
  public void fireRedirect(String location, boolean[] accept) {
    // accept is an in-out single-element array: its incoming value seeds the event, the handler
    // may change it, and the result is written back even when the handler throws.
    if (listener != null) {
      WebsocketRedirectEvent e = new WebsocketRedirectEvent(this);
      e.location = location;
      e.accept = accept[0];
      try {
        listener.redirect(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the Redirect event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
      // Without a listener this line is not reached, and accept[0] keeps the engine's value.
      accept[0] = e.accept;
    }
  }
//===============================================
// SET COOKIE EVENT
//===============================================
  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    // All six cookie attributes are copied into the event unchanged.
    if (listener != null) {
      WebsocketSetCookieEvent e = new WebsocketSetCookieEvent(this);
      e.name = name;
      e.value = value;
      e.expires = expires;
      e.domain = domain;
      e.path = path;
      e.secure = secure;
      try {
        listener.setCookie(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the SetCookie event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }
//===============================================
// SSL SERVER AUTHENTICATION EVENT
//===============================================
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    // Uses the same in-out accept handling as fireRedirect; for example, with accept[0] false on
    // entry and a handler that sets e.accept to true, the engine reads true back.
    if (listener != null) {
      WebsocketSSLServerAuthenticationEvent e = new WebsocketSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try {
        listener.SSLServerAuthentication(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
      accept[0] = e.accept;
    }
  }
//===============================================
// SSL STATUS EVENT
//===============================================
  @Override
  public void fireSSLStatus( String message) {
    // Status text is forwarded as given; handler failures follow the shared pattern.
    if (listener != null) {
      WebsocketSSLStatusEvent e = new WebsocketSSLStatusEvent(this);
      e.message = message;
      try {
        listener.SSLStatus(e);
      }
      catch (Throwable ex) {
        ProtocolException pe = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLStatus event handler: "+ex.getMessage());
        WebsocketErrorEvent ee  = new WebsocketErrorEvent(this);
        ee.errorCode = pe.getErrorCode();
        ee.description = pe.getMessage();
        listener.error(ee);
        engine.setError(pe);
      }
    }
  }

  /**
   * Stores one listener and replaces any earlier one; synchronized with removal.
   */
  public synchronized void addWebsocketEventListener(WebsocketEventListener listener) throws TooManyListenersException {
    this.listener = listener;
  }

  /**
   * Sets the single stored listener to null, whichever listener is passed.
   */
  public synchronized void removeWebsocketEventListener(WebsocketEventListener listener) {
    this.listener = null;
  }
}
