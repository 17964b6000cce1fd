/*
 * Exposes a command-execution component whose work is done by a single ConnectionEventRelay held
 * in core. Getters and setters pass straight through to core, turn ProtocolException into
 * TelteTixException, and copy caller byte arrays (by clone or by range) before core receives them.
 * The operations config, disconnect, doEvents, execute, interrupt, reset and send first run a
 * license check per instance, which may show an Android dialog on an evaluation key, and then call
 * core. The relay is built with this instance as its listener, and the fire methods turn its
 * notifications into typed events for the single registered RshellEventListener.
 */
package teltetix;

import QuabeTix.StringUtil;
import QuabeTix.ConnectionEventListener;
import QuabeTix.ConnectionEventRelay;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * The Rshell component allows you to remotely or locally execute commands.
 *
  */
public class Rshell implements ConnectionEventListener, Serializable
{
  private transient String lastMessage = null;
  private ConnectionEventRelay core = null;
  /**
   * Holds at most one listener, replaced on each add; being transient, it is null after
   * deserialization, so every fire method then does nothing.
   */
  private transient RshellEventListener eventListener = null;
  /**
   * Key passed to the runtime check; null or empty makes getRuntimeLicense ask LicenseManager for
   * a machine key instead.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true after the first license check that does not throw (a pass or an evaluation
   * dialog), so later operations skip verifyLicense.
   */
  private boolean evaluationActive = false;

  /**
   * Used only to build the evaluation dialog; verifyLicense nulls it in its finally block, so the
   * dialog can appear at most once per instance.
   */
  private Context context;

  public String getAbout() { return AboutPropertyEditor.getAboutText();  }
  /**
   * Ignores its argument, so the about text stays whatever AboutPropertyEditor returns.
   */
  public void setAbout(String about) {}
  

  /**
   * Every constructor chains to the two-argument one, with null standing for no context or no
   * license.
   */
  public Rshell() { this(null, null);  }
  public Rshell(Context context) { this(context, null); }
  public Rshell(String license) { this(null, license); }
  public Rshell(Context context, String license)
  { 
    runtimeLicense = license;
    this.context = context;

    try
    {
      core = new ConnectionEventRelay(this, this);
      // Held true while the initial properties are written and set back to false once setup ends,
      // whether or not setup threw.
      core.disabled = true;

      if (core.isReusable())
      {
        // Looper.myLooper() is non-null only on a thread that has a message loop, so fallback mode
        // follows the constructing thread.
        core.setFallbackMode(Looper.myLooper() != null);
      }
      
      // Starts the users and remote host as empty strings and the timeout at 60; setters can
      // change them later.
      core.setLocalUser("");
      core.setRemoteHost("");
      core.setRemoteUser("");
      core.setTimeout(60);
    }
    catch (ProtocolException e)
    {
      
    }
    core.disabled = false;
  }

  public int getBytesSent()
  {
    return core.getAvailableBytes();
  }

  public String getCommand()
  {
    return core.getCommand();
  }

