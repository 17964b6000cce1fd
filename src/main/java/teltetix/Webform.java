/*
 * Exposes an HTTP form-posting engine as a component: each property getter and setter forwards to
 * a FormPostClient, and Firewall, Proxy and Certificate wrappers are built around engine handles
 * on every read. The action methods (addCookie, addFormVar, config, doEvents, interrupt, reset,
 * submit, submitTo) share one gate before touching the engine: a runtime license check driven by
 * the runtimeLicense, evalShown and context fields. The fire methods copy their arguments into
 * Webform event objects and pass them to the single registered WebformEventListener. If a handler
 * throws, the failure is turned into an error event and also stored on the engine with setError.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.HttpEventListener;
import QuabeTix.FirewallSettings;
import QuabeTix.FormPostClient;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.ProxySettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps a FormPostClient engine. Setters turn ProtocolException into TelteTixException. The action
 * methods run the runtime license check until one check returns normally.
 */
public class Webform implements HttpEventListener, Serializable {

	/**
	 * Values for setAuthScheme; the constructor passes 0 to the engine, so authBasic is the
	 * starting scheme.
	 */
	public final static int authBasic = 0x0;
	public final static int authDigest = 0x1;
	public final static int authProprietary = 0x2;
	public final static int authNone = 0x3;
	public final static int authNtlm = 0x4;
	public final static int authNegotiate = 0x5;
	public final static int authOAuth = 0x6;

	/**
	 * Values for setEncoding; the constructor passes 0 to setEncType, so encURLEncoding is the
	 * starting encoding.
	 */
	public final static int encMultipartFormData = 0x1;
	public final static int encQueryString = 0x2;
	public final static int encURLEncoding = 0x0;

	/**
	 * Values for setFollowRedirects; the constructor starts the engine at 0, which is frNever.
	 */
	public final static int frAlways = 0x1;
	public final static int frNever = 0x0;
	public final static int frSameScheme = 0x2;

	private transient String unusedText = null;
	/**
	 * Backs every property and action; it is given this object, which implements
	 * HttpEventListener, when created in the main constructor.
	 */
	private FormPostClient engine = null;
	/**
	 * Transient, so a deserialized Webform has no listener and every fire method returns at once
	 * until one is added again.
	 */
	private transient WebformEventListener eventListener = null;
	/**
	 * Key handed to checkRuntimeKey as is; when null or empty, only getRuntimeLicense tries to
	 * fill it from checkMachineKey.
	 */
	private String runtimeLicense = null;
	/**
	 * Becomes true after a license check returns normally or after the evaluation dialog is shown;
	 * while it is false, each action method repeats the check.
	 */
	private boolean evalShown = false;
	/**
	 * Needed only to build the evaluation dialog; checkRuntimeLicense clears it after the first
	 * check, so any later failing check rethrows instead of showing a dialog.
	 */
	private Context context;

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	/**
	 * Ignores the value; the about text comes only from getAbout.
	 */
	public void setAbout(String value) { }

	/**
	 * Writes default values to the engine while engine.constructing is true. A ProtocolException
	 * from one default setter is swallowed, and the setters after it are skipped.
	 */
	public Webform(Context context, String licenseKey) {
		runtimeLicense = licenseKey;
		this.context = context;
		try {
			engine = new FormPostClient(this, this);
			engine.constructing = true;
			// Fallback mode is set only for a reusable engine, and it is true only when the
			// constructing thread has a Looper; for example, a plain worker thread that never
			// called Looper.prepare gets false.
			if (engine.isReusable()) {
				boolean fallback = Looper.myLooper() != null;
				engine.setFallbackMode(fallback);
			}
			
			engine.setAccept("");
			engine.setAuthorization("");
			engine.setAuthScheme(0);
			engine.setEncType(0);
			engine.setFollowRedirects(0);
			engine.setLocalFile("");
			engine.setPassword("");
			engine.setTimeout(60);
			engine.setTransferLimit(0);
			engine.setRequestUrl("");
			engine.setUserName("");
		} catch (ProtocolException e) {}
		// Sits outside the try, so constructing is reset even after a swallowed setter failure.
		engine.constructing = false;
	}

