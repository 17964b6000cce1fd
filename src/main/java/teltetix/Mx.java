/*
 * Presents an MX record resolver engine through a wrapper: property setters forward to the engine
 * and turn ProtocolException into TelteTixException. The config, doEvents, interrupt, reset and
 * resolve operations run a license check while no earlier check on the instance has passed or
 * fallen back to evaluation mode. Queries start with resolve. fireResponse packs the response
 * details into an MxResponseEvent for the single registered listener, and fireError forwards error
 * codes the same way. The evaluated flag gates the check, and context is used only for the
 * evaluation dialog and cleared after the first check.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.MxResolver;
import QuabeTix.ResponseListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps an MxResolver engine; each public operation checks the license once per instance, then
 * delegates and rethrows engine errors as TelteTixException.
 */
public class Mx implements ResponseListener, Serializable {
  private transient String pendingText;
  private MxResolver engine = null;
  /**
   * Transient single listener slot; null after deserialization, so events are dropped until a
   * listener is added.
   */
  private transient MxEventListener listener = null;
  private String runtimeLicense = null;
  /**
   * False until a check passes or falls back to evaluation mode; stays false when the check
   * throws, so the next guarded call checks again.
   */
  private boolean evaluated = false;
  /**
   * Only needed for the evaluation dialog; checkLicense clears it, so a dialog can appear at most
   * once per instance.
   */
  private Context context;

  public String getAbout()
  {
      return AboutPropertyEditor.getAboutText();
  }

  public void setAbout(String about){}

  /**
   * Every other constructor passes null for the missing context or key; without a context, a
   * failed license check throws instead of showing a dialog.
   */
  public Mx(Context ctx, String key){
    pendingText = null;
    engine = null;
    runtimeLicense = null;
    evaluated = false;
    context = null;
    runtimeLicense = key;
    context = ctx;

    try{
       engine = new MxResolver(this,this);
       // Defaults are applied with the disabled flag raised. The flag is lowered after the try
       // block even when a setter throws, and a swallowed ProtocolException skips the remaining
       // defaults.
       engine.disabled = true;
       // Fallback mode is on only for a reusable engine built on a thread that has a Looper.
       if(engine.isReusable()) {
        engine.setFallbackMode(Looper.myLooper() != null);
       }
       // The timeout starts at 60 in the engine's units and can be changed later through
       // setTimeout.
       engine.setTimeout(60);
    }catch(ProtocolException e){}
    engine.disabled = false;
  }

  public Mx(){
    this(null,null);
  }

  public Mx(Context ctx){
    this(ctx,null);
  }

  public Mx(String key){
    this(null,key);
  }

  public int getDNSPort() {
    return engine.getDNSPort();
  }

