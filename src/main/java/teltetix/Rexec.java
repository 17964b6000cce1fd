/*
 * Wraps a ConnectionForwarder engine as a component that runs commands on a remote host. Property
 * getters and setters pass straight to the engine and rethrow its ProtocolException as
 * TelteTixException. The action methods config, disconnect, doEvents, execute, interrupt, reset
 * and send run a runtime license check before their first engine call. The engine is given this
 * object as its event sink, and the fire methods turn its callbacks into Rexec event objects for
 * the single registered RexecEventListener. The license check may show a blocking dialog from the
 * stored Context and then drops that Context, while dispose and finalize close the engine.
 */
package teltetix;

import QuabeTix.StringUtil;
import QuabeTix.ConnectionForwarder;
import QuabeTix.FirewallSettings;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.StreamEventListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
  Executes commands on a remote host.
*/
public class Rexec implements StreamEventListener, Serializable {
  private transient String lastMessage = null;

  /**
   * Created in the constructor. The property and action methods delegate to it, and it calls back
   * into the fire methods below.
   */
  private ConnectionForwarder engine = null;
  /**
   * Only one listener is held. It is transient, so it is not written with serialized state, and
   * events are dropped while it is null.
   */
  private transient RexecEventListener listener = null;


  /**
   * Key passed to the runtime check. When it is null or empty, getRuntimeLicense falls back to a
   * machine key lookup.
   */
  private String runtimeLicense = null;

  /**
   * Set once the license check has returned without throwing, so later action calls skip it.
   */
  private boolean licenseChecked = false;
  /**
   * Used only to build the evaluation dialog. checkLicense clears it in its finally block, so any
   * later check that fails rethrows instead of showing a dialog.
   */
  private Context context;
  /**
    Returns the about text.
  */
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * Both arguments may be null. The engine's disabled flag stays true while the defaults are
   * applied and is set back to false afterwards, including when a ProtocolException ends setup
   * early.
   */
  public Rexec(Context context, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = context;
    try {
      engine = new ConnectionForwarder(this, this);
      engine.disabled = true;
      // Fallback mode is turned on only when the constructing thread already has a Looper, as the
      // Android main thread does, and is turned off on a plain worker thread.
      if (engine.isReusable()) {
        if (Looper.myLooper() != null) {
          engine.setFallbackMode(true);
        } else {
          engine.setFallbackMode(false);
        }
      }
      // Host, password and user start as empty strings rather than null, and the timeout starts at
      // 60.
      engine.setRemoteHost(new String());
      engine.setRemotePassword(new String());
      engine.setRemoteUser(new String());
      engine.setTimeout(60);
    } catch (ProtocolException e) {
    }
    engine.disabled = false;
  }

  /**
   * The convenience constructors pass null for whichever of context and license is not given.
   * Without a context, a failed license check throws instead of showing a dialog.
   */
  public Rexec() {
    this(null, null);
  }

  public Rexec(Context context) {
    this(context, null);
  }

  public Rexec(String runtimeLicense) {
    this(null, runtimeLicense);
  }

  /**
    The number of bytes written.
  */
  public int getBytesSent() {
    return engine.getAvailableBytes();
  }

