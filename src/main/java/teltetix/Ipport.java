/*
 * Exposes a socket client with optional SSL as properties, methods and events by forwarding each
 * call to the SecureSocketClient held in component and rethrowing its ProtocolException as
 * TelteTixException. The constructor creates that client with this instance as both arguments and
 * applies defaults while the client is marked disabled. The action methods, such as connect, send
 * and startSSL, run a one-time license check first; checkLicense may show a modal evaluation
 * dialog built from the stored Context, which it then drops. Each fire method puts its arguments
 * into a new event and calls the single registered IpportEventListener. A Throwable from a handler
 * becomes a ProtocolException passed to component.setError and, except in fireError, to the
 * listener's error handler as well.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.ConnectionListener3;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.SecureSocketClient;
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
 * Wraps one internal connection object and forwards every property and method to it. Errors from
 * that object are rethrown as TelteTixException.
 */
public class Ipport implements ConnectionListener3, Serializable {

	/**
	 * Values for setSSLStartMode and getSSLStartMode; the constructor starts with 3, which is
	 * sslNone.
	 */
	public static final int sslAutomatic = 0, sslImplicit = 1, sslExplicit = 2,
			sslNone = 3;

	private transient String runtimeTag = null;

	/**
	 * The client that every property and method forwards to; created in the constructor and closed
	 * by dispose. It is not transient, so default serialization includes it.
	 */
	private SecureSocketClient component = null;

	/**
	 * The one registered listener. It is transient, so after deserialization it is null and no
	 * events are delivered until a listener is added again.
	 */
	private transient IpportEventListener eventListener = null;

	/**
	 * Key from the constructor or setRuntimeLicense, or cached by getRuntimeLicense; checkLicense
	 * passes it as it stands, null included.
	 */
	private String runtimeLicense = null;

	/**
	 * Set by the action methods once checkLicense returns, so later calls skip the check;
	 * checkLicense also sets it itself after showing the evaluation dialog.
	 */
	private boolean licenseChecked = false;