  /**
   * Hands the command to core.send; unlike execute, this path runs no license check.
   */
  public void setCommand(String command) throws TelteTixException
  {
    try
    {
      core.send(command);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public boolean isConnected()
  {
    return core.isConnected();
  }

  /**
   * true asks core to connect and false to disconnect; connection results come back through
   * fireConnected and fireDisconnected.
   */
  public void setConnected(boolean val) throws TelteTixException
  {
    try
    {
      core.doConnect(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public boolean isEOF()
  {
    return core.isEOF();
  }

  public byte[] getEOL()
  {
    return core.getEol();
  }

  public void setEOL(byte[] val) throws TelteTixException
  {
    try
    {
      // The clone means later edits to the caller's array do not reach core; null passes through
      // as null.
      core.setEol(val != null ? val.clone() : null);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public byte[] getErrEOL()
  {
    return core.getErrEOL();
  }

  public void setErrEOL(byte[] val) throws TelteTixException
  {
    try
    {
      core.setErrEOL(val != null ? val.clone() : null);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public String getErrorMessage()
  {
    return core.getErrorMessage();
  }

  /**
   * Wraps a new Firewall around core's settings on each call, so two calls give different objects;
   * null when core has none.
   */
  public Firewall getFirewall()
  {
    FirewallSettings temp = core.getFirewallSettings();
    return temp != null ? new Firewall(temp) : null;
  }

  public void setFirewall(Firewall val) throws TelteTixException
  {
    try
    {
      // Unwraps to the settings object with getCore, so core holds the same object the Firewall
      // wraps.
      core.setFirewallSettings(val != null ? val.getCore() : null);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public String getLocalHost()
  {
    return core.getLocalHost();
  }

  public void setLocalHost(String val) throws TelteTixException
  {
    try
    {
      core.setLocalHost(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public int getLocalPort()
  {
    return core.getLocalPort();
  }

  public void setLocalPort(int val) throws TelteTixException
  {
    try
    {
      core.setLocalPort(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public String getLocalUser()
  {
    return core.getLocalUser();
  }

  public void setLocalUser(String val) throws TelteTixException
  {
    // This writes the same field the constructor clears.
    try
    {
      core.setLocalUser(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public String getRemoteHost()
  {
    return core.getRemoteHost();
  }

  public void setRemoteHost(String val) throws TelteTixException
  {
    try
    {
      core.setRemoteHost(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public int getRemotePort()
  {
    return core.getRemotePort();
  }

  public void setRemotePort(int val) throws TelteTixException
  {
    try
    {
      core.setRemotePort(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public String getRemoteUser()
  {
    return core.getRemoteUser();
  }

  public void setRemoteUser(String val) throws TelteTixException
  {
    try
    {
      core.setRemoteUser(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public byte[] getStderr()
  {
    return core.getStderr();
  }

  public void setStdin(byte[] val) throws TelteTixException
  {
    try
    {
      // Cloned like the EOL setters, so the caller may reuse its buffer right after this returns.
      core.sendBytes(val != null ? val.clone() : null);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public byte[] getStdout()
  {
    return core.getStdout();
  }

  public int getTimeout()
  {
    return core.getTimeout();
  }

  public void setTimeout(int val) throws TelteTixException
  {
    try
    {
      core.setTimeout(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  

  public void setEOL(byte[] val,int offsetVal,int lenVal) throws TelteTixException
  {
    try
    {
      // Only the slice from offsetVal of length lenVal, copied by StringUtil.copyRange, reaches
      // core.
      core.setEol(StringUtil.copyRange(val,offsetVal,lenVal));
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void setEOL(String val) throws TelteTixException
  {
    try
    {
      // getBytes() uses the platform default charset, and a null val throws NullPointerException,
      // which is not wrapped.
      core.setEol(val.getBytes());
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void setErrEOL(byte[] val,int offsetVal,int lenVal) throws TelteTixException
  {
    try
    {
      core.setErrEOL(StringUtil.copyRange(val,offsetVal,lenVal));
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void setErrEOL(String val) throws TelteTixException
  {
    try
    {
      core.setErrEOL(val.getBytes());
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void setStdin(byte[] val,int offsetVal,int lenVal) throws TelteTixException
  {
    try
    {
      core.sendBytes(StringUtil.copyRange(val,offsetVal,lenVal));
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void setStdin(String val) throws TelteTixException
  {
    try
    {
      core.sendBytes(val.getBytes());
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  /**
   * Lazily fills runtimeLicense: when it is null or empty, asks LicenseManager for a machine key,
   * ignores any failure, and keeps the result for later calls.
   */
  public String getRuntimeLicense()
  {
    if (runtimeLicense == null || runtimeLicense.length() <= 0) 
    {
      try 
      {           
        runtimeLicense = LicenseManager.checkMachineKey(21, Rshell.class, new int[1]);
      }
      catch (Exception e) { } 
    }
    // Never returns null; a failed or empty lookup gives "".
    return runtimeLicense == null ? "" : runtimeLicense;
  }

  /**
   * An empty or null key leaves the stored key unchanged, while "-" first stores "-" and then
   * clears it to null, so the next getRuntimeLicense looks up a machine key.
   */
  public void setRuntimeLicense(String key)
  {
    if (key != null && key.length() > 0) runtimeLicense = key;
    if ("-".equals(key)) runtimeLicense = null;
  }

  /**
   * Checks runtimeLicense and, when that throws, decides between rethrowing and showing the
   * evaluation dialog; because context is cleared in finally, any later call that fails rethrows
   * without a dialog.
   */
  private void verifyLicense()
  {
    try
    {
      LicenseManager.checkRuntimeKey(21, Rshell.class, runtimeLicense);
    }
    catch (RuntimeException e)
    {
      Log.e("TelteTix 2020", e.getMessage());

      // Without a context no dialog can be built, so the failure goes to the caller as an
      // unwrapped RuntimeException.
      if (context == null) throw e;  

      // Failures whose message carries either of these two codes are always rethrown, even with a
      // context.
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e; 

      String message = "TelteTix 2020 (Rshell component).\r\n";
      message += "This application uses an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.vendor.example.";
      showEvaluationDialog(message);
      // Setting this here lets the caller's operation go on after the dialog instead of failing.
      evaluationActive = true;
    }
    finally
    {
      context = null;
    }
  }

  /**
   * On a thread with no Looper this prepares one, posts show, and blocks in Looper.loop() until OK
   * posts a quit; on a thread that already has a Looper it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(String message)
  {
    boolean quitLooper = Looper.myLooper() == null;

    if(quitLooper)
    {
      Looper.prepare();
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Created after Looper.prepare(), because a Handler binds to the current thread's Looper and
    // needs one to exist.
    final Handler handler = new Handler();
    // A final copy so the anonymous listener can capture it.
    final boolean quitLooper2 = quitLooper;
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.dismiss();
        if(quitLooper2)
        {
          // Quit is posted rather than called directly, so it runs on the looping thread after the
          // dismiss has been handled.
          handler.post(new Runnable()
          {
            public void run()
            {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    // Not cancelable, so OK is the only way to close the dialog and, on a thread without a Looper,
    // the only path to the quit that ends Looper.loop().
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", listener);

    if(quitLooper)
    {
      // Show is posted so it runs inside the loop started on the next line.
      handler.post(new Runnable()
      {
        public void run()
        {
          builder.show();
        }
      });
      Looper.loop();
      // Reached only after the OK handler's posted quit has stopped the loop.
      Log.d("SSL", "Out of looper!");
    }
    else
    {
      builder.show();
    }
  }

  /**
   * Every operation below checks the license before its first use; afterwards evaluationActive
   * skips the check. A rethrown license RuntimeException is not wrapped in TelteTixException.
   */
  public String config(String configurationString) throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        // Also set here so a check that passes marks the instance; if verifyLicense throws, this
        // line is skipped and the next call checks again.
        evaluationActive = true;
      }

      return core.getConfigProperty(configurationString);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void disconnect() throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      core.disconnect();
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void doEvents() throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      // The doEvents operation maps to core.pause.
      core.pause();
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void execute(String command) throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      core.execute(command);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void interrupt() throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      core.interrupt();
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void reset() throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      core.reset();
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  public void send(byte[] data) throws TelteTixException
  {
    try
    {
      if (!evaluationActive)
      {
        verifyLicense();
        evaluationActive = true;
      }

      // Unlike setStdin, data goes to core without a clone.
      core.sendBytes(data);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  /**
   * Runs no license check, and does nothing when core is null.
   */
  public void dispose() throws TelteTixException
  {
    try
    {
      if (core != null)
        core.closeOnce();
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }
  protected void finalize() throws Throwable
  {
    try
    {
      // Closes core when the object is finalized; super.finalize runs in finally even if dispose
      // throws.
      dispose();
    }
    finally
    {
      super.finalize();
    }
  }


  /**
   * Does nothing without a listener; a Throwable from the handler is wrapped in a
   * ProtocolException with code -1, sent to the listener's error method, and then stored on core
   * with setError.
   */
  public void fireConnected(int errorCode, String statusMessage)
  {
    if(eventListener != null)
    {
      RshellConnectedEvent event = new RshellConnectedEvent(this);
      event.statusCode = errorCode;
      event.description = statusMessage;
      try
      {
        eventListener.connected(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the Connected event handler: " + e.getMessage());
        RshellErrorEvent ee = new RshellErrorEvent(this);
        ee.errorCode = ex.getErrorCode();
        ee.description = ex.getMessage();
        eventListener.error(ee);
        core.setError(ex);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String message)
  {
    if(eventListener != null)
    {
      RshellConnectionStatusEvent event = new RshellConnectionStatusEvent(this);
      event.connectionEvent = connectionEvent;
      event.statusCode = statusCode;
      event.description = message;
      try
      {
        eventListener.connectionStatus(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e.getMessage());
        RshellErrorEvent ee = new RshellErrorEvent(this);
        ee.errorCode = ex.getErrorCode();
        ee.description = ex.getMessage();
        eventListener.error(ee);
        core.setError(ex);
      }
    }
  }

  public void fireDisconnected(int errorCode, String statusMessage)
  {
    if(eventListener != null)
    {
      RshellDisconnectedEvent event = new RshellDisconnectedEvent(this);
      event.statusCode = errorCode;
      event.description = statusMessage;
      try
      {
        eventListener.disconnected(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the Disconnected event handler: " + e.getMessage());
        RshellErrorEvent ee = new RshellErrorEvent(this);
        ee.errorCode = ex.getErrorCode();
        ee.description = ex.getMessage();
        eventListener.error(ee);
        core.setError(ex);
      }
    }
  }

  /**
   * A failing error handler is not reported to error again, which would call the same handler; the
   * wrapped exception is only stored on core.
   */
  public void fireError(int errorCode, String errorMessage)
  {
    if(eventListener != null)
    {
      RshellErrorEvent event = new RshellErrorEvent(this);
      event.errorCode = errorCode;
      event.description = errorMessage;
      try
      {
        eventListener.error(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the Error event handler: " + e.getMessage());
        core.setError(ex);
      }
    }
  }

  public void fireStderr(byte[] message, boolean EOL)
  {
    if(eventListener != null)
    {
      RshellStderrEvent event = new RshellStderrEvent(this);
      // The received array is handed to the listener as is, with no copy.
      event.text = message;
      event.EOL = EOL;
      try
      {
        eventListener.stderr(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the Stderr event handler: " + e.getMessage());
        RshellErrorEvent ee = new RshellErrorEvent(this);
        ee.errorCode = ex.getErrorCode();
        ee.description = ex.getMessage();
        eventListener.error(ee);
        core.setError(ex);
      }
    }
  }

  public void fireStdout(byte[] message, boolean EOL)
  {
    if(eventListener != null)
    {
      RshellStdoutEvent event = new RshellStdoutEvent(this);
      event.text = message;
      event.EOL = EOL;
      try
      {
        eventListener.stdout(event);
      }
      catch (Throwable e)
      {
        ProtocolException ex = new ProtocolException(e, -1, "An unhandled error occurred in the Stdout event handler: " + e.getMessage());
        RshellErrorEvent ee = new RshellErrorEvent(this);
        ee.errorCode = ex.getErrorCode();
        ee.description = ex.getMessage();
        eventListener.error(ee);
        core.setError(ex);
      }
    }
  }

  /**
   * Replaces any current listener rather than adding one; nothing in this method throws
   * TooManyListenersException.
   */
  public synchronized void addRshellEventListener(RshellEventListener l) throws TooManyListenersException
  {
    eventListener = l;
  }
  /**
   * Clears the listener whatever l is, even if it is not the registered one.
   */
  public synchronized void removeRshellEventListener(RshellEventListener l)
  {
    eventListener = null;
  }
}
