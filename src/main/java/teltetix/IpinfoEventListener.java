package teltetix;

import java.util.EventListener;

/**
 * EventListener interface for TelteTix 2020 (Ipinfo component).
 */

public interface IpinfoEventListener extends EventListener {
	// Event handler interfaces
        void DNSCacheEntry(IpinfoDNSCacheEntryEvent e);
	/**
	 * Also called when a DNSCacheEntry or requestComplete handler throws.
	 */
	void error(IpinfoErrorEvent e);
	void requestComplete(IpinfoRequestCompleteEvent e);
}
