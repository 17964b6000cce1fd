package teltetix;

import QuabeTix.DnsClient;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;
import QuabeTix.SecureEventListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * The Dns class represents an easy-to-use Domain Name Server client
 */
public class Dns implements SecureEventListener, Serializable {

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}


	/**
	 * Chooses the UDP protocol to query the DNS server.
	 */
	public static final int ptUDP = 0;
	/**
	 * Chooses the TCP protocol to query the DNS server.
	 */
	public static final int ptTCP = 1;
	/**
	 * Chooses the TLS protocol to query the DNS server.
	 */
	public static final int ptTLS = 2;
	/**
	 * Chooses the HTTPS protocol to query the DNS server.
	 */
	public static final int ptHTTPS = 3;

	/**
	 * Queries address records.
	 */
	public static final int qtAddress = 1;
	/**
	 * Queries name server records.
	 */
	public static final int qtNS = 2;
	/**
	 * Queries mail destination records (obsolete-use qtMX instead).
	 */
	public static final int qtMD = 3;
	/**
	 * Queries mail forwarder records (obsolete-use qtMX instead).
	 */
	public static final int qtMF = 4;
	/**
	 * Queries canonical name records.
	 */
	public static final int qtCName = 5;
	/**
	 * Queries start of a zone of authority records.
	 */
	public static final int qtSOA = 6;
	/**
	 * Queries mailbox records.
	 */
	public static final int qtMailBox = 7;
	/**
	 * Queries mail group records.
	 */
	public static final int qtMailGroup = 8;
	/**
	 * Queries mail rename records.
	 */
	public static final int qtMR = 9;
	/**
	 * Queries null records.
	 */
	public static final int qtNULL = 10;
	/**
	 * Queries well-known-service records.
	 */
	public static final int qtWKS = 11;
	/**
	 * Queries pointer records.
	 */
	public static final int qtPointer = 12;
	/**
	 * Queries host information records.
	 */
	public static final int qtHostInfo = 13;
	/**
	 * Queries mailbox information records.
	 */
	public static final int qtMailInfo = 14;
	/**
	 * Queries mail exchange records.
	 */
	public static final int qtMX = 15;
	/**
	 * Queries text strings records.
	 */
	public static final int qtText = 16;
	/**
	 * Queries responsible person records.
	 */
	public static final int qtRP = 17;
	/**
	 * Queries AFS database location records.
	 */
	public static final int qtAFSDB = 18;
	/**
	 * Queries x25 address records.
	 */
	public static final int qtX25 = 19;
	/**
	 * Queries ISDN address records.
	 */
	public static final int qtISDN = 20;
	/**
	 * Queries route-through records.
	 */
	public static final int qtRT = 21;
	/**
	 * Queries IPv6 address records.
	 */
	public static final int qtAAAA = 28;
	/**
	 * Queries Service Location records.
	 */
	public static final int qtSRV = 33;
	/**
	 * Queries Naming Authority Pointer records.
	 */
	public static final int qtNAPTR = 35;
	/**
	 * Queries Certificate records.
	 */
	public static final int qtCERT = 37;
	/**
	 * Allows for classic IP-based reverse lookups.
	 */
	public static final int qtRevLookup = 100;

	/**
	 * Refers to the current answer section.
	 */
	public static final int rsAnswerSection = 0;
	/**
	 * Contains records directed to specific name servers.
	 */
	public static final int rsNameServerSection = 1;
	/**
	 * Contains records providing additional information about the answer.
	 */
	public static final int rsAdditionalRecordsSection = 2;


	// 'transient' modifier hints JVM not to serialize this field as part of this object.
	private transient String transientText = null;
	// The component core.
	private DnsClient core = null; 
	private transient DnsEventListener listener = null; // 'transient' modifier hints JVM not to serialize this field as part of this object.

	/**
	 * Null or empty means no runtime key was given; getRuntimeLicense then falls back to a machine
	 * key.
	 */
	private String runtimeLicense = null;
	/**
	 * Set once the license check has run, so later public calls skip it.
	 */
	private boolean evaluationShown = false;
	
	/**
	 * Checks the runtime key. With no Context, or when the message contains "code: N" or "code:
	 * O", the failure is rethrown. Otherwise it shows the evaluation dialog and returns normally.
	 */
	private void validateLicense() {
		try {
			LicenseManager.checkRuntimeKey(58, Dns.class, runtimeLicense);
		} catch (RuntimeException e) {
			
			Log.e("TelteTix 2020", e.getMessage());
			// Without a Context no dialog can be built, so the error reaches the caller.
			if (context == null)
				throw(e);
			
			if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O"))
				throw e;
			
			
			String str = "TelteTix 2020 (Dns component).\r\n";
			str += "This application uses an evaluation version of the component. ";
			str += "You may test it for a period of 30 days as specified in the Licensing ";
			str += "Agreement.  Further use requires a license.  For more information, ";
			str += "please visit www.vendor.example.";
			showEvalDialog(str);
			evaluationShown = true;
			return;
		}
		finally {
			// Runs on every path, so the Context is used at most once and the instance does not
			// keep holding it.
			context = null;
		}
	}
	
	/**
	 * Shows the message in a non-cancelable dialog. On a thread with no Looper, it prepares one
	 * and blocks in Looper.loop until OK is pressed.
	 */
	private void showEvalDialog(final String str) {
		/*Create blank looper*/
		boolean prepared = (Looper.myLooper() == null);
		// A Handler and a dialog both need a Looper on the current thread.
		if (prepared)
			Looper.prepare();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
		final Handler handler = new Handler();

        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				/*Kill looper*/
				if (prepared) {
					handler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
				}
            }

        };
        
      	builder.setMessage(str).setCancelable(false)
				.setPositiveButton("OK", listener);
		
		// Showing the dialog is posted so it runs inside the loop started below. Looper.loop
		// returns only after the OK handler quits it.
		if (prepared) {
			handler.post(new Runnable() {
				public void run() {
		        	builder.show();
				}
			});
	  		Looper.loop();
	  		Log.d("SSL", "Out of looper!");
		}
		else {
			builder.show();
		}
    }
	
	/*This will be used to create dialog if no licence found*/
	private Context context;
	/**
	 * Creates an instance of Dns.
	 */
	public Dns(Context context, String rtkey) {

		// The core flag is raised while defaults are set and cleared afterwards, even when a
		// setter throws.
		super();
		runtimeLicense = rtkey;
		this.context = context;
		
		// Build the core
		try {
			// This object serves as the core's owner and as its event sink; the core calls back
			// into the fire methods below.
			core = new DnsClient(this, (SecureEventListener) this);
			
			core.disabled = true;
			if (core.isReusable()) {
				// The core uses a Looper only when the constructing thread already has one.
				core.setFallbackMode((Looper.myLooper() != null));
			}
			
             
			// Defaults are UDP with a 60-second timeout.
			core.setTransport(ptUDP);
             
			core.setTimeout(60);
		} catch (ProtocolException pex) {
			/* Swallowed Intentionaly */
		}
		core.disabled = false;
	}
	
	public Dns() {
		this(null, null);
	}
	
	public Dns(Context context) {
		this(context, null);
	}
	
	public Dns (String rtkey) {
		this(null, rtkey);
	}

	/**
	 * The port of the DNS server.
	 * 
	 * This property indicates the port on the server for DNS Queries. Port 53
	 * is the assigned port for DNS servers. Change this property only if the
	 * chosen server supports connection through a nonstandard port.
	 */
	public int getDNSPort() {
		return core.getDNSPort();
	}

	/**
	 * The port of the DNS server.
	 * 
	 * This property indicates the port on the server for DNS Queries. Port 53
	 * is the assigned port for DNS servers. Change this property only if the
	 * chosen server supports connection through a nonstandard port.
	 */
	public void setDNSPort(int newDNSPort) throws TelteTixException {
		try {
			core.setDNSPort(newDNSPort);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * The DNS server name or address.
	 * 
	 * This property contains the name or network address of the DNS server
	 * against which you are performing a query.
	 */
	public String getDNSServer() {
		return core.getServer();
	}

	/**
	 * The DNS server name or address.
	 * 
	 * This property contains the name or network address of the DNS server
	 * against which you are performing a query.
	 */
	public void setDNSServer(String newDNSServer) throws TelteTixException {
		try {
			core.setServer(newDNSServer);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * True if the component is idle.
	 */
	public boolean isIdle() {
		return core.isIdle();
	}

	/**
	 * The local host name or IP address.
	 * 
	 * This property applies only if there is more than one network interface on
	 * the local host machine. LocalHost allows you to select the interface
	 * used.
	 */
	public String getLocalHost() {
		return core.getLocalHost();
	}

	/**
	 * The local host name or IP address.
	 * 
	 * This property applies only if there is more than one network interface on
	 * the local host machine. LocalHost allows you to select the interface
	 * used.
	 */
	public void setLocalHost(String newLocalHost) throws TelteTixException {
		try {
			core.setLocalHost(newLocalHost);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * The protocol used to query the DNS server.
	 */
	public int getProtocol() {
		return core.getTransport();
	}

	/**
	 * The protocol used to query the DNS server.
	 */
	public void setProtocol(int newProtocol) throws TelteTixException {
		try {
			core.setTransport(newProtocol);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * The type of record queried for.
	 * 
	 * This property dictates what type of records are to be queried for.
	 */
	public int getQueryType() {
		return core.getQueryType();
	}

	/**
	 * The type of record queried for.
	 * 
	 * This property dictates what type of records are to be queried for.
	 */
	public void setQueryType(int newQueryType) throws TelteTixException {
		try {
			core.setQueryType(newQueryType);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}
	
	/**
	 * The record(s) returned from the server.
	 * 
	 * The records that are received from the DNS server are parsed and stored
	 * in this collection.
	 */
	public DNSRecordList getRecords() {
		// A fresh read-only list on every call, so edits through it throw instead of changing the
		// core's records.
		return new DNSRecordList(core.getRecords(), true);
	}

	/**
	 * Selects what section to query records from.
	 * 
	 * This property indicates which section (out of the 3 available) to return
	 * in the case that there are multipe sections in the server response.
	 */
	public int getRecordSource() {
		return core.getRecordSection();
	}

	/**
	 * Selects what section to query records from.
	 * 
	 * This property indicates which section (out of the 3 available) to return
	 * in the case that there are multipe sections in the server response.
	 */
	public void setRecordSource(int newRecordSource) throws TelteTixException {
		try {
			core.setRecordSection(newRecordSource);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Toggles whether or not the query is recursive.
	 * 
	 * This property sets whether or not the query is recursive.
	 */
	public boolean isRecursive() {
		return core.getRecursionDesired();
	}

	/**
	 * Toggles whether or not the query is recursive.
	 * 
	 * This property sets whether or not the query is recursive.
	 */
	public void setRecursive(boolean newRecursive) throws TelteTixException {
		try {
			core.setRecursionDesired(newRecursive);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * DNS transaction ID.
	 * 
	 * This property holds the ID of a DNS transaction. The value is returned in
	 * the Response event.
	 */
	public int getRequestId() {
		return core.getRequestId();
	}

	/**
	 * DNS transaction ID.
	 * 
	 * This property holds the ID of a DNS transaction. The value is returned in
	 * the Response event.
	 */
	public void setRequestId(int newRequestId) throws TelteTixException {
		try {
			core.setRequestId(newRequestId);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Textual information relayed by the server.
	 * 
	 * This property denotes the status of an operation.
	 */
	public String getStatus() {
		return core.getStatus();
	}

	/**
	 * Numeric code describing the status of a DNS transaction.
	 * 
	 * StatusCode holds the numerical status of a DNS request. A status code of
	 * 0 indicates successful completion of a query.
	 */
	public int getStatusCode() {
		return core.getStatusCode();
	}

	/**
	 * A timeout for the component.
	 * 
	 * This property indicates the timeout value in seconds.
	 */
	public int getTimeout() {
		return core.getTimeout();
	}

	/**
	 * A timeout for the component.
	 * 
	 * This property indicates the timeout value in seconds.
	 */
	public void setTimeout(int newTimeout) throws TelteTixException {
		try {
			core.setTimeout(newTimeout);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/* Runtime License Property */

	/**
	 * A design-time license or a runtime license.  
	 * 
	 * This property should be set only if a runtime license is required.
	 */

	public String getRuntimeLicense() {
		
		// Null or empty falls back to a machine key. Any failure there is ignored and leaves the
		// value as it was.
		if(runtimeLicense == null || runtimeLicense.length() <= 0) {
			try {
				runtimeLicense = LicenseManager.checkMachineKey(58, Dns.class, new int[1]);
			} catch (Exception ex) { }
		}
		
		// Callers get "" rather than null when no key is found.
		if(runtimeLicense == null)
			return "";
		
		return runtimeLicense;
	
	}

	public void setRuntimeLicense(java.lang.String runtimeLicense) {
	
		// Null or empty input is ignored and keeps the current key. Only "-" clears it.
		if(runtimeLicense != null && runtimeLicense.length() > 0)
			this.runtimeLicense = runtimeLicense;
		
		if("-".equals(runtimeLicense)) {
			this.runtimeLicense = null;
		}
	}
	

	public void setAbout(java.lang.String about) {
		// The about text is read-only.
	}

	/**
	 * Sets or queries a configuration parameter for the component.
	 * 
	 * config returns the current value of the configuration parameter
	 * specified in parameter as a String.
	 */
	public String config(String parameter) throws TelteTixException {
		try {
			// The license check runs before the first real operation. If it throws, the flag stays
			// false and the next call checks again.
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			return core.getConfigProperty(parameter);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Processes events from the internet.
	 * 
	 * This method processes events from the internet during a call from this
	 * component to a server.
	 */
	public void doEvents() throws TelteTixException {
		try {
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			core.pause();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Returns the specified field from the current record.
	 * 
	 * This method retrieves fields from a record within the RecordSource. The
	 * fields are broken out of the record and all of the information of that
	 * field is stored in another string and returned.
	 */
	public String getFieldValue(int recordIndex, String fieldName)
			throws TelteTixException {
		try {
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			return core.getRecordValue(recordIndex, fieldName);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Interrupt the current method.
	 * 
	 * If there is a method in progress when this method is called, then the
	 * method will terminate "normally" i.e. the method will return.
	 */
	public void interrupt() throws TelteTixException {
		try {
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			core.interrupt();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Queries the specified Internet server.
	 * 
	 * This method queries the chosen server. The type of information returned
	 * depends on the properties specified prior to the query.
	 */
	public void query(String host) throws TelteTixException {
		try {
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			core.queryName(host);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Resets the component.
	 * 
	 * This method resets the component to its original state.
	 */
	public void reset() throws TelteTixException {
		try {
			if (!evaluationShown) {
				validateLicense();
				evaluationShown = true;
			}
			
			core.dispose();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Cleans up the class.
	 * 
	 * This method cleans up the class.
	 */
	public void dispose() throws TelteTixException {
		// Safe to call more than once; it also guards against a core that was never built.
		try {
			if (core != null)
				core.closeOnce();
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}

	/**
	 * Releases the core if the owner never called dispose.
	 */
	protected void finalize() throws Throwable {
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}

	/**
	 * An exception thrown by the error handler goes only to the core, so error handling never
	 * calls itself again.
	 */
	public void fireError(int errorCode, String description) {
		if (listener != null) {
			DnsErrorEvent e = new DnsErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;
			try {
				listener.error(e);
			} catch (Throwable t) {
				// Throw 'up' to core if an exception occurs in the error handler						
				ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage()); 
				core.setError(ex);
			}
		}
	}

					

	/**
	 * 
	 * This event is fired when the server resolves the query with a response.

	 */
	public void fireResponse(int requestId, String host, int statusCode,
				String description, boolean authoritative) {
		if (listener != null) {
			DnsResponseEvent e = new DnsResponseEvent(this);
			e.requestId = requestId;
			e.domain = host;
			e.statusCode = statusCode;
			e.description = description;
			e.authoritative = authoritative;
			try {
				listener.response(e);
			} catch (Throwable t) {
				// Throw 'up' to core if an exception occurs in the response handler						
				ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the Response event handler: " + t.getMessage());
				DnsErrorEvent e2 = new DnsErrorEvent(this);
				e2.errorCode = ex.getErrorCode();
				e2.description = ex.getMessage();
				listener.error(e2);
				core.setError(ex);				
			}
		}
	}

	/**
	 * accept is an in/out flag of length 1. Its first element seeds the event, and the handler's
	 * choice is written back even if the handler threw.
	 */
	public void fireSSLServerAuthentication(String remoteAddress, int remotePort, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (listener != null) {
			DnsSSLServerAuthenticationEvent e = new DnsSSLServerAuthenticationEvent(this);
			e.remoteAddress = remoteAddress;
			e.remotePort = remotePort;
			e.certEncoded = certEncoded;
			e.certSubject = certSubject;
			e.certIssuer = certIssuer;
			e.status = status;
			e.accept = accept[0];

			try {
				listener.SSLServerAuthentication(e);
			} catch (Throwable t) {
				// Throw 'up' to core if an exception occurs in the event handler.
				ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
				DnsErrorEvent e2 = new DnsErrorEvent(this);
				e2.errorCode = ex.getErrorCode();
				e2.description = ex.getMessage();
				listener.error(e2);
				core.setError(ex);				
			}
			
			accept[0] = e.accept;
		}
	}
	
	/**
	 * Same error handling as fireResponse: a handler exception goes to the error event and then to
	 * the core.
	 */
	public void fireSSLStatus(String remoteAddress, int remotePort, String message) {
		if (listener != null) {
			DnsSSLStatusEvent e = new DnsSSLStatusEvent(this);
			e.remoteAddress = remoteAddress;
			e.remotePort = remotePort;
			e.message = message;

			try {
				listener.SSLStatus(e);
			} catch (Throwable t) {
				// Throw 'up' to core if an exception occurs in the event handler.
				ProtocolException ex = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
				DnsErrorEvent e2 = new DnsErrorEvent(this);
				e2.errorCode = ex.getErrorCode();
				e2.description = ex.getMessage();
				listener.error(e2);
				core.setError(ex);				
			}
		}
	}

	/**
	 * Allow user access to the core events for this class.
	 */
	public synchronized void addDnsEventListener(DnsEventListener l) throws TooManyListenersException
		{this.listener = l;}
	/**
	 * Clears the listener whatever argument is passed.
	 */
	public synchronized void removeDnsEventListener(DnsEventListener l) 
		{this.listener = null;}
}
