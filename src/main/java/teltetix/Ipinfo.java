/*
 * Wraps a HostLookup engine to expose network adapter details, DNS and DHCP operations, and host
 * name and address lookups, turning each engine ProtocolException into a TelteTixException.
 * Getters pass straight through to the engine, while the host setters start engine requests
 * instead of storing a value. Action methods run a one-time runtime license check before their
 * engine call, tracked by licenseChecked and able to show a blocking evaluation dialog when a
 * Context was given. The fire methods turn raw values into event objects for the single registered
 * IpinfoEventListener, and report handler exceptions back through error events and the engine's
 * stored error.
 */
package teltetix;

import QuabeTix.HostLookup;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.ErrorAndCompleteListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Instances are Serializable, but the listener field is transient, so a deserialized copy fires no
 * events until a listener is added again.
 */
public class Ipinfo implements ErrorAndCompleteListener, Serializable {
	/**
	 * Stays false until an action method's license check returns normally; if the check throws, it
	 * stays false and the next action method checks again.
	 */
	private boolean licenseChecked;
	private transient String transientText = null;
	private HostLookup engine = null;
	/**
	 * Needed only to show the evaluation dialog; checkRuntimeLicense clears it in its finally
	 * block, so only the first check can show a dialog.
	 */
	private Context context;

	//internal reference to eventListener if one was registered
	private transient IpinfoEventListener eventListener = null;
	/**
	 * Null means no key yet; getRuntimeLicense fills it lazily and setRuntimeLicense can reset it.
	 */
	private String runtimeLicense = null;

	public String getAbout() { return AboutPropertyEditor.getAboutText(); }
	/**
	 * Discards its argument; the About text always comes from AboutPropertyEditor.
	 */
	public void setAbout(String text) { /* ignored */ }
	//constructors

	
	public Ipinfo(Context context, String runtimeLicense) {
		licenseChecked = false;
		this.runtimeLicense = runtimeLicense;
		this.context = context;
		try {
			engine = new HostLookup(this, this);
			// The constructing flag is raised only around the initial setters so the engine can
			// tell set-up calls from user calls; it is cleared after the try even when a
			// ProtocolException was swallowed.
			engine.disabled = true;
			// Fallback mode is set only for reusable engines, and is true when the constructing
			// thread has a Looper, such as the Android main thread.
			if (engine.isReusable())
				 engine.setFallbackMode(Looper.myLooper() != null);
			// Starts on the first adapter with an empty request queue, the same state
			// setAdapterIndex(0) and setPendingRequests(0) would give.
			engine.setAdapterIndex(0);
			engine.trimQueue(0);
		} catch (ProtocolException e) {
			// do nothing
		}
		// Cleared outside the try so that later setter calls are treated as user calls even after
		// a swallowed set-up error.
		engine.disabled = false;
	}	

	public Ipinfo( ) {
		// With neither a context nor a key, a failed license check always rethrows, and the key is
		// looked up lazily.
		this(null, null);
	}

	public Ipinfo( Context context ) {
		// A context lets a failed license check show a dialog instead of throwing, unless the
		// failure carries one of the two rethrown codes.
		this(context, null);
	}
	
	public Ipinfo( String runtimeLicense ) {
		// Without a context, any license failure is rethrown to the caller.
		this(null, runtimeLicense);
	}

