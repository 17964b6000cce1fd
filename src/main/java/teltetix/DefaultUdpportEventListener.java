/*
 * No-op UdpportEventListener whose callbacks are empty for subclasses to override selectively.
 */
package teltetix;

public class DefaultUdpportEventListener 
implements UdpportEventListener	{

	public void dataIn(UdpportDataInEvent e){}

	public void error(UdpportErrorEvent e){}

	public void readyToSend(UdpportReadyToSendEvent e){}

}
