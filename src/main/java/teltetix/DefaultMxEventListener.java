/*
 * No-op MxEventListener: both callbacks are empty, ready to be overridden individually by
 * subclasses.
 */
package teltetix;

public class DefaultMxEventListener 
implements MxEventListener	{

	public void error(MxErrorEvent e){}

	public void response(MxResponseEvent e){}

}