	public String getAdapterBroadcastAddress() {
                return engine.getAdapterBroadcastAddress();
        }
        public int getAdapterCount() {
                return engine.getAdapterCount();
        }
        public String getAdapterDescription() {
                return engine.getAdapterDescription();
        }
        public int getAdapterDeviceIndex() {
                return engine.getAdapterDeviceIndex();
        }
        public boolean isAdapterDHCPEnabled() {
                return engine.isDhcpEnabled();
        }
        public String getAdapterDHCPServer() {
                return engine.getDhcpServer();
        }
        public String getAdapterGateway() {
                return engine.getGateway();
        }
        public int getAdapterIndex() {
                return engine.getAdapterIndex();
        }
        /**
         * Every throwing wrapper in this class uses the same pattern: the engine's
         * ProtocolException becomes the cause of a TelteTixException.
         */
        public void setAdapterIndex(int adapterIndex) throws TelteTixException {
		try {
			engine.setAdapterIndex(adapterIndex);
		} catch (ProtocolException kse) {
			throw new TelteTixException(kse);
		}
        }
        public String getAdapterIPAddress() {
                return engine.getIpAddress();
        }
        public String getAdapterLeaseExpires() {
                return engine.getAdapterLeaseExpires();
        }
        public String getAdapterLeaseObtained() {
                return engine.getLeaseStart();
        }
        public String getAdapterName() {
                return engine.getAdapterName();
        }
        public String getAdapterOtherIPAddresses() {
                return engine.getAdapterOtherIpAddresses();
        }
        public String getAdapterPhysicalAddress() {
                return engine.getAdapterPhysicalAddress();
        }
        public String getAdapterPrimaryWINSServer() {
                return engine.getAdapterPrimaryWinsServer();
        }
        public String getAdapterSecondaryWINSServer() {
                return engine.getAdapterSecondaryWinsServer();
        }
        public String getAdapterStatus() {
                return engine.getAdapterStatus();
        }
        public String getAdapterSubnetMask() {
                return engine.getSubnetMask();
        }
        public String getAdapterType() {
                return engine.getAdapterType();
        }
        public boolean isAdapterUsesWINS() {
                return engine.isWinsEnabled();
        }
        public boolean isARPProxy() {
                return engine.isArpProxy();
        }
        public String getDHCPScope() {
                return engine.getDhcpScope();
        }
        public boolean isDNSEnabled() {
                return engine.isDnsEnabled();
        }
        public String getDNSServer() {
                return engine.getDnsServer();
        }
        public String getDomainName() {
                return engine.getDomainName();
        }
        public String getHostAddress() {
                return engine.getAddress();
        }
        /**
         * Setting an address starts a host-name request on the engine rather than storing the
         * value, so the name and address setters are crossed.
         */
        public void setHostAddress(String hostAddress) throws TelteTixException {
		try {
			engine.startHostNameRequest(hostAddress);
		} catch (ProtocolException kse) {
			throw new TelteTixException(kse);
		}
        }
        public String getHostAliases() {
                return engine.getHostAliases();
        }
        public String getHostName() {
                return engine.getHostName();
        }
        /**
         * Setting a name starts an address request on the engine; nothing is stored here.
         */
        public void setHostName(String hostName) throws TelteTixException {
		try {
			engine.startAddressRequest(hostName);
		} catch (ProtocolException kse) {
			throw new TelteTixException(kse);
		}
        }
        public String getLocalHost() {
                return engine.getLocalHostName();
        }
        public String getNodeType() {
                return engine.getNodeType();
        }
        public String getOtherAddresses() {
                return engine.getAllAddresses();
        }
        public String getOtherDNSServers() {
                return engine.getOtherDnsServers();
        }
        public int getPendingRequests() {
                // Reports the engine's current queue size, not a separate counter.
                return engine.getQueueSize();
        }
        public void setPendingRequests(int pendingRequests) throws TelteTixException {
		try {
			// Passes the requested size to trimQueue, which is also how the constructor empties
			// the queue with zero.
			engine.trimQueue(pendingRequests);
		} catch (ProtocolException kse) {
			throw new TelteTixException(kse);
		}
        }
        public int getRequestId() {
                // The id is read from the engine's request count.
                return engine.getRequestCount();
        }
        public boolean isRoutingEnabled() {
                return engine.isRoutingEnabled();
        }

	public String getRuntimeLicense() {
		// A stored non-empty key wins, so LicenseManager is consulted only while no key is held.
		if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
		try { 
			int[] aux = new int[1];
			// The looked-up key is cached, so later calls skip the lookup; any exception is
			// ignored and leaves the field unchanged.
			runtimeLicense = QuabeTix.LicenseManager.checkMachineKey(15, Ipinfo.class, aux);
		} catch (Exception e) { /* do nothing */ } 
		// Callers get an empty string rather than null when no key was found.
		if (runtimeLicense == null) return "";
		return runtimeLicense;
	}
	public void setRuntimeLicense(String runtimeLicense) { 
		// Null or empty values leave the stored key as it is; a non-empty value replaces it.
		if (runtimeLicense != null && runtimeLicense.length() > 0) 
			this.runtimeLicense = runtimeLicense; 
		// The special value "-" is first stored and then cleared to null, so the next
		// getRuntimeLicense performs a fresh lookup.
		if (runtimeLicense.equals("-")) this.runtimeLicense = null; 
	}

