/*
 * Wraps a ConnectionManager engine as a listening-server component: each property getter forwards
 * to the engine, and each setter forwards the value and wraps any ProtocolException in a
 * TelteTixException. The engine calls back into the fire methods, which copy their arguments into
 * event objects and pass them to the single registered IpdaemonEventListener. Where the engine
 * hands over one-element arrays, the fire methods copy the handler's changes back into element 0.
 * Each operation method runs the runtime license check once per instance before its first engine
 * call; that check can show a blocking evaluation dialog when an Android Context was given. The
 * constructor loads default settings into the engine while the engine's disabled flag is set.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.ConnectionManager;
import QuabeTix.ConnectionEventListener3;
import QuabeTix.ProtocolException;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

/**
 * Component facade that forwards every property to a ConnectionManager and turns its
 * ProtocolException into TelteTixException.
 */
public class Ipdaemon implements ConnectionEventListener3, java.io.Serializable
{
  /**
   * The setter discards its argument, so the About text always comes from AboutPropertyEditor.
   */
  public String getAbout() { return  teltetix.AboutPropertyEditor.getAboutText();  }
  public void setAbout(String Val) { }


  private transient String sessionTag = null;

  /**
   * Created in the constructor, and read by every property and operation below, so those calls
   * rely on the constructor having assigned it.
   */
  private ConnectionManager engine = null;

  /**
   * Holds only one listener, and it is transient, so a deserialized instance has no listener and
   * every fire method does nothing until one is added.
   */
  private transient IpdaemonEventListener eventListener = null;

  /**
   * Runtime license key; when it is null or empty, getRuntimeLicense looks up a machine key and
   * stores the result here.
   */
  private String licenseKey = null;
  /**
   * Set after the first check that passes or shows the evaluation dialog, so later operations skip
   * checkLicense; a rethrown license failure leaves it false, and the next operation checks again.
   */
  private boolean licenseChecked = false;

  /**
   * Used only to build the evaluation dialog; checkLicense nulls it in its finally block, so it is
   * held only until the first license check.
   */
  private android.content.Context context;


  /**
   * Values accepted by setSSLStartMode; the constructor starts the engine with 3, which is
   * sslNone.
   */
  public static final int
      sslAutomatic = 0,
      sslExplicit = 2,
      sslImplicit = 1,
      sslNone = 3;

