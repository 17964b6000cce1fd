/*
 * Exposes a paging client as a bean-style component whose getters and setters forward to one
 * SnppClient engine, rethrowing the engine's ProtocolException wrapped in TelteTixException. The
 * action methods (config, connect, disconnect, doEvents, interrupt, reset, send) first run a
 * runtime license check, which may show a blocking dialog when a Context was supplied, and only
 * then call the engine. The engine calls back into this object through ConnectionListener, and
 * each callback becomes an event object for the single registered SnppEventListener. Exceptions
 * thrown by that listener are reported to its error handler and stored on the engine rather than
 * propagating into it.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.ConnectionListener;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.SnppClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/*
 * Sends pages to an SNPP server.
 *
 * <UL>
 * <LI><b>Send Pages</b> - To send a page set the PagerId and Message properties and call the Send method.</LI>
 * <LI><b>SSL Implicit, SSL Explicit</b> - Secure connections through implicit or explicit SSL.</LI>
 * <LI><b>Firewall Support</b> - The connection can be made through a firewall.</LI>
 * </UL>
 */

public class Snpp implements ConnectionListener, Serializable  {

  /**
   * Values accepted by setSSLStartMode and returned by getSSLStartMode; the constructor starts
   * every instance at sslNone.
   */
  public static final int sslAutomatic                          = 0;
  public static final int sslImplicit                           = 1;
  public static final int sslExplicit                           = 2;
  public static final int sslNone                               = 3;

  /**
   * Either argument may be null. A null Context means a failed license check throws instead of
   * showing a dialog, and a null license makes checkLicense validate a null key unless
   * setRuntimeLicense or getRuntimeLicense fills it first.
   */
  public Snpp (Context c, String sPlatformLicense){
    licenseKey = sPlatformLicense;
    context = c;
    engine = null;
    try
    {
      // The instance is passed twice, as the engine's owner and as its ConnectionListener, so
      // engine callbacks arrive at the fire methods below.
      engine = new SnppClient(this, this);
      // The engine's disabled flag is raised for the duration of the default setup below and
      // lowered again at the end of the constructor.
      engine.disabled = true;
      // Fallback mode is only touched for reusable engines, and is turned on exactly when the
      // constructing thread already has a Looper.
      if(engine.isReusable()) engine.setFallbackMode(Looper.myLooper() == null ? false : true);
      // Defaults: empty strings for the caller, message, pager and server fields, and a timeout of
      // 60.
      engine.setCallerId("");
      engine.setMessage("");
      engine.setPagerId("");
      engine.setServerName("");
      // A new component starts without SSL.
      engine.setSslMode(sslNone);
      engine.setTimeout(60);
    }
    catch (ProtocolException e){}
    engine.disabled = false;
  }

  public Snpp (){ this(null, null); }
  public Snpp (Context c){ this(c, null); }
  public Snpp (String sPlatformLicense){ this(null, sPlatformLicense); }

  public String getAbout(){ return AboutPropertyEditor.getAboutText(); }
  public void setAbout(String value){ }

