/*
 * Exposes a Telnet session as a property-style client: each getter and setter forwards to one
 * TelnetSession, and every ProtocolException it raises is rethrown wrapped in TelteTixException.
 * The component hands itself to the session at construction, and its fire methods turn each
 * notification into an event object for the single registered TelnetEventListener. When a handler
 * throws, the fire method wraps the failure, reports it through the listener's error handler and
 * records it on the session. The operation methods run a one-time license check first, which may
 * show a dialog built from the constructor's Context; that Context is then dropped.
 */
package teltetix;

import QuabeTix.StringUtil;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.TelnetSession;

import java.util.TooManyListenersException;

/**
 * Telnet client component. Events are delivered to a single TelnetEventListener.
 */
public class Telnet implements QuabeTix.TelnetListener, java.io.Serializable {

    
    
    /**
     * SSL start modes for setSSLStartMode; the constructor applies sslNone, and no setter in this
     * class checks that a value is one of these four.
     */
    public static final int sslAutomatic = 0;
    
    
    public static final int sslExplicit = 2;
    
    
    public static final int sslImplicit = 1;
    
    
    public static final int sslNone = 3;
    
    /**
     * Returns the component's about text.
     */
    public String getAbout() {
      return AboutPropertyEditor.getAboutText();
    }
    
    /**
     * The argument is discarded, so getAbout keeps returning AboutPropertyEditor's text whatever
     * is assigned.
     */
    public void setAbout(String propertyValue) {
      // Nothing to set here.
    }

    private transient String pendingMessage = null;

    /**
     * Session that owns all connection state; every accessor and operation goes through it, and it
     * is serialized with the component while the listener and pending message are not.
     */
    private TelnetSession engine = null;

    /**
     * Transient, so a deserialized component has no listener and its fire methods drop events
     * until one is added again.
     */
    private transient TelnetEventListener m_TelnetEventListener = null;

    /**
     * Null or empty makes getRuntimeLicense look up a machine key; otherwise this value is what
     * the runtime key check verifies.
     */
    private String runtimeLicense = null;

    /**
     * Set once the first operation's license check has returned, so later config, connect,
     * disconnect, doEvents, reset and send calls skip it.
     */
    private boolean licenseChecked = false;

    /**
     * Used only to build the license dialog; checkLicense clears it whether it succeeds or throws,
     * so at most the first check can show a dialog.
     */
    private android.content.Context context;

	/**
	 * Applies default property values to the new session; a null context makes a failed license
	 * check throw instead of showing a dialog.
	 */
	public Telnet(android.content.Context context, String runtimeLicense) {
      this.runtimeLicense = runtimeLicense;
      this.context = context;
      try {
      	engine = new TelnetSession(this, this);
        // The disabled flag is raised while the defaults below are applied and lowered again once
        // setup ends.
        engine.disabled = true;
        if (engine.isReusable()) {
        	// Fallback mode is enabled only when the constructing thread already has a Looper, as
        	// the Android main thread does.
        	engine.setFallbackMode(android.os.Looper.myLooper() != null);
        }
        // Defaults: keep-alive off, linger on, local port 0, empty remote host, sslNone, timeout 0
        // and pass-through off; these are what the getters report until changed.
        engine.setTcpKeepAlive(false);
        engine.setLinger(true);
		engine.setLocalPort(0);
		engine.setRemoteHost("");
		engine.setSslMode(sslNone);
		engine.setTimeout(0);
		engine.setPassThrough(false);
      } catch (ProtocolException e) {
      }
      engine.disabled = false;
    }

	/**
	 * Delegates with no context and no license, so license lookup falls back to the machine key
	 * and a failed check throws.
	 */
	public Telnet() {
		this(null, null);
	}

	public Telnet(android.content.Context context) {
		this(context, null);
	}

	public Telnet(String runtimeLicense) {
		this(null, runtimeLicense);
	}

    //Properties
    /**
     * If true local client will accept data from the server.
     */
    public boolean isAcceptData () {
    	return (engine.isReadEnabled());
    }

