/*
 * No-op NetclockEventListener whose single error callback is empty until a subclass overrides it.
 */
package teltetix;

public class DefaultNetclockEventListener 
implements NetclockEventListener	{

	public void error(NetclockErrorEvent e){}

}
