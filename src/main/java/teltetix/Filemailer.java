package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.TransferEventListener3;
import QuabeTix.ProtocolException;
import QuabeTix.MimeMessageBuilder2;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;

import android.content.DialogInterface;

import java.io.InputStream;

/**
  The Filemailer component sends e-mail messages with file attachments.
*/
public class Filemailer implements TransferEventListener3, java.io.Serializable 
{
  public static final int amAPOP = 3;
  public static final int amCRAMMD5 = 1;
  public static final int amKerberos = 6;
  public static final int amNTLM = 2;
  public static final int amSASLDigestMD5 = 5;
  public static final int amSASLPlain = 4;
  public static final int amUserPassword = 0;
  public static final int amXOAUTH2 = 7;
  public static final int epNonUrgent = 3;
  public static final int epNormal = 1;
  public static final int epUnspecified = 0;
  public static final int epUrgent = 2;
  public static final int esCompanyConfidential = 3;
  public static final int esPersonal = 1;
  public static final int esPrivate = 2;
  public static final int esUnspecified = 0;
  public static final int miHigh = 1;
  public static final int miLow = 3;
  public static final int miNormal = 2;
  public static final int miUnspecified = 0;
  public static final int sslAutomatic = 0;
  public static final int sslExplicit = 2;
  public static final int sslImplicit = 1;
  public static final int sslNone = 3;
  private transient String cachedValue = null;
  
  
  private MimeMessageBuilder2 mailComponent = null;
  
  private transient FilemailerEventListener eventListener = null;
  
  private String runtimeLicense= null;
  
  private boolean evaluationStarted = false;
  
  private android.content.Context context;
  
  /**
    Returns information about the component.
  */
  public String getAbout()
  {
	  return AboutPropertyEditor.getAboutText();
  }

  /**
   * setAbout does nothing. The about text is read-only.
   */
  public void setAbout(String str){}

  
  /**
	Create the Filemailer component with the given context and runtime license.
  */
  public Filemailer(android.content.Context context, String licenseKey) {
	  this.runtimeLicense = licenseKey;
	  this.context = context;
	  
	  try
	  {
	    // This component is passed as both listener arguments, so all fire* callbacks below come
	    // from mailComponent.
	    mailComponent = new MimeMessageBuilder2(this,this);
	    // The initializing flag stays set only while the defaults below are applied.
	    mailComponent.disabled = true;
	    if (mailComponent.isReusable())
	    {
	      // Fallback mode is turned on only when the constructing thread has a looper.
	      mailComponent.setFallbackMode(android.os.Looper.myLooper() != null);
	    }
	    mailComponent.setAuthMechanism(amUserPassword);
	    mailComponent.setBcc("");
	    mailComponent.setCc("");
	    mailComponent.setReturnReceiptTo("");
	    mailComponent.setFrom("");
	    mailComponent.setImportance(miUnspecified);
	    mailComponent.setHost("");
	    mailComponent.setMessage("");
	    mailComponent.setPriority(epUnspecified);
	    mailComponent.setDispositionNotificationTo("");
	    mailComponent.setReplyTo("");
	    mailComponent.setTo("");
	    mailComponent.setSensitivity(esUnspecified);
	    // No SSL is negotiated unless the start mode is changed.
	    mailComponent.setSslMode(sslNone);
	    mailComponent.setSubject("");
	    // The default timeout is 60.
	    mailComponent.setTimeout(60);
	  } catch(ProtocolException iwpe) {
	  }

	  // This runs even when a setter above threw, because that ProtocolException is swallowed. Any
	  // setters after the failing one are then skipped, and their properties keep whatever
	  // mailComponent had.
	  mailComponent.disabled = false;
	
  }

  /**
	Create the Filemailer component.
  */
  public Filemailer()
  {
	  // No context and no key: a license failure is then always thrown instead of shown as a
	  // dialog.
	  this(null, null);
  }  
  
