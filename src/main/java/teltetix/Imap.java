/*
 * Wraps an IMAP client engine in a bean-style API that Android and plain Java callers can drive.
 * Property getters read engine state directly, while setters and operations forward their
 * arguments to the engine. Only the operation methods pass through a one-time license gate. When a
 * Context is held and the check fails, that gate can show a blocking dialog. The engine reports
 * progress by calling the fire* methods on this object, which copy the arguments into event
 * objects for the single registered ImapEventListener. Failures thrown by that listener are pushed
 * back into the engine's error state rather than escaping to the engine.
 */
package teltetix;

import QuabeTix.IMAPClient;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.MailEventListener;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Facade over the engine: each property and method forwards to it and rethrows its ProtocolException errors as
 * TelteTixException, and the class also receives the engine's callbacks through iJ and turns them
 * into listener events.
 */
public class Imap implements MailEventListener, Serializable {
	// Constants for use with the AuthMechanism property.
	public static final int amUserPassword = 0;
	/**
	 * setAuthMechanism passes each of these values to the engine unchanged, and the constructor
	 * starts from amUserPassword (0).
	 */
	public static final int amCRAMMD5 = 1;
	public static final int amNTLM = 2;
	public static final int amAPOP = 3;
	public static final int amSASLPlain = 4;
	public static final int amSASLDigestMD5 = 5;
	public static final int amKerberos = 6;
	public static final int amXOAUTH2 = 7;

	// Constants for use with the SSLStartMode property.
	public static final int sslAutomatic = 0;
	/**
	 * setSSLStartMode forwards these values to the engine without checking them, and the
	 * constructor starts from sslNone (3).
	 */
	public static final int sslImplicit = 1;
	public static final int sslExplicit = 2;
	public static final int sslNone = 3;


	// Members
	private transient String transientText = null;
	/**
	 * Set once in the constructor and never reassigned, so every accessor and operation
	 * dereferences it without a null check; only dispose tests it.
	 */
	private IMAPClient engine = null;
	/**
	 * Single listener slot. While it is null, every fire* method returns at once and the engine's
	 * callback does nothing. It is transient, so a deserialized instance starts with no listener.
	 */
	private transient ImapEventListener eventListener = null;

	/**
	 * Empty or null means no key has been supplied. getRuntimeLicense then asks LicenseManager for
	 * a machine key and caches the answer here.
	 */
	private String runtimeLicense = null;
	/**
	 * Once true, operations skip verifyLicense for the rest of this instance's life. It is set
	 * either after a check returns normally or after the dialog has been shown.
	 */
	private boolean evaluationShown = false;

	/**
	 * Used only to build the dialog in showEvaluationDialog. verifyLicense clears it in its
	 * finally block, so a dialog can appear at most once per instance.
	 */
	private Context context;

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	// Constructors
	public Imap(Context context, String runtimeLicense) {
		// Both values are stored before the engine exists, so a later failed license check can
		// decide between a dialog and an exception from whether context is null.
		this.runtimeLicense = runtimeLicense;
		this.context = context;

		try {
			// This object is passed to the engine, so the engine's callbacks arrive in the fire*
			// methods at the end of this class.
			engine = new IMAPClient(this, this);
			// D stays true only while the default values below are applied and is cleared after
			// the try, even if a ProtocolException ends the defaults early.
			this.engine.disabled = true;
			// Fallback mode depends on whether the constructing thread has a Looper. Built on the
			// Android main thread it becomes true; built on a plain worker thread it becomes
			// false. It is touched only when the engine reports itself reusable.
			if (engine.isReusable()) {
		    Looper looper = Looper.myLooper();
		    if (looper == null)
	         engine.setFallbackMode(false);
	      else
	         engine.setFallbackMode(true);
		  }
			// Defaults for a fresh instance: the mailbox is "Inbox", the timeout is 60, SSL mode
			// is sslNone, the text properties are empty and the flags are false.
			engine.setAuthMechanism(amUserPassword);
			engine.setAutoDecode(false);
			engine.setFileName("");
			engine.setMailboxName("Inbox");
			engine.setHost("");
			engine.setMessageSet("");
			engine.setOverwrite(false);
			engine.setPassword("");
			engine.setSortCriteria("");
			engine.setSslMode(sslNone);
			engine.setTimeout(60);
			engine.setUserName("");
	    } catch (ProtocolException e) {}
		// Runs after the try and catch, so the engine leaves the disabled state both after a full
		// set of defaults and after one that stopped early.
		engine.disabled = false;
	}