  public int getConnectionBacklog() { 
    return engine.getConnectionBacklog();
  }
  /**
   * The setters below all follow this shape: forward the value to the engine, and wrap a
   * ProtocolException in a TelteTixException.
   */
  public void setConnectionBacklog(int ConnectionBacklog) throws teltetix.TelteTixException {
    try {
       engine.setConnectionBacklog(ConnectionBacklog);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public ConnectionMap getConnections() { 
    // Builds a new ConnectionMap wrapper over the engine's connections on each call.
    return new ConnectionMap(engine.getConnections(), true);
  }

  public byte[] getDefaultEOL() { 
    return engine.getDefaultEOL();
  }
  public void setDefaultEOL(byte[] DefaultEOL) throws teltetix.TelteTixException {
    try {
       // Clones the caller's array so that later changes to it do not reach the engine; null is
       // passed through unchanged.
       engine.setDefaultEOL(DefaultEOL != null ? DefaultEOL.clone() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public int getDefaultIdleTimeout() { 
    return engine.getDefaultIdleTimeout();
  }
  public void setDefaultIdleTimeout(int DefaultIdleTimeout) throws teltetix.TelteTixException {
    try {
       engine.setDefaultIdleTimeout(DefaultIdleTimeout);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public int getDefaultMaxLineLength() { 
    return engine.getDefaultMaxLineLength();
  }
  public void setDefaultMaxLineLength(int DefaultMaxLineLength) throws teltetix.TelteTixException {
    try {
       engine.setDefaultMaxLineLength(DefaultMaxLineLength);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isDefaultSingleLineMode() { 
    return engine.isDefaultSingleLineMode();
  }
  public void setDefaultSingleLineMode(boolean DefaultSingleLineMode) throws teltetix.TelteTixException {
    try {
       engine.setDefaultSingleLineMode(DefaultSingleLineMode);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public int getDefaultTimeout() { 
    return engine.getDefaultTimeout();
  }
  public void setDefaultTimeout(int DefaultTimeout) throws teltetix.TelteTixException {
    try {
       engine.setDefaultTimeout(DefaultTimeout);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isKeepAlive() { 
    return engine.isKeepAlive();
  }
  public void setKeepAlive(boolean KeepAlive) throws teltetix.TelteTixException {
    try {
       engine.setKeepAlive(KeepAlive);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isLinger() { 
    return engine.isLinger();
  }
  public void setLinger(boolean Linger) throws teltetix.TelteTixException {
    try {
       engine.setLinger(Linger);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isListening() { 
    return engine.isListening();
  }
  public void setListening(boolean Listening) throws teltetix.TelteTixException {
    try {
       // The Listening property maps to the engine's active state.
       engine.setActive(Listening);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public String getLocalHost() { 
    return engine.getLocalHost();
  }
  public void setLocalHost(String LocalHost) throws teltetix.TelteTixException {
    try {
       engine.setLocalHost(LocalHost);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public int getLocalPort() { 
    return engine.getLocalPort();
  }
  public void setLocalPort(int LocalPort) throws teltetix.TelteTixException {
    try {
       engine.setLocalPort(LocalPort);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isSSLAuthenticateClients() { 
    return engine.isSSLAuthenticateClients();
  }
  public void setSSLAuthenticateClients(boolean SSLAuthenticateClients) throws teltetix.TelteTixException {
    try {
       engine.setSSLAuthenticateClients(SSLAuthenticateClients);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public Certificate getSSLCert() { 
    CertHandle CertHandle = engine.getSslCertificate();
    // A null handle from the engine gives null; otherwise each call builds a new Certificate
    // wrapper around the handle.
    return CertHandle != null ? new Certificate(CertHandle) : null;
  }
  public void setSSLCert(Certificate SSLCert) throws teltetix.TelteTixException {
    try {
       // Passes the wrapped engine handle; null clears the certificate.
       engine.setSslCertificate(SSLCert != null ? SSLCert.getDelegate() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public boolean isSSLEnabled() { 
    return engine.isSslEnabled();
  }
  public void setSSLEnabled(boolean SSLEnabled) throws teltetix.TelteTixException {
    try {
       engine.setSslEnabled(SSLEnabled);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public int getSSLStartMode() { 
    return engine.getSslMode();
  }
  public void setSSLStartMode(int SSLStartMode) throws teltetix.TelteTixException {
    try {
       engine.setSslMode(SSLStartMode);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

    }

  public void setDefaultEOL(byte[] Value, int ofs, int len) throws teltetix.TelteTixException {
    try {
      // The bytes handed to the engine come from StringUtil.copyRange over Value, ofs and len.
      engine.setDefaultEOL(StringUtil.copyRange(Value, ofs, len));
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

  }

  public void setDefaultEOL(String s) throws teltetix.TelteTixException {
    try {
      // String.getBytes() encodes with the platform default charset; a null s throws
      // NullPointerException before the engine is reached.
      engine.setDefaultEOL(s.getBytes());
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }

  }

  public String getRuntimeLicense()
  {
    // A stored non-empty key wins; otherwise the machine key from LicenseManager is cached in
    // licenseKey, and any exception from that lookup is swallowed, so the result falls back to an
    // empty string.
    if(licenseKey != null && licenseKey.length() > 0)
      return licenseKey;

    try
    {
      // One-element out-array passed to the lookup; its contents are not read afterwards.
      int isEval[] = new int[1];
      licenseKey = LicenseManager.checkMachineKey(12, Ipdaemon.class,isEval);
    }catch(Exception ex)
    {}
    return licenseKey != null ? licenseKey : "";
  }

  public void setRuntimeLicense(String key)
  {
    // A null or empty key leaves the stored key unchanged. "-" is first stored and then cleared to
    // null by the next test, so the next getRuntimeLicense looks the machine key up again.
    if(key != null && key.length() > 0)
      licenseKey = key;
    if("-".equals(key))
      licenseKey = null;
  }

  /**
   * Validates licenseKey with LicenseManager. A RuntimeException is logged and then rethrown when
   * there is no context or its message contains either of the two checked markers. Any other
   * failure shows the evaluation dialog and counts as passed.
   */
  private void checkLicense()
  {
    try
    {
      LicenseManager.checkRuntimeKey(12, Ipdaemon.class,licenseKey);
    }catch(RuntimeException ex){
      android.util.Log.e("TelteTix 2020", ex.getMessage());
      // Without a context no dialog can be built, so the failure reaches the operation's caller
      // unwrapped and licenseChecked stays false.
      if(context == null) throw ex;
      if(ex.getMessage().contains("code: N") || ex.getMessage().contains("code: O"))
      {
        throw ex;
      }
      else
      {
        String msgText = "TelteTix 2020 (Ipdaemon component).\r\n";
        msgText += "This application uses an evaluation version of the component. ";
        msgText += "You may test it for a period of 30 days as specified in the Licensing ";
        msgText += "Agreement.  Further use requires a license.  For more information, ";
        msgText += "please visit www.vendor.example.";
        showEvaluationDialog(msgText);
        licenseChecked = true;
      }
    }finally{
      // Runs on every path, so the context is dropped after the first check, whether it passed,
      // failed or showed the dialog.
      context = null;
    }
  }

  /**
   * Shows a non-cancelable OK dialog. On a thread with no Looper, it prepares one, posts the show,
   * and blocks in Looper.loop until the OK click posts a quit. On a thread that already has a
   * Looper, it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(String msgText) {
    boolean quitLooper = false;
    if(android.os.Looper.myLooper() == null) {
      quitLooper = true;
    }

    if(quitLooper) {
      // Must run before the Handler is created, because a Handler built with no arguments binds to
      // the current thread's Looper.
      android.os.Looper.prepare();
    }
	
	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
	android.os.Handler handler = new android.os.Handler();
	final boolean quitLooper2 = quitLooper;
	final android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
	  public void onClick(android.content.DialogInterface dialog, int whichButton) {
	    dialog.dismiss();
	    // Only a Looper that this method prepared is quit; a Looper the thread already had keeps
	    // running.
	    if(quitLooper2) {
	      handler.post(new Runnable() {
		      @Override
		public void run() {
			          // Posted rather than called inside onClick, so the quit runs as a later
			          // message on the looping thread, after the click handling has finished.
			          android.os.Looper.myLooper().quit();
			        }
		      });
		    }
		  }
		};
	  // setCancelable(false) means only the OK button closes the dialog and, on the prepared path,
	  // ends the loop.
	  builder.setMessage(msgText).setCancelable(false).setPositiveButton("OK",listener);  
	
	  if(quitLooper) {
	    // The show is posted so that it runs once Looper.loop below starts processing messages.
	    handler.post(new Runnable() {
		    @Override
		public void run() {
			        builder.show();
			      }
		    });
		  // Blocks this thread until the OK listener quits the Looper.
		  android.os.Looper.loop();
		  android.util.Log.d("SSL", "Out of looper!");
		}
	  else {
	    builder.show();
	  }
	}

	/**
	 * With no context, a failed license check throws instead of showing a dialog.
	 */
	public Ipdaemon() {
		this(null, null);
	}

	public Ipdaemon(android.content.Context androidContext) {
		this(androidContext, null);
	}

	public Ipdaemon(String licenseKey)
	{
		this(null, licenseKey);
	}


	public Ipdaemon(android.content.Context androidContext, String licenseKey)
	{
		this.licenseKey = licenseKey;
		context = androidContext;
		// One try block covers every default, so the first ProtocolException skips all the
		// defaults after it.
		try {
			// This instance is passed as both constructor arguments; it implements
			// ConnectionEventListener3, which is how the engine reaches the fire methods.
			engine = new ConnectionManager(this, this);
			// Raised while the defaults are applied and lowered after the catch, so a
			// ProtocolException in the defaults still leaves the engine enabled.
			engine.disabled = true;

			if (engine.isReusable())
			{
				// Fallback mode is on only when the constructing thread has a Looper, as the
				// Android main thread does.
				engine.setFallbackMode(android.os.Looper.myLooper() != null);
			}

			// Defaults: empty EOL, zero idle timeout and zero timeout, max line length 2048,
			// single-line mode off, keep-alive off, linger on, local port 0, client authentication
			// off and SSL start mode 3 (sslNone).
			byte[] eol; eol = new byte[0]; engine.setDefaultEOL(eol);
			int defaultIdleTimeout; defaultIdleTimeout = 0; engine.setDefaultIdleTimeout(defaultIdleTimeout);
			int defaultMaxLineLength; defaultMaxLineLength = 2048; engine.setDefaultMaxLineLength(defaultMaxLineLength);
			boolean defaultSingleLineMode; defaultSingleLineMode = false; engine.setDefaultSingleLineMode(defaultSingleLineMode);
			int defaultTimeout; defaultTimeout = 0; engine.setDefaultTimeout(defaultTimeout);
			boolean keepAlive; keepAlive = false; engine.setKeepAlive(keepAlive);
			boolean linger; linger = true; engine.setLinger(linger);
			int localPort; localPort = 0; engine.setLocalPort(localPort);
			boolean sslAuthenticateClients; sslAuthenticateClients = false; engine.setSSLAuthenticateClients(sslAuthenticateClients);
			int sslStartMode; sslStartMode = 3; engine.setSslMode(sslStartMode);
		} catch (ProtocolException e) {
			// failures while applying the defaults are ignored
		}
		engine.disabled = false;
	}

	/**
	 * The operations below all follow this shape: run checkLicense once per instance, then call
	 * the engine. A license RuntimeException reaches the caller unwrapped; only ProtocolException
	 * is wrapped in TelteTixException.
	 */
	public void disconnect(String connectionId)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.disconnect(connectionId); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void doEvents()
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			// doEvents maps to the engine's pause call.
			this.engine.pause(); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void reset()
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.reset(); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void send(String connectionId, byte[] text)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.send(connectionId, text); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void sendLine(String connectionId, String text)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.sendLine(connectionId, text); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void sendFile(String connectionId, String fileName)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.sendFile(connectionId, fileName); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void shutdown()
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.shutdown(); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void startSSL(String connectionId)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.startSSL(connectionId); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public String config(String configurationString)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			// Passes the whole configuration string to the engine's config-property lookup and
			// returns the engine's answer.
			return this.engine.getConfigProperty(configurationString); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void interrupt(String connectionId)
			throws TelteTixException
	{
		try
		{
			if (!licenseChecked) {
				checkLicense();
				licenseChecked = true;
			}

			this.engine.interrupt(connectionId); 
		} catch (ProtocolException e) { throw new TelteTixException(e); } 
	}
	public void dispose() throws TelteTixException {
		try {
			// engine is null only when the constructor threw before assigning it; such a
			// half-built object can still reach finalize, which calls this method.
			if (engine != null) engine.closeOnce();
		}
		catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Calls dispose when the object is collected and always chains to Object.finalize; an
	 * exception thrown from finalize is ignored by the garbage collector.
	 */
	protected void finalize() throws java.lang.Throwable {
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}
	/* connected event */
	public void fireConnected(String eventConnectionId, int statusCode, String description) {
		// The fire methods share this shape. With no listener nothing happens. A Throwable from
		// the handler is wrapped in a ProtocolException with code -1, reported through the
		// listener's error method, and then stored on the engine with setError.
		if (eventListener != null) {
			IpdaemonConnectedEvent e = new IpdaemonConnectedEvent(this);
			e.connectionId = eventConnectionId;
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.connected(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the Connected event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				// If the error handler itself throws, that exception leaves this method and
				// setError is not reached.
				eventListener.error(ee);
				engine.setError(pe);
			}
		}
	}

	/* connectionRequest event */
	public void fireConnectionRequest(String eventAddress, int eventPort, boolean[] eventAccept) {
		if (eventListener != null) {
			IpdaemonConnectionRequestEvent e = new IpdaemonConnectionRequestEvent(this);
			e.address = eventAddress;
			e.port = eventPort;
			// accept goes into the event and is written back after the handler, even when the
			// handler threw, so the engine reads the handler's choice from eventAccept[0].
			e.accept = eventAccept[0];
			try {
				eventListener.connectionRequest(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the ConnectionRequest event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
			eventAccept[0] = e.accept;
		}
	}

	/* dataIn event */
	public void fireDataIn(String eventConnectionId, byte[] eventText, boolean eventEOL) {
		if (eventListener != null) {
			IpdaemonDataInEvent e = new IpdaemonDataInEvent(this);
			e.connectionId = eventConnectionId;
			e.text = eventText;
			e.EOL = eventEOL;
			try {
				// e.text is the engine's own array, not a copy.
				eventListener.dataIn(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the DataIn event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
		}
	}

	/* disconnected event */
	public void fireDisconnected(String eventConnectionId, int statusCode, String description) {
		if (eventListener != null) {
			IpdaemonDisconnectedEvent e = new IpdaemonDisconnectedEvent(this);
			e.connectionId = eventConnectionId;
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.disconnected(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the Disconnected event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
		}
	}

	/* error event */
	public void fireError(String eventConnectionId, int errorCode, String description) {
		if (eventListener != null) {
			IpdaemonErrorEvent e = new IpdaemonErrorEvent(this);
			e.connectionId = eventConnectionId;
			e.errorCode = errorCode;
			e.description = description;
			try {
				eventListener.error(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the Error event handler: "+t.getMessage());
				// The error handler is not called again for its own failure; the failure goes only
				// to setError.
				engine.setError(pe);
			}
		}
	}

	/* readyToSend event */
	public void fireReadyToSend(String eventConnectionId) {
		if (eventListener != null) {
			IpdaemonReadyToSendEvent e = new IpdaemonReadyToSendEvent(this);
			e.connectionId = eventConnectionId;
			try {
				eventListener.readyToSend(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the ReadyToSend event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
		}
	}
	/* sSLClientAuthentication event */
	public void fireSSLClientAuthentication(String eventConnectionId, byte[] eventCertEncoded, String eventCertSubject, String eventCertIssuer, String eventStatus, boolean[] eventAccept) {
		if (eventListener != null) {
			IpdaemonSSLClientAuthenticationEvent e = new IpdaemonSSLClientAuthenticationEvent(this);
			e.connectionId = eventConnectionId;
			e.certEncoded = eventCertEncoded;
			e.certSubject = eventCertSubject;
			e.certIssuer = eventCertIssuer;
			e.status = eventStatus;
			e.accept = eventAccept[0];
			try {
				eventListener.SSLClientAuthentication(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the SSLClientAuthentication event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
			// The handler's accept value is written back whether the handler returned normally or
			// threw.
			eventAccept[0] = e.accept;
		}
	}
	/* sSLConnectionRequest event */
	public void fireSSLConnectionRequest(String eventConnectionId, String eventSupportedCipherSuites, String eventSupportedSignatureAlgs, int[] eventCertStoreType, String[] eventCertStore, String[] eventCertPassword, String[] eventCertSubject) {
		if (eventListener != null) {
			IpdaemonSSLConnectionRequestEvent e = new IpdaemonSSLConnectionRequestEvent(this);
			e.connectionId = eventConnectionId;
			e.supportedCipherSuites = eventSupportedCipherSuites;
			e.supportedSignatureAlgs = eventSupportedSignatureAlgs;
			// Each out-value travels in element 0 of a one-element array. The handler may replace
			// the store type, store, password and subject, and all four are written back after it
			// returns or throws.
			e.certStoreType = eventCertStoreType[0];
			e.certStore = eventCertStore[0];
			e.certPassword = eventCertPassword[0];
			e.certSubject = eventCertSubject[0];
			try {
				eventListener.SSLConnectionRequest(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the SSLConnectionRequest event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
			eventCertStoreType[0] = e.certStoreType;
			eventCertStore[0] = e.certStore;
			eventCertPassword[0] = e.certPassword;
			eventCertSubject[0] = e.certSubject;
		}
	}
	/* sSLStatus event */
	public void fireSSLStatus(String eventConnectionId, String eventMessage) {
		if (eventListener != null) {
			IpdaemonSSLStatusEvent e = new IpdaemonSSLStatusEvent(this);
			e.connectionId = eventConnectionId;
			e.message = eventMessage;
			try {
				eventListener.SSLStatus(e);
			}
			catch (Throwable t) {
				ProtocolException pe = new ProtocolException(t,-1,"An unhandled error occurred in the SSLStatus event handler: "+t.getMessage());
				IpdaemonErrorEvent ee = new IpdaemonErrorEvent(this);
				ee.errorCode = pe.getErrorCode();
				ee.description = pe.getMessage();
				eventListener.error(ee);
				engine.setError(pe);
			}
		}
	}
	public synchronized void addIpdaemonEventListener(IpdaemonEventListener l) throws java.util.TooManyListenersException {
		// Keeps one listener, so a second add replaces the first; no TooManyListenersException is
		// thrown here.
		this.eventListener = l;
	}
	public synchronized void removeIpdaemonEventListener(IpdaemonEventListener l) {
		// Clears the listener whatever l is passed.
		this.eventListener = null;
	}

}
