/*
 * No-op McastEventListener: each callback has an empty body for subclasses to override
 * selectively.
 */
package teltetix;

public class DefaultMcastEventListener 
implements McastEventListener	{

	public void dataIn(McastDataInEvent e){}

	public void error(McastErrorEvent e){}

	public void readyToSend(McastReadyToSendEvent e){}

}
