/*
 * Presents an SMPP messaging client as a bean-style object whose state lives in a single
 * SmppEngine. Each getter and setter forwards to that engine and rethrows ProtocolException as
 * TelteTixException. Action methods such as connect and sendMessage run a license check on first
 * use, which may show a blocking evaluation dialog when a Context was supplied, and then delegate
 * to the engine. The engine is built with this object passed as both constructor arguments and
 * reports events through the fire methods. Each fire method fills a fresh event object, calls the
 * one registered SmppEventListener and routes any handler failure back to the listener and the
 * engine. dispose, also reached from finalize, closes the engine.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FileTransferListener;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.SmppEngine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps an SmppEngine, forwarding each property to it and turning its ProtocolException into
 * TelteTixException; the engine calls back into the fire methods below to deliver events.
 */
public class Smpp extends Object implements FileTransferListener, Serializable {

  /**
   * SSL start-mode values for setSSLStartMode; the constructor starts with sslNone.
   */
  public static final int sslNone = 3;
  public static final int sslExplicit = 2;
  public static final int sslImplicit = 1;
  public static final int sslAutomatic = 0;
                 
  /**
   * Version codes for setSMPPVersion; the constructor selects smppVersion34.
   */
  public static final int smppVersion50 = 0;
  public static final int smppVersion34 = 1;
  public static final int smppVersion33 = 2;
                  
  /**
   * Service type codes for setServiceType; smppServiceDefault is applied by the constructor.
   */
  public static final int smppServiceDefault = 0;
  public static final int smppServiceCMT = 1;
  public static final int smppServiceCPT = 2;
  public static final int smppServiceVMN = 3;
  public static final int smppServiceVMA = 4;
  public static final int smppServiceWAP = 5;
  public static final int smppServiceUSSD = 6;
  public static final int smppServiceCBS = 7;
                  
  /**
   * Priority levels for setMessagePriority; the constructor applies smppMessagePriorityNormal.
   */
  public static final int smppMessagePriorityLow = 0;
  public static final int smppMessagePriorityNormal = 1;
  public static final int smppMessagePriorityHigh = 2;
  public static final int smppMessagePriorityUrgent = 3;
  
  /**
   * Protocol codes for setProtocol; the constructor applies smppSMPP.
   */
  public static final int smppSMPP = 0;
  public static final int smppCIMD2 = 1;
  
  private transient String tag = null;
  /**
   * Holds every property and does all protocol work; created in the constructor and closed by
   * dispose, so all getters here read live engine state rather than local copies.
   */
  private SmppEngine engine = null;

  /**
   * Only one listener is held at a time, and it is transient so it is not serialized; every fire
   * method returns without doing anything while it is null.
   */
  private transient SmppEventListener eventListener = null;

  /**
   * Key handed to checkRuntimeKey; may be filled lazily by getRuntimeLicense from checkMachineKey
   * and is cleared by setRuntimeLicense with "-".
   */
  private String licenseKey = null;
  /**
   * Set once the first action method's license check returns, so verifyLicense and any dialog run
   * at most once per instance; if the check throws, it stays false and the next action checks
   * again.
   */
  private boolean evaluationShown = false;
  /**
   * Used only to build the evaluation dialog; verifyLicense nulls it in its finally block, so
   * after the first check any later license failure is rethrown instead of showing a dialog.
   */
  private Context context;
  