  public void setDNSPort(int value) throws TelteTixException {
    try {
      engine.setDNSPort(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public String getDNSServer() {
    return engine.getServer();
  }

  public void setDNSServer(String value) throws TelteTixException {
    try {
      engine.setServer(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String value) throws TelteTixException {
    try {
      engine.setLocalHost(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public String getMailServer() {
    return engine.getMailServer();
  }

  public int getRequestId() {
    return engine.getRequestId();
  }

  public void setRequestId(int value) throws TelteTixException {
    try {
      engine.setRequestId(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  public String getStatus() {
    return engine.getStatus();
  }

  public int getTimeout() {
    return engine.getTimeout();
  }

  public void setTimeout(int value) throws TelteTixException {
    try {
      engine.setTimeout(value);
    } catch(ProtocolException kse) {
        throw new TelteTixException(kse);
    }
  }

  

  /**
   * Returns a non-empty stored key. Otherwise it queries the license manager, caches a non-null
   * answer and returns the empty string when there is none. Lookup exceptions are swallowed.
   */
  public String getRuntimeLicense() {
    if(runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }
    int[] platform = new int[1];
    try {
      runtimeLicense = LicenseManager.checkMachineKey(29, Mx.class, platform);
    } catch(Exception e) {
      // Ignored; the license stays unset.
    }

    if(runtimeLicense == null) {
      return "";
    }

    return runtimeLicense;
  }

  /**
   * "-" clears the key: it is stored and then reset to null. Null or empty input leaves the key
   * unchanged.
   */
  public void setRuntimeLicense(String key) {
    if(key != null && key.length() > 0) {
      runtimeLicense = key;
    }
    if("-".equals(key)) {
      runtimeLicense = null;
    }
  }

  /**
   * On failure, it logs the exception and rethrows it when context is null or the message holds
   * either code marker. Otherwise it shows the evaluation dialog and marks the instance evaluated.
   * Clearing context in finally means that after a rethrow, the next guarded call rethrows any
   * failure without a dialog.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(29, Mx.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      if (context == null)
        throw e;
      if(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }

      String message = "TelteTix 2020 (Mx component).\r\n";
      message += "This application uses an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.vendor.example.";
      showEvaluationDialog(message);
      evaluated = true;
    } finally {
      context = null;
    }
  }

  /**
   * Blocks a caller whose thread has no Looper: it prepares one, posts the show and loops until
   * the OK click posts quit. A thread with a Looper only shows the dialog and returns.
   */
  private void showEvaluationDialog(final String message) {
    final boolean quitWhenDone = Looper.myLooper() == null;
    if (quitWhenDone)
      Looper.prepare();
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final Handler handler = new Handler();
    final DialogInterface.OnClickListener clickListener = 
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (quitWhenDone) {
            handler.post(new Runnable() {
              public void run() {
                Looper.myLooper().quit();
              }
            });
          }
        }
      };
    builder.setMessage(message)
      .setCancelable(false)
      .setPositiveButton("OK", clickListener);
    if (quitWhenDone) {
      handler.post(new Runnable() {
        public void run() {
          builder.show();
        }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }


/**
 * A non-String property value would throw ClassCastException here. As in every guarded operation,
 * a RuntimeException from the license check is not wrapped; only ProtocolException is converted.
 */
public String config(String configurationString) 
    throws TelteTixException {
    try{

    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }return (String)
        engine.getConfigProperty(configurationString);
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }
  }


  public void doEvents() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.pause();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void interrupt() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.interrupt();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  public void reset() throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.dispose();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  /**
   * Returns nothing itself; any result has to come back through the listener or the engine's
   * properties.
   */
  public void resolve(String domain) throws TelteTixException{
    try{
    if(!evaluated) {
      checkLicense();
      evaluated = true;
    }
    engine.sendQuery(domain);
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }


  /**
   * Runs no license check and does nothing when engine is null.
   */
  public void dispose() throws TelteTixException{
    try{
        if(engine != null) engine.closeOnce();
    }catch(ProtocolException e){
        throw new TelteTixException(e);
    }

  }

  /**
   * Finalization calls dispose; super.finalize still runs if dispose throws.
   */
  protected void finalize() throws Throwable {
    try {
      dispose();
      
    } finally {
      super.finalize();
    }
  }

  /**
   * A throwing error handler is not dispatched to itself again. Its Throwable is wrapped with code
   * -1 and stored on the engine instead.
   */
  public void fireError(int errorCode, String message){
    if (listener != null) {
      MxErrorEvent event = new MxErrorEvent(this);
      event.errorCode = errorCode;
      event.description = message;
      try {
        listener.error(event);
      } catch (Throwable t) {
        ProtocolException e = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " +
           t.getMessage());
        engine.setErrorFrom(e);
      }
    }
  }


  /**
   * Copies all eight response values into a new event. If the response handler throws, an error
   * event built from the wrapping ProtocolException goes to the listener's error method, and the
   * exception is stored on the engine.
   */
  public void fireResponse(int requestId, String domain, String mailServer, int precedence, int timeToLive, int statusCode, String description, boolean authoritative){
    if (listener != null) {
      MxResponseEvent event = new MxResponseEvent(this);
      event.requestId = requestId;
      event.domain = domain;
      event.mailServer = mailServer;
      event.precedence = precedence;
      event.timeToLive = timeToLive;
      event.statusCode = statusCode;
      event.description = description;
      event.authoritative = authoritative;
      try {
        listener.response(event);
      } catch (Throwable t) {
        ProtocolException e = new ProtocolException(t, -1, "An unhandled error occurred in the Response event handler: " +
           t.getMessage());
        MxErrorEvent err = new MxErrorEvent(this);
        err.errorCode = e.getErrorCode();
        err.description = e.getMessage();
        listener.error(err);
        engine.setErrorFrom(e);
      }
    }
  }


  /**
   * Holds one listener only: adding replaces any previous one.
   */
  public synchronized void addMxEventListener(MxEventListener listener) throws TooManyListenersException {
    this.listener = listener;
  }

  public synchronized void removeMxEventListener(MxEventListener listener) {
    this.listener = null;
  }



}
