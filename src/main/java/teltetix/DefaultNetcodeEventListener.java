/*
 * No-op NetcodeEventListener: each callback is empty, so subclasses override only what they need.
 */
package teltetix;

public class DefaultNetcodeEventListener 
implements NetcodeEventListener	{

	public void error(NetcodeErrorEvent e){}

	public void progress(NetcodeProgressEvent e){}

}
