package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolEventListener2;
import QuabeTix.ProtocolException;
import QuabeTix.ServerConfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * The Syslog component sends and receives Syslog messages.
 *
 * By default the component uses port 514 locally and remotely and sends to
 * the broadcast address. To receive Syslog messages, call
 * {@link Syslog#setActive(boolean) setActive} with <i>true</i>.
 */
public class Syslog implements ProtocolEventListener2, Serializable {
  /**
   * Never assigned or read in the lines shown; being transient, it is not carried through
   * serialization.
   */
  private transient String cachedKey = null;
 private ServerConfig engine = null;

  // Event listener.
  private transient SyslogEventListener
    eventListener = null;

  /**
   * Kept until checkLicense runs on the first config, doEvents, reset or sendPacket call.
   */
  private String runtimeLicense = null;
  /**
   * Once true, later calls skip the license check; it is also set after the evaluation dialog is
   * shown.
   */
  private boolean licenseChecked = false;
  /**
   * Used only by the license check to show the evaluation dialog; checkLicense clears it in its
   * finally block, so the dialog can appear at most once.
   */
  private Context context;

  // Includes About text.
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String s) {

  }


  /**
   * Syslog component.
   * 
   * @param context Local context
   * @param runtimeLicense The runtimeLicense to apply
   */
  public Syslog(Context context, String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    this.context = context;

    try {
	// The component passes itself twice, so the engine calls back into the fire* methods below.
	engine = new ServerConfig(this, this);
      // The building flag is raised around the default settings and lowered after the try block,
      // even if a setter throws.
      engine.disabled = true;

      // If a Looper is required, use it only when the current thread has one.
      if (engine.isReusable()) {
	// Without a Looper on the constructing thread, the engine is told not to use one, so a
	// component built on a worker thread does not depend on a message loop.
	engine.setFallbackMode((Looper.myLooper() == null) ? false : true);
      }
      engine.setLocalPort(514);
      // The default target is the limited broadcast address, so packets reach the local subnet
      // until a remote host is set.
      engine.setRemoteHost("255.255.255.255");
      engine.setRemotePort(514);
      // A failure in any of these defaults is swallowed, so the component is still created with
      // whatever settings were applied before the failure.
      engine.setSSLAuthenticateClients(false);
    }
    catch (ProtocolException e) {
    }
    // This runs after the catch, so the flag is always lowered; it would throw only if the
    // ServerConfig constructor itself had failed.
    engine.disabled = false;
  }
  
  
  
  /** Creates a new Syslog component. */
  public Syslog() { this(null, null); }


  /** Creates a new Syslog component with an Android context,
   * used to show the evaluation notice.
   */
  public Syslog(Context context) { this(context, null); }


  /** Creates a new Syslog component using a provided runtimeLicense.*/
  public Syslog(String runtimeLicense) { this(null, runtimeLicense); }
  /**
   * When True, instructs the component to listen for incoming packets.
   * @return The current value of the property. 
   */
  public boolean isActive() {
    return engine.isActive();
  }

  /**
   * When True, instructs the component to listen for incoming packets.
   * @param active New value of the property. 
   * @exception TelteTixException
   */
  public void setActive(boolean active) throws TelteTixException {
    try {
      engine.setActive(active);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The name of the local host or user-assigned IP interface through which connections are initiated or accepted.
   * @return The current value of the property. 
   */
  public String getLocalHost() {
    return engine.getLocalHost();
  }

  /**
   * The name of the local host or user-assigned IP interface through which connections are initiated or accepted.
   * @param localHost New value of the property. 
   * @exception TelteTixException
   */
  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The port in the local host where the component listens.
   * @return The current value of the property. 
   */
  public int getLocalPort() {
    return engine.getLocalPort();
  }

  /**
   * The port in the local host where the component listens.
   * @param localPort New value of the property. 
   * @exception TelteTixException
   */
  public void setLocalPort(int localPort) throws TelteTixException {
    try {
      engine.setLocalPort(localPort);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The host name or IP address of the remote server.
   * @return The current value of the property. 
   */
  public String getRemoteHost() {
    return engine.getRemoteHost();
  }

  /**
   * The host name or IP address of the remote server.
   * @param remoteHost New value of the property. 
   * @exception TelteTixException
   */
  public void setRemoteHost(String remoteHost) throws TelteTixException {
    try {
      engine.setRemoteHost(remoteHost);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The Port for connections to and from the server.
   * @return The current value of the property. 
   */
  public int getRemotePort() {
    return engine.getRemotePort();
  }

  /**
   * The Port for connections to and from the server.
   * @param remotePort New value of the property. 
   * @exception TelteTixException
   */
  public void setRemotePort(int remotePort) throws TelteTixException {
    try {
      engine.setRemotePort(remotePort);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A certificate to use when authenticating SSL servers.
   * @return The current value of the property. 
   */
  public Certificate getSSLAcceptServerCert() {
    CertHandle certHandle = engine.getSSLAcceptServerCert();
    // Each call wraps the engine's handle in a new Certificate, so two calls return distinct
    // objects; a missing certificate comes back as null.
    return (certHandle != null) ? new Certificate(certHandle) : null;
  }

  /**
   * A certificate to use when authenticating SSL servers.
   * @param sslAcceptServerCert New value of the property. 
   * @exception TelteTixException
   */
  public void setSSLAcceptServerCert(Certificate sslAcceptServerCert) throws TelteTixException {
    try {
      // Null is passed through to the engine unchanged, which clears the setting.
      engine.setSSLAcceptServerCert((sslAcceptServerCert != null) ? sslAcceptServerCert.getDelegate() : null);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether SSL clients must authenticate.
   * @return The current value of the property. 
   */
  public boolean isSSLAuthenticateClients() {
    return engine.isSSLAuthenticateClients();
  }

  /**
   * Whether SSL clients must authenticate.
   * @param sslAuthenticateClients New value of the property. 
   * @exception TelteTixException
   */
  public void setSSLAuthenticateClients(boolean sslAuthenticateClients) throws TelteTixException {
    try {
      engine.setSSLAuthenticateClients(sslAuthenticateClients);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The certificate to be presented to the remote end.
   * @return The current value of the property. 
   */
  public Certificate getSSLCert() {
    CertHandle certHandle = engine.getSSLCert();
    return (certHandle != null) ? new Certificate(certHandle) : null;
  }

  /**
   * The certificate to be presented to the remote end.
   * @param sslCert New value of the property. 
   * @exception TelteTixException
   */
  public void setSSLCert(Certificate sslCert) throws TelteTixException {
    try {
      engine.setSSLCert((sslCert != null) ? sslCert.getDelegate() : null);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether to initiate or accept SSL connections.
   * @return The current value of the property. 
   */
  public boolean isSSLEnabled() {
    return engine.isSSLEnabled();
  }

  /**
   * Whether to initiate or accept SSL connections.
   * @param sslEnabled New value of the property. 
   * @exception TelteTixException
   */
  public void setSSLEnabled(boolean sslEnabled) throws TelteTixException {
    try {
      engine.setSSLEnabled(sslEnabled);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The certificate received from the remote end (read-only).
   * @return The current value of the property. 
   */
  public Certificate getSSLServerCert() {
    CertHandle certHandle = engine.getSSLServerCert();
    return (certHandle != null) ? new Certificate(certHandle) : null;
  }


  /**
   * If True, TCP transport protocol is used.
   * @return The current value of the property. 
   */
  public boolean isUseTCP() {
    return engine.isUseTCP();
  }

  /**
   * If True, TCP transport protocol is used.
   * @param useTCP New value of the property. 
   * @exception TelteTixException
   */
  public void setUseTCP(boolean useTCP) throws TelteTixException {
    try {
      engine.setUseTCP(useTCP);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  // Returns runtime license.
  public String getRuntimeLicense() {
    // Reads the field once into a local so that the check and the return work on one value.
    String runtimeLicenseCopy = runtimeLicense;

    // Return the runtime license if one is set.
    if (runtimeLicenseCopy != null && runtimeLicenseCopy.length() > 0) {
      return runtimeLicense;
    } 

    // Otherwise try to obtain it from the machine key; failures are ignored.
    try {
      // Product id 62 ties the machine key to this component; the int array is an out slot whose
      // result is not used here.
      runtimeLicense = LicenseManager.checkMachineKey(62, Syslog.class, new int[1]);
    }
    catch (Exception e) {
    }

    runtimeLicenseCopy = runtimeLicense;
    // Callers get an empty string rather than null when no license can be found.
    return ((runtimeLicenseCopy != null) ? runtimeLicenseCopy : "");
  }


  // Sets runtime license; "-" clears it.
  public void setRuntimeLicense(String runtimeLicense) {
    // A null or empty value leaves the current license in place rather than clearing it.
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      this.runtimeLicense = runtimeLicense;
    }

    // Only the literal "-" clears the license; this runs after the assignment above, so "-" is
    // never kept.
    if ("-".equals(runtimeLicense))
      this.runtimeLicense = null;
  }


  /**
   * A failure is rethrown when no context is available or the message holds code N or O; any other
   * failure shows a notice once and lets the component continue.
   */
  private void checkLicense() { 
    try {
      LicenseManager.checkRuntimeKey(62, Syslog.class, runtimeLicense);
    }
    catch (RuntimeException e) { 
      Log.e("TelteTix 2020", e.getMessage()); 
      if (context == null) { throw e; }
      
      // Failures with these two codes always propagate, even when a context is available for the
      // dialog.
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
        throw e;
      }
      
      String evaluationMsg = "TelteTix 2020 (Syslog component).\r\n" 
      +"This application uses an evaluation version of the component. "; 
      evaluationMsg += "You may test it for a period of 30 days as specified in the Licensing "; 
      evaluationMsg += "Agreement.  Further use requires a license.  For more information, "; 
      evaluationMsg += "please visit www.vendor.example.";
      
      showEvaluationDialog(evaluationMsg);
      // Set here as well as by the callers, so the check is marked done even though the exception
      // was handled.
      licenseChecked = true;
    }
    finally { context = null; }
  }



  /**
   * Blocks the calling thread until the user dismisses the dialog, but only when no Looper existed
   * on that thread.
   */
  private void showEvaluationDialog (final String text) {
    boolean createdNewLooper = false;
    // Make sure there's a Looper in place - create an extra if needed.
    if (Looper.myLooper() == null) { Looper.prepare(); createdNewLooper = true; }
    // The Handler is bound to this thread's Looper, so it must be created after Looper.prepare.
    final Handler handler = new Handler(); 
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    
    final boolean quitOnClose = createdNewLooper;
    DialogInterface.OnClickListener okListener =   new DialogInterface.OnClickListener () {
      public void onClick(DialogInterface di, int item) {
        di.dismiss();
        // Only the Looper created here is quit; the Looper of a thread that already had one is
        // left running.
        if (quitOnClose) {
          handler.post(new Runnable() { public void run() {
            Looper.myLooper().quit();
          } });
        }
      } };
    
    // Set the dialog box to show the specified text with the given OK listener.
    builder.setMessage(text).setCancelable(false).setPositiveButton("OK", okListener);
      
    if (createdNewLooper) {
      // The dialog is posted rather than shown directly, so it appears once Looper.loop starts
      // processing messages.
      handler.post(new Runnable() { public void run() { builder.show(); } });

      // Returns only when the OK handler quits this Looper, which makes the call synchronous.
      Looper.loop();       // Wait 'till the Dialog is dismissed.
      Log.d("SSL", "Out of looper!");
    }
    else {
      builder.show();
    }
  }



   /**
   * The most recent base configuration setting.
   * @param config A base configuration string. 
   * @return The current value of the property. 
   * @exception TelteTixException
   */
  public String config(String config) throws TelteTixException {
    try {
      // The license is checked lazily on the first operation rather than in the constructor; a
      // RuntimeException from the check is not caught here.
      if (!licenseChecked) {checkLicense(); licenseChecked = true; }
      return engine.getConfigProperty(config);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) {checkLicense(); licenseChecked = true; }
      engine.pause();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Resets the component to its initial state.
   * @exception TelteTixException
   */
  public void reset() throws TelteTixException {
    try {
      if (!licenseChecked) {checkLicense(); licenseChecked = true; }
      engine.reset();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sends a syslog packet to the designated server.
   * @param facilityCode Facility code. 
   * @param severityCode Severity code. 
   * @param message Text of the log message.
   * @exception TelteTixException
   */
  public void sendPacket(int facilityCode, int severityCode, String message) throws TelteTixException {
    try {
      if (!licenseChecked) {checkLicense(); licenseChecked = true; }
      engine.sendPacket(facilityCode, severityCode, message);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

   /**
    * Safe to call more than once, as far as the engine allows; a null engine is skipped.
    */
   public void dispose() throws TelteTixException {
    try {
      if (engine != null) 
      engine.dispose();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Releases engine resources during garbage collection if dispose was never called.
      dispose();
    } finally {
      super.finalize();
    }
  }


  @Override
  public void fireConnected(String remoteAddress, int remotePort, int statusCode, String description) {
    if (eventListener != null) {
      SyslogConnectedEvent e = new SyslogConnectedEvent(this);
      e.remoteAddress = remoteAddress;
      e.remotePort = remotePort;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      }
      catch (Throwable t) {
        // Any Throwable from a handler, including an Error, is turned into an Error event plus an
        // engine report instead of unwinding into the engine.
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        // If this Error handler also throws, the exception escapes and reportError is not called.
        eventListener.error(error);
        engine.setError(pe);
      }

    }
  }
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      SyslogConnectionStatusEvent e = new SyslogConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

    }
  }
  @Override
  public void fireDisconnected(String remoteAddress, int remotePort, int statusCode, String description) {
    if (eventListener != null) {
      SyslogDisconnectedEvent e = new SyslogDisconnectedEvent(this);
      e.remoteAddress = remoteAddress;
      e.remotePort = remotePort;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

    }
  }
  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      SyslogErrorEvent e = new SyslogErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: "+ t.getMessage());
        // No Error event is raised here, which avoids recursing into the handler that just failed.
        engine.setError(pe);
      }

    }
  }
  @Override
  public void firePacketIn(int facilityCode, String facility, int severityCode, String severity, String timestamp, String hostname, String message, boolean conforms, byte[] packet, String sourceAddress, int sourcePort) {
    if (eventListener != null) {
      SyslogPacketInEvent e = new SyslogPacketInEvent(this);
      e.facilityCode = facilityCode;
      e.facility = facility;
      e.severityCode = severityCode;
      e.severity = severity;
      e.timestamp = timestamp;
      e.hostname = hostname;
      e.message = message;
      e.conforms = conforms;
      e.packet = packet;
      e.sourceAddress = sourceAddress;
      e.sourcePort = sourcePort;
      try {
        eventListener.packetIn(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the PacketIn event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

    }
  }
  @Override
  public void fireSSLClientAuthentication(String remoteAddress, int remotePort, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      SyslogSSLClientAuthenticationEvent e = new SyslogSSLClientAuthenticationEvent(this);
      e.remoteAddress = remoteAddress;
      e.remotePort = remotePort;
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // The engine's current decision is seeded into the event so the handler can read it and
      // override it.
      e.accept = accept[0];
      try {
        eventListener.SSLClientAuthentication(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLClientAuthentication event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

      // Written back even when the handler threw, so any change made before the throw is kept.
      accept[0] = e.accept;
    }
  }
  @Override
  public void fireSSLServerAuthentication(String remoteAddress, int remotePort, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      SyslogSSLServerAuthenticationEvent e = new SyslogSSLServerAuthenticationEvent(this);
      e.remoteAddress = remoteAddress;
      e.remotePort = remotePort;
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

      // The out value is returned through the one-element array shared with the engine.
      accept[0] = e.accept;
    }
  }
  @Override
  public void fireSSLStatus(String remoteAddress, int remotePort, String message) {
    if (eventListener != null) {
      SyslogSSLStatusEvent e = new SyslogSSLStatusEvent(this);
      e.remoteAddress = remoteAddress;
      e.remotePort = remotePort;
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      }
      catch (Throwable t) {
        ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: "+ t.getMessage());
        SyslogErrorEvent error = new SyslogErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description =  pe.getMessage();
        eventListener.error(error);
        engine.setError(pe);
      }

    }
  }

  // Only one listener is kept; adding a listener replaces the previous one.
      public synchronized void addSyslogEventListener(SyslogEventListener l) throws
        TooManyListenersException {
	    // Never throws despite the declared exception; a second listener silently replaces the
	    // first.
	    eventListener = l;
    }

    public synchronized void removeSyslogEventListener(SyslogEventListener l) {
	    // Clears the listener whatever argument is given, even one that was never added.
	    eventListener = null;
    }
}
