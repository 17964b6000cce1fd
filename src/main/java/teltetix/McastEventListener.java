package teltetix;

import java.util.EventListener;

/**
 * Only one listener is registered at a time. An exception thrown by any method other than error is
 * forwarded to error.
 */
public interface McastEventListener extends EventListener {

	public void dataIn(McastDataInEvent arg);

	public void error(McastErrorEvent arg);

	public void readyToSend(McastReadyToSendEvent arg);

}
