/*
 * Wraps a feed engine object behind a property-and-method facade and turns the engine's listener
 * callbacks into typed event objects for one registered listener. Property getters and setters
 * pass straight through to the engine, and setters rethrow engine failures as TelteTixException.
 * Action methods first run a one-time runtime license check, which may show a blocking evaluation
 * dialog when a Context was supplied. Each fire method builds an event, hands it to the listener,
 * and if the handler throws, reports that as an error event and records it on the engine.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;
import QuabeTix.RssFeed;
import QuabeTix.ProtocolException;
import QuabeTix.FirewallSettings;
import QuabeTix.RssChannel;
import QuabeTix.CertHandle;
import QuabeTix.ProtocolListener2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Acts as the engine's callback target through ProtocolListener2; because the listener field is
 * transient, a deserialized instance dispatches no events until a listener is added again.
 */
public class Rss implements ProtocolListener2, Serializable{
	/**
	 * Authentication scheme codes 0 through 6 accepted by setAuthScheme; the constructor starts
	 * with authBasic.
	 */
	public static final int authBasic = 0;
	public static final int authDigest = 1;
	public static final int authProprietary = 2;
	public static final int authNone = 3;
	public static final int authNtlm = 4;
	public static final int authNegotiate = 5;
	public static final int authOAuth = 6;

	/**
	 * Redirect policy codes for setFollowRedirects; the constructor starts with frNever.
	 */
	public static final int frNever = 0;
	public static final int frAlways = 1;
	public static final int frSameScheme = 2;

	/**
	 * RSS version codes for setRSSVersion, with 0 meaning undefined; the constructor starts with
	 * rssVersion200, which is 3.
	 */
	public static final int rssVersion091 = 1;
	public static final int rssVersion092 = 2;
	public static final int rssVersion200 = 3;
	public static final int rssVersionUndefined = 0;

    private transient String pendingText = null;
	
	private RssFeed engine = null;
	/**
	 * The single listener slot read by every fire method; when it is null, events are dropped and
	 * in/out accept flags are left as the engine set them.
	 */
	private transient RssEventListener eventListener = null;

	/**
	 * A null or empty value means no key was supplied; getRuntimeLicense then fills it from the
	 * machine key and caches the result.
	 */
	private String runtimeLicense = null;
	/**
	 * Once true, action methods skip checkLicense; it is set after the first check that returns
	 * normally.
	 */
	private boolean evaluationShown = false;
	
	/**
	 * Used only to build the evaluation dialog; checkLicense clears it after its first run, so any
	 * later failing check throws instead of showing a dialog.
	 */
	private Context context;
	
    public String getAbout() { return AboutPropertyEditor.getAboutText(); }
    public void setAbout(String rtl) { }

	/**
	 * Builds the engine and applies default settings while the engine's constructing flag is
	 * raised; a null ctx means license failures surface as exceptions.
	 */
	public Rss(Context ctx, String rtl) {
		runtimeLicense = rtl;
		context = ctx;
		try {
			// Passes this object, which implements the engine's listener interface, so engine
			// callbacks arrive in the fire methods below.
			engine = new RssFeed(this, this);
			engine.constructing = true;

			// The main-thread flag is true when the constructing thread already has a Looper, as
			// an Android UI thread does.
			if (engine.isReusable()) {
				boolean tnt = Looper.myLooper() != null;
				engine.setMainThread(tnt);
			}
			// Defaults: empty strings for the text settings, basic auth, no redirects, RSS 2.0, a
			// timeout of 60 and a transfer limit of 0.
			engine.setAccept("");
			engine.setAuthorization("");
			engine.setAuthScheme(authBasic);
			engine.setFollowRedirects(frNever);
			engine.setLocalFile("");
			engine.setPassword("");
			engine.setVersion(rssVersion200);
			engine.setTimeout(60);
			engine.setTransferLimit(0L);
			engine.setUserName("");

		} catch (ProtocolException ex) { }

		// Runs after the catch, so the constructing flag is lowered even when a default setter
		// throws and the exception is swallowed.
		engine.constructing = false;
	}
	
	/**
	 * With no context and no key, a failed license check throws rather than showing a dialog.
	 */
	public Rss() {
		this(null, null);
	}
	public Rss(Context ctx) {
		this(ctx, null);
	}
	
	public Rss(String rtl) {
		this(null, rtl);
	}
	

