/*
 * Exposes an XMPP client as a property-and-method object on top of one XmppClient engine. Property
 * getters and setters pass straight through to the engine. Action methods first pass a one-time
 * license guard and then call the engine; in both cases engine ProtocolExceptions come back as the
 * wrapper exception. Engine callbacks arrive through the fire methods, which copy their arguments
 * into event objects for the single registered XmppEventListener. The only shared state outside
 * the engine is licenseKey, context and evaluationShown. A Context given at construction is used
 * by the first license check alone, and then it is dropped.
 */
package teltetix;

import QuabeTix.ClientEventListener2;
import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.XmppClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
	The Xmpp component implements the XMPP protocol.
*/
public class Xmpp implements ClientEventListener2, Serializable
{
	public static final int mtNormal = 0;
	public static final int mtChat = 1;
	public static final int mtGroupChat = 2;
	public static final int mtHeadline = 3;
	public static final int mtError = 4;
	
	public static final int pcOffline = 0;
	public static final int pcChat = 1;
	public static final int pcAway = 2;
	public static final int pcXA = 3;
	public static final int pcDND = 4;
	
	public static final int sslAutomatic = 0;
	public static final int sslImplicit = 1;
	public static final int sslExplicit = 2;
	public static final int sslNone = 3;
	
	private transient String pendingHint = null;
	/**
	 * Created in the constructor. Every getter, setter and action delegates to it, and dispose
	 * releases it through closeOnce.
	 */
	private XmppClient engine = null;
	/**
	 * There is one listener slot. Because the field is transient, a deserialized instance delivers
	 * no events until a listener is added again.
	 */
	private transient XmppEventListener eventListener = null;
	/**
	 * Run-time key handed to the license check. Null or empty means none was given, and
	 * getRuntimeLicense may then fill it from the machine key.
	 */
	private String licenseKey = null;
	/**
	 * Set after the first license check returns, so later actions skip the check. The field is not
	 * transient, so its value is carried through serialization.
	 */
	private boolean evaluationShown = false;
	/**
	 * Read only by the first license check, to build the evaluation dialog. The finally block of
	 * checkLicense sets it to null, so any later check runs without it.
	 */
	private Context context;
	/**
	 * Runs the runtime key check. On a RuntimeException it logs the message. It rethrows unless a
	 * context is present and the message contains neither of the two code markers; in that case it
	 * shows the evaluation dialog and returns normally. The context is cleared in every outcome,
	 * so only the first call can ever show the dialog.
	 */
	private void checkLicense() {
		try {
			LicenseManager.checkRuntimeKey(70, Xmpp.class, licenseKey);
		} catch (RuntimeException e) {
			// if an exception is thrown, continue only for specific error codes
			Log.e("TelteTix 2020", e.getMessage());
			// Without a context no dialog can be built, so every check failure propagates. The
			// action methods catch only ProtocolException, so this RuntimeException reaches their
			// caller unchanged.
			if (context == null) {	// continue only if context has been set
				throw e;
			}
			// A message carrying either marker is rethrown even when a context exists. Any other
			// failure message leads to the dialog instead of an exception.
			if ( !(e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) ) {
					
				String eval_msg =  "TelteTix 2020 (Xmpp component).\r\n"+
					"This application uses an evaluation version of the component. ";
				eval_msg += "You may test it for a period of 30 days as specified in the Licensing ";
				eval_msg += "Agreement.  Further use requires a license.  For more information, ";
				eval_msg  += "please visit www.component-vendor.example.";
				// With no looper on this thread, this call blocks until the user presses OK. With
				// an existing looper it returns right away.
				showEvaluationDialog(eval_msg);
				// Records that the dialog was shown. Each calling action also sets the flag after
				// this method returns normally.
				evaluationShown = true;
			}
			else {
				throw e;
			}
		}
		finally {
			// clear context field in any case
			context = null;
		}
	}
	/**
	  For internal use only!
	  Shows an evaluation dialog box
	 */
	// shows a modal dialog box while maintaining existing thread context
	private void showEvaluationDialog(final String eval_msg) {
		// The builder takes the context now. The context field is cleared only after this method
		// returns, in the caller's finally block.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A Handler cannot be created on a thread that has no looper. So a looper is prepared
		// first whenever Looper.myLooper() is null, and the dialog's messages then run on this
		// thread.
		boolean threadLooperNull = (Looper.myLooper() == null);
		// a thread without a looper needs one prepared for the dialog
		final boolean resetLooper = threadLooperNull ? true : false;
		// Two paths follow. A looper-less thread gets a temporary looper that runs until OK is
		// pressed. A thread that already has a looper, such as the main thread, shows the dialog
		// directly and continues at once while the dialog stays open.
		if (resetLooper) {
			Looper.prepare();
		}
		
		// Binds to this thread's looper, either the existing one or the one prepared above. It
		// posts work only when resetLooper is true.
		final Handler handler = new Handler();
		// Pressing OK dismisses the dialog. If this method prepared the looper, a quit is also
		// posted, which makes the blocking Looper.loop() below return.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface di, int arg1) {
				// close dialog box
				di.dismiss();
				// if a looper was prepared for this dialog
				if (resetLooper) {
					// stop the temporary looper
					handler.post(new Runnable() {					
						@Override
						public void run() {
							// quit the looper of this thread
							Looper.myLooper().quit();
						}
					});
				}
			}
		};
				
		// initialize dialog box, attach listener
		builder.setMessage(eval_msg).setCancelable(false)
		  	.setPositiveButton("OK", listener);
		
		// if the looper was prepared here
		if (resetLooper) {
			// Posting the show defers it until Looper.loop() starts draining this thread's message
			// queue. That queue only begins running on the next statement.
			handler.post(new Runnable() {				
				@Override
				public void run() {
					// display dialog box
					builder.show();
				}
			});
			// run the looper until the dialog is dismissed
			Looper.loop();
			// Reached only after the OK listener posts its quit, so the action that triggered the
			// first license check waits here for the user.
			Log.d("SSL", "Out of looper!");
		}
		// otherwise the thread already has a looper
		else {
			// display in that thread
			builder.show();
		}
	}
	
	/**
	 * Text comes from AboutPropertyEditor. setAbout accepts a value and discards it, so the
	 * property reads the same whatever is assigned.
	 */
	public String getAbout() { 
		return AboutPropertyEditor.getAboutText();
	}
	public void setAbout(String s) {}


	/**
	 Creates an instance of Xmpp.
	*/
	public Xmpp() {
		this(null, null);
	}
	
	/**
	 Creates an instance of Xmpp with the given license key (if applicable).
	*/
	public Xmpp(String lic) {
		this(null, lic);
	}
	
	/**
	 Creates an instance of the Xmpp class in an Android context.
	 This will allow the component to automatically show an evaluation dialog 
	 box if required.
	*/
	public Xmpp(Context appContext) {
		this(appContext, null);
	}
	
	/**
	 Creates an instance of the Xmpp component in an Android context, 
	 with the given license key (if applicable).
	 This will allow the component to automatically show an evaluation dialog 
	 box if required.
	*/
	public Xmpp(Context appContext, String lic) {
		// The other three constructors delegate here, passing null for a missing context or key.
		// The key and context are stored for the first license check before the engine is built.
		super();
		licenseKey = lic;
		context = appContext;
		try {
			// This object is passed in both argument positions. It implements the engine's
			// ClientEventListener2 callbacks, the fire methods below.
			engine = new XmppClient(this, this);
			boolean b = true;
			// Raised while the defaults are applied and lowered again at the end of the
			// constructor.
			engine.disabled = b;
			if (engine.isReusable()) {
				// Fallback mode is set only for a reusable engine. It is true only when the
				// constructing thread has a looper; on a thread without one, false is passed.
				engine.setFallbackMode(Looper.myLooper() == null ? false : b);
			}
			// Defaults applied here are "*" for auth methods, port 5222, a fixed resource name,
			// SSL mode sslNone (3) and timeout 60. Every host, domain, path, data and credential
			// property is set to an empty string.
			engine.setAuthDomain("");
			engine.setAuthMethods("*");
			engine.setRemotePort(5222);
			engine.setRemoteHost("");
			engine.setDownloadPath("");
			engine.setLocalFile("");
			engine.setMessageOtherData("");
			engine.setPassword("");
			engine.setResource("TelteTix XMPP Agent");
			engine.setDomain("");
			engine.setSslMode(sslNone);
			engine.setTimeout(60);
			engine.setUser("");
			engine.setUserDomain("");
			
			
		}
		catch(ProtocolException e) {
			// failures while applying the defaults are ignored
		}
		// This sits outside the try, so the flag is lowered even when one of the default setters
		// threw and skipped the rest.
		engine.disabled = false;
	}
	
	
	/**
	 * Every property setter below wraps the engine's ProtocolException in an TelteTixException.
	 * None of the setters runs the license check.
	 */
	public String getAuthDomain() {
		return engine.getAuthDomain();
	}
	
	public void setAuthDomain(String value) throws TelteTixException {
		try {
			engine.setAuthDomain(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getAuthMethods() {
		return engine.getAuthMethods();
	}
	
	public void setAuthMethods(String value) throws TelteTixException {
		try {
			engine.setAuthMethods(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Builds a new XMPPBuddyList around the engine's buddy data on each call. The second argument
	 * is true here, while getUserInfo passes false.
	 */
	public XMPPBuddyList getBuddies() {
		return new XMPPBuddyList(engine.getBuddies(), true);
	}
	
	public boolean isConnected() {
		return engine.isConnected();
	}
	
	/**
	 * The value goes straight to engine.doConnect rather than through login(), so no user or
	 * password arguments are involved on this path.
	 */
	public void setConnected(boolean value) throws TelteTixException {
		try {
			engine.doConnect(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Returns a fresh Firewall wrapper on each call, or null when the engine has no settings.
	 * setFirewall unwraps through getCore and passes null through unchanged.
	 */
	public Firewall getFirewall() {
		FirewallSettings f = engine.getFirewallSettings();
		return (f != null ? new Firewall(f) : null);
	}
	
	public void setFirewall(Firewall f) throws TelteTixException {
		try {
			engine.setFirewallSettings(f != null ? f.getCore() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public int getIMPort() {
		return engine.getRemotePort();
	}
	
	public void setIMPort(int value) throws TelteTixException {
		try {
			engine.setRemotePort(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getIMServer() {
		return engine.getRemoteHost();
	}
	
	public void setIMServer(String value) throws TelteTixException {
		try {
			engine.setRemoteHost(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getLocalDirectory() {
		return engine.getDownloadPath();
	}
	
	public void setLocalDirectory(String value) throws TelteTixException {
		try {
			engine.setDownloadPath(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getLocalFile() {
		return engine.getLocalFile();
	}
	
	public void setLocalFile(String value) throws TelteTixException {
		try {
			engine.setLocalFile(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getLocalHost() {
		return engine.getLocalHost();
	}
	
	public void setLocalHost(String value) throws TelteTixException {
		try {
			engine.setLocalHost(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getMessageHTML() {
		return engine.getMessageHtml();
	}
	
	public void setMessageHTML(String value) throws TelteTixException {
		try {
			engine.setMessageHtml(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getMessageOtherData() {
		return engine.getMessageOtherData();
	}
	
	public void setMessageOtherData(String value) throws TelteTixException {
		try {
			engine.setMessageOtherData(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getMessageSubject() {
		return engine.getMessageSubject();
	}
	
	/**
	 * Engine names differ between the pair. This setter calls setSubject while the getter reads
	 * getMessageSubject. setMessageText and setMessageThread likewise map to setBodyText and
	 * setThread.
	 */
	public void setMessageSubject(String value) throws TelteTixException {
		try {
			engine.setSubject(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getMessageText() {
		return engine.getMessageText();
	}
	
	public void setMessageText(String value) throws TelteTixException {
		try {
			engine.setBodyText(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getMessageThread() {
		return engine.getMessageThread();
	}
	
	public void setMessageThread(String value) throws TelteTixException {
		try {
			engine.setThread(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public int getMessageType() {
		return engine.getMessageType();
	}
	
	public void setMessageType(int value) throws TelteTixException {
		try {
			engine.setMessageType(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getPassword() {
		return engine.getPassword();
	}
	
	public void setPassword(String value) throws TelteTixException {
		try {
			engine.setPassword(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public int getPresence() {
		return engine.getPresenceCode();
	}
	
	/**
	 * Writes only the presence code. changePresence sends a code and a status text together
	 * through engine.setPresence.
	 */
	public void setPresence(int value) throws TelteTixException {
		try {
			engine.setPresenceCode(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getResource() {
		return engine.getResource();
	}
	
	public void setResource(String value) throws TelteTixException {
		try {
			engine.setResource(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getServerDomain() {
		return engine.getServerDomain();
	}
	
	/**
	 * Writes through engine.setDomain, the same call the constructor uses for its empty default.
	 * Reading goes through getServerDomain.
	 */
	public void setServerDomain(String value) throws TelteTixException {
		try {
			engine.setDomain(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Each certificate getter wraps the engine's CertHandle in a new Certificate, or returns null.
	 * Each certificate setter passes getDelegate(), or null for a null argument.
	 */
	public Certificate getSSLAcceptServerCert() {
		CertHandle c = engine.getAcceptServerCert();
		return (c != null ? new Certificate(c) : null);
	}
	
	public void setSSLAcceptServerCert(Certificate c) throws TelteTixException {
		try {
			engine.setAcceptServerCert(c != null ? c.getDelegate() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public Certificate getSSLCert() {
		CertHandle c = engine.getSslCertificate();
		return (c != null ? new Certificate(c) : null);
	}
	
	public void setSSLCert(Certificate c) throws TelteTixException {
		try {
			engine.setSslCertificate(c != null ? c.getDelegate() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public boolean isSSLEnabled() {
		return engine.isSslEnabled();
	}
	
	public void setSSLEnabled(boolean value) throws TelteTixException {
		try {
			engine.setSslEnabled(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Read-only: the server certificate has no setter here.
	 */
	public Certificate getSSLServerCert() {
		CertHandle c = engine.getServerCertificate();
		return (c != null ? new Certificate(c) : null);
	}
	
	public int getSSLStartMode() {
		return engine.getSslMode();
	}
	
	/**
	 * Takes the ssl codes above. The constructor starts the engine at sslNone.
	 */
	public void setSSLStartMode(int value) throws TelteTixException {
		try {
			engine.setSslMode(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Status text is stored separately from the numeric presence code read by getPresence.
	 */
	public String getStatus() {
		return engine.getPresenceStatus();
	}
	
	public void setStatus(String value) throws TelteTixException {
		try {
			engine.setPresenceStatus(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public int getTimeout() {
		return engine.getTimeout();
	}
	
	public void setTimeout(int value) throws TelteTixException {
		try {
			engine.setTimeout(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getUser() {
		return engine.getUser();
	}
	
	public void setUser(String value) throws TelteTixException {
		try {
			engine.setUser(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public String getUserDomain() {
		return engine.getUserDomain();
	}
	
	public void setUserDomain(String value) throws TelteTixException {
		try {
			engine.setUserDomain(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Wraps the engine's user info in a new map on each call, with false as the second argument.
	 */
	public XMPPUserInfoMap getUserInfo() {
		return new XMPPUserInfoMap(engine.getUserInfo(), false);
	}
	

	/**
	 Returns the run-time license key for this component.
	 */
	public String getRuntimeLicense() {
		// Returns the stored key if it is non-empty. Otherwise it asks for a machine key, keeps
		// whatever comes back in licenseKey, and returns that value, or an empty string when it is
		// null. For example, with no key set and a failing machine check, licenseKey stays null
		// and the result is "".
		String rlic = licenseKey;
		if (rlic == null || rlic.length() <= 0) {
			try {
				int[] status = new int[1];
				// The status slot is filled by the call but never read here. Any exception is
				// swallowed, which leaves licenseKey as it was.
				licenseKey = LicenseManager.checkMachineKey(70, Xmpp.class, status);
			} catch (Exception e) {}
			rlic = licenseKey;
			if(rlic == null) { 
				rlic = "";
			}	
		}
		
		return rlic;
	}
	
	/**
	 This is a run time license key.
	*/
	public void setRuntimeLicense(String value) {
		// Null and empty values are ignored, and the previous key is kept.
		if (value != null && value.length() > 0) {
			licenseKey = value;
		}
		
		// A single "-" clears the key. The test above first stores "-", and this line then resets
		// it to null, so the next license check and getRuntimeLicense both see no key.
		if("-".equals(value)) licenseKey = null;
	}
	
	
	
	
	public void add(String group, String jid, String name) throws TelteTixException {
		try {
			// Every action method opens with this guard, so the check runs only on the first
			// action of an instance. If the check throws, evaluationShown stays false and the next
			// action checks again, this time without a context.
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			// Engine ProtocolExceptions from every action method are rethrown as TelteTixException.
			engine.addBuddy(group, jid, name);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void cancel(String jid) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.denySubscription(jid);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void changePassword(String password) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.changePassword(password);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void changePresence(int code, String status) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setPresence(code, status);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Returns the engine's answer for the given configuration string.
	 */
	public String config(String configurationString) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * User and password are passed as arguments to engine.login. They do not change the User or
	 * Password properties through this class.
	 */
	public void connect(String user, String password) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.login(user, password);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void disconnect() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.disconnect();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Named doEvents here, but it delegates to engine.pause().
	 */
	public void doEvents() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.pause();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void interrupt() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.interrupt();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void probePresence(String to) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.sendProbe(to);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void queryRegister(String server) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.requestRegistration(server);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void register(String server) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.register(server);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void remove(String group, String jid, String name) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.removeBuddy(group, jid, name);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void reset() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.reset();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void retrieveRoster() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.requestRoster();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * The data is handed to sendRaw as given.
	 */
	public void sendCommand(String data) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.sendRaw(data);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void sendFile(String jid) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.sendFile(jid);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Returns the value produced by engine.sendMessage.
	 */
	public String sendMessage(String to) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.sendMessage(to);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * This stream setter counts as an action, not a property. Unlike the property setters, it runs
	 * the license guard first.
	 */
	public void setReceiveStream(OutputStream value) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setReceiveStream(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	/**
	 * Also guarded by the license check. The stream and the local file name are both passed to the
	 * engine in one call.
	 */
	public void setSendStream(InputStream value, String localFile) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setSendStream(value, localFile);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void setUserInfoField(String name, String value) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setRegistrationField(name, value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void subscribeTo(String jid) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.requestSubscription(jid);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void unregister() throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.unregister();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	public void unsubscribeTo(String jid) throws TelteTixException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.unsubscribe(jid);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	
	
	
	
	
	
	
	/**
	 * Skips the call when engine is null. It runs no license check, so disposing never shows the
	 * dialog.
	 */
	public void dispose() throws TelteTixException {
		try {
			if (engine != null) engine.closeOnce();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Releases the engine when the object is collected. super.finalize runs even if dispose
	 * throws.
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
	 * Each fire method follows one pattern. With no listener registered it does nothing. Otherwise
	 * it copies the arguments into a new event, calls the handler, and on any throwable wraps it
	 * in a ProtocolException with code -1. That exception is reported through the listener's error
	 * handler and then stored on the engine with setError.
	 */
	@Override
	public void fireBuddyUpdate(int buddyIdx) {
		if (eventListener != null) {
			XmppBuddyUpdateEvent buddyUpdateEvent = new XmppBuddyUpdateEvent(this);
			buddyUpdateEvent.buddyIdx = buddyIdx;
			
		    try {
		    	eventListener.buddyUpdate(buddyUpdateEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the BuddyUpdate event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	// If error() itself throws here, that throwable leaves this method and setError is
		    	// not reached.
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireConnected(int statusCode, String description) {
		if (eventListener != null) {
			XmppConnectedEvent connectedEvent = new XmppConnectedEvent(this);
			connectedEvent.statusCode = statusCode;
			connectedEvent.description = description;
			
		    try {
		    	eventListener.connected(connectedEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Connected event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		if (eventListener != null) {
			XmppConnectionStatusEvent connectionStatusEvent = new XmppConnectionStatusEvent(this);
			connectionStatusEvent.connectionEvent = connectionEvent;
			connectionStatusEvent.statusCode = statusCode;
			connectionStatusEvent.description = description;
			
		    try {
		    	eventListener.connectionStatus(connectionStatusEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireDisconnected(int statusCode, String description) {
		if (eventListener != null) {
			XmppDisconnectedEvent disconnectedEvent = new XmppDisconnectedEvent(this);
			disconnectedEvent.statusCode = statusCode;
			disconnectedEvent.description = description;
			
		    try {
		    	eventListener.disconnected(disconnectedEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Disconnected event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireEndTransfer(int direction, String fileId, String filename, boolean success) {
		if (eventListener != null) {
			XmppEndTransferEvent endTransferEvent = new XmppEndTransferEvent(this);
			endTransferEvent.direction = direction;
			endTransferEvent.fileId = fileId;
			endTransferEvent.filename = filename;
			endTransferEvent.success = success;
			
		    try {
		    	eventListener.endTransfer(endTransferEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the EndTransfer event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireError(int errorCode, String description) {
		// Here the arguments come straight from the engine, so no wrapping happens unless the
		// handler fails.
		if (eventListener != null) {
			XmppErrorEvent errorEvent = new XmppErrorEvent(this);
			errorEvent.errorCode = errorCode;
			errorEvent.description = description;
			
		    try {
		    	eventListener.error(errorEvent);
		    } catch (Throwable throwable_) {
		    	// A failure in the Error handler is not passed back to error(), which would call
		    	// the same handler again. It is only stored on the engine.
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Error event handler: " + throwable_.getMessage());
		    	engine.setError(pex);
		    }
		}
	}
	
	/**
	 * ignore is a one-element array used as an in-out flag. Its value seeds the event, and the
	 * handler's choice is written back after the call.
	 */
	@Override
	public void fireIQ(String iq, String id, String from, String iqType, boolean[] ignore) {
		if (eventListener != null) {
			XmppIQEvent IQEvent = new XmppIQEvent(this);
			IQEvent.iq = iq;
			IQEvent.id = id;
			IQEvent.from = from;
			IQEvent.iqType = iqType;
			IQEvent.ignore = ignore[0];
			
		    try {
		    	eventListener.IQ(IQEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the IQ event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		    // Written back even after a handler exception, so the engine sees whatever the event
		    // held at that moment. With no listener, the array stays as passed.
		    ignore[0] = IQEvent.ignore;
		}
	}
	
	@Override
	public void fireMessageIn(String messageId, String from, String domain, String resource, int messageType, String subject, String messageThread, String messageText, String messageHTML, String other) {
		if (eventListener != null) {
			XmppMessageInEvent messageInEvent = new XmppMessageInEvent(this);
			messageInEvent.messageId = messageId;
			messageInEvent.from = from;
			messageInEvent.domain = domain;
			messageInEvent.resource = resource;
			messageInEvent.messageType = messageType;
			messageInEvent.subject = subject;
			messageInEvent.messageThread = messageThread;
			messageInEvent.messageText = messageText;
			messageInEvent.messageHTML = messageHTML;
			messageInEvent.other = other;
			
		    try {
		    	eventListener.messageIn(messageInEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the MessageIn event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void firePITrail(int direction, String pi) {
		if (eventListener != null) {
			XmppPITrailEvent PITrailEvent = new XmppPITrailEvent(this);
			PITrailEvent.direction = direction;
			PITrailEvent.pi = pi;
			
		    try {
		    	eventListener.PITrail(PITrailEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the PITrail event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void firePresence(String user, String domain, String resource, int availability, String status) {
		if (eventListener != null) {
			XmppPresenceEvent presenceEvent = new XmppPresenceEvent(this);
			presenceEvent.user = user;
			presenceEvent.domain = domain;
			presenceEvent.resource = resource;
			presenceEvent.availability = availability;
			presenceEvent.status = status;
			
		    try {
		    	eventListener.presence(presenceEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Presence event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	@Override
	public void fireReadyToSend() {
		if (eventListener != null) {
			XmppReadyToSendEvent readyToSendEvent = new XmppReadyToSendEvent(this);
			
		    try {
		    	eventListener.readyToSend(readyToSendEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the ReadyToSend event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	/**
	 * accept[0] seeds the event's accept flag, and the handler's decision is copied back after the
	 * call, including when the handler threw.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (eventListener != null) {
			XmppSSLServerAuthenticationEvent SSLServerAuthenticationEvent = new XmppSSLServerAuthenticationEvent(this);
			SSLServerAuthenticationEvent.certEncoded = certEncoded;
			SSLServerAuthenticationEvent.certSubject = certSubject;
			SSLServerAuthenticationEvent.certIssuer = certIssuer;
			SSLServerAuthenticationEvent.status = status;
			SSLServerAuthenticationEvent.accept = accept[0];
			
		    try {
		    	eventListener.SSLServerAuthentication(SSLServerAuthenticationEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		    // Runs after the try/catch, so a handler that set accept before throwing still has its
		    // choice returned.
		    accept[0] = SSLServerAuthenticationEvent.accept;
		}
	}
	
	@Override
	public void fireSSLStatus(String message) {
		if (eventListener != null) {
			XmppSSLStatusEvent SSLStatusEvent = new XmppSSLStatusEvent(this);
			SSLStatusEvent.message = message;
			
		    try {
		    	eventListener.SSLStatus(SSLStatusEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the SSLStatus event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	/**
	 * Two in-out slots are used. localFile[0] feeds the event's filename and accept[0] its accept
	 * flag, and both are written back. For example, the engine passes {"a.txt"} and the handler
	 * sets filename to "b.txt"; the engine's array then holds "b.txt".
	 */
	@Override
	public void fireStartTransfer(int direction, String fileId, String user, String domain, String resource, String[] localFile, String datetime, long size, boolean[] accept) {
		if (eventListener != null) {
			XmppStartTransferEvent startTransferEvent = new XmppStartTransferEvent(this);
			startTransferEvent.direction = direction;
			startTransferEvent.fileId = fileId;
			startTransferEvent.user = user;
			startTransferEvent.domain = domain;
			startTransferEvent.resource = resource;
			startTransferEvent.filename = localFile[0];
			startTransferEvent.datetime = datetime;
			startTransferEvent.size = size;
			startTransferEvent.accept = accept[0];
			
		    try {
		    	eventListener.startTransfer(startTransferEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the StartTransfer event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
			// The write-back sits inside the listener check. With no listener, localFile and
			// accept keep the engine's values.
			localFile[0] = startTransferEvent.filename;
			accept[0] = startTransferEvent.accept;
		}
	}
	
	@Override
	public void fireSubscriptionRequest(String from, String domain, boolean[] accept) {
		if (eventListener != null) {
			XmppSubscriptionRequestEvent subscriptionRequestEvent = new XmppSubscriptionRequestEvent(this);
			subscriptionRequestEvent.from = from;
			subscriptionRequestEvent.domain = domain;
			// Same in-out pattern: the handler's accept value is copied back into accept[0] after
			// the call.
			subscriptionRequestEvent.accept = accept[0];
			
		    try {
		    	eventListener.subscriptionRequest(subscriptionRequestEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the SubscriptionRequest event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		    accept[0] = subscriptionRequestEvent.accept;
		}
	}
	
	@Override
	public void fireSync() {
		if (eventListener != null) {
			XmppSyncEvent syncEvent = new XmppSyncEvent(this);
			
		    try {
		    	eventListener.sync(syncEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Sync event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		}
	}
	
	/**
	 * cancel[0] seeds the event and is copied back after the handler, so the handler's cancel
	 * choice reaches the engine's array.
	 */
	@Override
	public void fireTransfer(int direction, String fileId, String filename, long bytesTransferred, int percentDone, byte[] text, boolean[] cancel) {
		if (eventListener != null) {
			XmppTransferEvent transferEvent = new XmppTransferEvent(this);
			transferEvent.direction = direction;
			transferEvent.fileId = fileId;
			transferEvent.filename = filename;
			transferEvent.bytesTransferred = bytesTransferred;
			transferEvent.percentDone = percentDone;
			transferEvent.text = text;
			transferEvent.cancel = cancel[0];
			
		    try {
		    	eventListener.transfer(transferEvent);
		    } catch (Throwable throwable_) {
		    	ProtocolException pex = new ProtocolException(throwable_, -1, "An unhandled error occurred in the Transfer event handler: " + throwable_.getMessage());
		    	XmppErrorEvent errorEvent = new XmppErrorEvent(this);
		    	errorEvent.errorCode = pex.getErrorCode();
		    	errorEvent.description = pex.getMessage();
		    	eventListener.error(errorEvent);
		    	engine.setError(pex);
		    }
		    cancel[0] = transferEvent.cancel;
		}
	}
	
	/**
	 * There is a single slot, so adding replaces any earlier listener rather than throwing
	 * TooManyListenersException.
	 */
	public synchronized void addXmppEventListener(XmppEventListener listener) throws TooManyListenersException {
		this.eventListener = listener;
	}
	
	/**
	 * Clears whichever listener is registered, whether or not it is l.
	 */
	public synchronized void removeXmppEventListener(XmppEventListener l) {
		this.eventListener = null;
	}

}