  public Filemailer(String licenseKey)
  {
	  this(null, licenseKey);
  }

  public Filemailer(android.content.Context context)
  {
	  this(context, null);
  }  
  
  /**
    The files to attach to the message.
  */
  public FileAttachmentList getAttachments()
  {
	// Each call wraps the current attachments in a new list object.
	return new FileAttachmentList(mailComponent.getAttachments(), false);
  }
  

  /**
    The SMTP type of authentication desired.

    
    The following authentication mechanisms are supported:
	
    <PRE>&LT;authentication name&GT;  &LT;numeric code&GT;  &LT;description&GT;									  </PRE>
	<PRE>amUserPassword         0              Use the User and Password username and password.</PRE>
	<PRE>amCRAMMD5            1              Use CRAM-MD5 authentication.                 </PRE>
	<PRE>amNTLM               2              Use secure NTLM authentication.              </PRE>
	<PRE>amAPOP               3              Use APOP-style authentication.               </PRE>
	<PRE>amSASLPlain          4              Use SASL PLAIN authentication.               </PRE>
	<PRE>amSASLDigestMD5      5              Use SASL DIGEST-MD5 authentication.          </PRE>
	<PRE>amKerberos           6              Use Kerberos authentication.                 </PRE>
	<PRE>amXOAUTH2            7              Use XOAUTH2 authentication.                 </PRE>
	
	
	The default value is amUserPassword (0).
  */
  public int getAuthMechanism()
  {
	return mailComponent.getAuthMechanism();
  }
  