	/**
	 * With a null context, any failing license check throws instead of showing a dialog. With a
	 * null key, checkRuntimeKey gets null unless getRuntimeLicense or setRuntimeLicense has filled
	 * the field first.
	 */
	public Webform() {
		this(null, null);
	}

	public Webform(Context context) {
		this(context, null);
	}

	public Webform(String licenseKey) {
		this(null, licenseKey);
	}

	public String getAccept() {
		return engine.getAccept();
	}

	public void setAccept(String value) throws TelteTixException {
		try {
			engine.setAccept(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getAuthorization() {
		return engine.getAuthorization();
	}

	public void setAuthorization(String value) throws TelteTixException {
		try {
			engine.setAuthorization(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getAuthScheme() {
		return engine.getAuthScheme();
	}

	public void setAuthScheme(int value) throws TelteTixException {
		try {
			engine.setAuthScheme(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public boolean isConnected() {
		return engine.isConnected();
	}

	public void setConnected(boolean value) throws TelteTixException {
		try {
			engine.setConnected(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getContentType() {
		return engine.getContentType();
	}

	public void setContentType(String value) throws TelteTixException {
		try {
			engine.setContentType(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * A new HTTPCookieList wrapper is built on every call.
	 */
	public HTTPCookieList getCookies() {
		return new HTTPCookieList(engine.getCookies(), false);
	}

	public int getEncoding() {
		return engine.getEncType();
	}

	public void setEncoding(int value) throws TelteTixException {
		try {
			engine.setEncType(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * A null engine setting gives null; otherwise a new Firewall is built on each read.
	 * setFirewall(null) passes null through to the engine.
	 */
	public Firewall getFirewall() {
		FirewallSettings s = engine.getFirewallSettings();
		return (s == null) ? null : new Firewall(s);
	}

	public void setFirewall(Firewall value) throws TelteTixException {
		try {
			engine.setFirewallSettings((value == null) ? null : value.getCore());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getFollowRedirects() {
		return engine.getFollowRedirects();
	}

	public void setFollowRedirects(int value) throws TelteTixException {
		try {
			engine.setFollowRedirects(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public FormVarList getFormVars() {
		return new FormVarList(engine.getFormVars(), false);
	}

	public String getFrom() {
		return engine.getFrom();
	}

	public void setFrom(String value) throws TelteTixException {
		try {
			engine.setFrom(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public boolean isIdle() {
		return engine.isIdle();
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

	public String getOtherHeaders() {
		return engine.getOtherHeaders();
	}

	public void setOtherHeaders(String value) throws TelteTixException {
		try {
			engine.setOtherHeaders(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Unlike getCookies and getFormVars, this wrapper gets true as its second argument.
	 */
	public HeaderList getParsedHeaders() {
		return new HeaderList(engine.getParsedHeaders(), true);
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

	public Proxy getProxy() {
		ProxySettings s = engine.getProxy();
		return (s == null) ? null : new Proxy(s);
	}

	public void setProxy(Proxy value) throws TelteTixException {
		try {
			engine.setProxy((value == null) ? null : value.getDelegate());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getReferer() {
		return engine.getReferer();
	}

	public void setReferer(String value) throws TelteTixException {
		try {
			engine.setReferer(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The three SSL certificate properties map engine CertHandles the same way: a null handle
	 * gives null, otherwise a new Certificate is built per read. getSSLServerCert has no setter.
	 */
	public Certificate getSSLAcceptServerCert() {
		CertHandle h = engine.getAcceptServerCert();
		return (h == null) ? null : new Certificate(h);
	}

	public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
		try {
			engine.setAcceptServerCert((value == null) ? null : value.getDelegate());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public Certificate getSSLCert() {
		CertHandle h = engine.getSslCertificate();
		return (h == null) ? null : new Certificate(h);
	}

	public void setSSLCert(Certificate value) throws TelteTixException {
		try {
			engine.setSslCertificate((value == null) ? null : value.getDelegate());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public Certificate getSSLServerCert() {
		CertHandle h = engine.getServerCertificate();
		return (h == null) ? null : new Certificate(h);
	}


	public String getStatusLine() {
		return engine.getStatusLine();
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

	public byte[] getTransferredData() {
		return engine.getResponseBody();
	}

	public long getTransferredDataLimit() {
		return engine.getTransferLimit();
	}

	public void setTransferredDataLimit(long value) throws TelteTixException {
		try {
			engine.setTransferLimit(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getTransferredHeaders() {
		return engine.getResponseHeaders();
	}

	/**
	 * Reads engine.getUrl, while setURL writes through engine.setRequestUrl.
	 */
	public String getURL() {
		return engine.getUrl();
	}

	public void setURL(String value) throws TelteTixException {
		try {
			engine.setRequestUrl(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getUser() {
		return engine.getUserName();
	}

	public void setUser(String value) throws TelteTixException {
		try {
			engine.setUserName(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * With no stored key, asks LicenseManager.checkMachineKey and keeps its result in
	 * runtimeLicense for later checks. Any exception from that call is ignored, and if nothing was
	 * found "" is returned while the field stays null.
	 */
	public String getRuntimeLicense() {
		if ((runtimeLicense == null) || (runtimeLicense.length() <= 0)) {
			try {
				runtimeLicense = LicenseManager.checkMachineKey(49, Webform.class, new int[1]);
			} catch (Exception e) {}
			if (runtimeLicense == null)
				return "";
		}
		return runtimeLicense;
	}

	/**
	 * Null and empty keys leave the current key unchanged. The key "-" clears it: its length is 1,
	 * so it is stored first, and then the equals test sets the field back to null.
	 */
	public void setRuntimeLicense(String key) {
		if ((key != null) && (key.length() > 0))
			runtimeLicense = key;
		if ("-".equals(key))
			runtimeLicense = null;
	}

	/**
	 * On a RuntimeException the message is logged, then the exception is rethrown if there is no
	 * context or the message contains "code: N" or "code: O". Any other failure shows the
	 * evaluation dialog and sets evalShown, so the calling action goes on to the engine.
	 */
	private void checkRuntimeLicense() {
		try {
			LicenseManager.checkRuntimeKey(49, Webform.class, runtimeLicense);
		} catch (RuntimeException er) {
			Log.e("TelteTix 2020",er.getMessage());
			if (context == null) {
				throw er;
			} else {
				if ( (er.getMessage().contains("code: N")) || (er.getMessage().contains("code: O")) ) {
					throw er;
				}
				else {
					String runtimeMsg = "TelteTix 2020 (Webform component).\r\n";
							runtimeMsg +=	"This application uses an evaluation version of the component. ";
							runtimeMsg +=	"You may test it for a period of 30 days as specified in the Licensing ";
							runtimeMsg +=	"Agreement.  Further use requires a license.  For more information, ";
								runtimeMsg +=	"please visit www.vendor.example.";

					showEvalDialog(runtimeMsg);
					evalShown = true;
				}
			}
		} finally {
			// Runs on success and failure alike, so the Context is held only through the first
			// check and a dialog can appear at most once per instance.
			context = null;
		}
	}

	/**
	 * Shows msg in a dialog that cannot be cancelled and has a single OK button.
	 */
	private void showEvalDialog(final String msg) {
		boolean createdLooper = false;
		// A thread without a Looper gets one prepared here, because new Handler() and the dialog
		// both need a Looper on the calling thread; prepare must come before the Handler is
		// created.
		if (Looper.myLooper() == null) {
			Looper.prepare();
			createdLooper = true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final boolean quitLooper = createdLooper;
		final Handler handler = new Handler();
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int id) {
				dialog.dismiss();
				// Only a loop this method started is quit. The quit is posted through the handler,
				// so it runs on that loop after the click handling returns.
				if (quitLooper) {
					handler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
				}
			}
		};
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("OK", onClick);

		// On a thread that had no Looper, show is posted and Looper.loop() blocks the caller until
		// OK posts the quit, so the triggering action waits for the user. On a thread that already
		// had a Looper, show returns at once.
		if (createdLooper) {
			final AlertDialog.Builder builderFinal = builder;
			handler.post(new Runnable() {
				public void run() {
					builderFinal.show();
				}
			});
			Looper.loop();
			Log.d("SSL","Out of looper!");
		} else {
			builder.show();
		}	
	}

	/**
	 * Shares the gate used by every action method: the check runs only while evalShown is false.
	 * If it throws, evalShown stays false, the engine is not called, and the next call checks
	 * again.
	 */
	public void addCookie(String name, String value) throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			engine.setCookie(name, value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void addFormVar(String name, String value) throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			// The name and value are handed to engine.addFormVar as they are.
			engine.addFormVar(name, value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * After the license gate, returns whatever engine.getConfigProperty gives for the string.
	 */
	public String config(String configurationString) throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void doEvents() throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			engine.pause();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void interrupt() throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			engine.interrupt();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void reset() throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			// reset() calls engine.resetForm().
			engine.resetForm();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void submit() throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			// submit() calls engine.submit().
			engine.submit();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void submitTo(String url) throws TelteTixException {
		try {
			if (!evalShown) {
				checkRuntimeLicense();
				evalShown = true;
			}
			// submitTo passes the url to engine.submitTo. It does not call setURL.
			engine.submitTo(url);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Closes the engine when one exists; finalize also calls this, so close can be reached again
	 * after an explicit dispose.
	 */
	public void dispose() throws TelteTixException {
		try {
			if (engine != null) {
				engine.close();
			}
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * super.finalize runs even when dispose throws TelteTixException.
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
	 * Every fire method has this shape: return at once without a listener, copy the arguments into
	 * a new event, and call the listener. If the handler throws anything, it is wrapped in a
	 * ProtocolException with code -1 and a message naming the event, reported through the
	 * listener's error callback, and stored on the engine with setError.
	 */
	public void fireConnected(int statusCode, String description) {
		if (eventListener == null) {
			return;
		}

		WebformConnectedEvent e = new WebformConnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;

		try {
			eventListener.connected(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Connected event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		if (eventListener == null) {
			return;
		}

		WebformConnectionStatusEvent e = new WebformConnectionStatusEvent(this);
		e.connectionEvent = connectionEvent;
		e.statusCode = statusCode;
		e.description = description;

		try {
			eventListener.connectionStatus(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireDisconnected(int statusCode, String description) {
		if (eventListener == null) {
			return;
		}

		WebformDisconnectedEvent e = new WebformDisconnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;

		try {
			eventListener.disconnected(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Disconnected event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireEndTransfer(int direction) {
		if (eventListener == null) {
			return;
		}

		WebformEndTransferEvent e = new WebformEndTransferEvent(this);
		e.direction = direction;

		try {
			eventListener.endTransfer(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the EndTransfer event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireError(int errorCode, String description) {
		if (eventListener == null) {
			return;
		}

		WebformErrorEvent e = new WebformErrorEvent(this);
		e.errorCode = errorCode;
		e.description = description;

		try {
			eventListener.error(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: " + ex.getMessage());
			// a failing Error handler is not notified again
			engine.setError(exception);
		}
	}

	public void fireHeader(String field, String value) {
		if (eventListener == null) {
			return;
		}

		WebformHeaderEvent e = new WebformHeaderEvent(this);
		e.field = field;
		e.value = value;

		try {
			eventListener.header(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Header event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireLog(int logLevel, String message, String logType) {
		if (eventListener == null) {
			return;
		}

		WebformLogEvent e = new WebformLogEvent(this);
		e.logLevel = logLevel;
		e.message = message;
		e.logType = logType;

		try {
			eventListener.log(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Log event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	/**
	 * accept is an in/out flag: accept[0] seeds the event, and the handler's final e.accept is
	 * written back even if the handler threw after changing it. For example, accept[0] false in,
	 * handler sets e.accept = true, accept[0] is true on return.
	 */
	public void fireRedirect( String location, boolean[] accept ) {
		if (eventListener == null) {
			return;
		}

		WebformRedirectEvent e = new WebformRedirectEvent(this);
		e.location = location;
		e.accept = accept[0];

		try {
			eventListener.redirect(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Redirect event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
		accept[0] = e.accept;
	}

	public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
		if (eventListener == null) {
			return;
		}

		WebformSetCookieEvent e = new WebformSetCookieEvent(this);
		e.name = name;
		e.value = value;
		e.expires = expires;
		e.domain = domain;
		e.path = path;
		e.secure = secure;

		try {
			eventListener.setCookie(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the SetCookie event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	/**
	 * Same in/out accept handling as fireRedirect; with no listener, accept[0] keeps the value the
	 * caller passed.
	 */
	public void fireSSLServerAuthentication( byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept ) {
		if (eventListener == null) {
			return;
		}

		WebformSSLServerAuthenticationEvent e = new WebformSSLServerAuthenticationEvent(this);
		e.certEncoded = certEncoded;
		e.certSubject = certSubject;
		e.certIssuer = certIssuer;
		e.status = status;
		e.accept = accept[0];

		try {
			eventListener.SSLServerAuthentication(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
		accept[0] = e.accept;
	}

	public void fireSSLStatus(String message) {
		if (eventListener == null) {
			return;
		}

		WebformSSLStatusEvent e = new WebformSSLStatusEvent(this);
		e.message = message;

		try {
			eventListener.SSLStatus(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the SSLStatus event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireStartTransfer(int direction) {
		if (eventListener == null) {
			return;
		}

		WebformStartTransferEvent e = new WebformStartTransferEvent(this);
		e.direction = direction;

		try {
			eventListener.startTransfer(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the StartTransfer event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireStatus(String HTTPVersion, int statusCode, String description) {
		if (eventListener == null) {
			return;
		}

		WebformStatusEvent e = new WebformStatusEvent(this);
		e.HTTPVersion = HTTPVersion;
		e.statusCode = statusCode;
		e.description = description;

		try {
			eventListener.status(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Status event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
		if (eventListener == null) {
			return;
		}

		WebformTransferEvent e = new WebformTransferEvent(this);
		e.direction = direction;
		e.bytesTransferred = bytesTransferred;
		e.percentDone = percentDone;
		e.text = text;

		try {
			eventListener.transfer(e);
		} catch (Throwable ex) {
			ProtocolException exception = new ProtocolException(ex, -1, "An unhandled error occurred in the Transfer event handler: " + ex.getMessage());
			WebformErrorEvent ev = new WebformErrorEvent(this);
			ev.errorCode = exception.getErrorCode();
			ev.description = exception.getMessage();
			eventListener.error(ev);
			engine.setError(exception);
		}
	}

	/**
	 * Holds a single listener: a second call replaces the first rather than throwing
	 * TooManyListenersException.
	 */
	public synchronized void addWebformEventListener(
			WebformEventListener event) throws TooManyListenersException {
		eventListener = event;
	}

	/**
	 * Clears the listener whatever argument is passed, even one that was never registered.
	 */
	public synchronized void removeWebformEventListener(WebformEventListener event) {
		eventListener = null;
	}

}
