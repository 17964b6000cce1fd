/*
 * Wraps an OAuthClient engine as an Android OAuth component. Nearly every property getter and
 * setter forwards straight to the engine and rewraps its ProtocolException as TelteTixException,
 * and certificate, proxy and firewall handles are wrapped in or unwrapped from public wrapper
 * types. The operation methods, such as authorization, URL building, web server start and stop,
 * and reset, first run a one-time runtime license check. That check may show a blocking evaluation
 * dialog when an Android context was supplied. In the other direction, the engine calls this
 * object's fire methods as its listener; each builds an event object, passes it to the single
 * registered OauthEventListener, and copies any handler edits back into the engine's array
 * arguments.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.OAuthClient;
import QuabeTix.ProtocolEventListener;
import QuabeTix.ProtocolException;
import QuabeTix.ProxySettings;

import java.io.Serializable;

public class Oauth implements ProtocolEventListener, Serializable {

  /**
   * The OAuth flow type. Valid values are:
   *  cfApplication (0) (default)
   *  cfWebServer (1)
   *  cfDevice (2)
   *  cfMobile (3)
   *  cfBrowser (4)
   *  cfJWT (5)
   *  cfMicrosoft365AdminConsent (6)
   */
  public static final int cfApplication = 0;
  public static final int cfWebServer = 1;
  public static final int cfDevice = 2;
  public static final int cfMobile = 3;
  public static final int cfBrowser = 4;
  public static final int cfJWT = 5;
  public static final int cfMicrosoft365AdminConsent = 6;

  /**
   * Specifies the handling of a redirect from the server. Valid values are:
   *  frNever (0) (default)
   *  frAlways (1)
   *  frSameScheme (2)
   */
  public static final int frNever = 0;
  public static final int frAlways = 1;
  public static final int frSameScheme = 2;

  /**
   * The grant type to use. Valid values are:
   *  ogtAuthorizationCode (0) (default)
   *  ogtImplicit (1)
   *  ogtPassword (2)
   *  ogtClientCredentials (3)
   */
  public static final int ogtAuthorizationCode = 0;
  public static final int ogtImplicit = 1;
  public static final int ogtPassword = 2;
  public static final int ogtClientCredentials = 3;


  /**
   * Builds an instance with neither context nor key, so a license rejection later reaches the
   * caller as an exception and never as a dialog.
   */
  public Oauth()
  {
    this(null, (String)null);
  }

  /**
   * A context lets checkLicense show the evaluation dialog instead of throwing; the key stays null
   * until it is set or looked up by getRuntimeLicense.
   */
  public Oauth(android.content.Context context)
  {
    this(context, (String)null);
  }

  /**
   * With a key but no context, a rejected key surfaces as the RuntimeException thrown from the
   * first license-gated operation.
   */
  public Oauth(String key)
  {
    this(null, key);
  }

  /**
   * The other constructors delegate here. The engine receives this object for both of its
   * constructor arguments and is then loaded with defaults: empty strings for tokens, scope,
   * client and URLs, flow 0 (cfApplication), grant type 0 (ogtAuthorizationCode), redirects
   * frNever, timeout 60, web server port 0 and web server SSL off.
   */
  public Oauth(android.content.Context context, String key)
  {
    runtimeLicense = key;
    this.context = context;

    try {
      engine = new OAuthClient(this, this);
      // The constructing flag is raised only around the default assignments and is lowered again
      // after the try block, even when one of the assignments threw.
      engine.constructing = true;
      // Fallback mode is set only for a reusable engine, and it is true only when the constructing
      // thread already has an Android Looper; a plain worker thread without one gets false.
      if (engine.isReusable()) {
        boolean fallback = android.os.Looper.myLooper() == null ? false : true;
        engine.setFallbackMode(fallback);
      }

      engine.setAccessToken("");
      engine.setAuthorizationScope("");
      engine.setClientId("");
      engine.setOAuthFlow(0);
      engine.setClientSecret("");
      engine.setFollowRedirects(frNever);
      engine.setGrantType(0);
      engine.setRefreshToken("");
      engine.setReturnUrl("");
      engine.setServerAuthUrl("");
      engine.setServerTokenUrl("");
      engine.setTimeout(60);
      engine.setWebServerPort(0);
      engine.setWebServerSslEnabled(false);

    } catch (ProtocolException e) { }
    // A ProtocolException from any default setter is swallowed, so the defaults after the failing
    // one are not applied, yet construction still completes and the flag is cleared.
    engine.constructing = false;
  }


  /**
   * Runs dispose when the object is collected; the finally block makes Object.finalize run even if
   * dispose throws TelteTixException.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  private transient String sessionText = null;

  /**
   * Created once in the constructor; the properties and operations read or write it, and dispose
   * closes it. Unlike eventListener, this field, the key and the context are not marked transient.
   */
  private OAuthClient    engine = null;
  /**
   * Runtime key, where null means none. checkLicense hands it to the license manager,
   * getRuntimeLicense fills it from the machine key when it is empty, and setRuntimeLicense
   * replaces or clears it.
   */
  private String         runtimeLicense = null;
  /**
   * Kept only until the first license check: checkLicense nulls it in its finally block whatever
   * the outcome, so the evaluation dialog can be shown at most once per instance.
   */
  private android.content.Context context = null;

  /**
   * Transient, so a deserialized instance has no listener, and every fire method does nothing
   * until a listener is added again.
   */
  private transient OauthEventListener eventListener = null;
  /**
   * Gates the license check in the operation methods. It is set after the first check returns
   * normally, so later calls skip the check. If the check throws, the flag stays false and the
   * next call checks again; by then the context is already null, so a rejected key throws instead
   * of showing the dialog.
   */
  private boolean evaluationNoticeShown = false;

  /**
   * Validates the runtime key through LicenseManager with the constant 75, the same value
   * getRuntimeLicense uses. A RuntimeException is logged and then rethrown when no context is
   * held. With a context, messages containing code N or code O are still rethrown; any other
   * message brings up the evaluation dialog, and the check then counts as passed.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(75, Oauth.class, runtimeLicense);
    } catch (RuntimeException e) {
      android.util.Log.e("TelteTix 2020", e.getMessage());
      if (context != null) {
        if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
          throw e;
        } else {
          String message =
              "TelteTix 2020 (Oauth component).\r\n" +
              "This application uses an evaluation version of the component. " +
              "You may test it for a period of 30 days as specified in the Licensing " +
              "Agreement.  Further use requires a license.  For more information, " +
              "please visit www.component-vendor.example.";
          showLicenseDialog(message);
          evaluationNoticeShown = true;
        }
      } else {
        throw e;
      }
    } finally {
      // Runs on every path, including a rethrow, so the context is released after the first check
      // and never reused for a second dialog.
      context = null;
    }
  }

  /**
   * Shows a non-cancelable dialog with a single OK button. On a thread without a Looper it
   * prepares one, posts the show to it and runs Looper.loop, so the call blocks until OK is
   * pressed and the click handler posts a quit. On a thread that already has a Looper, it shows
   * the dialog and returns at once.
   */
  private void showLicenseDialog(String message) {
    boolean quitOnExit = android.os.Looper.myLooper() == null ? true : false;

    // Must happen before the Handler is built, because the no-argument Handler constructor binds
    // to the current thread's Looper and fails on a thread that has none.
    if (quitOnExit) android.os.Looper.prepare();

    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
    final android.os.Handler handler = new android.os.Handler();

    android.content.DialogInterface.OnClickListener listener =
        new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int id) {
            dialog.dismiss();
            // Only the Looper that this method prepared is quit; a Looper the caller already had
            // is left running.
            if (quitOnExit) {
              // quit the looper that was started for this dialog
              handler.post(new Runnable() {
                @Override
                public void run() {
                  android.os.Looper.myLooper().quit();
                }
              });
            }
          }
        };

    builder.setMessage(message)
    .setCancelable(false)
    .setPositiveButton("OK", listener);

    if (quitOnExit) {
      // The show is posted rather than called directly, so it runs once loop starts on this same
      // thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      // Blocks here until the OK handler quits the Looper.
      android.os.Looper.loop();
      android.util.Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }

  /**
   * Returns fixed text from AboutPropertyEditor; the matching setter discards its argument.
   */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  public void setAbout(String value) {
  }

  /**
   * Adds a parameter to the authentication request.
   */
  public void addParam(String ParamName, String ParamValue) throws TelteTixException {
    try {
      // One-time license gate shared by the operation methods. checkLicense throws a
      // RuntimeException, which the ProtocolException handler below does not catch, so it reaches
      // the caller unwrapped.
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // Unlike the property setters, adding a parameter goes through the license gate before the
      // engine sees the name and value.
      engine.addParameterValue(ParamName, ParamValue);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The access token retrieved from the authorization server.
   */
  public String getAccessToken() {
    return engine.getAccessToken();
  }

  /**
   * The property setters share one pattern: forward the value to the engine and rewrap any
   * ProtocolException as TelteTixException. None of them runs the license check.
   */
  public void setAccessToken(String AccessToken) throws TelteTixException {
    try {
      engine.setAccessToken(AccessToken);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Cookies retrieved from the server.
   */
  public HTTPCookieList getCookies() {
    // Builds a new HTTPCookieList around the engine's cookie collection on every call, passing
    // false as its second argument.
    return new HTTPCookieList(engine.getCookies(), false);
  }

  /**
   * The authorization code.
   */
  public String getAuthorizationCode() {
    return engine.getAuthorizationCode();
  }

  public void setAuthorizationCode(String AuthorizationCode) throws TelteTixException {
    try {
      engine.setAuthorizationCode(AuthorizationCode);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The requested scope of the access control.
   */
  public String getAuthorizationScope() {
    return engine.getAuthorizationScope();
  }

  public void setAuthorizationScope(String AuthorizationScope) throws TelteTixException {
    try {
      engine.setAuthorizationScope(AuthorizationScope);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The client ID used by the authorization server to identify the client.
   */
  public String getClientId() {
    return engine.getClientId();
  }

  public void setClientId(String ClientId) throws TelteTixException {
    try {
      engine.setClientId(ClientId);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The OAuth flow type (one of the cf constants).
   */
  public int getClientProfile() {
      // The public ClientProfile property maps to the engine's OAuth flow and uses the cf
      // constants.
      return engine.getOAuthFlow();
  }

  /**
   * No range check happens here; a value outside 0 to 6 is passed to the engine as given, and only
   * the engine can reject it.
   */
  public void setClientProfile(int ClientProfile) throws TelteTixException {
    try {
      engine.setOAuthFlow(ClientProfile);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The client secret used to authenticate to the authorization server.
   */
  public String getClientSecret() {
    return engine.getClientSecret();
  }

  public void setClientSecret(String ClientSecret) throws TelteTixException {
    try {
      engine.setClientSecret(ClientSecret);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether the component is connected.
   */
  public boolean isConnected() {
    return engine.isConnected();
  }

  public void setConnected(boolean Connected) throws TelteTixException {
    try {
      engine.setConnected(Connected);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Specifies the handling of a redirect from the server (one of the fr constants).
   */
  public int getFollowRedirects() {
      return engine.getFollowRedirects();
  }

  public void setFollowRedirects(int FollowRedirects) throws TelteTixException {
    try {
      engine.setFollowRedirects(FollowRedirects);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The firewall settings.
   */
  public Firewall getFirewall() {
    // Returns null when the engine has no firewall settings; otherwise it returns a new Firewall
    // wrapper on each call, so two calls give two distinct objects.
    FirewallSettings verRef = engine.getFirewallSettings();
    return (verRef == null) ? null : new Firewall(verRef);
  }

  public void setFirewall(Firewall val) throws TelteTixException {
    try {
      // A null Firewall is forwarded to the engine as null rather than dereferenced; otherwise the
      // wrapper's core object is passed.
      engine.setFirewallSettings((val == null) ? null : val.getCore());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The grant type to use (one of the ogt constants).
   */
  public int getGrantType() {
      return engine.getGrantType();
  }

  public void setGrantType(int GrantType) throws TelteTixException {
    try {
      engine.setGrantType(GrantType);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether the component is ready to start an operation.
   */
  public boolean isIdle() {
    return engine.isIdle();
  }

  /**
   * Address of the local host where the sockets should bind.
   */
  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String LocalHost) throws TelteTixException {
    try {
      engine.setLocalHost(LocalHost);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Other headers as determined by the user (optional).
   */
  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }

  public void setOtherHeaders(String OtherHeaders) throws TelteTixException {
    try {
      engine.setOtherHeaders(OtherHeaders);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Parameters that will be sent with the authorization request.
   */
  public OAuthParamList getParams() {
    return new OAuthParamList(engine.getParams(), /* calledFromConstructor = */ false);
  }

  /**
   * The proxy settings.
   */
  public Proxy getProxy() {
    // Same null-or-new-wrapper rule as getFirewall, applied to the engine's proxy settings.
    ProxySettings verRef = engine.getProxy();
    return (verRef == null) ? null : new Proxy(verRef);
  }

  public void setProxy(Proxy val) throws TelteTixException {
    try {
      // The proxy wrapper is unwrapped with getDelegate, while Firewall uses getCore; null is
      // forwarded unchanged.
      engine.setProxy((val == null) ? null : val.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A refresh token retrieved from the server.
   */
  public String getRefreshToken() {
    return engine.getRefreshToken();
  }

  public void setRefreshToken(String RefreshToken) throws TelteTixException {
    try {
      engine.setRefreshToken(RefreshToken);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The URL the server redirects the user to after the application is authorized.
   */
  public String getReturnURL() {
    return engine.getReturnUrl();
  }

  public void setReturnURL(String ReturnURL) throws TelteTixException {
    try {
      engine.setReturnUrl(ReturnURL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The URL of the authorization server.
   */
  public String getServerAuthURL() {
    return engine.getServerAuthUrl();
  }

  public void setServerAuthURL(String ServerAuthURL) throws TelteTixException {
    try {
      engine.setServerAuthUrl(ServerAuthURL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The URL used to retrieve the access token.
   */
  public String getServerTokenURL() {
    return engine.getServerTokenUrl();
  }

  public void setServerTokenURL(String ServerTokenURL) throws TelteTixException {
    try {
      engine.setServerTokenUrl(ServerTokenURL);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Reads the engine's accepted server certificate, returning null when none is set and otherwise
   * a new Certificate wrapper.
   */
  public Certificate getSSLAcceptServerCert() {
    CertHandle verRef = engine.getAcceptServerCert();
    return (verRef == null) ? null : new Certificate(verRef);
  }

  /**
   * The same null handling applies to every certificate setter here: null is forwarded, and
   * otherwise the wrapper's delegate is passed.
   */
  public void setSSLAcceptServerCert(Certificate val) throws TelteTixException {
    try {
      engine.setAcceptServerCert((val == null) ? null : val.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The certificate to be used during an SSL client handshake.
   */
  public Certificate getSSLCert() {
    CertHandle verRef = engine.getSslCertificate();
    return (verRef == null) ? null : new Certificate(verRef);
  }

  public void setSSLCert(Certificate val) throws TelteTixException {
    try {
      engine.setSslCertificate((val == null) ? null : val.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The server certificate for the last established SSL connection.
   */
  public Certificate getSSLServerCert() {
    // No setter exists for this property; its value comes only from the engine.
    CertHandle verRef = engine.getServerCertificate();
    return (verRef == null) ? null : new Certificate(verRef);
  }

  /**
   * The timeout for the class.
   */
  public int getTimeout() {
      return engine.getTimeout();
  }

  public void setTimeout(int Timeout) throws TelteTixException {
    try {
      engine.setTimeout(Timeout);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The data transferred from the server in response to the request.
   */
  public byte[] getTransferredData() {
    // Returns the engine's response body as the engine holds it; getTransferredHeaders reads the
    // matching response headers.
    return engine.getResponseBody();
  }

  public String getTransferredHeaders() {
    return engine.getResponseHeaders();
  }

  /**
   * The local port on which the web server will listen.
   */
  public int getWebServerPort() {
      return engine.getWebServerPort();
  }

  public void setWebServerPort(int WebServerPort) throws TelteTixException {
    try {
      engine.setWebServerPort(WebServerPort);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Returns the object's current runtime license key, or sets a runtime key used to unlock the object.
   * Setting it to "-" clears the key.
   */
  public String getRuntimeLicense() {
    // A non-empty stored key takes priority. Otherwise the machine key for the same constant 75 is
    // looked up and cached in the field, so the next call returns it without another lookup. Any
    // exception is swallowed, and when no key is found the result is an empty string rather than
    // null.
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }
    try {
      int[] status = new int[1];
      runtimeLicense = LicenseManager.checkMachineKey(75, Oauth.class, status);
    } catch (Exception e) { }
    return (runtimeLicense == null) ? "" : runtimeLicense;
  }

  /**
   * Null or empty values are ignored and leave the current key in place. The value "-" is first
   * stored and then replaced by null, so setRuntimeLicense("-") clears the key, and the next
   * getRuntimeLicense falls back to the machine key lookup.
   */
  public void setRuntimeLicense(String value) {
    if (value != null && value.length() > 0) {
      runtimeLicense = value;
    }
    if ("-".equals(value)) { runtimeLicense = null; }
  }

  /**
   * The certificate used by the local web server for SSL.
   */
  public Certificate getWebServerSSLCert() {
    CertHandle verRef = engine.getWebServerCertificate();
    return (verRef == null) ? null : new Certificate(verRef);
  }

  public void setWebServerSSLCert(Certificate val) throws TelteTixException {
    try {
      engine.setWebServerCertificate((val == null) ? null : val.getDelegate());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Enables or disables SSL on the local web server.
   */
  public boolean isWebServerSSLEnabled() {
    return engine.isWebServerSslEnabled();
  }

  public void setWebServerSSLEnabled(boolean WebServerSSLEnabled) throws TelteTixException {
    try {
      engine.setWebServerSslEnabled(WebServerSSLEnabled);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Goes through the license gate and then hands the cookie name and value to the engine's
   * setCookie.
   */
  public void addCookie(String Name, String Value) throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      engine.setCookie(Name, Value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Passes the configuration string to the engine untouched and returns the engine's answer;
   * nothing is parsed here.
   */
  public String config(String ConfigurationString) throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      return engine.getConfigProperty(ConfigurationString);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Processes events from the internal message queue.
   */
  public void doEvents() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // doEvents is carried out by the engine's pause call once the license gate has passed.
      engine.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Performs the authorization and returns the result.
   */
  public String getAuthorization() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // Returns the string produced by the engine's obtainAuthorization; engine failures come back
      // as TelteTixException.
      return engine.obtainAuthorization();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Builds an authorization URL and returns it.
   */
  public String getAuthorizationURL() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // Only builds the URL through the engine's buildAuthorizationUrl and returns it, while
      // getAuthorization calls obtainAuthorization instead.
      return engine.buildAuthorizationUrl();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Interrupts the current method.
   */
  public void interrupt() throws TelteTixException {
    try {
      // Interrupting is license-gated too, so on an instance that has not yet passed the check, a
      // rejected key makes interrupt throw before the engine is reached.
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      engine.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Resets the class to its initial state.
   */
  public void reset() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // reset is delegated to the engine; the license flag and the runtime key in this object are
      // not touched by it.
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Starts the local web server.
   */
  public void startWebServer() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      // Starting and stopping the local web server are both engine calls behind the same license
      // gate; the port and SSL settings are whatever the property setters last stored.
      engine.startWebServer();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Stops the local web server.
   */
  public void stopWebServer() throws TelteTixException {
    try {
      if (!evaluationNoticeShown) {
        checkLicense();
        evaluationNoticeShown = true;
      }
      engine.stopWebServer();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  /**
   * Does nothing when the engine is null; engine errors are rethrown as TelteTixException,
   * including when called from finalize().
   */
  public void dispose() throws TelteTixException {
    try {
      // The engine field is not set to null after close, so calling dispose twice, for example
      // explicitly and then from finalize, calls close twice.
      if (engine != null) engine.close();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Called by the engine, which received this object as its listener; with no listener registered,
   * the event is dropped. A Throwable from the handler is wrapped in a ProtocolException with code
   * -1, reported through the listener's error handler and then stored in the engine with setError.
   * If that error handler throws as well, the Throwable leaves this method and setError is not
   * reached.
   */
  @Override
  public void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      OauthConnectedEvent e = new OauthConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * Carries the connection event text along with the status code and description, and follows the
   * same handler-failure path as fireConnected.
   */
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      OauthConnectionStatusEvent e = new OauthConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      OauthDisconnectedEvent e = new OauthDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * The direction value is passed through unchanged; its meaning comes from the engine.
   */
  @Override
  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      OauthEndTransferEvent e = new OauthEndTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * Unlike the other fire methods, a failing error handler is not reported through error again,
   * which would call the same failing handler; the wrapped exception goes straight to setError.
   */
  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      OauthErrorEvent e = new OauthErrorEvent(this);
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
  public void fireHeader(String field, String value) {
    if (eventListener != null) {
      OauthHeaderEvent e = new OauthHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        eventListener.header(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * URL and command arrive as one-element arrays so the handler can change them. Element 0 is
   * copied into the event, and once the handler returns, or its failure has been reported, the
   * event's values are written back. For example, if the handler replaces e.URL with another
   * string, the engine finds that string in URL[0].
   */
  @Override
  public void fireLaunchBrowser(String[] URL, String[] command) {
    if (eventListener != null) {
      OauthLaunchBrowserEvent e = new OauthLaunchBrowserEvent(this);
      e.URL = URL[0];
      e.command = command[0];
      try {
        eventListener.launchBrowser(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the LaunchBrowser event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
      URL[0] = e.URL;
      command[0] = e.command;
    }
  }

  @Override
  public void fireLog(int logLevel, String message, String logType) {
    if (eventListener != null) {
      OauthLogEvent e = new OauthLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        eventListener.log(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * accept is an in/out one-element array. If it arrives as true and the handler sets e.accept to
   * false, accept[0] is false when the engine reads it back.
   */
  @Override
  public void fireRedirect(String location, boolean[] accept) {
    if (eventListener != null) {
      OauthRedirectEvent e = new OauthRedirectEvent(this);
      e.location = location;
      e.accept = accept[0];
      try {
        eventListener.redirect(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
      accept[0] = e.accept;
    }
  }

  /**
   * responseHeaders and responseBody are in/out one-element arrays: the handler sees the engine's
   * values in the event, and whatever it leaves there is written back. URLPath and queryString are
   * input only.
   */
  @Override
  public void fireReturnURL(String URLPath, String queryString, String[] responseHeaders, String[] responseBody) {
    if (eventListener != null) {
      OauthReturnURLEvent e = new OauthReturnURLEvent(this);
      e.URLPath = URLPath;
      e.queryString = queryString;
      e.responseHeaders = responseHeaders[0];
      e.responseBody = responseBody[0];
      try {
        eventListener.returnURL(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the ReturnURL event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
      responseHeaders[0] = e.responseHeaders;
      responseBody[0] = e.responseBody;
    }
  }

  /**
   * Informational only: the six cookie fields are copied into the event, and nothing is written
   * back to the engine.
   */
  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (eventListener != null) {
      OauthSetCookieEvent e = new OauthSetCookieEvent(this);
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
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * The handler's accept decision returns to the engine through the one-element array, as in
   * fireRedirect. certEncoded is the engine's own array reference, not a copy.
   */
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      OauthSSLServerAuthenticationEvent e = new OauthSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
      accept[0] = e.accept;
    }
  }

  /**
   * Passes only the status message and writes nothing back.
   */
  @Override
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      OauthSSLStatusEvent e = new OauthSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      OauthStartTransferEvent e = new OauthStartTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  @Override
  public void fireStatus(String httpVersion, int statusCode, String description) {
    if (eventListener != null) {
      OauthStatusEvent e = new OauthStatusEvent(this);
      e.HTTPVersion = httpVersion;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.status(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Status event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * text is the same array reference the engine passed, not a copy; bytesTransferred and
   * percentDone are copied as plain values.
   */
  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    if (eventListener != null) {
      OauthTransferEvent e = new OauthTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      e.text = text;
      try {
        eventListener.transfer(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
        {
          OauthErrorEvent errorEvent = new OauthErrorEvent(this);
          errorEvent.errorCode = ex.getErrorCode();
          errorEvent.description = ex.getMessage();
          eventListener.error(errorEvent);
        }
        engine.setError(ex);
      }
    }
  }

  /**
   * Holds a single listener: adding one replaces any earlier listener instead of chaining, and the
   * declared TooManyListenersException is not thrown here.
   */
  public synchronized void addOauthEventListener(OauthEventListener listener) throws java.util.TooManyListenersException {
    eventListener = listener;
  }

  /**
   * Leaves no listener registered, after which every fire method drops its events.
   */
  public synchronized void removeOauthEventListener(OauthEventListener listener) {
    eventListener = null;
  }

}