  /**
    The text command to send to the server.
  */
  public String getCommand() {
    return engine.getCommand();
  }
  public void setCommand(String command) throws TelteTixException {
    try {
      // Setting the command hands it to the engine's send call rather than only storing it.
      engine.send(command);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Whether the component is connected.
  */
  public boolean isConnected() {
    return engine.isConnected();
  }
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      engine.doConnect(connected);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Whether all of the output has been received.
  */
  public boolean isEOF() {
    return engine.isEOF();
  }

  /**
    The character sequence indicating the end of a text data line.
  */
  public byte[] getEOL() {
    return engine.getEol();
  }
  public void setEOL(byte[] EOL) throws TelteTixException {
    try {
      // The array is cloned, so later changes made by the caller do not reach the engine. Null
      // passes through as null.
      engine.setEol((EOL != null) ? EOL.clone() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The end of line sequence used for data read from stderr.
  */
  public byte[] getErrEOL() {
    return engine.getErrEOL();
  }
  public void setErrEOL(byte[] ErrEOL) throws TelteTixException {
    try {
      engine.setErrEOL((ErrEOL != null) ? ErrEOL.clone() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The error message, if any.
  */
  public String getErrorMessage() {
    return engine.getErrorMessage();
  }

  /**
    The firewall properties.
  */
  public Firewall getFirewall() {
    FirewallSettings value = engine.getFirewallSettings();
    // Each call wraps the engine's current settings in a new Firewall object. When the engine has
    // no settings, null is returned.
    return (value != null) ? new Firewall(value) : null;
  }
  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // The engine receives the wrapper's core settings object, or null to clear them.
      engine.setFirewallSettings(firewall != null ? firewall.getCore() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The name of the local host through which connections are initiated. This can be an IP address.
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
    The local port number to bind to.
  */
  public int getLocalPort() {
    return engine.getLocalPort();
  }
  public void setLocalPort(int localPort) throws TelteTixException {
    try {
      engine.setLocalPort(localPort);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The host name or IP address of the remote host to execute the command on.
  */
  public String getRemoteHost() {
    return engine.getRemoteHost();
  }
  public void setRemoteHost(String remoteHost) throws TelteTixException {
    try {
      engine.setRemoteHost(remoteHost);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The password for accessing the remote host.
  */
  public String getRemotePassword() {
    return engine.getRemotePassword();
  }
  public void setRemotePassword(String remotePassword) throws TelteTixException {
    try {
      engine.setRemotePassword(remotePassword);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The port to connect to for executing commands.
  */
  public int getRemotePort() {
    return engine.getRemotePort();
  }
  public void setRemotePort(int remotePort) throws TelteTixException {
    try {
      engine.setRemotePort(remotePort);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    The username for accessing the remote host.
  */
  public String getRemoteUser() {
    return engine.getRemoteUser();
  }
  public void setRemoteUser(String remoteUser) throws TelteTixException {
    try {
      engine.setRemoteUser(remoteUser);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Stderr data received so far.
  */
  public byte[] getStderr() {
    return engine.getStderr();
  }

  /**
    The data to send to the server's stdin.
  */
  public void setStdin(byte[] stdin) throws TelteTixException {
    try {
      // Cloned like the EOL arrays before being sent, so the caller may reuse its buffer.
      engine.sendBytes((stdin != null) ? stdin.clone() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  /**
    Stdout data received so far.
  */
  public byte[] getStdout() {
    return engine.getStdout();
  }

  /**
    A timeout for the component.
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

  // Overloads for the byte array properties
  public void setEOL(byte[] buffer, int offset, int count) throws TelteTixException {
    try {
      // Only the slice given by offset and count is passed on, through StringUtil.copyRange.
      engine.setEol(StringUtil.copyRange(buffer, offset, count));
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setEOL(String text) throws TelteTixException {
    try {
      // getBytes uses the platform default charset, so for example "\r\n" becomes the two bytes 13
      // and 10. A null text throws NullPointerException before the engine is reached.
      engine.setEol(text.getBytes());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setErrEOL(byte[] buffer, int offset, int count) throws TelteTixException {
    try {
      engine.setErrEOL(StringUtil.copyRange(buffer, offset, count));
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setErrEOL(String text) throws TelteTixException {
    try {
      engine.setErrEOL(text.getBytes());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setStdin(byte[] buffer, int offset, int count) throws TelteTixException {
    try {
      engine.sendBytes(StringUtil.copyRange(buffer, offset, count));
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setStdin(String text) throws TelteTixException {
    try {
      engine.sendBytes(text.getBytes());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  public String getRuntimeLicense() {
    // A stored non-empty key is returned as is. Otherwise a machine key is looked up and cached in
    // the field. If the lookup fails or yields null, an empty string is returned.
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;

    try {
      runtimeLicense = LicenseManager.checkMachineKey(22, Rexec.class, new int[1]);
    } catch (Exception e) {
      //will use null/empty string
    }
    
    return (runtimeLicense == null) ? "" : runtimeLicense;
  }
  
  /**
   * Null or empty input leaves the stored key unchanged. "-" is stored and then cleared to null,
   * so setRuntimeLicense("-") followed by getRuntimeLicense() triggers the machine key lookup.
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
   * Only a RuntimeException from the key check is handled. It is logged, then rethrown when there
   * is no Context or when its message contains either code marker; otherwise the evaluation notice
   * is shown and licenseChecked is set. The finally block drops the Context whether the check
   * passed, showed the notice or rethrew.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(22, Rexec.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      
      if (context == null) throw e;
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
      
      String msg = "TelteTix 2020 (Rexec component).\r\n";
      msg += "This application uses an evaluation version of the component. ";
      msg += "You may test it for a period of 30 days as specified in the Licensing ";
      msg += "Agreement.  Further use requires a license.  For more information, ";
      msg += "please visit www.vendor.example.";
      showMessage(msg);
      
      licenseChecked = true;
    } finally {
      context = null;
    }
    
  }
  
  /**
   * Builds a modal dialog from the stored context, so it must run before checkLicense clears that
   * field. On a thread that already has a Looper, the dialog is shown and the method returns
   * straight away.
   */
  private void showMessage(final String msg) {
    // Without a looper on this thread, run one until the dialog is dismissed.
    final boolean quitOnClose = (Looper.myLooper() == null);
    
    if (quitOnClose) Looper.prepare();
    
    final AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
    // The Handler binds to this thread's Looper, which is why Looper.prepare has to come first.
    // Both the show call and the quit request are posted to it.
    final Handler handler = new Handler();
    
    final DialogInterface.OnClickListener alertBoxOKListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        if (quitOnClose) {
          // The quit runs as a later message on the same Looper, after onClick has returned, and
          // makes Looper.loop() below return.
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    
    // With setCancelable(false), the back key does not close the dialog, so only OK ends the loop.
    alertBox.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK", alertBoxOKListener);
    
    if (quitOnClose) {
      // show is posted so that it runs inside Looper.loop(). loop() then blocks this thread until
      // the quit posted by the OK listener runs.
      handler.post(new Runnable() {
        @Override
        public void run() {
          alertBox.show();
        }
      });
      
      Looper.loop();
      
      android.util.Log.d("SSL", "Out of looper!");
    } else {
      alertBox.show();
    }
  }
  
  /**
    Returns the value of the given configuration setting.
  */
  public String config(String propertyName) throws TelteTixException {
    // Like each action method below, the license check runs on first use. licenseChecked is set
    // here as well because checkLicense sets it only on its dialog path. A RuntimeException from
    // the check propagates unwrapped and leaves the flag false, so the next call repeats the
    // check.
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      return engine.getConfigProperty(propertyName);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Disconnects from the remote server.
  */
  public void disconnect() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      engine.disconnect();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Processes events from the internal message queue.
  */
  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      // Event processing is delegated to the engine's pause call.
      engine.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Executes the provided command.
  */
  public void execute(String command) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      // The command goes straight to the engine after the license check. Engine failures arrive
      // here as ProtocolException and leave as TelteTixException.
      engine.execute(command);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Interrupts the Execute call.
  */
  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      engine.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Resets the state of the component.
  */
  public void reset() throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
    Sends data to the stdin stream of the server. 
  */
  public void send(byte[] buffer) throws TelteTixException {
    try {
      if (!licenseChecked) {
        checkLicense();
        licenseChecked = true;
      }
      
      // Unlike setStdin(byte[]), the array is passed to the engine without being cloned, and the
      // license check runs first.
      engine.sendBytes(buffer);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Releases the resources held by the component.
   */
  public void dispose() throws TelteTixException {
    // dispose skips the license check, and the null test lets it run on an instance whose engine
    // field is null.
    try {
      if (engine != null) {
        engine.closeOnce();
      }
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }


  @Override
  public void fireConnected(int statusCode, String description) {
    if (listener != null) {
      RexecConnectedEvent event = new RexecConnectedEvent(this);
      event.statusCode = statusCode;
      event.description = description;
      try {
        listener.connected(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the Connected event handler: " + e.getMessage());
        RexecErrorEvent ee = new RexecErrorEvent(this);
        ee.errorCode = ke.getErrorCode();
        ee.description = ke.getMessage();
        listener.error(ee);
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (listener != null) {
      RexecConnectionStatusEvent event = new RexecConnectionStatusEvent(this);
      event.connectionEvent = connectionEvent;
      event.statusCode = statusCode;
      event.description = description;
      try {
        listener.connectionStatus(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e.getMessage());
        RexecErrorEvent ee = new RexecErrorEvent(this);
        ee.errorCode = ke.getErrorCode();
        ee.description = ke.getMessage();
        listener.error(ee);
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  @Override
  public void fireDisconnected(int statusCode, String description) {
    if (listener != null) {
      RexecDisconnectedEvent event = new RexecDisconnectedEvent(this);
      event.statusCode = statusCode;
      event.description = description;
      try {
        listener.disconnected(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the Disconnected event handler: " + e.getMessage());
        RexecErrorEvent ee = new RexecErrorEvent(this);
        ee.errorCode = ke.getErrorCode();
        ee.description = ke.getMessage();
        listener.error(ee);
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  @Override
  public void fireError(int errorCode, String description) {
    if (listener != null) {
      RexecErrorEvent event = new RexecErrorEvent(this);
      event.errorCode = errorCode;
      event.description = description;
      try {
        listener.error(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the Error event handler: " + e.getMessage());
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  @Override
  public void fireStderr(byte[] text, boolean EOL) {
    if (listener != null) {
      RexecStderrEvent event = new RexecStderrEvent(this);
      event.text = text;
      event.EOL = EOL;
      try {
        listener.stderr(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the Stderr event handler: " + e.getMessage());
        RexecErrorEvent ee = new RexecErrorEvent(this);
        ee.errorCode = ke.getErrorCode();
        ee.description = ke.getMessage();
        listener.error(ee);
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  @Override
  public void fireStdout(byte[] text, boolean EOL) {
    if (listener != null) {
      RexecStdoutEvent event = new RexecStdoutEvent(this);
      event.text = text;
      event.EOL = EOL;
      try {
        listener.stdout(event);
      } catch (Throwable e) {
        ProtocolException ke = new ProtocolException(e, -1, "An unhandled error occurred in the Stdout event handler: " + e.getMessage());
        RexecErrorEvent ee = new RexecErrorEvent(this);
        ee.errorCode = ke.getErrorCode();
        ee.description = ke.getMessage();
        listener.error(ee);
        //Report the exception as the component's error.
        engine.setError(ke);
      }
    }
  }

  /**
   * Only one listener is kept. Adding replaces any earlier listener without throwing, and removing
   * clears it whatever argument is passed.
   */
  public synchronized void addRexecEventListener(RexecEventListener listener) throws TooManyListenersException {
    this.listener = listener;
  }

  public synchronized void removeRexecEventListener(RexecEventListener listener) {
    this.listener = null;
  }

  /**
   * The argument is ignored, and getAbout reads its text from AboutPropertyEditor.
   */
  public void setAbout(String about) {
  }
}
