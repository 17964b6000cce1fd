/*
 * Wraps a FileTransfer engine as a component that exposes the engine's settings as properties,
 * forwards file and control operations to it, and passes its callbacks to one listener. The
 * constructor loads default settings into the engine. Each getter reads from the engine, and each
 * setter writes to it and turns a ProtocolException into a TelteTixException. The first operation
 * call runs the runtime license check, which may block while an evaluation dialog is shown. The
 * engine calls back through the ChannelEvents methods, which build event objects for the listener
 * and send any listener failure back to the engine as an error.
 */
package teltetix;

import QuabeTix.ChannelEvents;
import QuabeTix.FileTransfer;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;

/**
 * The tag and eventListener fields are transient, so a deserialized instance has no listener, and
 * each fire method returns at once until one is added again.
 */
public class Rcp implements ChannelEvents, java.io.Serializable {
  /**
   * These are the values for the protocol property, and setProtocol passes them straight through
   * to the engine.
   */
  public final static int protRexec = 0;
  public final static int protRshell = 1;

  private transient String tag = null;
  private FileTransfer engine;
  /**
   * This holds a single listener: add replaces it and remove clears it.
   */
  private transient RcpEventListener eventListener = null;

  /**
   * verifyRuntimeKey checks this key; when it is null or empty, getRuntimeLicense asks
   * LicenseManager for a machine key instead.
   */
  private String runtimeLicense = null;
  /**
   * The context is needed only to build the evaluation dialog; verifyRuntimeKey clears it after
   * its first run, so a later failed check rethrows instead of showing a dialog.
   */
  private android.content.Context context = null;
  /**
   * This becomes true once the license check returns normally; until then every operation method
   * runs the check before calling the engine.
   */
  private boolean evaluationNotified = false;


  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  
  public void setAbout(String value) {
    // Do nothing
  }

  public Rcp() { this((android.content.Context) null, (String) null); }
  public Rcp(android.content.Context ctx) { this(ctx, (String) null); }
  public Rcp(String runtimeKey) { this((android.content.Context) null, runtimeKey); }
  /**
   * If any default setter throws a ProtocolException, the remaining defaults are skipped, yet
   * disabled is still reset to false because that assignment comes after the catch.
   */
  public Rcp(android.content.Context ctx, String runtimeKey) {
    runtimeLicense = runtimeKey;
    context = ctx;
        try {
      engine = new FileTransfer(this, this);
      // The engine stays disabled while the defaults are applied and is enabled again once the try
      // block ends.
      engine.disabled = true;
      if (engine.isReusable()) {
        boolean fallback = false;
        // Fallback mode is turned on only when the engine is reusable and the constructing thread
        // already has a Looper, as the Android main thread does.
        if (android.os.Looper.myLooper() != null) fallback = true;
        engine.setFallbackMode(fallback);
      }
      // The defaults are mode 0600; empty local file, password, remote path, host and user;
      // protRexec; and a timeout of 60.
      engine.setPermissions("0600");
      engine.setLocalFile("");
      engine.setRemotePassword("");
      engine.setProtocol(protRexec);
      engine.setRemotePath("");
      engine.setRemoteHost("");
      engine.setTimeout(60);
      engine.setRemoteUser("");
    } catch (ProtocolException e) {

    }
    engine.disabled = false;
  }

  // props

