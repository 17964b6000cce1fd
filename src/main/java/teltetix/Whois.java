package teltetix;

import QuabeTix.ConnectionEventListener2;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.WhoisClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * The Whois component is used to gather information about domains and
 * domain ownership.
 */
public class Whois implements ConnectionEventListener2, java.io.Serializable {
  
  
  
  /**
   * Marked transient, like listener and context, so none of these survive serialization; a
   * deserialized instance has no listener until one is added again.
   */
  private transient String label = null;
  // The Java component object.
  private WhoisClient component = null;
  
  // Event listeners.
  private transient WhoisEventListener listener = null;
  //
  // Constructors.
  //
  public Whois (
      )
      
      {
    // Both arguments null: no Android context and no preset license key.
    this(null, null);
  }

  public Whois (
      android.content.Context context)
      
      {
    this(context, null);
  }
  
  public Whois (
      String runtimeLicense)
      
      {
    this(null, runtimeLicense);
  }
    
  public Whois(
      android.content.Context context, 
      String runtimeLicense
      )
     
    
      {
     
    // The key and context must be stored before the component is built, because checkLicense reads
    // them on the first operation call.
    this.runtimeLicense = runtimeLicense;

    this.context = context;
    // Initialize the socket component.
    try {
      component = new WhoisClient(this, this);
      // constructing stays true only while the defaults below are applied; it is set back to false
      // even if construction threw.
      component.disabled = true;
      if (component.isReusable())
        component.setFallbackMode(android.os.Looper.myLooper() == null ? false : true);
      
      component.setServer("whois.internic.net");
      component.setReferralServer("");
      component.setTimeout(60);
      
    }
    catch (ProtocolException trappedException) {
    }

    component.disabled = false;
  }

  // Gets the about information for the component.
  public String getAbout () {
	    return AboutPropertyEditor.getAboutText();
  }
  // Sets the about information.
  // Any modifications are ignored.
  public void  setAbout (String a) { }
  
  //
  // Component properties.
  //

  // The default server to use when querying.
  public String getDefaultServer() {
    return component.getServer();
  }
  public void setDefaultServer(String defaultServer)
      throws TelteTixException {
    try{
    component.setServer(defaultServer);
    }
    catch (ProtocolException trappedException) {
      // Every setter turns the core ProtocolException into the public TelteTixException.
      throw new TelteTixException(trappedException);
    }
    return;
  }

  // Return information about a domain.
  public String getDomainInfo() {
    return component.getResponse();
  }


  // Firewall properties.
  public Firewall getFirewall() {
    FirewallSettings coreObj = component.getFirewallSettings();
    // If the component holds no firewall settings, this returns null instead of an empty Firewall.
    return coreObj != null ? new Firewall (coreObj) : null;
  }
  public void setFirewall(Firewall firewall) throws TelteTixException {
    try{
    // Passing null hands null to the component.
    component.setFirewallSettings(firewall != null ? firewall.getCore() : null);
    }
    catch (ProtocolException trappedException) {
      throw new TelteTixException(trappedException);
    }
    return;
  }
  // Returns True if the component is not busy, and False otherwise.
  public boolean isIdle() {
    return component.isIdle();
  }


  // Local host name or IP.
  //
  // For machines with multiple network interfaces, this property
  // should be used to specify a local IP address to bind the socket
  // to.
  public String getLocalHost() {
    return component.getLocalHost();
  }
  public void setLocalHost(String localHost)
      throws TelteTixException {
    try{
    component.setLocalHost(localHost);
    }
    catch (ProtocolException trappedException) {
      throw new TelteTixException(trappedException);
    }
    return;
  }
  
  
  // The server name or IP address.
  public String getServer() {
    // The engine keeps this as its referral server, which the constructor set to "".
    return component.getReferralServer();
  }
  public void setServer(String server)
      throws TelteTixException {
    try{
    component.setReferralServer(server);
    }
    catch (ProtocolException trappedException) {
      throw new TelteTixException(trappedException);
    }
    return;
  }
  
  // The TCP port for the server.
  public int getServerPort() {
    return component.getServerPort();
  }
  public void setServerPort(int serverPort)
      throws TelteTixException {
    try{
    component.setServerPort(serverPort);
    }
    catch (ProtocolException trappedException) {
      throw new TelteTixException(trappedException);
    }
    return;
  }