	/**
	 * With no Context, a failed license check in any operation is rethrown instead of shown as a
	 * dialog.
	 */
	public Imap() {
		this(null, null);
	}


	/**
	 * Keeps the Context, so a failed license check can show the dialog. The license is resolved
	 * later through getRuntimeLicense or setRuntimeLicense.
	 */
	public Imap(Context context) {
		this(context, null);
	}

	/**
	 * Without a Context, a key that does not validate makes the first operation throw the license
	 * RuntimeException.
	 */
	public Imap(String runtimeLicense) {
		this(null, runtimeLicense);
	}

	// Properties

	public int getAuthMechanism() {
		return engine.getAuthMechanism();
	}

	public void setAuthMechanism(int authMechanism) throws TelteTixException {
		try {
			engine.setAuthMechanism(authMechanism);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isAutoDecodeParts() {
		return engine.isDecodeMime();
	}

	public void setAutoDecodeParts(boolean autoDecodeParts) throws TelteTixException {
		try {
			engine.setAutoDecode(autoDecodeParts);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Despite the setter form, this sends the command to the engine at once through sendCommand.
	 * There is no matching getter; the reply is read through getLastReply.
	 */
	public void setCommand(String command) throws TelteTixException {
		try {
			engine.sendCommand(command);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isConnected() {
		return engine.isConnected();
	}

	/**
	 * Connecting or disconnecting through this property goes straight to the engine and skips the
	 * license gate that connect() and disconnect() apply.
	 */
	public void setConnected(boolean connected) throws TelteTixException {
		try {
			engine.setConnected(connected);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public long getEndByte() {
		return engine.getPartEnd();
	}

	public void setEndByte(long endByte) throws TelteTixException {
		try {
			engine.setPartEnd(endByte);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Firewall getFirewall() {
		// A new Firewall wrapper is built on each call around the engine's settings, and null
		// stays null. setFirewall unwraps with getCore in the opposite direction.
		FirewallSettings c = engine.getFirewallSettings();
    return (c == null) ? null : new Firewall(c);
	}

	public void setFirewall(Firewall firewall) throws TelteTixException {
		try {
			engine.setFirewallSettings((firewall == null) ? null : firewall.getCore());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isIdle() {
		return engine.isIdle();
	}

	public String getLastReply() {
		return engine.getResponse();
	}

	public String getLocalFile() {
		return engine.getFileName();
	}

	public void setLocalFile(String localFile) throws TelteTixException {
		try {
			engine.setFileName(localFile);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getLocalHost() {
		return engine.getLocalHost();
	}

	public void setLocalHost(String localHost) throws TelteTixException {
		try {
			engine.setLocalHost(localHost);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMailbox() {
		return engine.getMailboxName();
	}

	public void setMailbox(String mailbox) throws TelteTixException {
		try {
			engine.setMailboxName(mailbox);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMailboxFlags() {
		return engine.getFlags();
	}

	public MailboxList getMailboxList() {
		// Each call wraps the engine's current mailbox collection in a new MailboxList, passing
		// true, as the message info, part and recipient lists also do.
		return new MailboxList(engine.getMailboxes(), true);
	}

	public int getMailPort() {
		return engine.getMailPort();
	}

	public void setMailPort(int mailPort) throws TelteTixException {
		try {
			engine.setMailPort(mailPort);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMailServer() {
		return engine.getHost();
	}

	public void setMailServer(String mailServer) throws TelteTixException {
		try {
			engine.setHost(mailServer);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public byte[] getMessage() {
		return engine.getBytes();
	}

	public void setMessage(byte[] message) throws TelteTixException {
		try {
			// The caller's array is cloned, so later edits to it by the caller do not reach the
			// engine. A null array is passed through as null.
			engine.setMessage((message == null) ? null : message.clone());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMessageContentEncoding() {
		return engine.getContentEncoding();
	}

	public String getMessageContentType() {
		return engine.getContentType();
	}

	public int getMessageCount() {
		return engine.getExistsCount();
	}

	public String getMessageDate() {
		return engine.getEnvelopeDate();
	}

	public String getMessageDeliveryTime() {
		return engine.getInternalDate();
	}

	public String getMessageFlags() {
		return engine.getMessageFlags();
	}

	public void setMessageFlags(String messageFlags) throws TelteTixException {
		try {
			engine.setMessageFlags(messageFlags);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMessageFrom() {
		return engine.getFromAddress();
	}

	public HeaderList getMessageHeaders() {
		// Unlike the other collection getters here, the header list is built with false as its
		// second argument.
		return new HeaderList(engine.getHeaders(), false);
	}

	public String getMessageHeadersString() {
		// The getter returns the engine's formatted headers, while setMessageHeadersString hands
		// its text to the engine's addHeader.
		return engine.getFormattedHeaders();
	}

	public void setMessageHeadersString(String messageHeadersString) throws TelteTixException {
		try {
			engine.addHeader(messageHeadersString);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getMessageId() {
		// Returns the engine's UID value; the message's own message id is returned by
		// getMessageNetId instead.
		return engine.getUid();
	}

	public MessageInfoList getMessageInfo() {
		return new MessageInfoList(engine.getMessageInfos(), true);
	}

	public String getMessageInReplyTo() {
		return engine.getInReplyTo();
	}

	public String getMessageNetId() {
		// Reads the engine's getMessageId, which is not the value that getMessageId of this class
		// returns.
		return engine.getMessageId();
	}

	public MessagePartList getMessageParts() {
		return new MessagePartList(engine.getMessageParts(), true);
	}

	public MessageRecipientList getMessageRecipients() {
		return new MessageRecipientList(engine.getAddresses(), true);
	}

	public String getMessageReplyTo() {
		return engine.getReplyToAddress();
	}

	public String getMessageSender() {
		return engine.getSenderAddress();
	}

	public String getMessageSet() {
		return engine.getMessageSet();
	}

	public void setMessageSet(String messageSet) throws TelteTixException {
		try {
			engine.setMessageSet(messageSet);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public long getMessageSize() {
		return engine.getRfc822Size();
	}

	public String getMessageSubject() {
		return engine.getSubject();
	}

	public String getMessageText() {
		return engine.getMessageBody();
	}

	public void setMessageText(String messageText) throws TelteTixException {
		try {
			engine.setMessageBody(messageText);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isOverwrite() {
		return engine.isOverwrite();
	}

	public void setOverwrite(boolean overwrite) throws TelteTixException {
		try {
			engine.setOverwrite(overwrite);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getPassword() {
		return engine.getPassword();
	}

	public void setPassword(String password) throws TelteTixException {
		try {
			engine.setPassword(password);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isPeekMode() {
		return engine.isPeekMode();
	}

	public void setPeekMode(boolean peekMode) throws TelteTixException {
		try {
			engine.setPeekMode(peekMode);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public int getRecentMessageCount() {
		return engine.getRecentCount();
	}

	public String getSortCriteria() {
		return engine.getSortCriteria();
	}

	public void setSortCriteria(String sortCriteria) throws TelteTixException {
		try {
			engine.setSortCriteria(sortCriteria);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLAcceptServerCert() {
		// Certificate wrappers map null to null in both directions. The getters wrap the engine's
		// CertHandle, and the setters unwrap with getDelegate.
		CertHandle c = engine.getAcceptServerCert();
    return (c == null) ? null : new Certificate(c);
	}

	public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert) throws TelteTixException {
		try {
			engine.setAcceptServerCert((SSLAcceptServerCert == null) ? null : SSLAcceptServerCert.getDelegate());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLCert() {
		CertHandle c = engine.getSslCertificate();
    return (c == null) ? null : new Certificate(c);
	}

	public void setSSLCert(Certificate SSLCert) throws TelteTixException {
		try {
			engine.setSslCertificate((SSLCert == null) ? null : SSLCert.getDelegate());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isSSLEnabled() {
		return engine.isSslEnabled();
	}

	public void setSSLEnabled(boolean sslEnabled) throws TelteTixException {
		try {
			engine.setSslEnabled(sslEnabled);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLServerCert() {
		CertHandle c = engine.getServerCertificate();
    return (c == null) ? null : new Certificate(c);
	}

	public int getSSLStartMode() {
		return engine.getSslMode();
	}

	public void setSSLStartMode(int SSLStartMode) throws TelteTixException {
		try {
			engine.setSslMode(SSLStartMode);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public long getStartByte() {
		return engine.getPartStart();
	}

	public void setStartByte(long startByte) throws TelteTixException {
		try {
			engine.setPartStart(startByte);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public int getTimeout() {
		return engine.getTimeout();
	}

	public void setTimeout(int timeout) throws TelteTixException {
		try {
			engine.setTimeout(timeout);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isUIDMode() {
		return engine.isUidMode();
	}

	public void setUIDMode(boolean UIDMode) throws TelteTixException {
		try {
			engine.setUidMode(UIDMode);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getUIDValidity() {
		return engine.getUidValidity();
	}

	public String getUser() {
		return engine.getUserName();
	}

	public void setUser(String user) throws TelteTixException {
		try {
			engine.setUserName(user);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void setMessage(byte[] data, int offset, int length) throws TelteTixException {
		try {
			// Only the slice from offset for length bytes, taken through StringUtil.copyRange,
			// reaches the engine. Like other setters, this skips the license gate.
			engine.setMessage(StringUtil.copyRange(data, offset, length));
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void setMessage(String data) throws TelteTixException {
		try {
			// The String is encoded with the platform default charset. A null argument throws
			// NullPointerException here, not TelteTixException.
			engine.setMessage(data.getBytes());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getRuntimeLicense() {
	// A non-empty stored key is returned as is. Otherwise the machine-key lookup below is tried
	// once per call and its result is cached.
	if (this.runtimeLicense != null && this.runtimeLicense.length() > 0)
	    return this.runtimeLicense;

	    try {
		  int licenseInfo[] = new int[1];
		  // Any exception from the lookup is swallowed, leaving the field as it was, either null
		  // or empty.
		  this.runtimeLicense = LicenseManager.checkMachineKey(31, Imap.class, licenseInfo);
	    } catch(Exception e) {  }


      // Callers never get null. For example, with no key stored and a failing lookup, the field
      // stays null and the method returns "".
      if (this.runtimeLicense == null)
         return "";
		return this.runtimeLicense;
	}

	public void setRuntimeLicense(String runtimeLicense) {

		// Null and empty values are ignored, so the current key stays. For example, after
		// set("abc") then set(""), the key is still "abc".
		if (runtimeLicense != null && runtimeLicense.length() > 0)
			this.runtimeLicense = runtimeLicense;

		// The marker "-" is stored first by the check above and then cleared here, so set("-")
		// leaves null and the next getRuntimeLicense call repeats the machine-key lookup.
		if ("-".equals(runtimeLicense))
			this.runtimeLicense = null;
	}

	private void verifyLicense() {
		try {
			// Validates the stored key, which may be null. Only a RuntimeException is caught; any
			// other Throwable passes to the calling operation unchanged.
			LicenseManager.checkRuntimeKey(31, Imap.class, runtimeLicense);
		} catch (RuntimeException e) {
			// The failure message is logged before the branch, so it is recorded whether the
			// method then throws or shows the dialog.
			Log.e("TelteTix 2020", e.getMessage());

			// Without a Context no dialog can be built, so the failure is rethrown and ends the
			// calling operation before it reaches the engine.
			if (context == null) {
				throw e;
			}
			else if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
				throw e;
			}
			else {
				String msg = "TelteTix 2020 (Imap component).\r\n";
		  	msg += "This application uses an evaluation version of the component. ";
      		msg += "You may test it for a period of 30 days as specified in the Licensing ";
      		msg += "Agreement.  Further use requires a license.  For more information, ";
      		msg += "please visit www.componentvendor.example.";

				// Every other failure shows the dialog and returns normally, so the calling
				// operation goes on to the engine.
				showEvaluationDialog(msg);
				evaluationShown = true;
			}
		}
		finally {
			// Clearing the context here means any later failed check on this instance takes the
			// rethrow branch. For example, when the first check throws, evaluationShown stays
			// false and the second operation checks again, this time with a null context.
			if (context != null) {
				context = null;
			}
		}
	}

	private void showEvaluationDialog(final String msg) {
		// Records whether this thread had a Looper before the call, because only a Looper prepared
		// here may be quit by the click handler.
		final boolean setupLooper;
		if (Looper.myLooper() == null)
        setupLooper = true;
			else
        setupLooper = false;

    if (setupLooper) {
        // Prepared before the Handler below, because a Handler with no argument binds to the
        // current thread's Looper.
        Looper.prepare();
    }

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Bound to this thread's Looper, so runnables posted to it run on this thread while
		// Looper.loop is running.
		final Handler handler = new Handler();

  		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int id) {
  						dialog.dismiss();
  						if (setupLooper) {
  								// On OK, the quit is posted instead of called inline, so it runs
  								// on the looping thread after the dismiss finishes and Looper.loop
  								// below returns.
  								handler.post(new Runnable() {
  										public void run() {
  												Looper looper = Looper.myLooper();
  												looper.quit();
  										}
  								});
  						}
  				}
		};

		// Not cancelable, so the dialog can be closed only through the OK button, which is the
		// only path that quits a Looper prepared here.
		builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", listener);

		if (setupLooper) {
				// show is posted so it runs inside the loop started next; calling it before the
				// loop would leave its work with no Looper to process it.
				handler.post(new Runnable() {
						public void run() {
								builder.show();
						}
				});

				// Blocks the calling thread, and with it the license-gated operation, until OK is
				// pressed and the posted quit runs.
				Looper.loop();
				Log.d("SSL", "Out of looper!");
		}
		else {
				// A thread that already has a Looper shows the dialog and returns at once, so the
				// operation continues while the dialog is still open.
				builder.show();
		}
	}




	// Methods
	public void addMessageFlags(String arg) throws TelteTixException {
		try {
			// The flag is set only after verifyLicense returns. A RuntimeException from it passes
			// through unwrapped, because only ProtocolException is converted, and the next
			// operation checks again.
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.addFlags(arg);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void appendToMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.appendToMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Each operation from here on uses the same gate and then forwards to the engine call of a
	 * similar name.
	 */
	public void checkMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.checkMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void closeMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.closeMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String config(String configurationString) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			// Forwards the configuration string to the engine and returns the engine's answer,
			// after the same license gate as the other operations.
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void connect() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.connect();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void copyToMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.copyToMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void createMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.createMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void deleteFromMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.deleteFromMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void deleteMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.deleteMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void deleteMailboxACL(String user) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.deleteMailboxAcl(user);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void disconnect() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.disconnect();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void doEvents() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			// Forwards to the engine's pause rather than to a method of the same name.
			engine.pause();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void examineMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.examineMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void expungeMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.expungeMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void fetchMessageHeaders() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.fetchMessageHeaders();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void fetchMessageInfo() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.fetchMessageInfo();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void fetchMessagePart(String partId) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.fetchMessagePart(partId);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void fetchMessagePartHeaders(String partId) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.fetchPartHeaders(partId);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void fetchMessageText() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.fetchMessageText();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void getMailboxACL() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.getMailboxAcl();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void interrupt() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.interrupt();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void listMailboxes() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.listMailboxes();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void listSubscribedMailboxes() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.listSubscribedMailboxes();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String localizeDate(String dateTime) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			return engine.localizeDate(dateTime);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void moveToMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.moveToMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void noop() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.noop();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void renameMailbox(String newName) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			// Only newName is forwarded; the engine call is setFilePath.
			engine.setFilePath(newName);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void reset() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.reset();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void resetMessageFlags() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			// Takes no argument and forwards to storeFlags. addMessageFlags passes its text to
			// addFlags, and unsetMessageFlags calls removeFlags.
			engine.storeFlags();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void searchMailbox(String searchCriteria) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.searchMailbox(searchCriteria);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void selectMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.selectMailbox();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void setMailboxACL(String user, String rights) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.setMailboxAcl(user, rights);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void setMessageStream(OutputStream stream) throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			// Unlike the property setters above, assigning the output stream goes through the
			// license gate.
			engine.setMessageStream(stream);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void startIdle() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.startIdle();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void stopIdle() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.stopIdle();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void subscribeMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.subscribe();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void unsetMessageFlags() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.removeFlags();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public void unsubscribeMailbox() throws TelteTixException {
		try {
			if (!evaluationShown) {
				verifyLicense();
				evaluationShown = true;
			}
			engine.unsubscribe();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

  // dispose
  public void dispose() throws TelteTixException {
    try {
    	// The null check lets dispose run even when engine was never assigned. A ProtocolException
    	// from closeOnce is wrapped like those of every other call.
    	if (engine != null) {
        engine.closeOnce();
      }
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }

  // finalize
  protected void finalize() throws Throwable {
    try {
      // super.finalize runs in finally, so it is reached even when dispose throws. The wrapped
      // exception then leaves finalize.
      dispose();
    } finally {
      super.finalize();
    }
  }


	// Events
	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		ImapConnectionStatusEvent e;
		// Without a listener, the callback builds no event and records no error in the engine.
		if (eventListener == null) return;
		e = new ImapConnectionStatusEvent(this);
		e.connectionEvent = connectionEvent;
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.connectionStatus(e);
		} catch (Throwable t) {
		  // A failure in the handler is turned into a ProtocolException with code -1 and a message
		  // naming the handler. It is reported to the same listener's error handler and then
		  // stored in the engine through setErrorFrom.
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireEndTransfer(int direction) {
		ImapEndTransferEvent e;
		if (eventListener == null) return;
		e = new ImapEndTransferEvent(this);
		e.direction = direction;
		try {
			eventListener.endTransfer(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	public void fireError(int errorCode, String description) {
		ImapErrorEvent e;
		if (eventListener == null) return;
		e = new ImapErrorEvent(this);
		e.errorCode = errorCode;
		e.description = description;

		try {
			eventListener.error(e);
		} catch (Throwable t) {
		  // Only the engine is told about the failure here. Raising another error event would call
		  // the same error handler that has just thrown.
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireHeader(String field, String value) {
		ImapHeaderEvent e;
		if (eventListener == null) return;
		e = new ImapHeaderEvent(this);
		e.field = field;
		e.value = value;

		try {
			eventListener.header(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireIdleInfo(String message, boolean[] cancel) {
		ImapIdleInfoEvent e;
		if (eventListener == null) return;
		e = new ImapIdleInfoEvent(this);
		e.message = message;
		// The engine passes cancel as a one-element array so the handler can answer. For example,
		// cancel {false} in, handler sets e.cancel to true, and cancel[0] is true on return.
		e.cancel = cancel[0];

		try {
			eventListener.idleInfo(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the IdleInfo event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	 // The write-back sits outside the try, so whatever the handler set before throwing still
	 // reaches the engine.
	 cancel[0] = e.cancel;
	}

	@Override
	public void fireMailboxACL(String mailbox, String user, String rights) {
		ImapMailboxACLEvent e;
		if (eventListener == null) return;
		e = new ImapMailboxACLEvent(this);
		e.mailbox = mailbox;
		e.user = user;
		e.rights = rights;

		try {
			eventListener.mailboxACL(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the MailboxACL event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireMailboxList(String mailbox, String separator, String flags) {
		ImapMailboxListEvent e;
		if (eventListener == null) return;
		e = new ImapMailboxListEvent(this);
		e.mailbox = mailbox;
		e.separator = separator;
		e.flags = flags;

		try {
			eventListener.mailboxList(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the MailboxList event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireMessageInfo(String messageId, String subject, String messageDate, String from, String flags, long size) {
		ImapMessageInfoEvent e;
		if (eventListener == null) return;
		e = new ImapMessageInfoEvent(this);
		e.messageId = messageId;
		e.subject = subject;
		e.messageDate = messageDate;
		e.from = from;
		e.flags = flags;
		// size is copied as a long, the same type getMessageSize returns for the engine's size
		// value.
		e.size = size;

		try {
			eventListener.messageInfo(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the MessageInfo event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireMessagePart(String partId, long size, String contentType, String filename, String contentEncoding, String parameters, String multipartMode, String contentId, String contentDisposition) {
		ImapMessagePartEvent e;
		if (eventListener == null) return;
		e = new ImapMessagePartEvent(this);
		e.partId = partId;
		e.size = size;
		e.contentType = contentType;
		e.filename = filename;
		e.contentEncoding = contentEncoding;
		e.parameters = parameters;
		e.multipartMode = multipartMode;
		e.contentId = contentId;
		e.contentDisposition = contentDisposition;

		try {
			eventListener.messagePart(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the MessagePart event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void firePITrail(int direction, String message) {
		ImapPITrailEvent e;
		if (eventListener == null) return;
		e = new ImapPITrailEvent(this);
		e.direction = direction;
		e.message = message;

		try {
			eventListener.PITrail(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the PITrail event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		ImapSSLServerAuthenticationEvent e;
		if (eventListener == null) return;
		e = new ImapSSLServerAuthenticationEvent(this);
		e.certEncoded = certEncoded;
		e.certSubject = certSubject;
		e.certIssuer = certIssuer;
		e.status = status;
		// Same in/out pattern as IdleInfo. For example, accept {false} goes in, the handler sets
		// e.accept to true, and accept[0] is true after the write-back below.
		e.accept = accept[0];

		try {
			eventListener.SSLServerAuthentication(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	 // Runs even after the handler threw, so the engine always reads the last value of e.accept,
	 // which is the incoming value if the handler never changed it.
	 accept[0] = e.accept;
	}

	@Override
	public void fireSSLStatus(String message) {
		ImapSSLStatusEvent e;
		if (eventListener == null) return;
		e = new ImapSSLStatusEvent(this);
		e.message = message;

		try {
			eventListener.SSLStatus(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireStartTransfer(int direction) {
		ImapStartTransferEvent e;
		if (eventListener == null) return;
		e = new ImapStartTransferEvent(this);
		e.direction = direction;

		try {
			eventListener.startTransfer(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}

	@Override
	public void fireTransfer(int direction, long bytesTransferred, int percentDone, String text) {
		ImapTransferEvent e;
		if (eventListener == null) return;
		e = new ImapTransferEvent(this);
		e.direction = direction;
		e.bytesTransferred = bytesTransferred;
		e.percentDone = percentDone;
		// All four values are copied unchanged, so percentDone and bytesTransferred mean whatever
		// the engine passes in.
		e.text = text;

		try {
			eventListener.transfer(e);
		} catch (Throwable t) {
		  ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
			ImapErrorEvent errorEvent = new ImapErrorEvent(this);
			errorEvent.errorCode = ex.getErrorCode();
			errorEvent.description = ex.getMessage();
			eventListener.error(errorEvent);
			engine.setErrorFrom(ex);
		}
	}


	// Event Hookup Methods
	/**
	 * Registers the given ImapEventListener event handler with the Imap class.
	 * Only a single event handler may be registered.
	 */
	public synchronized void addImapEventListener(ImapEventListener eventListener) throws TooManyListenersException {
		// The assignment overwrites the single slot, so a second registration replaces the first,
		// and passing null stops all events.
		this.eventListener = eventListener;
	}

	/**
	 * Removes the given ImapEventListener event handler from the Imap class.
	 * Only a single event handler may be registered.
	 */
	public synchronized void removeImapEventListener(ImapEventListener eventListener) {
		this.eventListener = null;
	}

	public void setAbout(String about) {

	}

}