  public void setAuthMechanism(int authMechanism) throws TelteTixException
  {
	try {			
		mailComponent.setAuthMechanism(authMechanism);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The Blind CC recipients of the message, a semicolon separated list.
  */
  public String getBCc()
  {
	return mailComponent.getBcc();
  }
  
  public void setBCc(String bCc) throws TelteTixException
  {
	try {			
		mailComponent.setBcc(bCc);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The CC recipients of the message, a semicolon separated list.
  */
  public String getCc()
  {
	return mailComponent.getCc();
  }
  
  public void setCc(String cc) throws TelteTixException
  {
	try {			
		mailComponent.setCc(cc);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Use this property to send a raw command to the SMTP server.
  */
  public void setCommand(String connected) throws TelteTixException
  {
	try {			
		mailComponent.sendRawCommand(connected);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Whether the client is connected to the SMTP server.
  */
  public boolean isConnected()
  {
	return mailComponent.isConnected();
  }
  
  public void setConnected(boolean connected) throws TelteTixException
  {
	try {			
		mailComponent.setConnected(connected);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }
   

  /**
    The e-mail address to which delivery status notifications should be sent.
  */
  public String getDeliveryNotificationTo()
  {
	return mailComponent.getReturnReceiptTo();
  }
  
  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException
  {
	try {			
		mailComponent.setReturnReceiptTo(deliveryNotificationTo);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }
  
  /**
    A set of properties related to firewall access.
  */
  public Firewall getFirewall()
  {
	FirewallSettings settings = mailComponent.getFirewallSettings();
	// Returns null when the core has no firewall settings. setFirewall accepts null the same way
	// and passes it through.
	return settings != null ? new Firewall(settings) : null;
  }
  
  public void setFirewall(Firewall firewall) throws TelteTixException
  {
	try {			
		mailComponent.setFirewallSettings(firewall != null? firewall.getCore() : null);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The sender e-mail address.
  */
  public String getFrom()
  {
	return mailComponent.getFrom();
  }
  
  public void setFrom(String from) throws TelteTixException
  {
	try {			
		mailComponent.setFrom(from);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Whether the component is idle.
  */
  public boolean isIdle()
  {
	return mailComponent.isIdle();
  }
   

  /**
    The importance of the message.

    
    This property can be one of the following values:
    <PRE>miUnspecified      0               The importance of message is not specified.</PRE>
    <PRE>miHigh             1               The message is of high importance.         </PRE>
    <PRE>miNormal           2               The message is of normal importance.       </PRE>
    <PRE>miLow              3               The message is of low importance.          </PRE>
    
    The default value is miUnspecified (0).
  */
  public int getImportance()
  {
	return mailComponent.getImportance();
  }
  
  public void setImportance(int importance) throws TelteTixException
  {
	try {			
		mailComponent.setImportance(importance);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The last message from the SMTP server.
  */
  public String getLastReply()
  {
	return mailComponent.getResponse();
  }
   

  /**
    The local host name or IP address.
  */
  public String getLocalHost()
  {
	return mailComponent.getLocalHost();
  }
  
  public void setLocalHost(String localHost) throws TelteTixException
  {
	try {			
		mailComponent.setLocalHost(localHost);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The TCP port for the SMTP server.
  */
  public int getMailPort()
  {
	return mailComponent.getPort();
  }
  
  public void setMailPort(int mailPort) throws TelteTixException
  {
	try {			
		mailComponent.setPort(mailPort);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The domain name or IP address of the SMTP server.
  */
  public String getMailServer()
  {
	return mailComponent.getHost();
  }
  
  public void setMailServer(String mailServer) throws TelteTixException
  {
	try {			
		mailComponent.setHost(mailServer);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The date of the message.
  */
  public String getMessageDate()
  {
	return mailComponent.getDate();
  }
  
  public void setMessageDate(String messageDate) throws TelteTixException
  {
	try {			
		mailComponent.setDate(messageDate);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Optional Message ID of the message.
  */
  public String getMessageId()
  {
	return mailComponent.getMessageId();
  }
  
  public void setMessageId(String messageId) throws TelteTixException
  {
	try {			
		mailComponent.setMessageId(messageId);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The collection of recipients information.
  */
  public MessageRecipientList getMessageRecipients()
  {
	return new MessageRecipientList(mailComponent.getRecipients(), false);
  }
   

  /**
    The body of the message.
  */
  public String getMessageText()
  {
	return mailComponent.getMessageText();
  }
  
  public void setMessageText(String messageText) throws TelteTixException
  {
	try {			
		mailComponent.setMessage(messageText);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Other non-standard headers to be set, separated by a newline (CRLF).
  */
  public String getOtherHeaders()
  {
	return mailComponent.getOtherHeaders();
  }
  
  public void setOtherHeaders(String otherHeaders) throws TelteTixException
  {
	try {			
		mailComponent.setOtherHeaders(otherHeaders);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The password to authenticate with to the SMTP server.
  */
  public String getPassword()
  {
	return mailComponent.getAuthPassword();
  }
  
  public void setPassword(String password) throws TelteTixException
  {
	try {			
		mailComponent.setAuthPassword(password);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }
   

  /**
    The priority of the message.

    The default value is epUnspecified (0).
    
    This property can be one of the following:
    <PRE>epUnspecified      0               The priority of message is not specified.  </PRE>
    <PRE>epNormal           1               The message is of normal priority.         </PRE>
    <PRE>epUrgent           2               The message is of urgent priority.         </PRE>
    <PRE>epNonUrgent        3               The message is of non-urgent priority.     </PRE>
    
  */
  public int getPriority()
  {
	return mailComponent.getPriority();
  }
  
  public void setPriority(int priority) throws TelteTixException
  {
	try {			
		mailComponent.setPriority(priority);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The e-mail address to which read receipt should be sent.
  */
  public String getReadReceiptTo()
  {
	return mailComponent.getDispositionNotificationTo();
  }
  
  public void setReadReceiptTo(String readReceiptTo) throws TelteTixException
  {
	try {			
		mailComponent.setDispositionNotificationTo(readReceiptTo);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Optional reply-to e-mail address, that is, the e-mail address to set in the reply-to header of the message.
  */
  public String getReplyTo()
  {
	return mailComponent.getReplyTo();
  }
  
  public void setReplyTo(String replyTo) throws TelteTixException
  {
	try {			
		mailComponent.setReplyTo(replyTo);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The recipients of this message, a semicolon separated list.
  */
  public String getSendTo()
  {
	return mailComponent.getTo();
  }
  
  public void setSendTo(String sendTo) throws TelteTixException
  {
	try {			
		mailComponent.setTo(sendTo);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The sensitivity of the message.

    
    This property can be one of the following values:
    <PRE>esUnspecified        0        The sensitivity of the message is unspecified.</PRE>
    <PRE>esPersonal           1        The message is of a personal matter.          </PRE>
    <PRE>esPrivate            2        The message is private.                       </PRE>
    <PRE>esCompanyConfidential 3       The message is company confidential.          </PRE>
    
    The default value is esUnspecified (0).
  */
  public int getSensitivity()
  {
	return mailComponent.getSensitivity();
  }
  
  public void setSensitivity(int sensitivity) throws TelteTixException
  {
	try {			
		mailComponent.setSensitivity(sensitivity);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The server certificate to accept during the SSL handshake.
  */
  public Certificate getSSLAcceptServerCert()
  {
	CertHandle handle = mailComponent.getAcceptServerCert();
	return handle != null ? new Certificate(handle) : null;
  }
  
  public void setSSLAcceptServerCert(Certificate sSLAcceptServerCert) throws TelteTixException
  {
	try {			
		// A null certificate is passed through as null and not wrapped.
		mailComponent.setAcceptServerCert(sSLAcceptServerCert != null? sSLAcceptServerCert.getDelegate() : null);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The certificate to be used during authentication (if requested).
  */
  public Certificate getSSLCert()
  {
	CertHandle handle = mailComponent.getSslCertificate();
	return handle != null ? new Certificate(handle) : null;
  }
  
  public void setSSLCert(Certificate sSLCert) throws TelteTixException
  {
	try {			
		mailComponent.setSslCertificate(sSLCert != null? sSLCert.getDelegate() : null);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    Whether SSL is enabled.
  */
  public boolean isSSLEnabled()
  {
	return mailComponent.isSslEnabled();
  }
  
  public void setSSLEnabled(boolean sSLEnabled) throws TelteTixException
  {
	try {			
		mailComponent.setSslEnabled(sSLEnabled);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The server certificate for the last successful authentication.
  */
  public Certificate getSSLServerCert()
  {
	CertHandle handle = mailComponent.getServerCertificate();
	return handle != null ? new Certificate(handle) : null;
  }
   

  /**
    The SSL start mode.

    One of the following values may be specified:
 
    <PRE>sslAutomatic   0</PRE>
    <PRE>sslImplicit    1</PRE>
    <PRE>sslExplicit    2</PRE>
    <PRE>sslNone        3</PRE>
    
    The component is created with sslNone (3).
  */
  public int getSSLStartMode()
  {
	return mailComponent.getSslMode();
  }
  
  public void setSSLStartMode(int sSLStartMode) throws TelteTixException
  {
	try {			
		mailComponent.setSslMode(sSLStartMode);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The subject of the message.
  */
  public String getSubject()
  {
	return mailComponent.getSubject();
  }
  
  public void setSubject(String subject) throws TelteTixException
  {
	try {			
		mailComponent.setSubject(subject);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    A timeout for the component.

    The component is created with a timeout of 60.
  */
  public int getTimeout()
  {
	return mailComponent.getTimeout();
  }
  
  public void setTimeout(int timeout) throws TelteTixException
  {
	try {			
		mailComponent.setTimeout(timeout);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  /**
    The user to authenticate with to the SMTP server.
  */
  public String getUser()
  {
	return mailComponent.getAuthUser();
  }
  
  public void setUser(String user) throws TelteTixException
  {
	try {			
		mailComponent.setAuthUser(user);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }
   

  /**
    This field contains the runtime license key for this product.
  */
  public String getRuntimeLicense()
  {
	  String key= "";
	  
	  // A non-empty key given to the constructor or to setRuntimeLicense always wins over the
	  // machine key.
	  if (runtimeLicense != null && runtimeLicense.length() > 0) {
		  key= runtimeLicense;
	  }
	  else {
		  try {
			  // With no explicit key, the machine key is looked up and cached in runtimeLicense,
			  // so later calls skip the lookup. Any exception is swallowed, and the caller then
			  // gets an empty string rather than null.
			  runtimeLicense= LicenseManager.checkMachineKey(41,Filemailer.class,new int[1]);
		  } catch (Exception exc) {};
		  if (runtimeLicense != null) key= runtimeLicense;
	  }
	  
	  return key;
  }

  public void setRuntimeLicense(String key)
  {
	  if (key != null && key.length() > 0) {
		  runtimeLicense= key;
	  }
	  // A key of "-" is first stored by the check above and then cleared here, so the component
	  // goes back to the machine key lookup in getRuntimeLicense. Null and empty keys leave the
	  // current value unchanged.
	  if ("-".equals(key)) runtimeLicense= null;
  }   

  //checks the evaluation license
  private void checkEvaluationLicense() {
	  try 
	  {
		  // checkRuntimeKey signals a license problem by throwing a RuntimeException. It is
		  // checked against the same key that getRuntimeLicense would return, or null if none was
		  // set.
		  LicenseManager.checkRuntimeKey(41,Filemailer.class, runtimeLicense);
	  }
	  catch (RuntimeException e)
	  {
		// The message is logged before any decision, so even rethrown license errors leave a trace
		// in the log.
		android.util.Log.e("TelteTix 2020",e.getMessage());
		
		//without a context no dialog can be shown
		if (context == null)
			throw e;
				
		// License errors with code N or O are rethrown, otherwise present dialog:
	    if (!e.getMessage().contains("code: N") && !e.getMessage().contains("code: O"))
	    {
		    String msg = "TelteTix 2020 (Filemailer component).\r\n";
		
			msg += "This application uses an evaluation version of the component. ";
			msg += "You may test it for a period of 30 days as specified in the Licensing ";
			msg += "Agreement.  Further use requires a license.  For more information, ";
			msg += "please visit www.componentvendor.example.";
			
			showEvaluationDialog(msg);
			// Marks the check as done so later public calls skip it. The callers also set this
			// flag after a normal return.
			evaluationStarted = true;
	    }
		else
		{
			// Messages carrying code N or code O are rethrown even when a context is available, so
			// no dialog is shown for them. evaluationStarted stays false, so the next public call
			// checks again. By then context is null, so any further failure is rethrown.
			throw e;
		}
	  }
	  finally 
	  {
		  //the context is only needed for this first check
		  context = null;
	  }
  }

  //Shows the evaluation dialog, running a looper if the thread has none
  private void showEvaluationDialog(String msgText) {
	  // quitLooper records whether this method had to create the looper. Only then may it run and
	  // quit that looper, because quitting a looper the caller already owns would stop the
	  // caller's own message processing.
	  final boolean quitLooper;
	  
	  if (android.os.Looper.myLooper() == null) 
		  quitLooper = true; else quitLooper = false;
	  
	  if (quitLooper)
		  android.os.Looper.prepare();

	// The builder is given the context saved by the constructor, so this must run before the
	// finally block in checkEvaluationLicense sets it to null.
	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
	// The Handler binds to the current thread's looper. It must be created after Looper.prepare,
	// or a thread that had no looper would have none to bind to.
	final android.os.Handler handler = new android.os.Handler();

	DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
         @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Pressing OK quits the looper by posting to it. Once the loop drains, Looper.loop
            // below returns and showEvaluationDialog can finish.
            if (quitLooper) {
				handler.post(new Runnable() {
				public void run() {
					android.os.Looper.myLooper().quit();
				}
			}); }
          }
    };
	
	
    // The dialog is not cancelable, so the OK button is the only way to dismiss it and, on a
    // thread without a looper, to end the blocking loop.
    builder.setMessage(msgText).setCancelable(false).setPositiveButton("OK", mButtonListener);
	if (quitLooper) {
		// show is posted rather than called directly so that it runs inside the loop started on
		// the next line.
		handler.post(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	  // Blocks the calling thread until OK is pressed. A public method that triggers the first
	  // license check therefore does not return until the user dismisses the dialog.
	  android.os.Looper.loop();
	  android.util.Log.d("SSL","Out of looper!");

	} else builder.show();
  }

 /**
   Attach a file.

   This method is used for attaching a file to a message. It may be called any number of times
   (once per attachment).
 */
  public void addAttachment(String filePath) throws TelteTixException
  {
	try {	
		
		// Every public action method runs this guard first, so the license check happens at most
		// once per instance after it succeeds. Property setters and getters never trigger it.
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.addAttachmentFile(filePath);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Set or retrieve a configuration setting.
 */
  public String config(String configurationString) throws TelteTixException
  {
	try {		
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		return mailComponent.getConfigProperty(configurationString);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Establishes a connection with the SMTP server.
 */
  public void connect() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.connect();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Logout and close the current socket to the server.
 */
  public void disconnect() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.disconnect();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Processes events from the internal message queue.
 */
  public void doEvents() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.pause();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Interrupt the current method.
 */
  public void interrupt() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.interrupt();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Process all messages in a specified queue file folder.
 */
  public void processQueue(String messagePath) throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.sendQueueDirectory(messagePath);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Queue a message by storing it on disk.

   Returns the identifier of the queued message.
 */
  public String queue(String messagePath) throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		return mailComponent.queueFile(messagePath);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Reset the component to its original state.
 */
  public void reset() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.reset();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Reset all headers.
 */
  public void resetHeaders() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.resetHeaders();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Send a message as specified by this class's properties.
 */
  public void send() throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.sendMail();
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

 /**
   Sets the value of the message stream.
 */
  public void setMessageStream(InputStream messageInputStream) throws TelteTixException
  {
	try {	
		
		if (!evaluationStarted) {
			checkEvaluationLicense();
			evaluationStarted = true;
		}
		
		mailComponent.setMessageStream(messageInputStream);
	} catch (ProtocolException iwpe) {			
		throw new TelteTixException(iwpe);
	}
  }

  
  /**
   * Dispose the component.
 */
  public void dispose() throws TelteTixException
  {
	try {
		// dispose skips a null mailComponent. It may run more than once, once explicitly and again
		// from finalize, and each time it calls closeOnce.
		if (mailComponent != null)
			mailComponent.closeOnce();
	  } catch (ProtocolException iwpe) {			
		  throw new TelteTixException(iwpe);
	  }
  }
   
  
  @Override
  protected void finalize() throws Throwable {
	  try {
	      // Runs when the object is collected. super.finalize runs even if dispose throws.
	      dispose();
	  } finally {
	      super.finalize();
	  }
  }
  
   
  @Override
  public void fireConnectionStatus(String connectionEvent,int statusCode,String description) {
	  // Events are dropped when no listener is registered.
	  if (eventListener != null) {
		  final FilemailerConnectionStatusEvent event = new FilemailerConnectionStatusEvent(this);
		  event.connectionEvent = connectionEvent;
		  event.statusCode = statusCode;
		  event.description = description;
		  // An exception thrown by the handler never returns to mailComponent. It is wrapped in a
		  // ProtocolException with code -1, reported through the error event, and stored with
		  // setError. If the error handler itself throws, that exception propagates to the caller
		  // of fireConnectionStatus.
		  try {
			this.eventListener.connectionStatus(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the ConnectionStatus event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void fireEndTransfer(int direction) {
	  if (eventListener != null) {
		  final FilemailerEndTransferEvent event = new FilemailerEndTransferEvent(this);
		  event.direction = direction;
		  try {
			this.eventListener.endTransfer(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the EndTransfer event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void fireError(int errorCode,String description) {
	  if (eventListener != null) {
		  final FilemailerErrorEvent event = new FilemailerErrorEvent(this);
		  event.errorCode = errorCode;
		  event.description = description;
		  try {
			this.eventListener.error(event);
		  } catch (Throwable e) {
			  // Here the wrapped exception is only stored with setError. A failing error handler
			  // is not called again for its own failure, so this cannot recurse.
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the Error event handler: " + e.getMessage());
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void firePITrail(int direction,String message) {
	  if (eventListener != null) {
		  final FilemailerPITrailEvent event = new FilemailerPITrailEvent(this);
		  event.direction = direction;
		  event.message = message;
		  try {
			this.eventListener.PITrail(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the PITrail event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded,String certSubject,String certIssuer,String status,boolean[] accept) {
	  if (eventListener != null) {
		  final FilemailerSSLServerAuthenticationEvent event = new FilemailerSSLServerAuthenticationEvent(this);
		  event.certEncoded = certEncoded;
		  event.certSubject = certSubject;
		  event.certIssuer = certIssuer;
		  event.status = status;
		  // accept[0] is an in/out value: the handler sees mailComponent's current verdict and may
		  // change it.
		  event.accept = accept[0];
		  try {
			this.eventListener.SSLServerAuthentication(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the SSLServerAuthentication event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
		  // The verdict is copied back even when the handler threw, so whatever the handler set
		  // before failing still decides the connection. With no listener, accept[0] is left
		  // unchanged.
		  accept[0] = event.accept;
	  }
  }
  
  @Override
  public void fireSSLStatus(String message) {
	  if (eventListener != null) {
		  final FilemailerSSLStatusEvent event = new FilemailerSSLStatusEvent(this);
		  event.message = message;
		  try {
			this.eventListener.SSLStatus(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the SSLStatus event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void fireStartTransfer(int direction) {
	  if (eventListener != null) {
		  final FilemailerStartTransferEvent event = new FilemailerStartTransferEvent(this);
		  event.direction = direction;
		  try {
			this.eventListener.startTransfer(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the StartTransfer event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  
  @Override
  public void fireTransfer(int direction,long bytesTransferred,int percentDone) {
	  if (eventListener != null) {
		  final FilemailerTransferEvent event = new FilemailerTransferEvent(this);
		  event.direction = direction;
		  event.bytesTransferred = bytesTransferred;
		  // bytesTransferred is a long and percentDone an int, matching the event fields.
		  event.percentDone = percentDone;
		  try {
			this.eventListener.transfer(event);
		  } catch (Throwable e) {
			  ProtocolException pe = new ProtocolException(e,-1,"An unhandled error occurred in the Transfer event handler: " + e.getMessage());
			  FilemailerErrorEvent errEvent = new FilemailerErrorEvent(this);
			  errEvent.errorCode = pe.getErrorCode();
			  errEvent.description = pe.getMessage();
			  eventListener.error(errEvent);
			  mailComponent.setError(pe);
		  }
	  }
  }
  

  /**
   * Only one listener is kept, so adding a second one replaces the first.
   * TooManyListenersException is declared but never thrown here.
   */
  public synchronized void addFilemailerEventListener(FilemailerEventListener listener) throws java.util.TooManyListenersException {
       this.eventListener = listener; 
  }
  
  /**
   * This clears the listener whatever argument is passed, even one that was never added.
   */
  public synchronized void removeFilemailerEventListener(FilemailerEventListener listener) {
       this.eventListener = null;
  }
  
}
