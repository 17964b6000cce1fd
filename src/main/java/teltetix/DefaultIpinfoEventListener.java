/*
 * Implements every IpinfoEventListener callback as a no-op, so a subclass overrides only the
 * events it needs.
 */
package teltetix;

public class DefaultIpinfoEventListener 
implements IpinfoEventListener	{

	public void DNSCacheEntry(IpinfoDNSCacheEntryEvent e){}

	public void error(IpinfoErrorEvent e){}

	public void requestComplete(IpinfoRequestCompleteEvent e){}

}
