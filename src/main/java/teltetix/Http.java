/*
 * Wraps an HttpClient engine as a bean-style HTTP component. Property getters and setters forward
 * to the engine, and every setter and action converts the engine's checked ProtocolException into
 * TelteTixException. Action methods such as get, post, put, delete and head first run a runtime
 * license check, gated by evaluationShown. When a Context was supplied, that check can show a
 * blocking Android dialog. The engine reports progress back through the HttpEventSink fire
 * methods, and each of those builds an event object for the single registered HttpEventListener.
 * Results such as the response body, headers and status line are read back from the engine after a
 * request.
 */
package teltetix;

import QuabeTix.HttpEventSink;
import QuabeTix.LicenseManager;
import QuabeTix.HttpClient;
import QuabeTix.ProxySettings;
import QuabeTix.ProtocolException;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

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
 * The class is Serializable, but storedText and eventListener are transient. A deserialized
 * instance therefore has no listener until addHttpEventListener is called again.
 */
public class Http implements HttpEventSink, Serializable {

	private transient String storedText = null;

	/**
	 * Created once in the constructor, with this object passed as both constructor arguments. The
	 * engine calls back into the HttpEventSink methods below, and every property and action
	 * delegates to it.
	 */
	private HttpClient engine = null;

	/**
	 * Holds at most one listener: addHttpEventListener replaces it and removeHttpEventListener
	 * clears it. While it is null, every fire method returns before building an event.
	 */
	private transient HttpEventListener eventListener = null;

	/**
	 * The text comes from AboutPropertyEditor, and setAbout discards its argument, so the value
	 * cannot be changed through this class.
	 */
	public String getAbout() { return AboutPropertyEditor.getAboutText(); }
	public void setAbout(String value) { 
	}

	/**
	 * These are the values accepted by setAuthScheme. They are not numbered in declaration order,
	 * so match them by name. The constructor starts with authBasic.
	 */
	public static final int authBasic = 0;
	public static final int authDigest = 1;
	public static final int authNegotiate = 5;
	public static final int authNone = 3;
	public static final int authNtlm = 4;
	public static final int authOAuth = 6;
	public static final int authProprietary = 2;
	/**
	 * These are the values accepted by setFollowRedirects. The constructor sets frNever.
	 */
	public static final int frAlways = 1;
	public static final int frNever = 0;
	public static final int frSameScheme = 2;

	/**
	 * Each convenience constructor delegates to the two-argument one, so the defaults are applied
	 * in one place. Without a Context, a failed license check cannot show the evaluation dialog
	 * and throws to the caller instead.
	 */
	public Http() {
		this(null, null);
	}

	public Http(Context c) {
		this(c, null);
	}

	public Http(String licenseKey) {
		this(null, licenseKey);
	}

	/**
	 * Holds the key from the constructor or from setRuntimeLicense. When it is empty,
	 * getRuntimeLicense fills it lazily. checkEvaluationLicense passes it to LicenseManager
	 * exactly as stored, which may be null.
	 */
	private String runtimeLicense = null;

	/**
	 * Set once an action method's license check returns. Later actions then skip the check. If the
	 * check throws, the flag stays false and the next action checks again.
	 */
	private boolean evaluationShown = false;
	/**
	 * Used only to build the evaluation dialog. checkEvaluationLicense nulls it in its finally
	 * block, so any later check has no Context and rethrows its failure instead of showing a
	 * dialog.
	 */
	private Context context;

	public Http(Context c, String licenseKey) {
        runtimeLicense = licenseKey;
        context = c;
        try {
            // The engine is told whether the creating thread has a Looper, but only when
            // isReusable reports true.
            engine = new HttpClient(this, this);
            // The flag stays true while the defaults below are applied. It is cleared after the
            // try block whether or not one of the setters threw.
            engine.constructing = true;
            if (engine.isReusable())
                engine.setMainThread(Looper.myLooper() != null ? true : false);
            // The defaults are empty strings for the text properties, compression on, Basic
            // authentication, no redirects, a timeout of 60 and a transfer limit of 0.
            engine.setAccept("");
            engine.setAllowCompression(true);
            engine.setAuthorization("");
            engine.setAuthScheme(authBasic);
            engine.setFollowRedirects(frNever);
            engine.setLocalFile("");
            engine.setPassword("");
            engine.setRange("");
            engine.setTimeout(60);
            engine.setTransferLimit(0L);
            engine.setRequestUrl("");
            engine.setUserName("");
		}
        catch (ProtocolException protocolException) {
		}
		engine.constructing = false;
	}

