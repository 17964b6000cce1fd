/*
 * Each SnppEventListener callback does nothing here, so a subclass overrides only the events it
 * handles.
 */
package teltetix;

public class DefaultSnppEventListener 
implements SnppEventListener	{

	public void PITrail(SnppPITrailEvent e){}

	public void SSLServerAuthentication(SnppSSLServerAuthenticationEvent e){}

	public void SSLStatus(SnppSSLStatusEvent e){}

	public void connectionStatus(SnppConnectionStatusEvent e){}

	public void error(SnppErrorEvent e){}

}