  // A timeout for the component (set to 60 on construction).
  public int getTimeout() {
    return component.getTimeout();
  }
  public void setTimeout(int timeout)
      throws TelteTixException {
    try{
    component.setTimeout(timeout);
    }
    catch (ProtocolException trappedException) {
      throw new TelteTixException(trappedException);
    }
    return;
  }
  
  private String runtimeLicense = null;
  private boolean licenseChecked = false;
      
  public String getRuntimeLicense() {
    // First check if we already obtained the machine key
    if (runtimeLicense != null && runtimeLicense.length() > 0) { 
      return runtimeLicense;
    }
    
    // Otherwise, attempt to read the machine key
    try {
      // Any exception from the lookup is swallowed, and the method then falls through to return
      // "".
      runtimeLicense = LicenseManager.checkMachineKey(53, Whois.class, new int[1]);
    }
    catch (Exception ex) {}

    // Return an empty string when no key is available
    return runtimeLicense == null ? "" : runtimeLicense;
  }
  
  /**
   * Sets the runtime license key. Setting it to "-" clears the key.
   */
  public void setRuntimeLicense(String key) {
    // Null or empty input leaves the current key unchanged; only "-" clears it.
    if (key != null && key.length() > 0)
      runtimeLicense = key;
    if ("-".equals(key))
      runtimeLicense = null;
  }
  
  private Context context = null;
  
  // Validates the runtime license; with a context available, an evaluation notice is shown instead of failing.
  private void checkLicense() {
    // context is cleared in finally whatever the outcome, so the evaluation dialog can appear at
    // most once per instance.
    try {
      LicenseManager.checkRuntimeKey(53, Whois.class, runtimeLicense);
    } catch (RuntimeException ex) {
      Log.e("TelteTix 2020", ex.getMessage());
      if (context != null) {
        // Messages containing "code: N" or "code: O" are rethrown, even when a context is
        // available.
        if (! ex.getMessage().contains("code: N") && ! ex.getMessage().contains("code: O")) {
      String licenseMsg = "TelteTix 2020 (Whois component).\r\n" +
          "This application uses an evaluation version of the component. " +
          "You may test it for a period of 30 days as specified in the Licensing " +
          "Agreement.  Further use requires a license.  For more information, " +
          "please visit www.componentvendor.example.";
      showLicenseDialog(licenseMsg);
      // The dialog counts as a completed check, so later calls go ahead without throwing.
      licenseChecked = true;
      return;
        } else   throw (ex);
      } else {
         throw (ex);
      }
    } finally {
    context = null;
    
    }
  }