	private void checkRuntimeLicense() {
		try {
			// Throws a RuntimeException when the stored key does not pass; returning normally
			// means the check passed.
			LicenseManager.checkRuntimeKey(15, Ipinfo.class, runtimeLicense);
		} catch (RuntimeException e) {
			Log.e("TelteTix 2020", e.getMessage());
			// Without a context no dialog can be built, so the failure goes straight to the
			// caller.
			if (context == null) throw e;
			// Failures whose message contains either of these two codes are rethrown even when a
			// context is available.
			if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) throw e;
			String msg = "TelteTix 2020 (Ipinfo component).\r\n";
			msg += "This application uses an evaluation version of the component. ";
			msg += "You may test it for a period of 30 days as specified in the Licensing ";
			msg += "Agreement.  Further use requires a license.  For more information, ";
			msg += "please visit www.vendor.example.";
			showMessageDialog(msg);
			// After the dialog is dismissed, the object counts as checked and callers continue to
			// the engine call.
			licenseChecked = true;
		} finally {
			context = null;
		}
	}
	/**
	 * Shows the message on the calling thread and, on a thread without a Looper, blocks until OK
	 * is pressed.
	 */
	private void showMessageDialog(String msg) {
		boolean lastLoop = false;
		if ( Looper.myLooper( ) == null ) {
			lastLoop = true;	
		}
		if ( lastLoop ) {
			// Looper.prepare must come before new Handler(), which needs a Looper on the current
			// thread.
			Looper.prepare();
		}
		// The context is non-null here because checkRuntimeLicense rethrows when it is null.
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		final Handler handler = new Handler();
		// A final copy is needed so the anonymous click listener can read the flag.
		final boolean quitLooper = lastLoop;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener( ) {
			public void onClick( DialogInterface dialog, int id ) {
				dialog.dismiss();
				if ( quitLooper ) {
					handler.post( new Runnable() {
						public void run() {
							// Ends the loop() call below, which lets showMessageDialog return to
							// the license check.
							Looper.myLooper().quit();
						}
					});
				}
			}
		};
		builder.setMessage( msg ).setCancelable( false )
		.setPositiveButton( "OK", listener );
		if ( lastLoop ) {
			// Posted so that show() runs only after loop() has started processing this thread's
			// queue.
			handler.post( new Runnable() {
				public void run() {
					builder.show( );
				}
			});
			// Blocks this thread until the OK handler quits the looper; with setCancelable(false)
			// only the button can end it.
			Looper.loop();
			Log.d( "SSL", "Out of looper!" );
		} else {
			builder.show( );
		}
	}

	//methods

        public String config(String configurationString) throws TelteTixException {
		// Each action method repeats this pattern: a license check on first use, then the engine
		// call, with ProtocolException wrapped.
		try { 
			if (!licenseChecked) { 
				// A RuntimeException from the check is not caught here and propagates to the
				// caller unwrapped.
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Returns the engine's value for the given configuration string.
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void DHCPRelease() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Asks the engine to release the adapter's DHCP lease.
			engine.dhcpRelease();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void DHCPRenew() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Asks the engine to renew the adapter's DHCP lease.
			engine.dhcpRenew();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public String displayDNSCache() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Returns the engine's text listing of the DNS cache.
			return engine.displayDns();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void doEvents() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Delegates to the engine's pause call.
			engine.pause();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public boolean flushDNSCache() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Returns the engine's result for the cache flush.
			return engine.flushDns();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public String getMAC(String destination) throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Returns the engine's MAC address for the given destination.
			return engine.getMacAddress(destination);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void reset() throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Clears the engine's request queue rather than resetting this object's fields.
			engine.clearQueue();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public String resolveAddress(String address) throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Maps an address to a name through the engine and returns it directly, unlike
			// setHostAddress.
			return engine.resolveHostName(address);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public String resolveName(String hostName) throws TelteTixException {
		try { 
			if (!licenseChecked) { 
				checkRuntimeLicense(); 
				licenseChecked = true; 
			} 
			// Maps a name to an address through the engine and returns it directly, unlike
			// setHostName.
			return engine.resolveAddress(hostName);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void dispose() throws TelteTixException{
		try {
        // Skips closing when there is no engine.
        if (engine != null){
					engine.closeOnce();
        }
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	protected void finalize() throws Throwable { 
		try {
			dispose();
		} finally {
			// Runs even when dispose throws, so the superclass finalizer still gets its turn.
			super.finalize();
		}
	}

	//======================begin firing events======================//

  public void fireDNSCacheEntry(String recordName, int recordType,
  int timeToLive, int dataLength, String section, String recordValue,
  String recordInfo) {

		// only fire if the event has been registered
		if (eventListener != null) {

			IpinfoDNSCacheEntryEvent e = new IpinfoDNSCacheEntryEvent(this);

			e.recordName = recordName;
			e.recordType = recordType;
			e.timeToLive = timeToLive;
			e.dataLength = dataLength;
			e.section = section;
			e.recordValue = recordValue;
			e.recordInfo = recordInfo;

                        try {
				eventListener.DNSCacheEntry(e);
			} catch ( Throwable ex ) {
				// A handler exception becomes a ProtocolException with code -1, reported to the
				// same listener's error handler and stored on the engine; an exception thrown by
				// that error handler is not caught here.
				ProtocolException kse = new ProtocolException(ex, -1, "An unhandled error occurred in the DNSCacheEntry event handler: " + ex.getMessage() );
				IpinfoErrorEvent ee = new IpinfoErrorEvent(this); 
				ee.errorCode = kse.getErrorCode();
				ee.description = kse.getMessage();
				eventListener.error(ee);
				engine.setError( kse );
			}
		}
  }

	public void fireError(int errorCode, String description) {

		// only fire if the event has been registered
		if (eventListener != null) {
			IpinfoErrorEvent e = new IpinfoErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;

			try {
				eventListener.error(e);
			} catch ( Throwable ex ) {
				ProtocolException kse = new ProtocolException(ex, -1, "An unhandled error occurred in the Error event handler: " + ex.getMessage() );
				// A failing error handler is not called again with its own failure; the error is
				// only stored on the engine.
				engine.setError(kse);
			}
		}
	}

	public void fireRequestComplete(int requestId, int statusCode, String
	description) {

		// only fire if the event has been registered
		if (eventListener != null) {

			IpinfoRequestCompleteEvent e = new IpinfoRequestCompleteEvent(this);

			e.requestId = requestId;
			e.statusCode = statusCode;
			e.description = description;

                        try {
				eventListener.requestComplete(e);
			} catch ( Throwable ex ) {
				// Handled like a DNSCacheEntry handler failure: error event first, then the
				// engine's stored error.
				ProtocolException kse = new ProtocolException(ex, -1, "An unhandled error occurred in the RequestComplete event handler: " + ex.getMessage() );
				IpinfoErrorEvent ee = new IpinfoErrorEvent(this); 
				ee.errorCode = kse.getErrorCode();
				ee.description = kse.getMessage();
				eventListener.error(ee);
				engine.setError( kse );
			}
		}
  }


// ========================= BEGIN ADD EVENT HANDLER CODE =========================

	public synchronized void addIpinfoEventListener(IpinfoEventListener l)
	throws TooManyListenersException {
		// A new listener replaces the current one rather than being added alongside it.
		eventListener = l;
	}
	

	public synchronized void removeIpinfoEventListener(IpinfoEventListener l) {
		// Clears the registered listener regardless of which listener is passed.
		eventListener = null;
	}



// ========================== END ADD EVENT HANDLER CODE ==========================



}
