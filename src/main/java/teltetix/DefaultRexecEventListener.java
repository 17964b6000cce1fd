/*
 * No-op RexecEventListener, stdout and stderr callbacks included; subclasses override only the
 * methods they need.
 */
package teltetix;

public class DefaultRexecEventListener 
implements RexecEventListener	{

	public void connected(RexecConnectedEvent e){}

	public void connectionStatus(RexecConnectionStatusEvent e){}

	public void disconnected(RexecDisconnectedEvent e){}

	public void error(RexecErrorEvent e){}

	public void stderr(RexecStderrEvent e){}

	public void stdout(RexecStdoutEvent e){}

}
