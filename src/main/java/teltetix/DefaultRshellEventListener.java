/*
 * No-op RshellEventListener, stdout and stderr callbacks included; subclasses override only the
 * methods they need.
 */
package teltetix;

public class DefaultRshellEventListener 
implements RshellEventListener	{

	public void connected(RshellConnectedEvent e){}

	public void connectionStatus(RshellConnectionStatusEvent e){}

	public void disconnected(RshellDisconnectedEvent e){}

	public void error(RshellErrorEvent e){}

	public void stderr(RshellStderrEvent e){}

	public void stdout(RshellStdoutEvent e){}

}
