package teltetix;

import java.util.EventListener;

/**
 * Only one listener is registered at a time. An exception thrown by any method other than error is
 * forwarded to error.
 */
public interface UdpportEventListener extends EventListener {

	public void dataIn(UdpportDataInEvent arg);

	public void error(UdpportErrorEvent arg);

	public void readyToSend(UdpportReadyToSendEvent arg);

}