	public String getAccept() {
		return engine.getAccept();
	}
	/**
	 * Engine failures reach the caller as TelteTixException, as in every setter below.
	 */
	public void setAccept(String value) throws TelteTixException {
		try {
		engine.setAccept(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getAuthorization() {
		return engine.getAuthorization();
	}
	public void setAuthorization(String value) throws TelteTixException {
		try {
		engine.setAuthorization(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public int getAuthScheme() {
		return engine.getAuthScheme();
	}
	public void setAuthScheme(int value) throws TelteTixException {
		try {
		engine.setAuthScheme(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Wraps the engine's channel in a new RSSChannel on each call, and null passes through
	 * unchanged in both directions.
	 */
	public RSSChannel getChannel() {
		QuabeTix.RssChannel channel = engine.getChannel();
		return channel != null ? new RSSChannel(channel) : null;
	}
	public void setChannel(RSSChannel channel) throws TelteTixException {
		try {
			engine.setChannel(channel != null ? channel.getDelegate() : null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isConnected() {
		return engine.isConnected();
	}
	public void setConnected(boolean value) throws TelteTixException {
		try {
		engine.setConnected(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Each call wraps the engine's cookie list in a new HTTPCookieList; the other list getters
	 * follow the same pattern.
	 */
	public HTTPCookieList getCookies() {
		return new HTTPCookieList(engine.getCookies(), false); 
	}

	public Firewall getFirewall() {
		QuabeTix.FirewallSettings firewall = engine.getFirewallSettings();
		return firewall != null ? new Firewall(firewall) : null;
	}
	public void setFirewall(Firewall firewall) throws TelteTixException {
		try {
			engine.setFirewall(firewall != null ? firewall.getCore() : null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public int getFollowRedirects() {
		return engine.getFollowRedirects();
	}
	public void setFollowRedirects(int value) throws TelteTixException {
		try {
		engine.setFollowRedirects(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public boolean isIdle() {
		return engine.isIdle();
	}

	public String getIfModifiedSince() {
		return engine.getIfModifiedSince();
	}
	public void setIfModifiedSince(String value) throws TelteTixException {
		try {
		engine.setIfModifiedSince(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public RSSItemList getItems() {
		return new RSSItemList(engine.getItems(), false); 
	}

	public String getLocalFile() {
		return engine.getLocalFile();
	}
	public void setLocalFile(String value) throws TelteTixException {
		try {
		engine.setLocalFile(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getLocalHost() {
		return engine.getLocalHost();
	}
	public void setLocalHost(String value) throws TelteTixException {
		try {
		engine.setLocalHost(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public XMLNamespaceList getNamespaces() {
		return new XMLNamespaceList(engine.getNamespaces(), false); 
	}

	public String getOtherHeaders() {
		return engine.getOtherHeaders();
	}
	public void setOtherHeaders(String value) throws TelteTixException {
		try {
		engine.setOtherHeaders(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Unlike the cookie, item and namespace getters, this passes true as the second constructor
	 * argument.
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
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Proxy getProxy() {
		QuabeTix.ProxySettings proxy = engine.getProxy();
		return proxy != null ? new Proxy(proxy) : null;
	}
	public void setProxy(Proxy proxy) throws TelteTixException {
		try {
			engine.setProxy(proxy != null ? proxy.getDelegate() : null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getReferer() {
		return engine.getReferer();
	}
	public void setReferer(String value) throws TelteTixException {
		try {
		engine.setReferer(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * The RSS data property maps to the engine's content, so a string set here replaces what a
	 * fetch or file read produced.
	 */
	public String getRSSData() {
		return engine.getContent();
	}
	public void setRSSData(String value) throws TelteTixException {
		try {
		engine.setContent(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public int getRSSVersion() {
		return engine.getVersion();
	}
	public void setRSSVersion(int value) throws TelteTixException {
		try {
		engine.setVersion(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLAcceptServerCert() {
		QuabeTix.CertHandle cert = engine.getAcceptServerCert();
		return cert != null ? new Certificate(cert) : null;
	}
	public void setSSLAcceptServerCert(Certificate cert) throws TelteTixException {
		try {
			engine.setAcceptServerCert(cert != null ? cert.getDelegate() : null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLCert() {
		QuabeTix.CertHandle cert = engine.getSslCertificate();
		return cert != null ? new Certificate(cert) : null;
	}
	public void setSSLCert(Certificate cert) throws TelteTixException {
		try {
			engine.setSslCertificate(cert != null ? cert.getDelegate() : null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public Certificate getSSLServerCert() {
		QuabeTix.CertHandle cert = engine.getServerCertificate();
		return cert != null ? new Certificate(cert) : null;
	}

	public int getTimeout() {
		return engine.getTimeout();
	}
	public void setTimeout(int value) throws TelteTixException {
		try {
		engine.setTimeout(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Returns the engine's raw response body bytes from the last transfer.
	 */
	public byte[] getTransferredData() {
		return engine.getResponseBody();
	}

	public long getTransferredDataLimit() {
		return engine.getTransferLimit();
	}
	public void setTransferredDataLimit(long value) throws TelteTixException {
		try {
		engine.setTransferLimit(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	public String getTransferredHeaders() {
		return engine.getResponseHeaders();
	}

	public String getUser() {
		return engine.getUserName();
	}
	public void setUser(String value) throws TelteTixException {
		try {
		engine.setUserName(value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Returns the stored key if it is non-empty; otherwise it asks LicenseManager for a machine
	 * key, stores the answer and returns "" when that is null or the call throws.
	 */
	public String getRuntimeLicense() {
		if (runtimeLicense != null && runtimeLicense.length() > 0) 
				return runtimeLicense;

		try {
			// Any exception from the machine-key lookup is ignored, so the field may stay null and
			// the next call retries the lookup.
			runtimeLicense = LicenseManager.checkMachineKey(59, Rss.class, new int[1]);
		} catch (Exception e) {}
			
			return runtimeLicense == null ? "" : runtimeLicense;
		}

	/**
	 * Null or empty keys are ignored, leaving the current key in place; the special value "-"
	 * clears it.
	 */
	public void setRuntimeLicense(String key) {
		if (key != null && key.length() > 0)
			runtimeLicense = key;
		
		// For example, setRuntimeLicense("-") first stores "-" and then resets the field to null,
		// so the next getRuntimeLicense call looks up the machine key again.
		if ("-".equals(key)) {
			runtimeLicense = null;
		}
	}



	/**
	 * Validates runtimeLicense through LicenseManager; a failure rethrows when there is no context
	 * or the message carries certain codes, and otherwise shows the evaluation dialog and lets the
	 * call continue.
	 */
	private void checkLicense() {
		try
		{
			LicenseManager.checkRuntimeKey(59, Rss.class, runtimeLicense);
		}
		catch (RuntimeException e)
		{
			Log.e("TelteTix 2020", e.getMessage());
			// With no context there is no way to build a dialog, so the license failure propagates
			// to the action method's caller unchanged.
			if (context == null) {
				throw (e);
			}
			else {
				// Messages containing either marker are rethrown even when a context exists, so no
				// dialog is shown for them.
				if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
					throw(e);
				}
				String message = "TelteTix 2020 (Rss component).\r\n";
				message += "This application uses an evaluation version of the component. ";                      
				message += "You may test it for a period of 30 days as specified in the Licensing ";
				message += "Agreement.  Further use requires a license.  For more information, ";
				message += "please visit www.componentvendor.example.";
				
				showEvaluationDialog(message);
				// Marks the dialog as shown so callers on this instance skip further checks.
				evaluationShown = true;
			}
		} finally
		{
			// Runs on every path, so the context is released after the first check whether it
			// passed, showed the dialog or threw.
			context = null;
		}
	}
	
	
	/**
	 * Shows a modal OK dialog; on a thread without a Looper it blocks the caller until OK is
	 * pressed, and on a thread with one it returns at once.
	 */
	private void showEvaluationDialog(String message) {
		// without a looper on this thread, run a temporary one until the dialog is dismissed
		final boolean ownLooper = (Looper.myLooper() == null);
		if (ownLooper)
			Looper.prepare();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);		
		// The Handler binds to the current thread's Looper, which exists here because of the
		// prepare above, so the show and quit runnables run on this thread.
		final Handler handler = new Handler();
		final boolean quitOnDismiss = ownLooper;
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Quits only a Looper this method created; the Looper of an existing UI thread is
				// never stopped.
				if (quitOnDismiss) {
					handler.post(new Runnable() { public void run() {
						Looper looper = Looper.myLooper();
						looper.quit();
					}});
				}
			}};
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", ocl);
		
		// Showing is posted rather than called directly so that it runs inside Looper.loop, which
		// returns only after the OK handler posts quit.
		if (ownLooper) {
			handler.post(new Runnable() { public void run() {
				builder.show();
			}});
			Looper.loop();
			Log.d("SSL", "Out of looper!");
		} else {
			// An existing Looper is already running events, so the dialog is shown without waiting
			// for it to be dismissed.
			builder.show();
		}
	}

	/**
	 * Every action method follows this pattern: it runs checkLicense once, then calls the engine
	 * and rethrows ProtocolException as TelteTixException; a RuntimeException from the license
	 * check passes through as is and leaves evaluationShown false.
	 */
	public void addCookie(String cookieName, String cookieValue) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setCookie(cookieName, cookieValue);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Adds an item field through the engine after the one-time license check.
	 */
	public void addItem(String path, String name, String value) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.addItem(path, name, value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Registers a namespace prefix with the engine after the one-time license check.
	 */
	public void addNamespace(String prefix, String namespace) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.addNamespace(prefix, namespace);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Passes the configuration string to the engine and returns its result.
	 */
	public String config(String configurationString) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Maps to the engine's pause call, after the one-time license check.
	 */
	public void doEvents() throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.pause();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Fetches and parses a feed at url through the engine; progress is reported through the fire
	 * callbacks below.
	 */
	public void getFeed(String url) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.getFeed(url);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Reads the named feed property from the engine.
	 */
	public String getProperty(String tag) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.getProperty(tag);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Delegates to the engine's fetchUrl, which differs from getFeed, which calls the engine's
	 * getFeed.
	 */
	public void getURL(String url) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.fetchUrl(url);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Asks the engine to interrupt its current operation, after the license check.
	 */
	public void interrupt() throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.interrupt();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Returns the named OPML attribute from the engine.
	 */
	public String OPMLAttr(String Name) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.getOpmlAttribute(Name);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Sends data through the engine's put call.
	 */
	public void put(String data) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.put(data);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Loads feed content from a local file through the engine.
	 */
	public void readFile(String inputFile) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.readFile(inputFile);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Reads an OPML document at url, with outlines arriving through fireOPMLOutline and
	 * fireOPMLHeader.
	 */
	public void readOPML(String url) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.readOpml(url);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Resets the engine after the license check.
	 */
	public void reset() throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.reset();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Sets a named feed property on the engine.
	 */
	public void setProperty(String tag, String value) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.setProperty(tag, value);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Writes the current feed to outputFile through the engine.
	 */
	public void writeFile(String outputFile) throws TelteTixException{
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.writeFile(outputFile);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}


	/**
	 * Closes the engine if one was created; it needs no license check, so it can run during
	 * finalization.
	 */
	public void dispose() throws TelteTixException {
		try {
			if (engine != null)
				engine.close();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}
	
	/**
	 * Closes the engine when the object is collected; super.finalize runs even if dispose throws.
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
	 * Template for the fire methods: copy the callback arguments into a new event and call the
	 * listener, and if the handler throws, wrap the throwable with code -1, send it as an error
	 * event, then record it on the engine.
	 */
	@Override
	public void fireConnected(int statusCode, String description) {
		if (eventListener != null) {
		RssConnectedEvent e = new RssConnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.connected(e);
		}
		catch (Throwable e_) {
				// -1 is the error code given to every handler failure, and the message names the
				// event whose handler threw.
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Connected event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			// Recording the error on the engine happens after the listener's error handler
			// returns; if that handler throws too, this line is skipped.
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		if (eventListener != null) {
		RssConnectionStatusEvent e = new RssConnectionStatusEvent(this);
		e.connectionEvent = connectionEvent;
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.connectionStatus(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireDisconnected(int statusCode, String description) {
		if (eventListener != null) {
		RssDisconnectedEvent e = new RssDisconnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.disconnected(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Disconnected event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireEndTransfer(int direction) {
		if (eventListener != null) {
		RssEndTransferEvent e = new RssEndTransferEvent(this);
		e.direction = direction;
		try {
			eventListener.endTransfer(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the EndTransfer event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	/**
	 * A throwing error handler is not reported through another error event, which avoids
	 * recursion; it is only recorded on the engine.
	 */
	@Override
	public void fireError(int errorCode, String description) {
		if (eventListener != null) {
		RssErrorEvent e = new RssErrorEvent(this);
		e.errorCode = errorCode;
		e.description = description;
		try {
			eventListener.error(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Error event handler: " + e_.getMessage());
				engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireHeader(String field, String value) {
		if (eventListener != null) {
		RssHeaderEvent e = new RssHeaderEvent(this);
		e.field = field;
		e.value = value;
		try {
			eventListener.header(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Header event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireLog(int logLevel, String message, String logType) {
		if (eventListener != null) {
		RssLogEvent e = new RssLogEvent(this);
		e.logLevel = logLevel;
		e.message = message;
		e.logType = logType;
		try {
			eventListener.log(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Log event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireOPMLHeader(String field, String value) {
		if (eventListener != null) {
		RssOPMLHeaderEvent e = new RssOPMLHeaderEvent(this);
		e.field = field;
		e.value = value;
		try {
			eventListener.OPMLHeader(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the OPMLHeader event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireOPMLOutline(int level, String text, String typeName, String title, String URL, String XMLURL, String HTMLURL, String created, String description, String otherAttrs) {
		if (eventListener != null) {
		RssOPMLOutlineEvent e = new RssOPMLOutlineEvent(this);
		e.level = level;
		e.text = text;
		e.typeName = typeName;
		e.title = title;
		e.URL = URL;
		e.XMLURL = XMLURL;
		e.HTMLURL = HTMLURL;
		e.created = created;
		e.description = description;
		e.otherAttrs = otherAttrs;
		try {
			eventListener.OPMLOutline(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the OPMLOutline event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	/**
	 * The one-element array is an in/out flag: the engine's current decision is copied into the
	 * event, and the listener may change it.
	 */
	@Override
	public void fireRedirect(String location, boolean[] accept) {
		if (eventListener != null) {
		RssRedirectEvent e = new RssRedirectEvent(this);
		e.location = location;
		e.accept = accept[0];
		try {
			eventListener.redirect(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Redirect event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		// Copied back even after a handler failure, so any change the handler made to e.accept
		// before throwing still reaches the engine.
		accept[0] = e.accept;
		}
	}
	
	@Override
	public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
		if (eventListener != null) {
		RssSetCookieEvent e = new RssSetCookieEvent(this);
		e.name = name;
		e.value = value;
		e.expires = expires;
		e.domain = domain;
		e.path = path;
		e.secure = secure;
		try {
			eventListener.setCookie(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the SetCookie event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	/**
	 * Same in/out pattern as fireRedirect: the listener sees the engine's initial accept decision
	 * for the server certificate and can override it.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (eventListener != null) {
		RssSSLServerAuthenticationEvent e = new RssSSLServerAuthenticationEvent(this);
		e.certEncoded = certEncoded;
		e.certSubject = certSubject;
		e.certIssuer = certIssuer;
		e.status = status;
		e.accept = accept[0];
		try {
			eventListener.SSLServerAuthentication(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		// Writes the listener's decision back into the engine's array; without a listener the
		// engine's own value stands.
		accept[0] = e.accept;
		}
	}
	
	@Override
	public void fireSSLStatus(String message) {
		if (eventListener != null) {
		RssSSLStatusEvent e = new RssSSLStatusEvent(this);
		e.message = message;
		try {
			eventListener.SSLStatus(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the SSLStatus event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireStartTransfer(int direction) {
		if (eventListener != null) {
		RssStartTransferEvent e = new RssStartTransferEvent(this);
		e.direction = direction;
		try {
			eventListener.startTransfer(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the StartTransfer event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	@Override
	public void fireStatus(String HTTPVersion, int statusCode, String description) {
		if (eventListener != null) {
		RssStatusEvent e = new RssStatusEvent(this);
		e.HTTPVersion = HTTPVersion;
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.status(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Status event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	/**
	 * Carries the cumulative byte count, the percent done and the chunk of bytes for one step of a
	 * transfer in the given direction.
	 */
	@Override
	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
		if (eventListener != null) {
		RssTransferEvent e = new RssTransferEvent(this);
		e.direction = direction;
		e.bytesTransferred = bytesTransferred;
		e.percentDone = percentDone;
		e.text = text;
		try {
			eventListener.transfer(e);
		}
		catch (Throwable e_) {
				ProtocolException pe = new ProtocolException(e_, -1, "An unhandled error occurred in the Transfer event handler: " + e_.getMessage());
				RssErrorEvent ee = new RssErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
			engine.setError(pe);		}

		}
	}
	
	/**
	 * Only one listener is kept, and adding one replaces the previous listener without throwing
	 * the declared exception.
	 */
	public synchronized void addRssEventListener(RssEventListener listener) throws TooManyListenersException {
		this.eventListener = listener;
	}
	
	/**
	 * Clears the single listener slot, so fire methods stop dispatching from their next call.
	 */
	public synchronized void removeRssEventListener(RssEventListener listener) {
		this.eventListener = null;
	}
	
	
}
