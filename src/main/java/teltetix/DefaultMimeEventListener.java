/*
 * No-op MimeEventListener: each callback is empty, so subclasses override only what they handle.
 */
package teltetix;

public class DefaultMimeEventListener 
implements MimeEventListener	{

	public void error(MimeErrorEvent e){}

	public void header(MimeHeaderEvent e){}

	public void progress(MimeProgressEvent e){}

}