  public String getFileMode() {
    return engine.getPermissions();
  }
  /**
   * Any ProtocolException from the engine is rethrown as TelteTixException, as in every setter
   * below.
   */
  public void setFileMode(String val) throws TelteTixException {
    try {
      engine.setPermissions(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public Firewall getFirewall() {
    // Each call builds a new Firewall wrapper around the engine's settings, and null engine
    // settings give null.
    FirewallSettings fs = engine.getFirewallSettings();
    return fs != null ? new Firewall(fs) : null;
  }
  public void setFirewall(Firewall f) throws TelteTixException {
    try {
      // A null Firewall is passed to the engine as null rather than unwrapped.
      engine.setFirewallSettings(f != null ? f.getCore() : null);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }

  public String getLocalFile() {
    return engine.getLocalFile();
  }
  public void setLocalFile(String val) throws TelteTixException {
    try {
      engine.setLocalFile(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String val) throws TelteTixException {
    try {
      engine.setLocalHost(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getLocalPort() {
    return engine.getLocalPort();
  }
  public void setLocalPort(int val) throws TelteTixException {
    try {
      engine.setLocalPort(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getPassword() {
    return engine.getRemotePassword();
  }
  public void setPassword(String val) throws TelteTixException {
    try {
      engine.setRemotePassword(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getProtocol() {
    return engine.getProtocol();
  }
  /**
   * The constructor passes 0, which equals protRexec.
   */
  public void setProtocol(int val) throws TelteTixException {
    try {
      engine.setProtocol(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getRemoteFile() {
    return engine.getRemotePath();
  }
  public void setRemoteFile(String val) throws TelteTixException {
    try {
      engine.setRemotePath(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getRemoteHost() {
    return engine.getRemoteHost();
  }
  public void setRemoteHost(String val) throws TelteTixException {
    try {
      engine.setRemoteHost(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getRemotePort() {
    return engine.getRemotePort();
  }
  public void setRemotePort(int val) throws TelteTixException {
    try {
      engine.setRemotePort(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int val) throws TelteTixException {
    try {
      engine.setTimeout(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getUser() {
    return engine.getRemoteUser();
  }
  public void setUser(String val) throws TelteTixException {
    try {
      engine.setRemoteUser(val);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getRuntimeLicense() { 
    // When the key is null or empty, LicenseManager is asked for a machine key; any exception is
    // swallowed, so the key stays null and the method returns an empty string.
    if (runtimeLicense == null || runtimeLicense.length() <= 0) { 
      try {
        // This one-element array is only an output slot for the call, and its value is never read
        // here.
        int[] i_ref = new int[1];
        runtimeLicense = QuabeTix.LicenseManager.checkMachineKey(45, Rcp.class, i_ref);
      } catch (Exception e) {}
    } 
    return runtimeLicense == null ? "" : runtimeLicense; 
  }
  /**
   * A non-empty value replaces the key, while an empty one leaves it unchanged. For "-", the value
   * is first stored and then the equals check sets the key to null, so the next getRuntimeLicense
   * looks up a machine key again.
   */
  public void setRuntimeLicense(String value) {
    if (value != null && value.length() > 0) { 
      runtimeLicense = value;
    } 
    if (value.equals("-")) {
      runtimeLicense = null;
    } 
  }

  /**
   * This checks runtimeLicense with LicenseManager. A failure is rethrown when no context is set
   * or when its message contains either listed code; otherwise the evaluation dialog is shown and
   * evaluationNotified is set. The finally block always nulls context, so only the first call can
   * show the dialog.
   */
  private void verifyRuntimeKey() {
    try {
      LicenseManager.checkRuntimeKey(45, Rcp.class, runtimeLicense);
    } catch (RuntimeException e) {
      // The failure is logged before the decision, so it reaches the Android log even when it is
      // rethrown.
      android.util.Log.e("TelteTix 2020", e.getMessage());
      if (context == null) {
        throw e;
      }
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }
      String productType = "TelteTix 2020 (Rcp component).\r\n";
      String evalMsg = productType + "This application uses an evaluation version of the component. ";
      evalMsg += "You may test it for a period of 30 days as specified in the Licensing ";
      evalMsg += "Agreement.  Further use requires a license.  For more information, ";
      // showEvaluationMessage still reads context here; the finally block nulls it only after this
      // call returns.
      showEvaluationMessage(evalMsg + "please visit www.vendor.example.");
      evaluationNotified = true;
      return;
    }finally {
      context = null;
    }
  }

  /**
   * This shows msg in a dialog that cannot be cancelled. On a thread without a Looper, it prepares
   * one, posts the show and runs the loop, so the call blocks until OK posts a quit. On a thread
   * with a Looper, it shows the dialog and returns at once.
   */
  private void showEvaluationMessage(String msg) {
    boolean innerLooper = false;//flag to indicate if this method created a Looper
    if (android.os.Looper.myLooper() == null) {
        innerLooper = true;
    }
    if (innerLooper) {
        android.os.Looper.prepare();
    }
    final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
    // The handler is created after prepare so that it binds to this thread's Looper, which lets
    // the click listener post the quit through it.
    final android.os.Handler handler = new android.os.Handler();
    final boolean quitLooper = innerLooper;//create a final helper variable for inner class'

    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
        public void onClick(android.content.DialogInterface dialog,
              @SuppressWarnings("unused") int id) {
            dialog.dismiss();
            if (quitLooper) {
              handler.post(new Runnable() {
                  public void run() {
                      // This runs on the thread that prepared the Looper, so quit ends that
                      // thread's Looper.loop call.
                      android.os.Looper.myLooper().quit();
                  }
              });
            }
        }
    };
    alert.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("OK", listener);

    if (innerLooper) {
      //Posts showing the dialog to this thread's handler.
      //Begins the looper which starts the queue of events to process the above post.
      //Upon clicking the positive button the looper quits and flow of control returns
      //to the code after android.os.Looper.loop();
      handler.post(new Runnable() {
          public void run() {
              alert.show();
          }
      });
      android.os.Looper.loop();
      android.util.Log.d("SSL","Out of looper!");
    } else {
      alert.show();
    }
  }

  // methods

  public String config(String configurationString) throws TelteTixException {
    try {
      // The check runs once per instance. If verifyRuntimeKey throws, the flag stays false and the
      // next call checks again; by then context is null, so a failure is rethrown. getFile,
      // putFile, doEvents, interrupt and reset follow the same pattern.
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      return engine.getConfigProperty(configurationString);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void doEvents() throws TelteTixException {
    try {
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      engine.pause();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void getFile() throws TelteTixException {
    try {
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      engine.getFile();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void interrupt() throws TelteTixException {
    try {
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      engine.interrupt();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void putFile() throws TelteTixException {
    try {
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      engine.putFile();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void reset() throws TelteTixException {
    try {
      if (!evaluationNotified) {
        verifyRuntimeKey();
        evaluationNotified = true;
      }
      engine.reset();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void dispose() throws TelteTixException {
    try {
      // engine is null when the FileTransfer constructor threw, and finalize can still reach this
      // method on that partly built object.
      if (engine != null)
        engine.closeOnce();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  protected void finalize() throws Throwable {
    try {
      // super.finalize runs in the finally block even when dispose throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  // events

  @Override
  public void fireConnected(int statusCode, String description) {
    // With no listener, whether none was added, it was removed or it was lost on deserialization,
    // nothing is built or sent.
    if (eventListener == null) return;

    RcpConnectedEvent ev = new RcpConnectedEvent(this);
    ev.statusCode = statusCode;
    ev.description = description;
    try {
      eventListener.connected(ev);
    } catch(Throwable e) {
      // A throwing handler is wrapped with code -1, reported to the same listener as an error
      // event, and then stored on the engine through setError. fireConnectionStatus,
      // fireDisconnected and fireProgress handle failures the same way.
      ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Connected event handler: "+e.getMessage());
      RcpErrorEvent er = new RcpErrorEvent(this);
      er.errorCode = pe.getErrorCode();
      er.description = pe.getMessage();
      eventListener.error(er);
      engine.setError(pe);
    }
  }
  @Override
  public void fireConnectionStatus(String connectionEvent,int statusCode,String description) {
    if (eventListener == null) return;

    RcpConnectionStatusEvent ev = new RcpConnectionStatusEvent(this);
    ev.connectionEvent = connectionEvent;
    ev.statusCode = statusCode;
    ev.description = description;
    try {
      eventListener.connectionStatus(ev);
    } catch(Throwable e) {
      ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the ConnectionStatus event handler: "+e.getMessage());
      RcpErrorEvent er = new RcpErrorEvent(this);
      er.errorCode = pe.getErrorCode();
      er.description = pe.getMessage();
      eventListener.error(er);
      engine.setError(pe);
    }
  }
  @Override
  public void fireDisconnected(int statusCode, String description) {
    if (eventListener == null) return;

    RcpDisconnectedEvent ev = new RcpDisconnectedEvent(this);
    ev.statusCode = statusCode;
    ev.description = description;
    try {
      eventListener.disconnected(ev);
    } catch(Throwable e) {
      ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Disconnected event handler: "+e.getMessage());
      RcpErrorEvent er = new RcpErrorEvent(this);
      er.errorCode = pe.getErrorCode();
      er.description = pe.getMessage();
      eventListener.error(er);
      engine.setError(pe);
    }
  }
  public void fireError(int errorCode, String description) {
    if (eventListener == null) return;

    RcpErrorEvent ev = new RcpErrorEvent(this);
    ev.errorCode = errorCode;
    ev.description = description;
    try {
      eventListener.error(ev);
    } catch(Throwable e) {
      // This only calls setError, since the handler that would receive a report is the one that
      // just failed.
      ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Error event handler: "+e.getMessage());
      engine.setError(pe);
    }
  }
  public void fireProgress(int percentDone) {
    if (eventListener == null) return;

    RcpProgressEvent ev = new RcpProgressEvent(this);
    ev.percentDone = percentDone;
    try {
      eventListener.progress(ev);
    } catch(Throwable e) {
      ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Progress event handler: "+e.getMessage());
      RcpErrorEvent er = new RcpErrorEvent(this);
      er.errorCode = pe.getErrorCode();
      er.description = pe.getMessage();
      eventListener.error(er);
      engine.setError(pe);
    }
  }

  /**
   * A second add replaces the first listener without throwing.
   */
  public synchronized void addRcpEventListener(RcpEventListener eventListener)
      throws java.util.TooManyListenersException {
    this.eventListener = eventListener;
  }

  /**
   * The slot is cleared whichever listener is passed.
   */
  public synchronized void removeRcpEventListener(RcpEventListener eventListener) {
    this.eventListener = null;
  }

}
