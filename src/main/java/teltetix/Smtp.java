/*
 * Wraps an SmtpClient engine as an Android mail component. Property getters and setters forward
 * straight to the engine, and setters turn a ProtocolException into a TelteTixException. Action
 * methods such as connect, send and queue first run a runtime license check until it has passed or
 * shown its dialog, and that dialog may block the calling thread. The engine calls back into this
 * object through the fire methods, which pack their arguments into event objects for the single
 * registered SmtpEventListener and route handler failures to the error event and to the engine's
 * error state.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.SmtpClient;
import QuabeTix.StringUtil;
import QuabeTix.TransferEventListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 *  The Smtp component allows an application to send a message to an SMTP server to be relayed on to the designated recipients.
*/
public class Smtp implements
  TransferEventListener,  Serializable
{
  // FIELDS //
  private transient String pendingText;
  

  // Authentication methods.
  public static final int amAPOP = 3;
  /**
   * Values accepted by setAuthMechanism; the constructor installs amUserPassword (0), matching the
   * default named in the property's own comment.
   */
  public static final int amCRAMMD5 = 1;
  public static final int amKerberos = 6;
  public static final int amNTLM = 2;
  public static final int amSASLDigestMD5 = 5;
  public static final int amSASLPlain = 4;
  public static final int amUserPassword = 0;
  public static final int amXOAUTH2 = 7;


  // Message priorities.
  public static final int epNonUrgent = 3;
  /**
   * Values accepted by setPriority; the constructor starts every instance at epUnspecified (0).
   */
  public static final int epNormal = 1;
  public static final int epUnspecified = 0;
  public static final int epUrgent = 2;


  // Sensitivity levels.
  public static final int esCompanyConfidential = 3;
  /**
   * Values accepted by setSensitivity; the constructor starts every instance at esUnspecified (0).
   */
  public static final int esPersonal = 1;
  public static final int esPrivate = 2;
  public static final int esUnspecified = 0;


  // Importance Modes.
  public static final int miHigh = 1;
  /**
   * Values accepted by setImportance; the constructor starts every instance at miUnspecified (0).
   */
  public static final int miLow = 3;
  public static final int miNormal = 2;
  public static final int miUnspecified = 0;


  // SSL Start Modes.
  public static final int sslAutomatic = 0;
  /**
   * Values accepted by setSSLStartMode; the constructor installs sslNone (3).
   */
  public static final int sslExplicit = 2;
  public static final int sslImplicit = 1;
  public static final int sslNone = 3;


  /**
   * Holds all property values and does the protocol work; every getter, setter and action method
   * below delegates to it, so it must be non-null after construction.
   */
  private SmtpClient engine = null;

  /**
   * The text comes from AboutPropertyEditor, and setAbout ignores its argument, so assigning this
   * property has no effect.
   */
  public String getAbout() {
    return teltetix.AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String about) {
    // Do nothing
  }

  
  /**
   * The one listener that every fire method targets; while it is null, engine events are dropped.
   * It is transient, so a deserialized instance starts with no listener.
   */
  private transient SmtpEventListener eventListener = null;
  /**
   * The key that checkLicense passes to LicenseManager. getRuntimeLicense fills it lazily, and
   * setRuntimeLicense replaces or clears it.
   */
  private String licenseKey = null;
  /**
   * Used only to build the evaluation dialog. checkLicense sets it to null after its first run, so
   * only the first check can ever show a dialog.
   */
  private Context context;
  /**
   * Once true, action methods skip checkLicense. It becomes true after a check that returns
   * normally or shows the dialog, and stays false when the check throws, so the next action method
   * checks again.
   */
  private boolean evaluationNotified = false;

  public Smtp(Context theContext, String licenseKey) {
    this.licenseKey = licenseKey;
    this.context = theContext;
    try {
      // This object is passed as both constructor arguments, so the engine's callbacks arrive in
      // the fire methods below.
      engine = new SmtpClient(this,this);
      // The defaults below are written while disabled is true, and the flag is cleared at the end
      // even if a default setter throws.
      engine.disabled = true;

      // Fallback mode is on only when the constructing thread already has a Looper, as the Android
      // main thread does; an engine that is not reusable is left as it is.
      if (engine.isReusable()) {
        engine.setFallbackMode(Looper.myLooper() != null);
      }


      // Installs the defaults: empty strings for addresses, host, message and subject, the zero
      // 'unspecified' codes, sslNone and a 60-second timeout. If a ProtocolException occurs, it is
      // caught below and the defaults after the failing call are not set.
      engine.setAuthMechanism(amUserPassword);
      engine.setBcc("");
      engine.setCc("");
      engine.setReturnReceiptTo("");
      engine.setFrom("");
      engine.setImportance(miUnspecified);
      engine.setHost("");
      engine.setMessage("");
      engine.setPriority(epUnspecified);
      engine.setDispositionNotificationTo("");
      engine.setReplyTo("");
      engine.setReturnPath("");
      engine.setTo("");
      engine.setSensitivity(esUnspecified);
      engine.setSslMode(sslNone);
      engine.setSubject("");
      engine.setTimeout(60);
    }
    catch (ProtocolException e) { 
    };
    engine.disabled = false;
  }

  public Smtp() {
    // The convenience constructors leave the Context or the license key null; without a Context, a
    // failing license check rethrows instead of showing a dialog.
    this(null,null);
  }

  public Smtp(Context theContext) {
    this(theContext,null);
  }

  public Smtp(String licenseKey) {
    this(null,licenseKey);
  }

  // PROPERTIES //

  /**
   * Whether to allow extensions.
  */
  public boolean isAllowExtensions() {
    // Maps to the engine's EHLO flag. Like every getter in this class, it reads the engine
    // directly and never runs the license check.
    return engine.isUseEhlo();
  }
  /**
   * Every property setter has this shape: it forwards the value to the engine and rethrows any
   * ProtocolException wrapped in a TelteTixException, without a license check.
   */
  public void setAllowExtensions(boolean allowExtensions) throws TelteTixException { 
    try { 
      engine.setUseEhlo(allowExtensions);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The authentication method to use (default is 0, amUserPassword).
  */
  public int getAuthMechanism() {
    return engine.getAuthMechanism();
  }
  public void setAuthMechanism(int authMechanism) throws TelteTixException { 
    try { 
      engine.setAuthMechanism(authMechanism);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients to send a blind carbon copy of this message.
  */
  public String getBCc() {
    return engine.getBcc();
  }
  public void setBCc(String BCc) throws TelteTixException { 
    try { 
      engine.setBcc(BCc);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients to send a carbon copy of this message.
  */
  public String getCc() {
    return engine.getCc();
  }
  public void setCc(String Cc) throws TelteTixException { 
    try { 
      engine.setCc(Cc);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sends an SMTP command.
  */
  public void setCommand(String command) throws TelteTixException { 
    try { 
      // Although written as a setter, this sends the text to the server at once through
      // sendRawCommand; there is no matching getter.
      engine.sendRawCommand(command);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * True if a session is active; False otherwise.
  */
  public boolean isConnected() {
    return engine.isConnected();
  }
  public void setConnected(boolean connected) throws TelteTixException { 
    try { 
      // Hands true or false to the engine's setConnected, so the session state can change here
      // without the license check that connect and disconnect run.
      engine.setConnected(connected);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients to send delivery notifications to for this message.
  */
  public String getDeliveryNotificationTo() {
    // Backed by the engine's ReturnReceiptTo value, which the constructor sets to an empty string.
    return engine.getReturnReceiptTo();
  }
  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException { 
    try { 
      engine.setReturnReceiptTo(deliveryNotificationTo);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * A set of properties related to firewall access.
  */
  public Firewall getFirewall() {
    // Each call wraps the engine's current settings in a new Firewall object; a null from the
    // engine is returned as null.
    FirewallSettings retval = engine.getFirewallSettings();
    return (retval != null) ? new Firewall(retval) : null;
  }
  public void setFirewall(Firewall firewall) throws TelteTixException { 
    try { 
      // Null is passed on to the engine unchanged; otherwise the engine receives the Firewall's
      // getCore() value.
      engine.setFirewallSettings((firewall != null) ? firewall.getCore() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The 'From' email address of the mail sender.
  */
  public String getFrom() {
    return engine.getFrom();
  }
  public void setFrom(String from) throws TelteTixException { 
    try { 
      engine.setFrom(from);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * True if the component is in an idle state; False if the component is busy.
  */
  public boolean isIdle() {
    return engine.isIdle();
  }

  /**
   * The level of importance of the message.
  */
  public int getImportance() {
    return engine.getImportance();
  }
  public void setImportance(int importance) throws TelteTixException { 
    try { 
      engine.setImportance(importance);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The SMTP server's last reply to a command.
  */
  public String getLastReply() {
    // Reads the engine's stored response to the most recent command.
    return engine.getResponse();
  }

  /**
   * The local host name or IP address of the user's system.
  */
  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String localHost) throws TelteTixException { 
    try { 
      engine.setLocalHost(localHost);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The TCP port for the MailServer.
  */
  public int getMailPort() {
    return engine.getPort();
  }
  public void setMailPort(int mailPort) throws TelteTixException { 
    try { 
      engine.setPort(mailPort);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The Server for outgoing mail.
  */
  public String getMailServer() {
    return engine.getHost();
  }
  public void setMailServer(String mailServer) throws TelteTixException { 
    try { 
      engine.setHost(mailServer);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The body of the message.
  */
  public byte[] getMessage() {
    // Returns the engine's array as it is; setMessage(byte[]) stores a clone, so later edits to
    // the caller's original array do not reach the engine.
    return engine.getMessageBytes();
  }
  public void setMessage(byte[] message) throws TelteTixException {
    try {
      // clone() gives the engine its own array; null is passed through as null.
      engine.setMessageBytes((message != null) ? message.clone() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The sending date/time of the message.
  */
  public String getMessageDate() {
    return engine.getDate();
  }
  public void setMessageDate(String messageDate) throws TelteTixException { 
    try { 
      engine.setDate(messageDate);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  
  /**
   * The header lines of the message.
  */
  public HeaderList getMessageHeaders() {
    // Builds a new HeaderList around the engine's current header collection on every call.
    return new HeaderList(engine.getHeaders(), true);
  }

  /**
   * The raw message headers.
  */
  public String getMessageHeadersString() {
    // The headers as one string, as opposed to the list wrapper above.
    return engine.getMessageHeaders();
  }

  /**
   * A unique message identifier.
  */
  public String getMessageId() {
    return engine.getMessageId();
  }
  public void setMessageId(String messageId) throws TelteTixException { 
    try { 
      engine.setMessageId(messageId);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  
  /**
   * The message's recipients.
  */
  public MessageRecipientList getMessageRecipients() {
    // Builds a new MessageRecipientList around the engine's recipients on every call.
    return new MessageRecipientList(engine.getRecipients(), false);
  }

  /**
   * The body of the message as text.
  */
  public String getMessageText() {
    return engine.getMessageText();
  }
  public void setMessageText(String messageText) throws TelteTixException { 
    try { 
      // Stores the text through the engine's setMessage, whereas setMessage(String) further down
      // encodes bytes and stores them through setMessageBytes.
      engine.setMessage(messageText);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Use this property to specify header lines over and above those already specified.
  */
  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }
  public void setOtherHeaders(String otherHeaders) throws TelteTixException { 
    try { 
      engine.setOtherHeaders(otherHeaders);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The password to provide to an authenticating mail server.
  */
  public String getPassword() {
    return engine.getAuthPassword();
  }
  public void setPassword(String password) throws TelteTixException { 
    try { 
      engine.setAuthPassword(password);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The priority of the message.
  */
  public int getPriority() {
    return engine.getPriority();
  }
  public void setPriority(int priority) throws TelteTixException { 
    try { 
      engine.setPriority(priority);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients to send read receipts to for this message.
  */
  public String getReadReceiptTo() {
    // ReadReceiptTo is stored in the engine as DispositionNotificationTo.
    return engine.getDispositionNotificationTo();
  }
  public void setReadReceiptTo(String readReceiptTo) throws TelteTixException { 
    try { 
      engine.setDispositionNotificationTo(readReceiptTo);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients that replies to this message go to.
  */
  public String getReplyTo() {
    return engine.getReplyTo();
  }
  public void setReplyTo(String replyTo) throws TelteTixException { 
    try { 
      engine.setReplyTo(replyTo);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The email address to which to send delivery notifications in case of a delivery failure.
  */
  public String getReturnPath() {
    return engine.getReturnPath();
  }
  public void setReturnPath(String returnPath) throws TelteTixException { 
    try { 
      engine.setReturnPath(returnPath);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The list of recipients to send this message.
  */
  public String getSendTo() {
    // SendTo is stored in the engine as To.
    return engine.getTo();
  }
  public void setSendTo(String sendTo) throws TelteTixException { 
    try { 
      engine.setTo(sendTo);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The sensitivity level of the message.
  */
  public int getSensitivity() {
    return engine.getSensitivity();
  }
  public void setSensitivity(int sensitivity) throws TelteTixException { 
    try { 
      engine.setSensitivity(sensitivity);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The server certificate to accept.
  */
  public Certificate getSSLAcceptServerCert() {
    CertHandle retval = engine.getAcceptServerCert();
    // A null handle stays null; otherwise a new Certificate wraps the handle on each call.
    return (retval != null) ? new Certificate(retval) : null;
  }
  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException { 
    try { 
      // Passes the Certificate's delegate handle, or null when no certificate is given.
      engine.setAcceptServerCert((SSLAcceptServerCert != null) ? SSLAcceptServerCert.getDelegate() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * This is the certificate to be used in SSL negotiation.
  */
  public Certificate getSSLCert() {
    CertHandle retval = engine.getSslCertificate();
    return (retval != null) ? new Certificate(retval) : null;
  }
  public void setSSLCert(Certificate SSLCert) throws TelteTixException { 
    try { 
      engine.setSslCertificate((SSLCert != null) ? SSLCert.getDelegate() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Whether SSL is enabled.
  */
  public boolean isSSLEnabled() {
    return engine.isSslEnabled();
  }
  public void setSSLEnabled(boolean SSLEnabled) throws TelteTixException { 
    try { 
      engine.setSslEnabled(SSLEnabled);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The server certificate for the last connection. [READ-ONLY]
  */
  public Certificate getSSLServerCert() {
    CertHandle retval = engine.getServerCertificate();
    // Read-only: there is no setter, and the value comes from whatever the engine recorded for the
    // last connection.
    return (retval != null) ? new Certificate(retval) : null;
  }

  /**
   * The mode that SSL is started in on a connection (defaults to sslNone).
  */
  public int getSSLStartMode() {
    return engine.getSslMode();
  }
  public void setSSLStartMode(int SSLStartMode) throws TelteTixException { 
    try { 
      // Expects one of the ssl* constants declared above.
      engine.setSslMode(SSLStartMode);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The subject of the message.
  */
  public String getSubject() {
    return engine.getSubject();
  }
  public void setSubject(String subject) throws TelteTixException { 
    try { 
      engine.setSubject(subject);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The timeout period applied to actions taken by the component (default is 60).
  */
  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int timeout) throws TelteTixException { 
    try { 
      engine.setTimeout(timeout);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * The user name to authenticate with any mail server.
  */
  public String getUser() {
    return engine.getAuthUser();
  }
  public void setUser(String user) throws TelteTixException { 
    try { 
      engine.setAuthUser(user);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

    // METHODS //
  /**
    * The body of the message.
    */
  public void setMessage(byte[] message, int offset, int size) throws TelteTixException {
    try {
      // The engine receives the array that StringUtil.copyRange returns for the given offset and
      // size; this overload runs no license check.
      engine.setMessageBytes(StringUtil.copyRange(message, offset, size));
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

    /**
     * The body of the message as text.
     */
  public void setMessage(String message) throws TelteTixException {
      // Encodes with the platform default charset; a null message throws NullPointerException
      // rather than TelteTixException.
      try {
          engine.setMessageBytes(message.getBytes());
      }
      catch (ProtocolException e) {
          throw new TelteTixException(e);
      }
  }
  
  // RUNTIME LICENSE //
  public String getRuntimeLicense(){
    // A non-empty stored key is returned as it is, without any lookup.
    if(this.licenseKey != null && this.licenseKey.length() > 0){
      return this.licenseKey;
    }
    try{
      // Otherwise a machine key is looked up under the same component id, 23, that checkLicense
      // uses. Any exception is ignored, so the key stays null.
      this.licenseKey = LicenseManager.checkMachineKey(23, Smtp.class, new int[1]);
    }
    catch (Exception e){
      //swallow
    }
    // Null is reported as an empty string, and the next call tries the lookup again.
    if(this.licenseKey == null){
      return "";
    }
    return this.licenseKey;
  }
  
  public void setRuntimeLicense(String key){
    // A null or empty key leaves the stored key unchanged.
    if(key != null && key.length() > 0){
      this.licenseKey = key;
    }
    // "-" passes the check above and is stored, then is replaced here with null. This clears the
    // key, so getRuntimeLicense falls back to the machine-key lookup.
    if("-".equals(key)){
      this.licenseKey = null;
    }
  }
  private void checkLicense(){
    // Whatever the outcome, the finally block below sets context to null, so on any later call a
    // failed check always rethrows.
    try{
      // Only RuntimeException is caught; the error message is logged before deciding between the
      // dialog and a rethrow.
      LicenseManager.checkRuntimeKey(23, Smtp.class, this.licenseKey);
    }
    catch (RuntimeException e){
      Log.e("TelteTix 2020", e.getMessage());
      if(context != null){
        // The dialog is shown only when a Context exists and the message contains neither 'code:
        // N' nor 'code: O'. In every other case the exception propagates to the caller of the
        // action method.
        if(!e.getMessage().contains("code: N") && !e.getMessage().contains("code: O")) {
          String msg = "TelteTix 2020 (Smtp component).\r\n";
          msg += "This application uses an evaluation version of the component. ";
          msg +="You may test it for a period of 30 days as specified in the Licensing ";
          msg +="Agreement.  Further use requires a license.  For more information, ";
          msg += "please visit www.component-vendor.example.";
          showEvaluationDialog(msg);
          // Marks the notice as given; the calling action method sets the same flag again after
          // checkLicense returns.
          evaluationNotified = true;
        }
        else
          throw e;
      }
      else
        throw e;
    }
    finally {
      //Dereference the context after doing the check in every method
      context = null;
    }
  }
  
  private void showEvaluationDialog(String msg){
    // A thread with no Looper gets one prepared here, so the Handler below can be created and the
    // dialog can run on it.
    boolean initiatedLooper = Looper.myLooper() == null;
    if(initiatedLooper)
      Looper.prepare();
    final boolean wasLocal = initiatedLooper;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The Handler binds to this thread's Looper, whether it already existed or was just prepared.
    final Handler handler = new Handler();
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only a loop prepared by this method is quit, which lets Looper.loop() below return; an
        // existing Looper keeps running.
        if (wasLocal) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              Looper.myLooper().quit();
            }
          });
        }
      }
    };
    builder.setMessage(msg)
      .setCancelable(false)
      .setPositiveButton("OK", dialogClickListener);
    // With a locally prepared Looper, show() is posted and loop() blocks this thread until OK is
    // clicked, so the calling action method waits for the user. A thread that already had a Looper
    // shows the dialog and returns at once.
    if (wasLocal) {
      handler.post(new Runnable() {
                     @Override
                     public void run() {
                       builder.show();
                     }
                   }
      );
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }

  /**
   * Processes a configuration setting.
  */
  public String config(String configurationString) throws TelteTixException {
    try {
      // Every action method from here on has this guard. If checkLicense throws, its
      // RuntimeException is not caught by the ProtocolException handler, so it escapes unwrapped
      // and the flag stays false.
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // Returns the engine's answer for the configuration string.
      return engine.getConfigProperty(configurationString);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Connects to the mail server.
  */
  public void connect() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.connect();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Disconnects from the MailServer.
  */
  public void disconnect() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.disconnect();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Processes events from the event queue.
  */
  public void doEvents() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // doEvents is carried out by the engine's pause.
      engine.pause();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Asks the mail server to expand the given address.
  */
  public void expand(String emailAddress) throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.expand(emailAddress);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Interrupts the current method.
  */
  public void interrupt() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.interrupt();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Processes the given queue directory.
  */
  public void processQueue(String directory) throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // Hands the directory to the engine's sendQueueDirectory.
      engine.sendQueueDirectory(directory);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Queue the message for delivery.
  */
  public String queue(String messageFile) throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // Returns the string that the engine's queueFile produces for the message file.
      return engine.queueFile(messageFile);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Resets the component to its initial condition.
  */
  public void reset() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.reset();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Resets the message headers to their default settings.
  */
  public void resetHeaders() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.resetHeaders();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sends the mail message.
  */
  public void send() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // Sending is done by the engine's sendMail, using whatever properties were set beforehand.
      engine.sendMail();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sends the message to the recipient's terminal and email.
  */
  public void sendToTerminalAndEmail() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.sendToTerminalAndEmail();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sends the message to the recipient's terminal only.
  */
  public void sendToTerminalOnly() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.sendToTerminalOnly();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sends the message to the recipient's terminal or email.
  */
  public void sendToTerminalOrEmail() throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // The terminal-or-email variant maps to the engine's sendSoml.
      engine.sendSoml();
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Sets the message's body using the given stream.
  */
  public void setMessageStream(InputStream inputStream) throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      // Unlike setMessage and the property setters, this setter runs the license check before
      // handing the stream to the engine.
      engine.setMessageStream(inputStream);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * Verifies the email Address with the SMTP server.
  */
  public void verify(String emailAddress) throws TelteTixException {
    try {
      if(!evaluationNotified) {
        checkLicense();
        evaluationNotified = true;
      }

      engine.verify(emailAddress);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    } 
  }

  /**
   * This method closes the component.
  */
  public void dispose() throws TelteTixException {
    try {
      // Runs no license check and tolerates a null engine; closing goes through closeOnce.
      if (engine != null) {
        engine.closeOnce();
      }
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e); 
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // super.finalize() runs even if dispose throws.
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
    * Fires the ConnectionStatus event.
    */
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode,
  String description) {
    // Every fire method follows this pattern: with no listener nothing happens; otherwise the
    // arguments are copied into a new event, and any Throwable from the handler is wrapped in a
    // ProtocolException with code -1 and a message naming the event.
    if (eventListener != null) {
      SmtpConnectionStatusEvent e = new SmtpConnectionStatusEvent(this);
      
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the ConnectionStatus event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        // The failure is first reported to the same listener's error handler and then recorded on
        // the engine through setError.
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the EndTransfer event.
    */
  @Override
  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      SmtpEndTransferEvent e = new SmtpEndTransferEvent(this);
      
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the EndTransfer event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the Error event.
    */
  @Override
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      SmtpErrorEvent e = new SmtpErrorEvent(this);
      
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      }
      catch (Throwable ex) {
        // Unlike the other fire methods, a failure here is not passed back to the error handler,
        // which would call the handler that just failed; it only goes to engine.setError.
        ProtocolException p; 
        p = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: "+ ex.getMessage());
        engine.setError(p); 
      }
      
    }
  }
  
    /**
    * Fires the Expand event.
    */
  @Override
  public void fireExpand(String address) {
    if (eventListener != null) {
      SmtpExpandEvent e = new SmtpExpandEvent(this);
      
      e.address = address;
      try {
        eventListener.expand(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the Expand event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the PITrail event.
    */
  @Override
  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      SmtpPITrailEvent e = new SmtpPITrailEvent(this);
      
      e.direction = direction;
      e.message = message;
      try {
        eventListener.PITrail(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the PITrail event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the SSLServerAuthentication event; the handler's decision is written back to accept[0].
    */
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      SmtpSSLServerAuthenticationEvent e = new SmtpSSLServerAuthenticationEvent(this);
      
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      // The event starts with the engine's proposed value, so a handler that leaves accept alone
      // keeps that decision.
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
      // Written back even when the handler threw, so the engine gets whatever value accept held
      // when the handler stopped.
      accept[0] = e.accept;
    }
  }

    /**
    * Fires the SSLStatus event.
    */
  @Override
  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      SmtpSSLStatusEvent e = new SmtpSSLStatusEvent(this);
      
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLStatus event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the StartTransfer event.
    */
  @Override
  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      SmtpStartTransferEvent e = new SmtpStartTransferEvent(this);
      
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the StartTransfer event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Fires the Transfer event.
    */
  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if (eventListener != null) {
      SmtpTransferEvent e = new SmtpTransferEvent(this);
      
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      // percentDone and bytesTransferred are copied exactly as the engine supplied them.
      e.percentDone = percentDone;
      try {
        eventListener.transfer(e);
      }
      catch (Throwable ex) {
        ProtocolException _pe_; 
        _pe_ = new ProtocolException(ex, -1, "An unhandled error occurred in the Transfer event handler: "+ ex.getMessage());
        SmtpErrorEvent ee = new SmtpErrorEvent(this); 
        ee.errorCode = _pe_.getErrorCode();
        ee.description = _pe_.getMessage();
        eventListener.error(ee);
       engine.setError(_pe_); 
      }
      
    }
  }
  
    /**
    * Adds a SmtpEventListener implementation to receive events from this component.
    */
  public synchronized void addSmtpEventListener (SmtpEventListener l)
      throws TooManyListenersException {
        // Only one listener is held: a second add replaces the first and nothing is thrown.
        eventListener = l;
  }

  /**
    * Removes a SmtpEventListener previously added to receive events from this component.
    */
  public synchronized void removeSmtpEventListener (SmtpEventListener l) {
    // Clears the single listener whatever argument is passed.
    eventListener = null;
  }

}