    public String getAccept() {
        return engine.getAccept();
    }
    /**
     * Like every setter in this class, this wraps the engine's ProtocolException in
     * TelteTixException, so callers handle a single exception type. Setters never run the license
     * check; only the action methods do.
     */
    public void setAccept(String value) throws TelteTixException {
        try {
            engine.setAccept(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public boolean isAllowHTTPCompression() {
        return engine.getAllowCompression();
    }
    public void setAllowHTTPCompression(boolean value) throws TelteTixException {
        try {
            engine.setAllowCompression(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getAttachedFile() {
        return engine.getAttachedFile();
    }
    public void setAttachedFile(String value) throws TelteTixException {
        try {
            engine.setAttachedFile(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getAuthorization() {
        return engine.getAuthorization();
    }
    public void setAuthorization(String value) throws TelteTixException {
        try {
            engine.setAuthorization(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public int getAuthScheme() {
        return engine.getAuthScheme();
    }
    public void setAuthScheme(int value) throws TelteTixException {
        try {
            engine.setAuthScheme(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public boolean isConnected() {
        return engine.isConnected();
    }
    public void setConnected(boolean value) throws TelteTixException {
        try {
            engine.setConnected(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getContentType() {
        return engine.getContentType();
    }
    public void setContentType(String value) throws TelteTixException {
        try {
            engine.setContentType(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * A new HTTPCookieList wrapper is built on every call, so two calls never return the same
     * object. The false flag is passed as given.
     */
    public HTTPCookieList getCookies() {
        return new HTTPCookieList(engine.getCookies(), false);
    }

    /**
     * Returns null when the engine has no firewall settings, otherwise a new Firewall around them.
     * setFirewall does the reverse and passes null through when value is null.
     */
    public Firewall getFirewall() {
        FirewallSettings settings = engine.getFirewallSettings();
        if (settings == null)
            return null;
        return new Firewall(settings);
    }
    public void setFirewall(Firewall value) throws TelteTixException {
        try {
            FirewallSettings settings = null;
            if (value != null)
                settings = value.getCore();
            engine.setFirewall(settings);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public int getFollowRedirects() {
        return engine.getFollowRedirects();
    }
    public void setFollowRedirects(int value) throws TelteTixException {
        try {
            engine.setFollowRedirects(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getFrom() {
        return engine.getFrom();
    }
    public void setFrom(String value) throws TelteTixException {
        try {
            engine.setFrom(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getHTTPMethod() {
        return engine.getHttpMethod();
    }
    public void setHTTPMethod(String value) throws TelteTixException {
        try {
            engine.setHttpMethod(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getHTTPVersion() {
        return engine.getHttpVersion();
    }
    public void setHTTPVersion(String value) throws TelteTixException {
        try {
            engine.setHttpVersion(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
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
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getLocalFile() {
        return engine.getLocalFile();
    }
    public void setLocalFile(String value) throws TelteTixException {
        try {
            engine.setLocalFile(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getLocalHost() {
        return engine.getLocalHost();
    }
    public void setLocalHost(String value) throws TelteTixException {
        try {
            engine.setLocalHost(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getOtherHeaders() {
        return engine.getOtherHeaders();
    }
    public void setOtherHeaders(String value) throws TelteTixException {
        try {
            engine.setOtherHeaders(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Builds a new HeaderList around the engine's parsed headers on every call, passing true as
     * its flag.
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
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public byte[] getPostData() {
        return engine.getPostData();
    }
    /**
     * The caller's array is cloned before the engine receives it, so editing that array afterwards
     * cannot change the request body. A null value is passed through unchanged.
     */
    public void setPostData(byte[] value) throws TelteTixException {
        try {
            if (value != null)
                value = value.clone();
            engine.setPostData(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getPragma() {
        return engine.getPragma();
    }
    public void setPragma(String value) throws TelteTixException {
        try {
            engine.setPragma(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Follows the same null mapping as the firewall property: a null engine setting becomes a null
     * Proxy, and a null Proxy becomes a null setting.
     */
    public Proxy getProxy() {
        ProxySettings settings = engine.getProxy();
        if (settings == null)
            return null;
        return new Proxy(settings);
    }
    public void setProxy(Proxy value) throws TelteTixException {
        try {
            ProxySettings settings = null;
            if (value != null)
                settings = value.getDelegate();
            engine.setProxy(settings);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getRange() {
        return engine.getRange();
    }
    public void setRange(String value) throws TelteTixException {
        try {
            engine.setRange(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getReferer() {
        return engine.getReferer();
    }
    public void setReferer(String value) throws TelteTixException {
        try {
            engine.setReferer(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Returns null when no certificate is set.
     */
    public Certificate getSSLAcceptServerCert() {
        CertHandle acceptCert = engine.getAcceptServerCert();
        if (acceptCert == null)
            return null;
        return new Certificate(acceptCert);
    }
    /**
     * A null Certificate is sent to the engine as a null handle. Otherwise the Certificate's
     * delegate handle is passed.
     */
    public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
        try {
            CertHandle acceptCert = null;
            if (value != null)
                acceptCert = value.getDelegate();
            engine.setAcceptServerCert(acceptCert);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public Certificate getSSLCert() {
        CertHandle sslCertificate = engine.getSslCertificate();
        if (sslCertificate == null)
            return null;
        return new Certificate(sslCertificate);
    }
    public void setSSLCert(Certificate value) throws TelteTixException {
        try {
            CertHandle sslCertificate = null;
            if (value != null)
                sslCertificate = value.getDelegate();
            engine.setSslCertificate(sslCertificate);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Read-only, with no matching setter. The value is whatever server certificate handle the
     * engine currently holds, wrapped in a new Certificate, or null.
     */
    public Certificate getSSLServerCert() {
        CertHandle serverCertificate = engine.getServerCertificate();
        if (serverCertificate == null)
            return null;
        return new Certificate(serverCertificate);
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
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Returns the engine's response body as held after a request, paired with
     * getTransferredHeaders and getStatusLine.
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
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getTransferredHeaders() {
        return engine.getResponseHeaders();
    }

    public String getURL() {
        return engine.getUrl();
    }
    /**
     * Sets the whole request URL through the engine's setRequestUrl. The path, port, scheme and
     * server properties below each address one part of the URL through their own engine calls.
     */
    public void setURL(String value) throws TelteTixException {
        try {
            engine.setRequestUrl(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getURLPath() {
        return engine.getPath();
    }
    public void setURLPath(String value) throws TelteTixException {
        try {
            engine.setPath(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public int getURLPort() {
        return engine.getPort();
    }
    public void setURLPort(int value) throws TelteTixException {
        try {
            engine.setPort(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getURLScheme() {
        return engine.getScheme();
    }
    public void setURLScheme(String value) throws TelteTixException {
        try {
            engine.setScheme(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getURLServer() {
        return engine.getHost();
    }
    public void setURLServer(String value) throws TelteTixException {
        try {
            engine.setHost(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public String getUser() {
        return engine.getUserName();
    }
    public void setUser(String value) throws TelteTixException {
        try {
            engine.setUserName(value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Unlike the single-array overload, this hands the range to StringUtil.copyRange instead of
     * cloning. It does no null check of its own.
     */
    public void setPostData(byte[] bytes, int offset, int length) throws TelteTixException {
        try {
            engine.setPostData(StringUtil.copyRange(bytes, offset, length));
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * String.getBytes() with no argument encodes in the platform default charset, which on Android
     * is UTF-8. For example, "é" becomes two bytes. A null text throws NullPointerException before
     * the engine is reached.
     */
    public void setPostData(String text) throws TelteTixException {
        try {
            engine.setPostData(text.getBytes());
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Returns the stored key when it is non-empty. Otherwise it caches the result of
     * LicenseManager.checkMachineKey, ignoring any exception that call throws, and maps a null
     * result to an empty string.
     */
    public String getRuntimeLicense() {
        if (runtimeLicense != null && runtimeLicense.length() > 0)
            return runtimeLicense;
        try {
            runtimeLicense = LicenseManager.checkMachineKey(18, Http.class, new int[1]);
        }
        catch(Exception localException) {
        }
        return runtimeLicense == null ? "" : runtimeLicense;
    }

    public void setRuntimeLicense(String key) {
		// A null or empty key leaves the stored key unchanged. The key "-" is first stored by this
		// line and then cleared to null by the next one, so a later getRuntimeLicense call looks
		// the key up again.
		if ((key != null) && (key.length() > 0)) runtimeLicense = key;

		if ("-".equals(key)) runtimeLicense = null;
	}

	/**
	 * Validates runtimeLicense through LicenseManager. A RuntimeException is logged, then rethrown
	 * when there is no Context or when its message contains either of two marker substrings.
	 * Otherwise the evaluation dialog is shown and the method returns normally.
	 */
	private void checkEvaluationLicense() {
		try {
            LicenseManager.checkRuntimeKey(18, Http.class, runtimeLicense);
		} catch (RuntimeException ex) {
            Log.e("TelteTix 2020", ex.getMessage());

            // The rethrown RuntimeException is not a ProtocolException. It therefore leaves the
            // calling action method unwrapped rather than as a TelteTixException.
            if (context == null) throw ex;

			if (ex.getMessage().contains("code: N") || ex.getMessage().contains("code: O")) {
				throw ex;
			}
			String msg = "TelteTix 2020 (Http component).\r\n";
            msg += "This application uses an evaluation version of the component. ";
            msg += "You may test it for a period of 30 days as specified in the Licensing ";
            msg += "Agreement.  Further use requires a license.  For more information, ";
            msg += "please visit www.vendor.example.";
            showEvaluationDialog(msg);
            evaluationShown = true;
		} finally {
			// Runs on every path, including a successful check. This is why the dialog can appear
			// at most once per instance.
			context = null;
        }
	}

	/**
	 * Shows a non-cancelable dialog with one OK button. On a thread without a Looper, it prepares
	 * one, posts the show and blocks in Looper.loop until OK posts a quit, and then the caller
	 * continues. On a Looper thread, it shows the dialog and returns at once.
	 */
	private void showEvaluationDialog(final String dialogText) {
		// Records whether this method created the Looper, so that it quits only a loop it started
		// and never one the thread already owned.
		final boolean quitLooper = Looper.myLooper() == null ? true : false;
        if (quitLooper)
            Looper.prepare();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Created after Looper.prepare so that it binds to this thread's Looper. A no-argument
        // Handler built on a thread without a Looper throws.
        final Handler handler = new Handler();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (quitLooper) {
                    handler.post(new Runnable() {
                        public void run() {
                            // Runs through the handler bound to the prepared Looper, so myLooper
                            // here is that same Looper. Quitting it lets Looper.loop return.
                            Looper.myLooper().quit();
                        }
                    });
                }
            }
        };
        // Making the dialog non-cancelable leaves OK as the only way to dismiss it. That matters
        // because only the OK listener ends the blocking loop.
        builder.setMessage(dialogText).setCancelable(false).setPositiveButton("OK", dialogClickListener);
        if (quitLooper) {
            // show is posted instead of called directly so that it runs inside the loop started on
            // the next line.
            handler.post(new Runnable() {
                public void run() {
                    builder.show();
                }
            });
            Looper.loop();
            Log.d("SSL","Out of looper!");
        }
        else {
            builder.show();
        }
	}

    /**
     * Like each action method below, this runs the license check before reaching the engine. The
     * flag is set only when that check returns.
     */
    public void addCookie(String name, String value) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.setCookie(name, value);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Returns the engine's value for the given configuration string, after the same one-time
     * license check.
     */
    public String config(String configurationString) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            return engine.getConfigProperty(configurationString);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public void delete(String url) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.delete(url);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Lets the engine process its pending events through processEvents, after the same one-time
     * license check.
     */
    public void doEvents() throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.processEvents();
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * The license check runs before engine.get, so a license failure stops the request before
     * anything reaches the engine.
     */
    public void get(String url) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.get(url);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public void head(String url) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.head(url);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * Even interrupting the engine runs the license check first, when no earlier action has passed
     * it.
     */
    public void interrupt() throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.interrupt();
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public void post(String url) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.post(url);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public void put(String url) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.put(url);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * resetRequest and the resetHeaders call below are separate engine operations. Each one is
     * gated by the same check.
     */
    public void reset() throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.resetRequest();
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    public void resetHeaders() throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.resetHeaders();
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * The stream is handed to the engine's downloadStream. It is not kept in this class.
     */
    public void setDownloadStream(OutputStream stream) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.downloadStream(stream);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

    /**
     * The stream is handed to the engine's uploadStream. It is not kept in this class.
     */
    public void setUploadStream(InputStream stream) throws TelteTixException {
        try {
            if (!evaluationShown) {
                checkEvaluationLicense();
                evaluationShown = true;
            }
            engine.uploadStream(stream);
        }
        catch (ProtocolException protocolException) {
            throw new TelteTixException(protocolException);
        }
    }

	/**
	 * Closes the underlying engine of this component.
	 */
	public void dispose() throws TelteTixException {
		try {
			// Guards against a null engine; no other null check on the engine appears anywhere
			// else in this class.
			if (engine != null) {
				engine.close();
			}
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Disposes the component when it is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		// super.finalize runs even if dispose throws. Because dispose is not guarded by a flag, a
		// call to dispose made earlier does not stop this one from closing the engine again.
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Each fire method returns early when there is no listener, copies the engine's arguments into
	 * a new event and calls the matching listener method. A Throwable from the handler is wrapped
	 * in a ProtocolException, reported through the listener's error method and stored with
	 * engine.setError.
	 */
	@Override
	public void fireConnected(int statusCode, String description) {
		if (eventListener == null)
			return;
		HttpConnectedEvent e = new HttpConnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.connected(e);
		} catch (Throwable t) {
			// For example, a handler that throws an exception with the message "boom" produces the
			// description "An unhandled error occurred in the Connected event handler: boom". The
			// error code comes from ex.getErrorCode().
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			// If the error handler itself throws, that exception leaves this method and
			// engine.setError is skipped.
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		if (eventListener == null)
			return;
		HttpConnectionStatusEvent e = new HttpConnectionStatusEvent(this);
		e.connectionEvent = connectionEvent;
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.connectionStatus(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireDisconnected(int statusCode, String description) {
		if (eventListener == null)
			return;
		HttpDisconnectedEvent e = new HttpDisconnectedEvent(this);
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.disconnected(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireEndTransfer(int direction) {
		if (eventListener == null)
			return;
		HttpEndTransferEvent e = new HttpEndTransferEvent(this);
		e.direction = direction;
		try {
			eventListener.endTransfer(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	/**
	 * Unlike the other fire methods, a failing error handler is not routed back to
	 * eventListener.error. It goes only to engine.setError, so there is no second call into the
	 * same handler.
	 */
	@Override
	public void fireError(int errorCode, String description) {
		if (eventListener == null)
			return;
		HttpErrorEvent e = new HttpErrorEvent(this);
		e.errorCode = errorCode;
		e.description = description;
		try {
			eventListener.error(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
			engine.setError(ex);
		}
	}

	@Override
	public void fireHeader(String field, String value) {
		if (eventListener == null)
			return;
		HttpHeaderEvent e = new HttpHeaderEvent(this);
		e.field = field;
		e.value = value;
		try {
			eventListener.header(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireLog(int logLevel, String message, String logType) {
		if (eventListener == null)
			return;
		HttpLogEvent e = new HttpLogEvent(this);
		e.logLevel = logLevel;
		e.message = message;
		e.logType = logType;
		try {
			eventListener.log(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	/**
	 * oAccept works as an in/out flag: its first element seeds e.accept, and the handler's final
	 * choice is written back for the engine. With no listener, the array is left as the engine set
	 * it.
	 */
	@Override
	public void fireRedirect(String location, boolean[] oAccept) {
		if (eventListener == null)
			return;
		HttpRedirectEvent e = new HttpRedirectEvent(this);
		e.location = location;
		e.accept = oAccept[0];
		try {
			eventListener.redirect(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
		// Written after the try block, so a handler that sets accept and then throws still has its
		// choice returned to the engine.
		oAccept[0] = e.accept;
	}

	@Override
	public void fireSetCookie(String name, String value, String expires,
			String domain, String path, boolean secure) {
		if (eventListener == null)
			return;
		HttpSetCookieEvent e = new HttpSetCookieEvent(this);
		e.name = name;
		e.value = value;
		e.expires = expires;
		e.domain = domain;
		e.path = path;
		e.secure = secure;
		try {
			eventListener.setCookie(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SetCookie event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	/**
	 * Uses the same oAccept in/out contract as fireRedirect. The encoded certificate array is
	 * passed to the event as given.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] oAccept) {
		if (eventListener == null)
			return;
		HttpSSLServerAuthenticationEvent e = new HttpSSLServerAuthenticationEvent(this);
		e.certEncoded = certEncoded;
		e.certSubject = certSubject;
		e.certIssuer = certIssuer;
		e.status = status;
		e.accept = oAccept[0];
		try {
			eventListener.SSLServerAuthentication(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
		// Runs after the try block, as in fireRedirect, so the engine sees the handler's last
		// accept value even when the handler throws.
		oAccept[0] = e.accept;
	}

	@Override
	public void fireSSLStatus(String message) {
		if (eventListener == null)
			return;
		HttpSSLStatusEvent e = new HttpSSLStatusEvent(this);
		e.message = message;
		try {
			eventListener.SSLStatus(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireStartTransfer(int direction) {
		if (eventListener == null)
			return;
		HttpStartTransferEvent e = new HttpStartTransferEvent(this);
		e.direction = direction;
		try {
			eventListener.startTransfer(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	@Override
	public void fireStatus(String httpVersion, int statusCode, String description) {
		if (eventListener == null)
			return;
		HttpStatusEvent e = new HttpStatusEvent(this);
		e.HTTPVersion = httpVersion;
		e.statusCode = statusCode;
		e.description = description;
		try {
			eventListener.status(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Status event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	/**
	 * The text array is passed to the event as given.
	 */
	@Override
	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
		if (eventListener == null)
			return;
		HttpTransferEvent e = new HttpTransferEvent(this);
		e.direction = direction;
		e.bytesTransferred = bytesTransferred;
		e.percentDone = percentDone;
		e.text = text;
		try {
			eventListener.transfer(e);
		} catch (Throwable t) {
			ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
			HttpErrorEvent ee = new HttpErrorEvent(this);
			ee.errorCode = ex.getErrorCode();
			ee.description = ex.getMessage();
			eventListener.error(ee);
			engine.setError(ex);
		}
	}

	/**
	 * Replaces any existing listener instead of adding another one. TooManyListenersException is
	 * declared but never thrown here.
	 */
	public synchronized void addHttpEventListener(HttpEventListener l) throws TooManyListenersException {
		eventListener = l;
	}

	/**
	 * Clears the listener whatever argument is passed, even one that is not the current listener.
	 */
	public synchronized void removeHttpEventListener(HttpEventListener l) {
		eventListener = null;
	}
}