    /**
     * Toggles the session's read switch, which isAcceptData reports back through isReadEnabled.
     */
    public void setAcceptData (boolean iAcceptData) throws TelteTixException {
        try {
        	engine.setReadEnabled(iAcceptData);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    public int getBytesSent () {
        return engine.getAvailableBytes();
    }

    /**
     * This property specifies any command to send to the server.
     */
    public void setCommand (int iCommand_) throws TelteTixException {
        try {
        	engine.sendTelnetCommand(iCommand_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Used to connect or disconnect from the Telnet server.
     * Assign a value of true to this property to connect to the server.
     */
    public boolean isConnected () {
    	return (engine.isConnected());
    }

    /**
     * Both true and false are passed to doConnect; the flag is not stored here, so isConnected
     * always reflects the session's own state.
     */
    public void setConnected (boolean iConnected_) throws TelteTixException {
        try {
        	engine.doConnect(iConnected_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property contains plaintext data to be sent to the server.
     */
    public void setDataToSend (byte[] iDataToSend_) throws TelteTixException {
        try {
        	// The array is cloned so later changes by the caller cannot alter what the session
        	// sends; null is passed through unchanged.
        	engine.sendData(iDataToSend_ != null ? iDataToSend_.clone() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends a Dont command to the Telnet server.
     */
    public void setDontOption (int iDontOption) throws TelteTixException {
        try {
        	engine.sendDont(iDontOption);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends a Do command to the Telnet server.
     */
    public void setDoOption (int iDoOption) throws TelteTixException {
        try {
        	engine.sendDo(iDoOption);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends a DoSubOption command to the Telnet server.
     */
    public void setDoSubOption (byte[] iDoSubOption_) throws TelteTixException {
        try {
        	// Same cloning as setDataToSend: the session gets its own copy, or null.
        	engine.sendSubOption(iDoSubOption_ != null ? iDoSubOption_.clone() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * A set of properties related to firewall access.
     */
    public Firewall getFirewall () {
    	// Each call wraps the session's settings in a new Firewall object; null means the session
    	// has none set.
    	FirewallSettings retVal = engine.getFirewallSettings();
        if (retVal == null) return null;
        return new Firewall(retVal);
    }

    public void setFirewall (Firewall iFirewall_) throws TelteTixException {
        try {
        	// Only the wrapped core object reaches the session; passing null passes null.
        	engine.setFirewallSettings(iFirewall_ != null ? iFirewall_.getCore() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Whether to enable the TCP keep-alive option for the connection.
     */
    public boolean isKeepAlive () {
    	return (engine.isTcpKeepAlive());
    }

    public void setKeepAlive (boolean iKeepAlive_) throws TelteTixException {
        try {
        	engine.setTcpKeepAlive(iKeepAlive_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Determines how the component will behave when closing a connection with pending data.
     */
    public boolean isLinger () {
    	return (engine.isLinger());
    }

    public void setLinger (boolean iLinger_) throws TelteTixException {
        try {
        	engine.setLinger(iLinger_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * The name of the local host or interface through which
     * connections are established.
     */
    public String getLocalHost () {
        return engine.getLocalHost();
    }

    public void setLocalHost (String iLocalHost_) throws TelteTixException {
        try {
        	engine.setLocalHost(iLocalHost_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * The local port number.
     */
    public int getLocalPort () {
        return engine.getLocalPort();
    }

    public void setLocalPort (int iLocalPort_) throws TelteTixException {
        try {
        	// Integer.valueOf(...).intValue() yields the same int, so the value reaches the
        	// session unchanged; no range check happens in this class.
        	engine.setLocalPort(Integer.valueOf(iLocalPort_).intValue());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * The remote host to connect to.
     */
    public String getRemoteHost () {
        return engine.getRemoteHost();
    }

    public void setRemoteHost (String iRemoteHost_) throws TelteTixException {
        try {
        	engine.setRemoteHost(iRemoteHost_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * The remote port to connect to.
     */
    public int getRemotePort () {
        return engine.getRemotePort();
    }

    public void setRemotePort (int iRemotePort_) throws TelteTixException {
        try {
        	engine.setRemotePort(Integer.valueOf(iRemotePort_).intValue());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    public Certificate getSSLAcceptServerCert () {
    	// A fresh Certificate wrapper is built per call around the session's handle, or null when
    	// there is none.
    	CertHandle retVal = engine.getAcceptServerCert();
        if (retVal == null) return null;
        return new Certificate(retVal);
    }

    public void setSSLAcceptServerCert (Certificate iSSLAcceptServerCert_) throws TelteTixException {
        try {
        	// The session stores the unwrapped handle, not the Certificate object itself.
        	engine.setAcceptServerCert(iSSLAcceptServerCert_ != null ? iSSLAcceptServerCert_.getDelegate() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Same wrapping as getSSLAcceptServerCert, applied to the local certificate handle.
     */
    public Certificate getSSLCert () {
    	CertHandle retVal = engine.getSslCertificate();
        if (retVal == null) return null;
        return new Certificate(retVal);
    }

    public void setSSLCert (Certificate iSSLCert_) throws TelteTixException {
        try {
        	engine.setSslCertificate(iSSLCert_ != null ? iSSLCert_.getDelegate() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * True if SSL/TLS is enabled for the connection.
     */
    public boolean isSSLEnabled () {
    	return (engine.isSslEnabled());
    }

    public void setSSLEnabled (boolean iSSLEnabled_) throws TelteTixException {
        try {
        	engine.setSslEnabled(iSSLEnabled_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * The server certificate for the last established connection.
     */
    public Certificate getSSLServerCert () {
    	CertHandle retVal = engine.getServerCertificate();
        if (retVal == null) return null;
        return new Certificate(retVal);
    }

    /**
     * The mode used to start SSL/TLS:
     * 0 - sslAutomatic, 1 - sslImplicit, 2 - sslExplicit, 3 - sslNone (default).
     */
    public int getSSLStartMode () {
        return engine.getSslMode();
    }

    public void setSSLStartMode (int iSSLStartMode_) throws TelteTixException {
        try {
        	// Any int is forwarded; the constants sslAutomatic through sslNone are the documented
        	// values.
        	engine.setSslMode(Integer.valueOf(iSSLStartMode_).intValue());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Reads the session's timeout, 0 after construction.
     */
    public int getTimeout () {
        return engine.getTimeout();
    }

    public void setTimeout (int iTimeout_) throws TelteTixException {
        try {
        	engine.setTimeout(Integer.valueOf(iTimeout_).intValue());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Transparent maps to the session's pass-through setting, off by default.
     */
    public boolean isTransparent () {
    	return (engine.isPassThrough());
    }

    public void setTransparent (boolean iTransparent_) throws TelteTixException {
        try {
        	engine.setPassThrough(iTransparent_);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends urgent data to the server.
     */
    public void setUrgentData (byte[] iUrgentData_) throws TelteTixException {
        try {
        	// Urgent data goes through sendRawData on a cloned copy, unlike setDataToSend which
        	// uses sendData.
        	engine.sendRawData(iUrgentData_ != null ? iUrgentData_.clone() : null);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends a Will command to the Telnet server.
     */
    public void setWillOption (int iWillOption) throws TelteTixException {
        try {
        	engine.sendWill(iWillOption);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * This property sends a Wont command to the Telnet server.
     */
    public void setWontOption (int iWontOption) throws TelteTixException {
        try {
        	engine.sendWont(iWontOption);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

        
    /**
     * Sends lenText bytes of iText starting at offset. Unlike the single-array overload, the bytes
     * come from StringUtil.subArray rather than a clone.
     */
    public void setDataToSend (byte[] iText, int offset, int lenText) throws TelteTixException {
        try {
        	// Following the method's contract, a 10-byte iText with offset 2 and lenText 3 sends
        	// the bytes at indexes 2, 3 and 4; the range is not checked in this class.
        	engine.sendData(StringUtil.copyRange(iText, offset, lenText));
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    public void setDataToSend (String iText_) throws TelteTixException {
        try {
        	// getBytes encodes with the platform default charset; a null iText_ raises
        	// NullPointerException, which escapes unwrapped because only ProtocolException is
        	// caught.
        	engine.sendData(iText_.getBytes());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

        
    public void setDoSubOption (byte[] iSubOption, int offset, int lenSubOption) throws TelteTixException {
        try {
        	// Range form of setDoSubOption; the copied slice is sent as a sub-option, not as data.
        	engine.sendSubOption(StringUtil.copyRange(iSubOption, offset, lenSubOption));
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    public void setDoSubOption (String iSubOption_) throws TelteTixException {
        try {
        	// Encoded with the platform default charset, as in setDataToSend(String).
        	engine.sendSubOption(iSubOption_.getBytes());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

        
    public void setUrgentData (byte[] iText, int offset, int lenText) throws TelteTixException {
        try {
        	// Same slice copy as the data overload, but sent through sendRawData.
        	engine.sendRawData(StringUtil.copyRange(iText, offset, lenText));
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    public void setUrgentData (String iText_) throws TelteTixException {
        try {
        	// Platform default charset; a null argument escapes as NullPointerException.
        	engine.sendRawData(iText_.getBytes());
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * A non-empty stored key is returned as is; otherwise the machine key is looked up and cached,
     * and the empty string is returned when none is found.
     */
    public String getRuntimeLicense() {
    	if (runtimeLicense != null && runtimeLicense.length() > 0)
    			return runtimeLicense;

    	try {
    		// Any exception from the lookup is ignored and leaves runtimeLicense null; the
    		// one-element int array is not read afterward.
    		runtimeLicense = LicenseManager.checkMachineKey(19, Telnet.class, new int[1]);
    	} catch (Exception e) { }

    	if (runtimeLicense == null)
    		return "";
    	else
    		return runtimeLicense;
    }

    /**
     * Non-empty keys are stored and null or empty ones ignored; "-" is first stored like any key
     * and then cleared, so setRuntimeLicense("-") leaves runtimeLicense null and the next
     * getRuntimeLicense falls back to the machine key.
     */
    public void setRuntimeLicense(String key)
    {
    	if (key != null && key.length() > 0)
    		runtimeLicense = key;

    	if ("-".equals(key))
    		runtimeLicense = null;
    }


    /**
     * Verifies the stored license; on a RuntimeException it either rethrows or, when a Context is
     * available and the message contains neither "code: N" nor "code: O", shows an evaluation
     * notice and lets the caller continue.
     */
    private void checkLicense() {
		try {
			LicenseManager.checkRuntimeKey(19, Telnet.class, runtimeLicense);
		} catch (java.lang.RuntimeException e) {
			// The failure message is logged before any decision, so it is recorded even when
			// rethrown.
			android.util.Log.e("TelteTix 2020", e.getMessage());

			/* Throw if there is no Context to show the dialog in, or for license codes N and O */

			if (context == null)
				throw e;

			// Messages containing these two codes always rethrow, even with a Context.
			if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
				throw e;

			String title = "TelteTix 2020 (Telnet component).\r\n";

			String text = "This application uses an evaluation version of the component. ";
			text += "You may test it for a period of 30 days as specified in the Licensing ";
			text += "Agreement.  Further use requires a license.  For more information, ";
			text += "please visit www.component-vendor.example.";

			// Blocks until OK is pressed when the calling thread had no Looper; otherwise it
			// returns as soon as the dialog is shown.
			showLicenseDialog(title + text);

			// Marked checked here as well, since the dialog path ends the check without an
			// exception.
			licenseChecked = true;

		} finally {
			// Runs on every path, including a rethrow, so the Context is not kept by this
			// component after the first check.
			context = null;
		};
    }

    /**
     * Shows a non-cancelable OK dialog. On a thread without a Looper it prepares one, posts the
     * show call and runs the loop until the OK click posts a quit, so the call blocks; on a Looper
     * thread it calls show directly and returns.
     */
    private void showLicenseDialog(String text) {
    	boolean caller_is_t = ((android.os.Looper.myLooper() == null) ? (true) : (false));
    	if (caller_is_t) android.os.Looper.prepare();
    	// Must be created after prepare: the no-argument Handler binds to the current thread's
    	// Looper, which the click listener later quits through it.
    	final android.os.Handler handler = new android.os.Handler();
    	final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
    		// Captures whether this call created the Looper, so only that Looper is quit on OK.
    		final boolean quitLooper = caller_is_t;
    		public void onClick(android.content.DialogInterface di, int i)
    		{
    			di.dismiss();
    			if (quitLooper)
    			handler.post(new Runnable() {public void run()
    			{android.os.Looper.myLooper().quit();}});
    		}
    	};
    	final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
    	// Not cancelable, so OK is the only way to dismiss it and, on the prepared-Looper path,
    	// the only way loop() returns.
    	builder.setMessage(text).setCancelable(false);
    	builder.setPositiveButton("OK", listener);

    	if (caller_is_t) {
    		handler.post(new Runnable() {public void run() {builder.show();}});
    		// Blocks here processing the posted show and click messages until quit is called from
    		// the OK handler.
    		android.os.Looper.loop();
    		android.util.Log.d("SSL", "Out of looper!");
    	} else {
    		builder.show();
    	}
    }


    /**
     * Transfer a configuration string in order to get/set property values.
     */
    public String config(String configurationString) throws TelteTixException {
        // config and the operations below share this check: a RuntimeException from checkLicense
        // is not caught, leaves licenseChecked false and reaches the caller unwrapped, so the next
        // call checks again.
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

            return engine.getConfigProperty(configurationString);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
      * Connects to the given host.
     */
    public void connect(String iAddress) throws TelteTixException {
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

             // The address goes straight to the session's connect; RemoteHost is not set by this
             // class first.
             engine.connect(iAddress);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
      * Closes the current connection.
     */
    public void disconnect() throws TelteTixException {
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

             engine.disconnect();
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Processes events from the internal message queue.
     */
    public void doEvents() throws TelteTixException {
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

            // Event processing is delegated to the session's pause method.
            engine.pause();
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
      * Returns the component to its initial state.
     */
    public void reset() throws TelteTixException {
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

            engine.reset();

        	} catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

        
    public void send(byte[] data) throws TelteTixException {
        try {
            if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

            // Unlike the setDataToSend overloads, this method does not clone the caller's array.
            engine.send(data);
        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Releases the component's resources.
     */
    public void dispose() throws TelteTixException {
        try {
            // closeOnce runs with no license check, so disposing never triggers the license
            // dialog.
            if (engine != null) engine.closeOnce();

        } catch (ProtocolException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * Disposes the component when it is garbage collected.
     */
    protected void finalize() throws Throwable {
    	// dispose may throw TelteTixException; the finally still runs super.finalize.
    	try {
	      dispose();
	      
	    } finally {
      		super.finalize(); 
      	}
    }

    /**
     * Every fire method follows this pattern: with no listener the event is dropped; otherwise the
     * handler runs, and any Throwable it throws is wrapped with code -1, reported through the
     * listener's error handler and then recorded on the session with setError. An exception thrown
     * by that error handler is not caught and leaves the fire method before setError runs.
     */
    public void fireCommand(int iCommandCode) {
        if (m_TelnetEventListener != null) {
          TelnetCommandEvent e = new TelnetCommandEvent(this);
          e.commandCode = iCommandCode;
          try {
            m_TelnetEventListener.command(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Command event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireConnected(int iStatusCode, String iDescription) {
        if (m_TelnetEventListener != null) {
          TelnetConnectedEvent e = new TelnetConnectedEvent(this);
          e.statusCode = iStatusCode;
          e.description = iDescription;
          try {
            m_TelnetEventListener.connected(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Connected event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireConnectionStatus(String iConnectionEvent, int iStatusCode, String iDescription) {
        if (m_TelnetEventListener != null) {
          // Carries the connection event name together with the status code and description.
          TelnetConnectionStatusEvent e = new TelnetConnectionStatusEvent(this);
          e.connectionEvent = iConnectionEvent;
          e.statusCode = iStatusCode;
          e.description = iDescription;
          try {
            m_TelnetEventListener.connectionStatus(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the ConnectionStatus event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireDataIn(byte[] iText) {
        if (m_TelnetEventListener != null) {
          TelnetDataInEvent e = new TelnetDataInEvent(this);
          // The received byte array is handed to the listener as is, without a copy.
          e.text = iText;
          try {
            m_TelnetEventListener.dataIn(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the DataIn event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireDisconnected(int iStatusCode, String iDescription) {
        if (m_TelnetEventListener != null) {
          TelnetDisconnectedEvent e = new TelnetDisconnectedEvent(this);
          e.statusCode = iStatusCode;
          e.description = iDescription;
          try {
            m_TelnetEventListener.disconnected(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Disconnected event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireDoDo(int iOptionCode) {
        if (m_TelnetEventListener != null) {
          TelnetDoDoEvent e = new TelnetDoDoEvent(this);
          e.optionCode = iOptionCode;
          try {
            m_TelnetEventListener.doDo(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the DoDo event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireDont(int iOptionCode) {
        if (m_TelnetEventListener != null) {
          TelnetDontEvent e = new TelnetDontEvent(this);
          e.optionCode = iOptionCode;
          try {
            m_TelnetEventListener.dont(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Dont event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      /**
       * Unlike the other fire methods, a failure in the error handler is only recorded on the
       * session, not reported back to the same handler.
       */
      public void fireError(int errorCode, String description) {
        if (m_TelnetEventListener != null) {
          TelnetErrorEvent e = new TelnetErrorEvent(this);
          e.errorCode = errorCode;
          e.description = description;
          try {
            m_TelnetEventListener.error(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Error event handler: "+tOut.getMessage());
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireReadyToSend() {
        if (m_TelnetEventListener != null) {
          // The event carries no fields; only its source is set.
          TelnetReadyToSendEvent e = new TelnetReadyToSendEvent(this);
          try {
            m_TelnetEventListener.readyToSend(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the ReadyToSend event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      /**
       * oAccept is an in-out flag: its first element seeds e.accept and receives the listener's
       * final choice. It must be non-null with at least one element whenever a listener is
       * registered; with none, oAccept is left as it was.
       */
      public void fireSSLServerAuthentication(byte[] iCertEncoded, String iCertSubject, String iCertIssuer, String iStatus, boolean[] oAccept) {
        if (m_TelnetEventListener != null) {
          TelnetSSLServerAuthenticationEvent e = new TelnetSSLServerAuthenticationEvent(this);
          e.certEncoded = iCertEncoded;
          e.certSubject = iCertSubject;
          e.certIssuer = iCertIssuer;
          e.status = iStatus;
          e.accept = oAccept[0];
          try {
            m_TelnetEventListener.SSLServerAuthentication(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
          // Copied back after the try, so a value the handler set before throwing still takes
          // effect.
          oAccept[0] = e.accept;
        } 
      }
    
      public void fireSSLStatus(String iMessage) {
        if (m_TelnetEventListener != null) {
          TelnetSSLStatusEvent e = new TelnetSSLStatusEvent(this);
          e.message = iMessage;
          try {
            m_TelnetEventListener.SSLStatus(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the SSLStatus event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireSubOption(byte[] iSubOption) {
        if (m_TelnetEventListener != null) {
          TelnetSubOptionEvent e = new TelnetSubOptionEvent(this);
          // Sub-option bytes are passed through uncopied.
          e.subOption = iSubOption;
          try {
            m_TelnetEventListener.subOption(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the SubOption event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireWill(int iOptionCode) {
        if (m_TelnetEventListener != null) {
          TelnetWillEvent e = new TelnetWillEvent(this);
          e.optionCode = iOptionCode;
          try {
            m_TelnetEventListener.will(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Will event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    
      public void fireWont(int iOptionCode) {
        if (m_TelnetEventListener != null) {
          TelnetWontEvent e = new TelnetWontEvent(this);
          e.optionCode = iOptionCode;
          try {
            m_TelnetEventListener.wont(e);
          } catch (Throwable tOut) {
            ProtocolException pe = new ProtocolException(tOut, -1, "An unhandled error occurred in the Wont event handler: "+tOut.getMessage());
            final TelnetErrorEvent errorEvent = new TelnetErrorEvent(this);
            errorEvent.errorCode = pe.getErrorCode();
            errorEvent.description =  pe.getMessage();
            m_TelnetEventListener.error(errorEvent);
            engine.setError(pe);
          } 
        } 
      }
    

    /**
     * Sets the single event listener; a previously added listener is replaced.
     */
    public synchronized void addTelnetEventListener (TelnetEventListener l) throws TooManyListenersException {
    	// Passing null has the same effect as removeTelnetEventListener: every fire method then
    	// drops its events.
    	m_TelnetEventListener = l;
    }

    /**
     * Clears the event listener, whichever listener is passed.
     */
    public synchronized void removeTelnetEventListener(TelnetEventListener l) {
		m_TelnetEventListener = null;
    }

  }
  // end of class Telnet
// end of file