	/**
	 * Used only to build the evaluation dialog. checkLicense clears it in its finally block, so at
	 * most one check can use it.
	 */
	private Context context;

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}

	/**
	 * Either argument may be null; the other constructors pass null for what they omit. A
	 * ProtocolException while applying the defaults is swallowed, so the object is still built
	 * with whatever defaults took effect before the failure.
	 */
	public Ipport(Context ctx, String runtimeKey) {

		runtimeLicense = runtimeKey;
		context = ctx;
		try {
			component = new SecureSocketClient(this, this);

			// The client stays disabled while the defaults below are applied.
			component.disabled = true;
			// setFallbackMode is called only for a reusable client, and gets true only when the
			// constructing thread has a Looper, as an Android main thread does.
			if (component.isReusable()) {
				component.setFallbackMode(Looper.myLooper() != null);
			}
			component.setEol("".getBytes());
			component.setTcpKeepAlive(false);
			component.setLinger(true);
			component.setLocalPort(0);
			component.setRemoteHost("");
			component.setRemotePort(0);
			// 3 equals the sslNone constant.
			component.setSslMode(3);
			component.setTimeout(60);
		} catch (ProtocolException teltetix_exception) {
		}
		// Runs after the catch as well, so the client is enabled again even when a default could
		// not be applied.
		component.disabled = false;

	}

	/**
	 * Without a Context, a failed license check is rethrown to the caller instead of being shown
	 * as a dialog.
	 */
	public Ipport() {
		this(null, null);
	}

	public Ipport(Context ctx) {
		this(ctx, null);
	}

	public Ipport(String runtimeKey) {
		this(null, runtimeKey);
	}

	public boolean isAcceptData() {

		return component.isReadEnabled();
	}

	public void setAcceptData(boolean bAcceptData) throws TelteTixException {

		try {

			component.setReadEnabled(bAcceptData);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}

	}

	public int getBytesSent() {

		return component.getAvailableBytes();
	}

	public boolean isConnected() {

		return component.isConnected();
	}

	/**
	 * Both true and false go to the same doConnect call; unlike connect, this path runs no license
	 * check.
	 */
	public void setConnected(boolean bConnected) throws TelteTixException {

		try {

			component.doConnect(bConnected);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}

	}

	/**
	 * Sends a clone of the array, so later changes by the caller do not reach the client; null is
	 * passed on as null. No license check runs here.
	 */
	public void setDataToSend(byte[] dataToSend) throws TelteTixException {

		try {

			component
					.sendData(dataToSend != null ? dataToSend.clone() : null);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public byte[] getEOL() {

		return component.getEol();
	}

	/**
	 * Stores a clone of the caller's array, or null. getEOL returns whatever the client returns,
	 * without copying it here.
	 */
	public void setEOL(byte[] eOL) throws TelteTixException {

		try {

			component.setEol(eOL != null ? eOL.clone() : null);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Wraps the client's settings in a new Firewall on each call, or returns null when the client
	 * has none.
	 */
	public Firewall getFirewall() {

		FirewallSettings ret = component.getFirewallSettings();
		return ret != null ? new Firewall(ret) : null;
	}

	/**
	 * null is passed on to the client as null; otherwise the Firewall's core object is passed.
	 */
	public void setFirewall(Firewall firewall) throws TelteTixException {

		try {

			component.setFirewallSettings(firewall != null ? firewall.getCore() : null);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public boolean isKeepAlive() {

		return component.isTcpKeepAlive();
	}

	public void setKeepAlive(boolean bKeepAlive) throws TelteTixException {

		try {

			component.setTcpKeepAlive(bKeepAlive);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public boolean isLinger() {

		return component.isLinger();
	}

	public void setLinger(boolean bLinger) throws TelteTixException {

		try {

			component.setLinger(bLinger);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public String getLocalHost() {

		return component.getLocalHost();
	}

	public void setLocalHost(String localHost) throws TelteTixException {

		try {

			component.setLocalHost(localHost);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public int getLocalPort() {

		return component.getLocalPort();
	}

	public void setLocalPort(int localPort) throws TelteTixException {

		try {

			component.setLocalPort(localPort);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public boolean isReadyToSend() {

		return component.isReadyToSend();
	}

	/**
	 * Record length maps to the client's fixed block size.
	 */
	public int getRecordLength() {

		return component.getFixedBlockSize();
	}

	public void setRecordLength(int iRecordLength) throws TelteTixException {

		try {

			component.setFixedBlockSize(iRecordLength);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public String getRemoteHost() {

		return component.getRemoteHost();
	}

	public void setRemoteHost(String remoteHost) throws TelteTixException {

		try {

			component.setRemoteHost(remoteHost);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public int getRemotePort() {

		return component.getRemotePort();
	}

	public void setRemotePort(int remotePort) throws TelteTixException {

		try {

			component.setRemotePort(remotePort);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public boolean isSingleLineMode() {

		return component.isSingleLineMode();
	}

	public void setSingleLineMode(boolean bSingleLineMode)
			throws TelteTixException {

		try {

			component.setSingleLineMode(bSingleLineMode);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Each call wraps the client's CertHandle in a new Certificate, or returns null when there is
	 * none.
	 */
	public Certificate getSSLAcceptServerCert() {

		CertHandle ret = component.getAcceptServerCert();
		return ret != null ? new Certificate(ret) : null;
	}

	/**
	 * The Certificate's delegate is what the client receives; null is passed on as null.
	 */
	public void setSSLAcceptServerCert(Certificate SSLAcceptServerCert)
			throws TelteTixException {

		try {

			component
					.setAcceptServerCert(SSLAcceptServerCert != null ? SSLAcceptServerCert
							.getDelegate() : null);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public Certificate getSSLCert() {

		CertHandle ret = component.getSslCertificate();
		return ret != null ? new Certificate(ret) : null;
	}

	public void setSSLCert(Certificate SSLCert) throws TelteTixException {

		try {

			component.setSslCertificate(SSLCert != null ? SSLCert.getDelegate() : null);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public boolean isSSLEnabled() {

		return component.isSslEnabled();
	}

	public void setSSLEnabled(boolean SSLEnabled) throws TelteTixException {

		try {

			component.setSslEnabled(SSLEnabled);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Read-only: the client's server certificate has no setter here.
	 */
	public Certificate getSSLServerCert() {

		CertHandle ret = component.getServerCertificate();
		return ret != null ? new Certificate(ret) : null;
	}

	public int getSSLStartMode() {

		return component.getSslMode();
	}

	/**
	 * Expects one of sslAutomatic, sslImplicit, sslExplicit or sslNone; the value is passed on
	 * unchecked.
	 */
	public void setSSLStartMode(int SSLStartMode) throws TelteTixException {

		try {

			component.setSslMode(SSLStartMode);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public int getTimeout() {

		return component.getTimeout();
	}

	public void setTimeout(int iTimeout) throws TelteTixException {

		try {

			component.setTimeout(iTimeout);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * The length comes before the offset, the same order in which they are handed to
	 * StringUtil.copyRange; the copied range is what gets sent.
	 */
	public void setDataToSend(byte[] dataToSend, int len, int offset)
			throws TelteTixException {

		try {

			component.sendData(StringUtil.copyRange(dataToSend, len, offset));
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void setDataToSend(String dataToSend) throws TelteTixException {

		try {

			// Uses the platform default charset. A null string throws NullPointerException rather
			// than TelteTixException.
			component.sendData(dataToSend.getBytes());
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void setEOL(byte[] EOL, int len, int offset) throws TelteTixException {

		try {

			component.setEol(StringUtil.copyRange(EOL, len, offset));
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Same charset and null behaviour as setDataToSend(String).
	 */
	public void setEOL(String EOL) throws TelteTixException {

		try {

			component.setEol(EOL.getBytes());
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Returns the stored key when it is non-empty. Otherwise it asks
	 * LicenseManager.checkMachineKey and caches the answer in runtimeLicense. An exception there
	 * is swallowed and leaves the result as an empty string, and a null answer is also turned into
	 * an empty string, so this never returns null.
	 */
	public String getRuntimeLicense() {

		String val = "";

		if (runtimeLicense != null && runtimeLicense.length() > 0) {
			val = runtimeLicense;
		} else {
			try {
				val = LicenseManager.checkMachineKey(11, Ipport.class,
						new int[1]);
				runtimeLicense = val;
			} catch (Exception e) {
			}
			if (val == null)
				val = "";
		}

		return val;
	}

	/**
	 * Null or empty keys are ignored and keep the current key. The key "-" clears it: being
	 * non-empty it is first stored, and then the second test resets runtimeLicense to null.
	 */
	public void setRuntimeLicense(String key) {

		if (key != null && key.length() > 0) {
			runtimeLicense = key;
		}
		if ("-".equals(key)) {
			runtimeLicense = null;
		}

	}

	/**
	 * Validates runtimeLicense through LicenseManager.checkRuntimeKey. Only a RuntimeException is
	 * handled: it is either rethrown or answered with the evaluation dialog, after which the
	 * method returns normally.
	 */
	private void checkLicense() {

		try {
			LicenseManager.checkRuntimeKey(11, Ipport.class, runtimeLicense);
		} catch (RuntimeException lic_error) {
			Log.e("TelteTix 2020", lic_error.getMessage());
			// Without a Context no dialog can be built, so the failure propagates. Since it is not
			// a ProtocolException, the action method's catch does not wrap it in
			// TelteTixException.
			if (context == null)
				throw lic_error;
			// Messages containing either of these codes are rethrown even when a Context is
			// present.
			if (lic_error.getMessage().contains("code: N")
					|| lic_error.getMessage().contains("code: O"))
				throw lic_error;
			String notice = new StringBuilder()
					.append("TelteTix 2020 (Ipport component).\r\n")
					.append("This application uses an evaluation version of the component. ")
					.toString();
			notice += "You may test it for a period of 30 days as specified in the Licensing ";
			notice += "Agreement.  Further use requires a license.  For more information, ";
			notice += "please visit www.vendor.example.";
			// Blocks until the user taps OK when the calling thread had no Looper of its own.
			showEvaluationDialog(notice);
			licenseChecked = true;
		} finally {
			// Runs on success, dialog and rethrow alike, so the Context is kept only until the
			// first check.
			this.context = null;
		}

	}

	/**
	 * On a thread without a Looper, it prepares one, posts alert.show() to it and runs
	 * Looper.loop(), which blocks until OK posts a quit. On a thread that already has a Looper, it
	 * shows the dialog and returns at once.
	 */
	private void showEvaluationDialog(String msg) {

		// Records whether this call created the Looper, so that only such a Looper is quit later.
		final boolean quitLooper = Looper.myLooper() == null;
		if (quitLooper)
			Looper.prepare();

		AlertDialog.Builder b = new AlertDialog.Builder(this.context);
		// Bound to the current thread's Looper; used both to show the dialog and to quit the loop.
		final Handler handler = new Handler();
		final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (quitLooper) {
					// Quitting makes the Looper.loop() call below return, which lets checkLicense
					// and the action method continue.
					handler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
				}
			}
		};
		// Not cancelable, so the OK button is the only way to close the dialog and, on a prepared
		// Looper, to end the loop.
		b.setMessage(msg).setCancelable(false).setPositiveButton("OK", click);
		final AlertDialog alert = b.create();

		if (quitLooper) {
			// show is posted so that it runs once loop() starts handling messages on this thread.
			handler.post(new Runnable() {
				public void run() {
					alert.show();
				}
			});
			Looper.loop();
			Log.d("SSL", "Out of looper!");
		} else {
			alert.show();
		}
	}

	/**
	 * Returns the client's answer for the given configuration string, after the one-time license
	 * check.
	 */
	public String config(String configurationString) throws TelteTixException {

		try {

			// The flag is set only if checkLicense returns. When it throws, the flag stays false,
			// and the next action method checks again, this time without a Context.
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			return component.getConfigProperty(configurationString);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Host and port go straight to connectTo; this method does not call setRemoteHost or
	 * setRemotePort.
	 */
	public void connect(String remoteHost, int remotePort)
			throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.connectTo(remoteHost, remotePort);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void disconnect() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.disconnect();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void doEvents() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.pause();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public String getLine() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			return component.readLine();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void interrupt() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.interrupt();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void reset() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.reset();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Passes the caller's array itself, without the clone that setDataToSend(byte[]) makes.
	 */
	public void send(byte[] dataToSend) throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.sendData(dataToSend);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void sendFile(String fileToSend) throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.sendFile(fileToSend);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void sendLine(String lineToSend) throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.sendLine(lineToSend);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Unlike the property setters, this and setSendStream run the license check.
	 */
	public void setReceiveStream(OutputStream stream) throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.setOutputStream(stream);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void setSendStream(InputStream stream) throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.sendStream(stream);
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	public void startSSL() throws TelteTixException {

		try {

			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			component.startSsl();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Releases the internal object on garbage collection. Any TelteTixException from dispose is
	 * rethrown here.
	 */
	protected void finalize() throws Throwable {

		try {

			dispose();
		} finally {
			// super.finalize runs even when dispose throws.
			super.finalize();
		}
	}

	/**
	 * Does nothing when component is null. Otherwise it calls closeOnce on every call, including
	 * the one finalize makes later, so the effect of repeated calls rests with the client.
	 */
	public void dispose() throws TelteTixException {

		try {
			if (component != null)
				component.closeOnce();
		} catch (ProtocolException teltetix_exception) {
			throw new TelteTixException(teltetix_exception);
		}
	}

	/**
	 * Any Throwable from the handler, Errors included, becomes a ProtocolException with code -1
	 * whose message names the event. It is reported through the listener's error handler and then
	 * given to component.setError. If error itself throws, that exception escapes and setError is
	 * not reached.
	 */
	public void fireConnected(int statusCode, String description) {

		if (eventListener != null) {
			IpportConnectedEvent e = new IpportConnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.connected(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the Connected "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	/**
	 * Same handling as fireConnected, with the connection event name added to the event.
	 */
	public void fireConnectionStatus(String connectionEvent, int statusCode,
			String description) {

		if (eventListener != null) {
			IpportConnectionStatusEvent e = new IpportConnectionStatusEvent(this);
			e.connectionEvent = connectionEvent;
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.connectionStatus(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(
						e2,
						-1,
						"An unhandled error occurred in the ConnectionStatus "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	/**
	 * The text array is given to the handler as it stands, without a copy.
	 */
	public void fireDataIn(byte[] text, boolean EOL) {

		if (eventListener != null) {
			IpportDataInEvent e = new IpportDataInEvent(this);
			e.text = text;
			e.EOL = EOL;
			try {
				eventListener.dataIn(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the DataIn "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	public void fireDisconnected(int statusCode, String description) {

		if (eventListener != null) {
			IpportDisconnectedEvent e = new IpportDisconnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.disconnected(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the Disconnected "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	/**
	 * A failing error handler is not reported back to itself; the wrapped exception goes only to
	 * component.setError.
	 */
	public void fireError(int errorCode, String description) {

		if (eventListener != null) {
			IpportErrorEvent e = new IpportErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;
			try {
				eventListener.error(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the Error "
								+ "event handler: " + e2.getMessage());
				component.setError(pe);
			}
		}
	}

	public void fireReadyToSend() {

		if (eventListener != null) {
			IpportReadyToSendEvent e = new IpportReadyToSendEvent(this);
			try {
				eventListener.readyToSend(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the ReadyToSend "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	/**
	 * accept is an in/out array, so it needs at least one element whenever a listener is set. The
	 * handler sees accept[0] as e.accept, and the final e.accept is written back even when the
	 * handler threw. Example: accept[0] false, the handler sets e.accept true, and accept[0] ends
	 * up true. With no listener, accept[0] is left unchanged.
	 */
	public void fireSSLServerAuthentication(byte[] certEncoded,
			String certSubject, String certIssuer, String status, boolean[] accept) {

		if (eventListener != null) {
			IpportSSLServerAuthenticationEvent e = new IpportSSLServerAuthenticationEvent(
					this);
			e.certEncoded = certEncoded;
			e.certSubject = certSubject;
			e.certIssuer = certIssuer;
			e.status = status;
			e.accept = accept[0];
			try {
				eventListener.SSLServerAuthentication(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the SSLServerAuthentication "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
			accept[0] = e.accept;
		}
	}

	public void fireSSLStatus(String message) {

		if (eventListener != null) {
			IpportSSLStatusEvent e = new IpportSSLStatusEvent(this);
			e.message = message;
			try {
				eventListener.SSLStatus(e);
			} catch (java.lang.Throwable e2) {
				ProtocolException pe = new ProtocolException(e2, -1,
						"An unhandled error occurred in the SSLStatus "
								+ "event handler: " + e2.getMessage());
				IpportErrorEvent e3 = new IpportErrorEvent(this);
				e3.errorCode = pe.getErrorCode();
				e3.description = pe.getMessage();
				eventListener.error(e3);
				component.setError(pe);
			}
		}
	}

	/**
	 * Replaces any previous listener rather than adding to it. The declared
	 * TooManyListenersException is never thrown by this body.
	 */
	public synchronized void addIpportEventListener(
			IpportEventListener l) throws TooManyListenersException {

		eventListener = l;
	}

	/**
	 * Clears the listener whatever l is, even when l is not the registered one.
	 */
	public synchronized void removeIpportEventListener(
			IpportEventListener l) {

		eventListener = null;
	}

	/**
	 * The value is ignored; getAbout always returns AboutPropertyEditor's text.
	 */
	public void setAbout(String about) {
	}

}
