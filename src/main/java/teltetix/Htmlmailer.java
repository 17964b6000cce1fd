/*
 * Wraps a MimeMessageBuilder engine so a caller on Android or plain Java can compose and send HTML
 * mail. Each property accessor forwards to an engine getter or setter, and each ProtocolException
 * from the engine is rethrown as TelteTixException. The constructor seeds the engine with empty
 * headers, HTML parsing on, no SSL and a timeout of 60 while the engine's disabled flag is set.
 * The first action method called, such as connect, send or queue, runs a runtime license check
 * that can show a blocking evaluation dialog when a Context was supplied. The engine calls back
 * through the TransferListener3 fire methods, which turn each callback into an event object for
 * the single registered listener and hand any exception that listener throws back to the engine as
 * an error.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.MimeMessageBuilder;
import QuabeTix.ProtocolException;
import QuabeTix.TransferListener3;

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
 * Facade over MimeMessageBuilder: every property and method delegates to the engine, and each
 * ProtocolException is rethrown as TelteTixException.
 */
public class Htmlmailer implements TransferListener3 , Serializable {

  private transient String transientText;

  { transientText=null; }

  /**
   * Holds all message and connection state; every accessor below reads or writes it directly, and
   * the constructor creates it before writing the defaults.
   */
  private MimeMessageBuilder engine = null;
  
   /**
    * Single listener slot read by every fire method; being transient, it is null after
    * deserialization, and callbacks reach no one until a listener is added again.
    */
   private transient HtmlmailerEventListener eventListener ;
   
   { this.eventListener = null; }
   
  /**
   * Key given to the runtime license check; getRuntimeLicense fills it from the machine key when
   * it is null or empty, and setRuntimeLicense clears it when given "-".
   */
  private String runtimeLicense = null;
  
   /**
    * Set once the license check has passed or the evaluation dialog has been shown; the action
    * methods skip the check while it is true, so in those cases it runs once per instance.
    */
   private boolean evaluationShown = false;
   
   /**
    * Used only to build the evaluation dialog; checkLicense clears it in its finally block, so a
    * dialog can appear only during the first check.
    */
   private Context context; 
  

  /**
   * Message priority values.
   */
  public static final int epNormal = 1;
  public static final int epNonUrgent = 3;
  public static final int epUnspecified = 0;
  public static final int epUrgent = 2;

  /**
   * Message importance values.
   */
  public static final int miUnspecified = 0;
  public static final int miHigh = 1;
  public static final int miNormal = 2;
  public static final int miLow = 3;

  /**
   * Sets the importance of the message.
   */
  public int getImportance() {
    return engine.getImportance();
  }
  public void setImportance(int importance) throws TelteTixException {
    try {
      // No range check is done here; validating the value is left to the engine, and its
      // ProtocolException is wrapped below.
      engine.setImportance(importance);
    }
    catch(ProtocolException e) {
      // Wrapping keeps ProtocolException out of this class's public signatures; every setter in
      // the class repeats this pattern.
      throw new TelteTixException(e);
    }
  }

  /**
   * A line of text from the mail server.
   */
  public String getLastReply() {
    return engine.getResponse();
  }