  /**
   * The setter ignores its argument; getAbout always returns the fixed text from
   * AboutPropertyEditor.
   */
  public void setAbout(String about) {}//writeonly
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }

  /**
   * Applies defaults with engine.disabled set to true and clears it afterwards. A
   * ProtocolException from any default setter is swallowed, which leaves the defaults after that
   * point unapplied while the instance is still created.
   */
  public Smpp(Context context, String licenseKey){
    this.licenseKey = licenseKey;
    this.context = context;
    
    try {
      engine = new SmppEngine(this, this);      
      engine.disabled = true;
      if (engine.isReusable())
        engine.setFallbackMode(Looper.myLooper() != null);
      engine.setMessageExpiration("");
      engine.setMessagePriority(smppMessagePriorityNormal);
      engine.setPassword("");
      engine.setProtocol(smppSMPP);
      engine.setScheduledDelivery("");
      engine.setSenderAddress("");
      engine.setServiceType(smppServiceDefault);
      // 2775 is the standard SMPP port and is the default for getSMPPPort.
      engine.setRemotePort(2775);
      engine.setRemoteHost("");
      engine.setSMPPVersion(smppVersion34);
      engine.setSslMode(sslNone);
      engine.setSystemType("");
      engine.setTimeout(60);
      engine.setUserId("");
      
    } catch (ProtocolException e) {}
    
    engine.disabled = false;
  
  }
  /**
   * The convenience constructors pass null for what they omit. With a null context, license
   * failures are thrown rather than shown in a dialog; with a null key, getRuntimeLicense falls
   * back to the machine key lookup.
   */
  public Smpp() {
    this(null, null);
  }
  public Smpp(String licenseKey) {
    this(null, licenseKey);
  }
  public Smpp(Context context) {
    this(context, null);
  }

  public boolean isConnected() {
    return engine.isConnected();
  }
  
  /**
   * Builds a new Firewall wrapper around the engine's settings on each call, or returns null when
   * the engine has none; setFirewall unwraps it again, and null clears the settings.
   */
  public Firewall getFirewall() {
    //object get
    FirewallSettings p = engine.getFirewallSettings();
    return p != null ? new Firewall(p) : null;    
  }
  /**
   * Like every setter below, passes the value to the engine unchecked and wraps a
   * ProtocolException in TelteTixException, so all validation happens in the engine.
   */
  public void setFirewall(Firewall value)  throws TelteTixException {    
    try {
      engine.setFirewallSettings(value != null ? value.getCore() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String value)  throws TelteTixException {    
    try {
      engine.setLocalHost(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageExpiration() {
    return engine.getMessageExpiration();
  }
  public void setMessageExpiration(String value)  throws TelteTixException {    
    try {
      engine.setMessageExpiration(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageId() {
    return engine.getMessageId();
  }

  public int getMessagePriority() {
    return engine.getMessagePriority();
  }
  public void setMessagePriority(int value)  throws TelteTixException {    
    try {
      engine.setMessagePriority(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getPassword() {
    return engine.getPassword();
  }
  public void setPassword(String value)  throws TelteTixException {    
    try {
      engine.setPassword(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getProtocol() {
    return engine.getProtocol();
  }
  public void setProtocol(int value)  throws TelteTixException {    
    try {
      engine.setProtocol(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Each call builds a new SMPPRecipientList around the engine's recipient list; addRecipient goes
   * straight to the engine.
   */
  public SMPPRecipientList getRecipients() {
    return new SMPPRecipientList(engine.getRecipients(), false);
  }

  public String getScheduledDelivery() {
    return engine.getScheduledDelivery();
  }
  public void setScheduledDelivery(String value)  throws TelteTixException {    
    try {
      engine.setScheduledDelivery(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getSenderAddress() {
    return engine.getSenderAddress();
  }
  public void setSenderAddress(String value)  throws TelteTixException {    
    try {
      engine.setSenderAddress(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getServiceType() {
    return engine.getServiceType();
  }
  public void setServiceType(int value)  throws TelteTixException {    
    try {
      engine.setServiceType(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * SMPPPort and SMPPServer are this class's names for the engine's remote port and remote host.
   */
  public int getSMPPPort() {
    return engine.getRemotePort();
  }
  public void setSMPPPort(int value)  throws TelteTixException {    
    try {
      engine.setRemotePort(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getSMPPServer() {
    return engine.getRemoteHost();
  }
  public void setSMPPServer(String value)  throws TelteTixException {    
    try {
      engine.setRemoteHost(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getSMPPVersion() {
    return engine.getSMPPVersion();
  }
  public void setSMPPVersion(int value)  throws TelteTixException {    
    try {
      engine.setSMPPVersion(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Each certificate getter wraps the engine's CertHandle in a new Certificate, or returns null;
   * the setters unwrap with getDelegate and map null through to the engine.
   */
  public Certificate getSSLAcceptServerCert() {
    //object get
    CertHandle p = engine.getAcceptServerCert();
    return p != null ? new Certificate(p) : null;    
  }
  public void setSSLAcceptServerCert(Certificate value)  throws TelteTixException {    
    try {
      engine.setAcceptServerCert(value != null ? value.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public Certificate getSSLCert() {
    //object get
    CertHandle p = engine.getSslCertificate();
    return p != null ? new Certificate(p) : null;    
  }
  public void setSSLCert(Certificate value)  throws TelteTixException {    
    try {
      engine.setSslCertificate(value != null ? value.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isSSLEnabled() {
    return engine.isSslEnabled();
  }
  public void setSSLEnabled(boolean value)  throws TelteTixException {    
    try {
      engine.setSslEnabled(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Read-only: there is no setter for the server certificate.
   */
  public Certificate getSSLServerCert() {
    //object get
    CertHandle p = engine.getServerCertificate();
    return p != null ? new Certificate(p) : null;    
  }

  /**
   * SSLStartMode maps to the engine's sslMode and takes the ssl constants above.
   */
  public int getSSLStartMode() {
    return engine.getSslMode();
  }
  public void setSSLStartMode(int value)  throws TelteTixException {    
    try {
      engine.setSslMode(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getSystemType() {
    return engine.getSystemType();
  }
  public void setSystemType(String value)  throws TelteTixException {    
    try {
      engine.setSystemType(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int value)  throws TelteTixException {    
    try {
      engine.setTimeout(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getUserId() {
    return engine.getUserId();
  }
  public void setUserId(String value)  throws TelteTixException {    
    try {
      engine.setUserId(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  
  /**
   * Returns the stored key when it is non-empty. Otherwise it asks LicenseManager.checkMachineKey,
   * caches whatever it returns and swallows any exception. If nothing is found, it returns ""
   * rather than null.
   */
  public String getRuntimeLicense() {
    if (licenseKey != null && licenseKey.length() > 0)
      return licenseKey;
    try {
      licenseKey = LicenseManager.checkMachineKey(71, Smpp.class, new int[1]);
    } catch (Exception e) {}

    return licenseKey == null ? "" : licenseKey;
  }
  /**
   * Null or empty input leaves the key unchanged. For "-", the first branch stores "-" because it
   * is non-empty, and the second then resets the key to null, so "-" clears the key and a later
   * getRuntimeLicense queries the machine key.
   */
  public void setRuntimeLicense(String _key) {
    if (_key != null && _key.length() > 0)
      licenseKey = _key;
    if ("-".equals(_key))
      licenseKey = null;
  }
  
  /**
   * checkRuntimeKey signals failure with a RuntimeException. That exception is rethrown when there
   * is no context, or when its message contains either of the two listed codes. Otherwise the
   * evaluation dialog is shown and the check is marked done. Since only ProtocolException is
   * caught by the action methods, a rethrown exception reaches their callers unwrapped.
   */
  private void verifyLicense() {
    try {
      LicenseManager.checkRuntimeKey(71, Smpp.class, licenseKey);
    } catch(RuntimeException e) {
    
      Log.e("TelteTix 2020", e.getMessage());
      if (context == null)
        throw e;
      
      if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
        throw e;
      
      String message = "TelteTix 2020 (Smpp component).\r\n";
      message += "This application uses an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.vendor.example.";
      
      showEvaluationDialog(message);
      evaluationShown = true;
    } finally {
      // Runs on success and failure alike, so the dialog can appear at most once per instance.
      context = null;
    }
  }
  
  /**
   * With no Looper on the calling thread, this method prepares one, posts the dialog to it and
   * blocks in Looper.loop until OK is pressed. With an existing Looper, it shows the dialog and
   * returns at once.
   */
  private void showEvaluationDialog(String message) {
    boolean prepared = (Looper.myLooper() == null);
    if (prepared)
    	Looper.prepare();

    AlertDialog.Builder b1 = new AlertDialog.Builder(context);
    // Created after any prepare so it binds to this thread's looper, which the posts to show and
    // quit the dialog rely on.
    final Handler handler = new Handler();
    final boolean looper = prepared;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		dialog.dismiss();
    		// Only a looper that this method prepared is quit; quitting an existing looper would
    		// stop that thread's message handling.
    		if (looper)
    		  handler.post(new Runnable() {
    			public void run() {
    				Looper.myLooper().quit();
    			 }
    		  });
       }
    };
    // Not cancelable, so OK is the only way to close the dialog, and the quit posted from its
    // listener is what releases Looper.loop.
    b1.setMessage(message)
    	.setCancelable(false)
    	.setPositiveButton("OK", listener);
      
    if (prepared)
    {			
    	final AlertDialog alert = b1.create();
      	// show is posted rather than called directly so it runs once the loop below has started
      	// processing messages.
      	handler.post(new Runnable() {
    		public void run() {
    			alert.show();
    		}
    	});
      // Blocks here until the OK handler's posted quit runs; the log line marks the return.
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      AlertDialog alert = b1.create();
      alert.show();
    }
  }

  /**
   * Every action method below has this shape: on the first successful call it runs verifyLicense
   * and sets evaluationShown, then delegates to the engine and wraps a ProtocolException in
   * TelteTixException.
   */
  public void addRecipient(int recipientType, String recipient)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.addRecipient(recipientType, recipient);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void cancelMessage(String messageId)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.cancelMessage(messageId);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void checkLink()
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.checkLink();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void checkMessageStatus(String messageId)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.checkMessageStatus(messageId);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  /**
   * Returns the engine's answer for the configuration string, after the same one-time license
   * check as the other actions.
   */
  public String config(String configurationString)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      return engine.getConfigProperty(configurationString);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void connect(String userId, String password)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.connect(userId, password);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void disconnect()
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.disconnect();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  /**
   * Delegates to engine.pause.
   */
  public void doEvents()
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.pause();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void interrupt()
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.interrupt();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void replaceMessage(String messageId, String message)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.replaceMessage(messageId, message);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public void reset()
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      engine.reset();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  /**
   * Returns the byte array produced by the engine for the given command id and header bytes.
   */
  public byte[] sendCommand(int commandId, byte[] headers)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      return engine.sendCommand(commandId, headers);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public String sendData(byte[] message)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      return engine.sendDataMessage(message);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  public String sendMessage(String message)
      throws TelteTixException    
  {
    try {
      if (!evaluationShown) {
        verifyLicense();
        evaluationShown = true;
      }
      
      return engine.sendMessage(message);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  /**
   * Skips the call when engine is null and, unlike the action methods, runs no license check.
   */
  public void dispose()
      throws TelteTixException    
  {
    try {
      if (engine != null) engine.closeOnce();
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }    
  }
  

  /**
   * Runs dispose when the object is collected; super.finalize still runs if dispose throws.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }
  

  /**
   * Each fire method follows this shape. On any Throwable from the handler, it wraps the failure
   * in a ProtocolException with code -1 and a message naming the event. It reports that through
   * the listener's error callback and then records it with engine.setError.
   */
  public void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      
      SmppConnectedEvent jConnectedEvent = new SmppConnectedEvent(this);      
      
      jConnectedEvent.statusCode = statusCode;
      jConnectedEvent.description = description;
      
      try {
        eventListener.connected(jConnectedEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the Connected event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      
      SmppConnectionStatusEvent jConnectionStatusEvent = new SmppConnectionStatusEvent(this);      
      
      jConnectionStatusEvent.connectionEvent = connectionEvent;
      jConnectionStatusEvent.statusCode = statusCode;
      jConnectionStatusEvent.description = description;
      
      try {
        eventListener.connectionStatus(jConnectionStatusEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      
      SmppDisconnectedEvent jDisconnectedEvent = new SmppDisconnectedEvent(this);      
      
      jDisconnectedEvent.statusCode = statusCode;
      jDisconnectedEvent.description = description;
      
      try {
        eventListener.disconnected(jDisconnectedEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the Disconnected event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  /**
   * On failure this method only calls setError and does not call error again, so a throwing error
   * handler cannot make this method call itself.
   */
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      
      SmppErrorEvent jErrorEvent = new SmppErrorEvent(this);      
      
      jErrorEvent.errorCode = errorCode;
      jErrorEvent.description = description;
      
      try {
        eventListener.error(jErrorEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the Error event handler: " + _t.getMessage());
        
        engine.setError(e);
      }      
    }
  }
  
  /**
   * responseErrorCode is an in/out array of at least one element. Its first value seeds the event,
   * and the event's value is written back after the handler, even when the handler threw. For
   * example, if the engine passes {0} and the handler sets 8, the array holds {8} on return.
   */
  public void fireMessageIn(String sourceAddress, String scheduleDeliveryTime, String validityPeriod, String message, int messagePart, int messagePartCount, int messagePartReference, String destinationAddress, int[] responseErrorCode) {
    if (eventListener != null) {
      
      SmppMessageInEvent jMessageInEvent = new SmppMessageInEvent(this);      
      
      jMessageInEvent.sourceAddress = sourceAddress;
      jMessageInEvent.scheduleDeliveryTime = scheduleDeliveryTime;
      jMessageInEvent.validityPeriod = validityPeriod;
      jMessageInEvent.message = message;
      jMessageInEvent.messagePart = messagePart;
      jMessageInEvent.messagePartCount = messagePartCount;
      jMessageInEvent.messagePartReference = messagePartReference;
      jMessageInEvent.destinationAddress = destinationAddress;
      jMessageInEvent.responseErrorCode = responseErrorCode[0];
      
      try {
        eventListener.messageIn(jMessageInEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the MessageIn event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
      
      responseErrorCode[0] = jMessageInEvent.responseErrorCode;
    }
  }
  
  public void fireMessageStatus(String messageId, int messageState, int messageError, String finalDate) {
    if (eventListener != null) {
      
      SmppMessageStatusEvent jMessageStatusEvent = new SmppMessageStatusEvent(this);      
      
      jMessageStatusEvent.messageId = messageId;
      jMessageStatusEvent.messageState = messageState;
      jMessageStatusEvent.messageError = messageError;
      jMessageStatusEvent.finalDate = finalDate;
      
      try {
        eventListener.messageStatus(jMessageStatusEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the MessageStatus event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  /**
   * The trace bytes are stored in the event's PDU field as the same array reference, without
   * copying here.
   */
  public void firePITrail(int direction, byte[] message, int commandLength, int commandId, String commandDescription, String commandStatus, int sequenceNumber) {
    if (eventListener != null) {
      
      SmppPITrailEvent jPITrailEvent = new SmppPITrailEvent(this);      
      
      jPITrailEvent.direction = direction;
      jPITrailEvent.PDU = message;
      jPITrailEvent.commandLength = commandLength;
      jPITrailEvent.commandId = commandId;
      jPITrailEvent.commandDescription = commandDescription;
      jPITrailEvent.commandStatus = commandStatus;
      jPITrailEvent.sequenceNumber = sequenceNumber;
      
      try {
        eventListener.PITrail(jPITrailEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the PITrail event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  public void fireReadyToSend() {
    if (eventListener != null) {
      
      SmppReadyToSendEvent jReadyToSendEvent = new SmppReadyToSendEvent(this);      
      
      try {
        eventListener.readyToSend(jReadyToSendEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the ReadyToSend event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  /**
   * accept is an in/out array. Its first value seeds the event, and whatever the handler leaves in
   * the event's accept field is written back after the handler returns or fails, so the handler
   * decides whether to accept the certificate.
   */
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      
      SmppSSLServerAuthenticationEvent jSSLServerAuthenticationEvent = new SmppSSLServerAuthenticationEvent(this);      
      
      jSSLServerAuthenticationEvent.certEncoded = certEncoded;
      jSSLServerAuthenticationEvent.certSubject = certSubject;
      jSSLServerAuthenticationEvent.certIssuer = certIssuer;
      jSSLServerAuthenticationEvent.status = status;
      jSSLServerAuthenticationEvent.accept = accept[0];
      
      try {
        eventListener.SSLServerAuthentication(jSSLServerAuthenticationEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
      
      accept[0] = jSSLServerAuthenticationEvent.accept;
    }
  }
  
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      
      SmppSSLStatusEvent jSSLStatusEvent = new SmppSSLStatusEvent(this);      
      
      jSSLStatusEvent.message = message;
      
      try {
        eventListener.SSLStatus(jSSLStatusEvent);
      } catch (Throwable _t) {
        ProtocolException e = new ProtocolException(_t, -1, "An unhandled error occurred in the SSLStatus event handler: " + _t.getMessage());
        
        SmppErrorEvent errorEvent = new SmppErrorEvent(this);
        errorEvent.errorCode = e.getErrorCode();
        errorEvent.description = e.getMessage();
        eventListener.error(errorEvent);
        
        engine.setError(e);
      }      
    }
  }
  
  
  /**
   * Replaces any existing listener instead of adding a second one; the declared
   * TooManyListenersException is never thrown here.
   */
  public synchronized void addSmppEventListener(SmppEventListener l) 
      throws TooManyListenersException {
    eventListener = l;
  }
  
  /**
   * Clears the listener whatever argument is passed, even one that is not registered.
   */
  public synchronized void removeSmppEventListener(SmppEventListener l) {
    eventListener = null;
  }

}