  private void showLicenseDialog(final String licenseMsg) { 
    // If the thread has no Looper, one is prepared here and run until OK is pressed, which blocks
    // the caller.
    boolean ownsLooper = (android.os.Looper.myLooper() == null);
    if (ownsLooper)
      android.os.Looper.prepare();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    final android.os.Handler handler = new android.os.Handler();
    final boolean shouldQuit = ownsLooper;
    
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
          dialog.dismiss();
          if (shouldQuit) { 
            handler.post(new Runnable() {
              // Quit is posted through the handler so the loop ends after the dismiss is
              // processed, not inside the click callback.
              public void run() { android.os.Looper.myLooper().quit(); }
            });
          }
        } }; 
    
    // The dialog cannot be cancelled, so only OK closes it and releases the loop.
    builder.setMessage(licenseMsg)
    .setCancelable(false)
    .setPositiveButton("OK", okListener);

    
    if (ownsLooper) {
      // Show the dialog from the looper and block until it is dismissed.
      handler.post(new Runnable() {public void run() {builder.show();}});
        android.os.Looper.loop();
        Log.d("SSL", "Out of looper!");
    } else  { 
      // A thread that already has a Looper just shows the dialog and returns without waiting.
      builder.show();
    }
  }
  
  /**
   * Returns the value of the named configuration setting.
   */
  public String config(String propName)
      throws TelteTixException {
       try {
        // This check runs once per instance. checkLicense throws on failure, so licenseChecked
        // stays false and the next call checks again.
        if (! licenseChecked) { 
          checkLicense();
          licenseChecked = true;
        }
        
      return component.getConfigProperty(propName);
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }

  /**
   * Processes events from the internal message queue.
   */
  public void doEvents()
      throws TelteTixException {
       try {
        if (! licenseChecked) { 
           checkLicense();
           licenseChecked = true;
        }
      component.pause();
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }

  /**
   * Interrupts any outstanding blocking operation.
   */
  public void interrupt()
      throws TelteTixException {
       try {
        if (! licenseChecked) {
           checkLicense();
           licenseChecked = true;
        }
      component.interrupt();
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }

  /**
   * Requests that a query-response operation be performed.
   */
  public void query(String queryString)
      throws TelteTixException {
       try {
        if (! licenseChecked) { 
           checkLicense();
           licenseChecked = true;
        }
      component.query(queryString);
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }


  /**
   * Resets the component settings.
   */
  public void reset()
      throws TelteTixException {
       try {
        if (! licenseChecked) { 
           checkLicense();
           licenseChecked = true;
        }
      component.reset();
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }

  /**
   * Closes the internal component implementation.
   */
  public void dispose()
      throws TelteTixException {
       try {
    // Safe to call more than once here; closeOnce is the component's own once-only close.
    if (component != null)
      component.closeOnce();
       } catch(ProtocolException ex) {
         throw new TelteTixException(ex);
       }
  }

  protected void finalize() throws Throwable {
    try {
      // finalize closes the component if the caller never called dispose.
      dispose();
    } finally {
      super.finalize();
    }
  }

  //
  // Events.
  //
  
  // Fires the Connected event.
  public void fireConnected(
      int statusCode, 
      String description) {
    if (listener != null) {
      WhoisConnectedEvent event = new WhoisConnectedEvent(this);
            
      event.statusCode = statusCode;
      event.description = description;        
      try {
        // A handler exception is routed into the error event and then recorded on the component,
        // so it does not unwind into the caller.
        listener.connected(event);
      } catch (Throwable trappedException) {
        ProtocolException pe = new ProtocolException(
          trappedException,
          -1,
          "An unhandled error occurred in the Connected event handler: " +
          trappedException.getMessage());
        WhoisErrorEvent error = new WhoisErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description = pe.getMessage();
        // The error callback itself is not guarded here, so an exception from it propagates.
        listener.error(error);
        component.setError(pe);
      }
    }
  }
  
  // Fires the ConnectionStatus event.
  public void fireConnectionStatus(
      String connectionEvent, 
      int statusCode, 
      String description) {
    if (listener != null) {
      WhoisConnectionStatusEvent event = new WhoisConnectionStatusEvent(this);
            
      event.connectionEvent = connectionEvent;
      event.statusCode = statusCode;
      event.description = description;        
      try {
        listener.connectionStatus(event);
      } catch (Throwable trappedException) {
        ProtocolException pe = new ProtocolException(
          trappedException,
          -1,
          "An unhandled error occurred in the ConnectionStatus event handler: " +
          trappedException.getMessage());
        WhoisErrorEvent error = new WhoisErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description = pe.getMessage();
        listener.error(error);
        component.setError(pe);
      }
    }
  }
  
  // Fires the Disconnected event.
  public void fireDisconnected(
      int statusCode, 
      String description) {
    if (listener != null) {
      WhoisDisconnectedEvent event = new WhoisDisconnectedEvent(this);
            
      event.statusCode = statusCode;
      event.description = description;        
      try {
        listener.disconnected(event);
      } catch (Throwable trappedException) {
        ProtocolException pe = new ProtocolException(
          trappedException,
          -1,
          "An unhandled error occurred in the Disconnected event handler: " +
          trappedException.getMessage());
        WhoisErrorEvent error = new WhoisErrorEvent(this);
        error.errorCode = pe.getErrorCode();
        error.description = pe.getMessage();
        listener.error(error);
        component.setError(pe);
      }
    }
  }
  
  // Fires the Error event.
  public void fireError(
      int errorCode, 
      String description) {
    if (listener != null) {
      WhoisErrorEvent event = new WhoisErrorEvent(this);
            
      event.errorCode = errorCode;
      event.description = description;        
      try {
        listener.error(event);
      } catch (Throwable trappedException) {
        ProtocolException pe = new ProtocolException(
          trappedException,
          -1,
          "An unhandled error occurred in the Error event handler: " +
          trappedException.getMessage());
        // A failing error handler is not re-reported to the listener, which avoids recursion; it
        // is only recorded on the component.
        component.setError(pe);
      }
    }
  }
  
  
  //
  // Event listener management methods.
  //
  // Sets the given WhoisEventListener as the event listener for this component.
  public synchronized void addWhoisEventListener(WhoisEventListener listener)
      throws java.util.TooManyListenersException {

    // Only one listener is kept; adding another replaces the first.
    this.listener = listener;
  }

  // Clears the event listener of this component.
  public synchronized void removeWhoisEventListener(WhoisEventListener listener) {
    // Clears the listener even if the argument is a different instance.
    this.listener = null;
  }
  

}