  /**
   * The name of the local host.
   */
  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    }
    catch(ProtocolException e) {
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
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Name or IP address of the mail server.
   */
  public String getMailServer() {
    return engine.getHost();
  }
  public void setMailServer(String mailServer) throws TelteTixException {
    try {
      engine.setHost(mailServer);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The property used to set the date of the current message.
   */
  public String getMessageDate() {
    return engine.getDate();
  }
  public void setMessageDate(String messageDate) throws TelteTixException {
    try {
      engine.setDate(messageDate);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The HTML-formatted message body, if any.
   */
  public String getMessageHTML() {
    return engine.getMessageHTML();
  }
  public void setMessageHTML(String messageHTML) throws TelteTixException {
    try {
      engine.setMessageHTML(messageHTML);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The property used to set the message identification of the current
   * message.
   */
  public String getMessageId() {
    return engine.getMessageId();
  }
  public void setMessageId(String messageId) throws TelteTixException {
    try {
      engine.setMessageId(messageId);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The plain-text message body, if any.
   */
  public String getMessageText() {
    return engine.getMessageText();
  }
  public void setMessageText(String messageText) throws TelteTixException {
    try {
      // The plain-text body maps to the engine's message property rather than to a field named
      // after text.
      engine.setMessage(messageText);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A CRLF-delimited list of headers (name: value) to include in the message.
   */
  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }
  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      engine.setOtherHeaders(otherHeaders);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The login (authentication) password required by certain mail servers.
   */
  public String getPassword() {
    return engine.getAuthPassword();
  }
  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setAuthPassword(password);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sets the Priority of the message.
   */
  public int getPriority() {
    return engine.getPriority();
  }
  public void setPriority(int priority) throws TelteTixException {
    try {
      engine.setPriority(priority);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Requests a read receipt from the recipient.
   */
  public String getReadReceiptTo() {
    // Read receipts map to the engine's disposition-notification value, while delivery
    // notifications below map to its return-receipt value; keep the two pairs distinct when
    // changing either.
    return engine.getDispositionNotificationTo();
  }
  public void setReadReceiptTo(String readReceiptTo) throws TelteTixException {
    try {
      engine.setDispositionNotificationTo(readReceiptTo);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The address to which replies should be sent.
   */
  public String getReplyTo() {
    return engine.getReplyTo();
  }
  public void setReplyTo(String replyTo) throws TelteTixException {
    try {
      engine.setReplyTo(replyTo);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The receivers of the message.
   */
  public String getSendTo() {
    return engine.getTo();
  }
  public void setSendTo(String sendTo) throws TelteTixException {
    try {
      engine.setTo(sendTo);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sets the sensitivity of the message.
   */
  public int getSensitivity() {
    return engine.getSensitivity();
  }
  public void setSensitivity(int sensitivity) throws TelteTixException {
    try {
      engine.setSensitivity(sensitivity);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The server certificate to accept without further validation.
   */
  public Certificate getSSLAcceptServerCert() {
    // Each call builds a fresh Certificate wrapper, and a null handle gives null rather than an
    // empty wrapper.
    CertHandle tmp = engine.getAcceptServerCert();
    return tmp != null ? new Certificate(tmp) : null;
  }
  public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {
    try {
      // Passing null unwraps to null, so the engine is left with no accepted server certificate.
      engine.setAcceptServerCert(SSLAcceptServerCert != null ? SSLAcceptServerCert.getDelegate() : null);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The client certificate.
   */
  public Certificate getSSLCert() {
    CertHandle tmp = engine.getSslCertificate();
    return tmp != null ? new Certificate(tmp) : null;
  }
  public void setSSLCert(Certificate SSLCert) throws TelteTixException {
    try {
      engine.setSslCertificate(SSLCert != null ? SSLCert.getDelegate() : null);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether to use SSL.
   */
  public boolean isSSLEnabled() {
    return engine.isSslEnabled();
  }
  public void setSSLEnabled(boolean SSLEnabled) throws TelteTixException {
    try {
      engine.setSslEnabled(SSLEnabled);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The certificate returned by the server.
   */
  public Certificate getSSLServerCert() {
    CertHandle tmp = engine.getServerCertificate();
    return tmp != null ? new Certificate(tmp) : null;
  }

  /**
   * The type of SSL negotiation that should be used when connecting.
   */
  public int getSSLStartMode() {
    return engine.getSslMode();
  }
  public void setSSLStartMode(int SSLStartMode) throws TelteTixException {
    try {
      engine.setSslMode(SSLStartMode);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The property used to set the subject of the current message.
   */
  public String getSubject() {
    return engine.getSubject();
  }
  public void setSubject(String subject) throws TelteTixException {
    try {
      engine.setSubject(subject);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The timeout for the component.
   */
  public int getTimeout() {
    return engine.getTimeout();
  }
  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The user name used to log in to the MailServer.
   */
  public String getUser() {
    return engine.getAuthUser();
  }
  public void setUser(String user) throws TelteTixException {
    try {
      engine.setAuthUser(user);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  

  /**
   * The file attachments of the message.
   */
  public FileAttachmentList getAttachments() {
    // A new wrapper is built on every call around whatever collection the engine returns.
    return new FileAttachmentList(engine.getAttachments(), false);
  }

  /**
   * The authentication mechanism to use.
   */
  public int getAuthMechanism() {
    return engine.getAuthMechanism();
  }
  public void setAuthMechanism(int authMechanism) throws TelteTixException {
    try {
      engine.setAuthMechanism(authMechanism);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The blind carbon-copy receivers of the message.
   */
  public String getBCc() {
    return engine.getBcc();
  }
  public void setBCc(String BCc) throws TelteTixException {
    try {
      engine.setBcc(BCc);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The carbon-copy receivers of the message.
   */
  public String getCc() {
    return engine.getCc();
  }
  public void setCc(String Cc) throws TelteTixException {
    try {
      engine.setCc(Cc);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * An SMTP command.
   */
  public void setCommand(String command) throws TelteTixException {
    try {
      // The text goes to the engine as a raw command; there is no matching getter, and the
      // server's answer is read through getLastReply.
      engine.sendRawCommand(command);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Indicates whether or not the component is currently connected.
   */
  public boolean isConnected() {
    return engine.isConnected();
  }
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      // Changes the engine's connection state directly; unlike connect and disconnect, this setter
      // does not run the one-time license check.
      engine.setConnected(connected);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The e mail address that is designated to receive notification of the
   * message delivery.
   */
  public String getDeliveryNotificationTo() {
    // Delivery notification is stored in the engine's return-receipt field, the counterpart of the
    // read-receipt mapping above.
    return engine.getReturnReceiptTo();
  }
  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException {
    try {
      engine.setReturnReceiptTo(deliveryNotificationTo);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A set of properties related to firewall access.
   */
  public Firewall getFirewall() {
    FirewallSettings tmp = engine.getFirewallSettings();
    // Wraps the engine's settings object on each call, and a null from the engine is passed
    // through as null.
    return tmp != null ? new Firewall(tmp) : null;
  }
  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // getCore unwraps the wrapper so the engine stores its own settings type.
      engine.setFirewallSettings(firewall != null ? firewall.getCore() : null);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The from e mail address of the message.
   */
  public String getFrom() {
    return engine.getFrom();
  }
  public void setFrom(String from) throws TelteTixException {
    try {
      engine.setFrom(from);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The file containing the HTML of the message.
   */
  public String getHTMLFile() {
    return engine.getHTMLFile();
  }
  public void setHTMLFile(String HTMLFile) throws TelteTixException {
    try {
      engine.setHTMLFile(HTMLFile);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Indicates whether (True) or not (False) an operation is in progress.
   */
  public boolean isIdle() {
    return engine.isIdle();
  }

  /**
   * The images referenced by the HTML message.
   */
  public HTMLImageList getImages() {
    return new HTMLImageList(engine.getImages(), false);
  }

  public java.lang.String getAbout() {
    // The text comes from the property editor, not from the engine; setAbout below ignores its
    // argument, so the value cannot be changed.
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(java.lang.String __About) {}


  /**
   * The recipients of the message.
   */
  public MessageRecipientList getMessageRecipients() {
    return new MessageRecipientList(engine.getRecipients(), false);
  }

  
  /**
   * True (default) if HTML is to be processed.  False otherwise.
   */
  public boolean isParseHTML() {
    return engine.isHTML();
  }

  public void setParseHTML(boolean parseHTML) throws TelteTixException {
    try {
      // Toggles the engine's HTML flag, which the constructor sets to true by default.
      engine.setHTML(parseHTML);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }


  public String getRuntimeLicense() {
    // A cached non-empty key is returned at once; a null or empty field falls through to a lookup
    // of the machine key.
    if (this.runtimeLicense != null && this.runtimeLicense.length() > 0) return this.runtimeLicense;
    try {
      // One-element array passed to the license call as an out parameter; its contents are not
      // read afterwards.
      int[] out = new int[1];
      // An exception from this lookup is swallowed and leaves the field unchanged; a null result
      // is reported as an empty string below.
      this.runtimeLicense = LicenseManager.checkMachineKey(42, Htmlmailer.class, out);
    }
    catch (Exception e) {
    }
    if (this.runtimeLicense == null) {
      return "";
    }
    return this.runtimeLicense;
  }
  public void setRuntimeLicense(String key) {
    // Null and empty keys are ignored, so they cannot erase a stored key; only "-" clears it.
    // Example: setRuntimeLicense("-") first stores "-", the next statement replaces it with null,
    // and getRuntimeLicense then falls back to the machine key.
    if (key != null && key.length() > 0) this.runtimeLicense = key;
    if ("-".equals(key)) {
    	this.runtimeLicense = null;
    }
  }
  private void checkLicense() {
    try {
      // Throws a RuntimeException when the key fails the check; a passing key returns normally and
      // no dialog is shown.
      LicenseManager.checkRuntimeKey(42, Htmlmailer.class, this.runtimeLicense);
    }
    catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      // With no Context a dialog cannot be built, so the failure goes to the caller; messages
      // containing "code: N" or "code: O" are rethrown even when a Context exists.
      if(context == null) throw e;
      else if(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
      // Builds the evaluation notice; the check's own message was only logged above and does not
      // appear in the dialog.
      String message = "TelteTix 2020 (Htmlmailer component).\r\n"; 
      message += "This application uses an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.componentvendor.example.";
  	  // When the calling thread had no Looper, showDialog blocks here until OK is pressed.
  	  this.showDialog(message);
      evaluationShown = true;
    }
    finally {
      // Runs on every outcome, including a rethrow, so the Context is dropped after the first
      // check and any later check can only rethrow.
      context = null;
    }
  }
  private void showDialog(String message) {


    // A thread without a Looper needs one prepared before a Handler can be created; the flag
    // records that this method made it, and only then does the method run the loop and later quit
    // it.
    boolean initMainLooper = (Looper.myLooper()==null);
    if(initMainLooper){
      Looper.prepare();
    }
    final boolean mainLooper = initMainLooper;
    // Uses the Context that checkLicense clears only after this method returns.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Bound to the current thread's Looper, which exists at this point, either from before or from
    // Looper.prepare above.
    final Handler handler = new Handler();
    DialogInterface.OnClickListener onClickListener = 
    	      new DialogInterface.OnClickListener() {
    	          @Override
    	          public void onClick(final DialogInterface dialog, final int id) {
    	        	  dialog.dismiss();
    	        	  // Only a loop started by showDialog is quit; a thread that already had a
    	        	  // Looper keeps it running.
    	        	  if(mainLooper){
    	        		  handler.post(new Runnable() {
						@Override
						public void run() {
							// Ends the Looper.loop call below, which returns control to
							// checkLicense.
							Looper.myLooper().quit();
						} 
    	        		  });
    	        	  }
    	        	  
    	          }
    	      };
    builder.setMessage(message).setCancelable(false).setPositiveButton("OK", onClickListener);
    if(mainLooper){
    	// The dialog is shown from inside the loop, so its messages are handled by the Looper this
    	// method prepared.
    	handler.post(new Runnable(){
				@Override
				public void run() {
					builder.show();
					
				}
			});
    	// Blocks the calling thread and dispatches its messages until the OK handler posts quit;
    	// because the dialog is not cancelable, only pressing OK lets this call return.
    	Looper.loop();
    	Log.d("SSL","Out of looper!");
    } else {
    	// With an existing Looper the dialog is shown without waiting, and checkLicense continues
    	// right away.
    	builder.show();
    }
  }

  /**
   * Adds a file attachment for the message.
   */
  public void addAttachment(String attachment) throws TelteTixException {
    try {
    	// The check runs before the engine call and only while evaluationShown is false. A
    	// RuntimeException from it is not caught here, so it reaches the caller unwrapped, the
    	// flag stays false, and the next action repeats the check.
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.addAttachment(attachment);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sets or queries a configuration setting.
   */
  public String config(String configurationString) throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      // The configuration string is handed to the engine, and the engine's returned value is
      // passed back unchanged.
      return engine.getConfigProperty(configurationString);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Connects to the MailServer.
   */
  public void connect() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.connect();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Disconnects from the MailServer.
   */
  public void disconnect() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.disconnect();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * This method processes events from the internal message queue.
   */
  public void doEvents() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      // Processing queued events is delegated to the engine's pause call.
      engine.pause();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Interrupts the current action.
   */
  public void interrupt() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.interrupt();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void processQueue(String directory) throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.sendQueueDirectory(directory);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String queue(String directory) throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      return engine.queueFile(directory);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Resets the component.
   */
  public void reset() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.reset();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void resetHeaders() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      engine.resetHeaders();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Sends a message to the MailServer.
   */
  public void send() throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      // The whole send happens in the engine, which reports back through the fire methods below.
      engine.sendMail();
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public void setMessageHTMLStream(InputStream input) throws TelteTixException {
    try {
    	if(!evaluationShown) {checkLicense(); evaluationShown = true;}
      // The HTML body stream goes to the engine's input-stream setting; unlike the property
      // setters, this method goes through the one-time license check.
      engine.setInputStream(input);
    }
    catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  

  public Htmlmailer(Context context, String runtimeLicense) {
    // The Context is kept only so checkLicense can show its dialog.
    this.runtimeLicense = runtimeLicense;
    this.context = context;
    try {
      // This object is passed for both constructor arguments, so the engine calls back into the
      // fire methods of this class.
      engine = new MimeMessageBuilder(this, this);
      // disabled stays true while the defaults are written and is set back to false after the try
      // block, including when one of the setters throws.
      engine.disabled = true;
      if (engine.isReusable()) {
        // Fallback mode is turned on only for a reusable engine, and only when the constructing
        // thread has a Looper.
        engine.setFallbackMode((Looper.myLooper() != null));
      }
      
      // Defaults are user/password authentication, empty address and body fields, HTML parsing on,
      // unspecified priority, importance and sensitivity, no SSL and a timeout of 60.
      engine.setAuthMechanism(amUserPassword);
      engine.setBcc("");
      engine.setCc("");
      engine.setReturnReceiptTo("");
      engine.setFrom("");
      engine.setImportance(miUnspecified);
      engine.setHost("");
      engine.setMessageHTML("");
      engine.setMessage("");
      engine.setHTML(true);
      engine.setPriority(epUnspecified);
      engine.setDispositionNotificationTo("");
      engine.setReplyTo("");
      engine.setTo("");
      engine.setSensitivity(esUnspecified);
      engine.setSslMode(sslNone);
      engine.setSubject("");
      engine.setTimeout(60);
    } 
    catch (ProtocolException e) {
 
    }
    // A ProtocolException from any default setter is swallowed and leaves the later defaults
    // unwritten; the engine is re-enabled either way.
    engine.disabled = false;
  }
  public Htmlmailer(String runtimeLicense) {
    // Without a Context, a failed license check throws instead of showing a dialog.
    this(null, runtimeLicense);
  }
  public Htmlmailer() {
    this(null, null);
  }
  public Htmlmailer(Context context) {
      this(context, null);
    }
  

  
  public void dispose() throws TelteTixException {
    try {
      if(engine != null) {
    	  // dispose can run more than once, from the caller and again from finalize, and each run
    	  // calls closeOnce on the engine.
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
      // A failure in dispose is still followed by the superclass finalizer.
      dispose();
    }
    finally {
      super.finalize();
    }
  }

  
  /**
   * The SMTP authentication mechanism to use.
   */
  public static final int amUserPassword = 0;
  public static final int amCRAMMD5 = 1;
  public static final int amNTLM = 2;
  public static final int amAPOP = 3;
  public static final int amSASLPlain = 4;
  public static final int amSASLDigestMD5 = 5;
  public static final int amKerberos = 6;
  public static final int amXOAUTH2 = 7;

  /**
   * The required sensitivity of the message before being sent to the MailServer.
   */
  public static final int esUnspecified = 0;
  public static final int esPersonal = 1;
  public static final int esPrivate = 2;
  public static final int esCompanyConfidential = 3;

  /**
   * When the component should initiate SSL negotiation.
   */
  public static final int sslAutomatic = 0;
  public static final int sslImplicit = 1;
  public static final int sslExplicit = 2;
  public static final int sslNone = 3;

  // For internal use only.
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    // Events are dropped when no listener is set.
    if(eventListener != null) {
      HtmlmailerConnectionStatusEvent e = new HtmlmailerConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } 
      catch (Throwable e1) {
        // A Throwable from the handler is wrapped with error code -1 and reported twice: to the
        // listener's error handler and to the engine through setErrorFrom.
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void fireEndTransfer(int direction) {
    if(eventListener != null) {
      HtmlmailerEndTransferEvent e = new HtmlmailerEndTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the EndTransfer event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void fireError(int errorCode, String description) {
    if(eventListener != null) {
      HtmlmailerErrorEvent e = new HtmlmailerErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the Error event handler: " + e1.getMessage());
        // Unlike the other fire methods, this one does not report a failing error handler back to
        // the listener, so a handler that always throws cannot recurse; only the engine is told.
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void firePITrail(int direction, String message) {
    if(eventListener != null) {
      HtmlmailerPITrailEvent e = new HtmlmailerPITrailEvent(this);
      e.direction = direction;
      e.message = message;
      try {
        eventListener.PITrail(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the PITrail event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if(eventListener != null) {
      HtmlmailerSSLServerAuthenticationEvent ev = new HtmlmailerSSLServerAuthenticationEvent(this);
      ev.certEncoded = certEncoded;
      ev.certSubject = certSubject;
      ev.certIssuer = certIssuer;
      ev.status = status;
      // accept is an in-out slot: the engine's first element seeds the event, and the handler's
      // choice is written back to it.
      ev.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(ev);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
      // Written back even when the handler threw, so a change it made to ev.accept before failing
      // still takes effect.
      accept[0] = ev.accept;
    }
  }

  // For internal use only.
  @Override
  public void fireSSLStatus(String message) {
    if(eventListener != null) {
      HtmlmailerSSLStatusEvent e = new HtmlmailerSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the SSLStatus event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void fireStartTransfer(int direction) {
    if(eventListener != null) {
      HtmlmailerStartTransferEvent e = new HtmlmailerStartTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the StartTransfer event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }

  // For internal use only.
  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if(eventListener != null) {
      HtmlmailerTransferEvent e = new HtmlmailerTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      // bytesTransferred and percentDone pass through exactly as the engine reports them, with no
      // scaling here.
      e.percentDone = percentDone;
      try {
        eventListener.transfer(e);
      } 
      catch (Throwable e1) {
        ProtocolException exc = new ProtocolException(e1, -1, "An unhandled error occurred in the Transfer event handler: " + e1.getMessage());
        HtmlmailerErrorEvent err = new HtmlmailerErrorEvent(this);
        err.errorCode = exc.getErrorCode();
        err.description = exc.getMessage();
        eventListener.error(err);
        engine.setErrorFrom(exc);
      }
    }
  }


  public synchronized void addHtmlmailerEventListener(HtmlmailerEventListener value)
    throws TooManyListenersException {
    // Only one listener is kept: adding replaces any earlier one, and no TooManyListenersException
    // is raised here.
    this.eventListener = value;
  }

  public synchronized void removeHtmlmailerEventListener(HtmlmailerEventListener value) {
    // Clears the slot whatever value is passed, even a listener that was never added.
    this.eventListener = null;
  }

}
