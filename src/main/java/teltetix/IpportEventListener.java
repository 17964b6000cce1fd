/*
 * Callbacks for Ipport events. Ipport keeps a single implementation and calls one method per fire
 * method; error also receives ProtocolExceptions made from failures in the other callbacks.
 */
package teltetix;

import java.util.EventListener;

public interface IpportEventListener extends EventListener {

	public void connected(IpportConnectedEvent arg);

	public void connectionStatus(IpportConnectionStatusEvent arg);

	public void dataIn(IpportDataInEvent arg);

	public void disconnected(IpportDisconnectedEvent arg);

	public void error(IpportErrorEvent arg);

	public void readyToSend(IpportReadyToSendEvent arg);

	public void SSLServerAuthentication(IpportSSLServerAuthenticationEvent arg);

	public void SSLStatus(IpportSSLStatusEvent arg);

}