  public String getCallerId(){
    return engine.getCallerId();
  }
  public void setCallerId(String value) throws TelteTixException{
    try{
      engine.setCallerId(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /**
   * Write-only property with no getter: the value is handed to the engine as a command to send
   * rather than stored here.
   */
  public void setCommand(String value) throws TelteTixException{
    try{
      engine.sendPendingCommand(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public boolean isConnected(){
    return engine.isConnected();
  }
  /**
   * Passes the flag to the engine's doConnect, so assigning true or false drives a connection
   * change instead of recording a value.
   */
  public void setConnected(boolean value) throws TelteTixException{
    try{
      engine.doConnect(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /**
   * Each call wraps the engine's current settings in a new Firewall object, so two calls return
   * distinct wrappers; null settings give null.
   */
  public Firewall getFirewall(){
    FirewallSettings jcore = engine.getFirewallSettings();
    return jcore == null ? null : new Firewall(jcore);
  }
  /**
   * A null value clears the engine's settings; otherwise the wrapped core object is passed
   * through.
   */
  public void setFirewall(Firewall value) throws TelteTixException{
    try{
      engine.setFirewallSettings(value == null?null:value.getCore());
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public boolean isIdle(){
    return engine.isIdle();
  }

  public String getLastReply(){
    return engine.getResponse();
  }

  public String getLocalHost(){
    return engine.getLocalHost();
  }
  public void setLocalHost(String value) throws TelteTixException{
    try{
      engine.setLocalHost(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public String getMessage(){
    return engine.getMessage();
  }
  public void setMessage(String value) throws TelteTixException{
    try{
      engine.setMessage(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public String getPagerId(){
    return engine.getPagerId();
  }
  public void setPagerId(String value) throws TelteTixException{
    try{
      engine.setPagerId(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public String getServerName(){
    return engine.getServerName();
  }
  public void setServerName(String value) throws TelteTixException{
    try{
      engine.setServerName(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public int getServerPort(){
    return engine.getPort();
  }
  public void setServerPort(int value) throws TelteTixException{
    try{
      engine.setPort(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /**
   * The certificate getters share one pattern: a new Certificate wrapper per call, or null when
   * the engine holds none.
   */
  public Certificate getSSLAcceptServerCert(){
    CertHandle jcore = engine.getAcceptServerCert();
    return jcore == null ? null : new Certificate(jcore);
  }
  public void setSSLAcceptServerCert(Certificate value) throws TelteTixException{
    try{
      engine.setAcceptServerCert(value == null ? null : value.getDelegate());
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public Certificate getSSLCert(){
    CertHandle jcore = engine.getSslCertificate();
    return jcore == null ? null : new Certificate(jcore);
  }
  public void setSSLCert(Certificate value) throws TelteTixException{
    try{
      engine.setSslCertificate(value == null ? null : value.getDelegate());
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public boolean isSSLEnabled(){
    return engine.isSslEnabled();
  }
  public void setSSLEnabled(boolean value) throws TelteTixException{
    try{
      engine.setSslEnabled(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /**
   * Read-only: reports the certificate presented by the server, with no matching setter.
   */
  public Certificate getSSLServerCert(){
    CertHandle jcore = engine.getServerCertificate();
    return jcore == null ? null : new Certificate(jcore);
  }

  public int getSSLStartMode(){
    return engine.getSslMode();
  }
  public void setSSLStartMode(int value) throws TelteTixException{
    try{
      engine.setSslMode(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  public int getTimeout(){
    return engine.getTimeout();
  }
  public void setTimeout(int value) throws TelteTixException{
    try{
      engine.setTimeout(value);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /**
   * Per-instance state. eventListener and pendingText are transient, so a deserialized instance
   * has no listener until one is added again.
   */
  private transient String pendingText = null;
  private SnppClient engine = null;
  private transient SnppEventListener eventListener = null;
  private String licenseKey = null;
  /**
   * Set once a license check passes or the evaluation dialog is shown; while false, every action
   * method repeats the check.
   */
  private boolean evaluationShown = false;
  private Context context;

  /**
   * Returns a stored non-empty key as is; otherwise asks LicenseManager for a machine key, caches
   * it in licenseKey, and falls back to an empty string when the lookup fails or yields null.
   */
  public String getRuntimeLicense(){
    if(licenseKey != null && licenseKey.length()>0) return licenseKey;
    try{ licenseKey = LicenseManager.checkMachineKey(32, Snpp.class, new int[1]); }
    catch(Exception ex) { }
    return licenseKey == null ? "" : licenseKey;
  }

  /**
   * Null or empty input leaves the stored key unchanged, while the single string "-" clears it, so
   * the next getRuntimeLicense call queries the machine key again.
   */
  public void setRuntimeLicense(String value){
    if(value != null && value.length()>0) licenseKey = value;
    if("-".equals(value)) licenseKey = null;
  }

  /**
   * Context is cleared in the finally block, so the dialog can appear at most once per instance:
   * after the first check, whatever its outcome, any later failed check rethrows.
   */
  private void checkLicense(){
    try{
      LicenseManager.checkRuntimeKey(32, Snpp.class, licenseKey);
    }
    catch (RuntimeException e){
      Log.e("TelteTix 2020", e.getMessage());
      if(context != null){
        // Failures whose message contains either code marker are rethrown even with a Context;
        // only the other failures fall through to the evaluation dialog.
        if(e.getMessage().contains("code: N") ||
           e.getMessage().contains("code: O")) throw e;
        String sEvalMessage =
          "TelteTix 2020 (Snpp component).\r\n" +
          "This application uses an evaluation version of the component. " +
          "You may test it for a period of 30 days as specified in the Licensing " +
          "Agreement.  Further use requires a license.  For more information, " +
          "please visit www.vendor.example.";
        // Once the dialog has been shown the failure is swallowed, and the calling action goes on
        // to run its engine operation.
        showEvaluationDialog(sEvalMessage);
        evaluationShown = true;
      }
      else throw e;
    }
    finally{
      context = null;
    }
  }

  /**
   * On a thread with no Looper it creates one, posts the dialog onto it and blocks in Looper.loop
   * until OK is pressed; on a thread that already has one it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(final String message){
    // Without a looper on this thread, run one until the dialog is dismissed.
    Looper looper = Looper.myLooper();
    final boolean quitLooper = (looper == null);
    if(quitLooper) Looper.prepare();

    final AlertDialog.Builder builder= new AlertDialog.Builder(context);
    // Created after Looper.prepare, so the handler binds to this thread's queue, the one that
    // Looper.loop below drains.
    final Handler handler = new Handler();
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(quitLooper){
          // The quit is posted rather than called directly, so it runs as a later message after
          // the click handling has returned.
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };

    // Not cancelable, so the OK button is the only way out; with a private looper that press is
    // also what ends Looper.loop.
    builder.setMessage(message)
           .setCancelable(false)
           .setPositiveButton("OK",listener);

    if(quitLooper)
    {
      // Showing is posted rather than done directly, so it happens inside the loop started right
      // after.
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    }
    else builder.show();
  }

  /*
   * Sets or retrieves a configuration setting.
   */
  public String config(String configurationString) throws TelteTixException{
    try{
      // Repeated in every action method below: the check runs until one call completes it. If
      // checkLicense throws, the flag stays false and the next call checks again; that
      // RuntimeException is not caught by the ProtocolException handler, so it reaches the caller
      // unwrapped.
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      return engine.getConfigProperty(configurationString);
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Connects to the server.
   */
  public void connect() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.connect();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Disconnects from the server.
   */
  public void disconnect() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.disconnect();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Processes events from the internal message queue.
   */
  public void doEvents() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      // doEvents maps to the engine's pause call.
      engine.pause();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Interrupts the current method.
   */
  public void interrupt() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.interrupt();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Resets the component.
   */
  public void reset() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.reset();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Sends a message.
   */
  public void send() throws TelteTixException{
    try{
      if(!this.evaluationShown){
        checkLicense();
        evaluationShown = true;
      }
      engine.send();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  /*
   * Disposes of this component.
   */
  public void dispose() throws TelteTixException{
    try{
      // The null check lets dispose run even when no engine exists; finalize also calls it, so it
      // may run after an explicit dispose.
      if (engine != null) engine.closeOnce();
    }catch (ProtocolException e){ throw new TelteTixException(e); }
  }

  @Override
  protected void finalize() throws Throwable{
    try{ dispose(); }
    finally{ super.finalize(); }
  }


  /**
   * With no listener registered the callback does nothing. A throwing handler is wrapped in a
   * ProtocolException with error code -1, reported to the listener's error handler, then stored
   * via engine.setError; firePITrail, fireSSLServerAuthentication and fireSSLStatus follow the
   * same steps.
   */
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      SnppConnectionStatusEvent e = new SnppConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch (Throwable t) {
        ProtocolException jite = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage() );
        SnppErrorEvent evt = new SnppErrorEvent(this);
        evt.errorCode = jite.getErrorCode();
        evt.description = jite.getMessage();
        eventListener.error(evt);
        engine.setError(jite);
      }
    }
  }


  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      SnppErrorEvent e = new SnppErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch (Throwable t) {
        // A failure inside the error handler itself is only stored on the engine and not sent to
        // error again, which would call the same failing handler.
        ProtocolException jite = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage() );
        engine.setError(jite);
      }
    }
  }


  @Override
  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      SnppPITrailEvent e = new SnppPITrailEvent(this);
      e.direction = direction;
      e.message = message;
      try {
        eventListener.PITrail(e);
      } catch (Throwable t) {
        ProtocolException jite = new ProtocolException(t, -1, "An unhandled error occurred in the PITrail event handler: " + t.getMessage() );
        SnppErrorEvent evt = new SnppErrorEvent(this);
        evt.errorCode = jite.getErrorCode();
        evt.description = jite.getMessage();
        eventListener.error(evt);
        engine.setError(jite);
      }
    }
  }


  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      SnppSSLServerAuthenticationEvent e = new SnppSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // accept is a one-element array used as an in/out parameter: the engine's current choice
      // seeds the event, and the handler's choice is copied back after the call.
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch (Throwable t) {
        ProtocolException jite = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage() );
        SnppErrorEvent evt = new SnppErrorEvent(this);
        evt.errorCode = jite.getErrorCode();
        evt.description = jite.getMessage();
        eventListener.error(evt);
        engine.setError(jite);
      }
      // Runs even when the handler threw, so the engine receives whatever accept held at that
      // point, for example the seeded value if the handler failed before changing it.
      accept[0] = e.accept;
    }
  }


  @Override
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      SnppSSLStatusEvent e = new SnppSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } catch (Throwable t) {
        ProtocolException jite = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage() );
        SnppErrorEvent evt = new SnppErrorEvent(this);
        evt.errorCode = jite.getErrorCode();
        evt.description = jite.getMessage();
        eventListener.error(evt);
        engine.setError(jite);
      }
    }
  }


  /**
   * Only one listener is kept: adding replaces any earlier one, and removing clears it whatever
   * argument is passed.
   */
  synchronized public void addSnppEventListener(SnppEventListener listener) throws TooManyListenersException{
    this.eventListener = listener;
  }
  synchronized public void removeSnppEventListener(SnppEventListener listener){
    this.eventListener = null;
  }


}
