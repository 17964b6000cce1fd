/*
 * Callbacks a Mime instance invokes for errors, header fields and progress updates.
 */
package teltetix;

import java.util.EventListener;

public interface MimeEventListener extends EventListener
{

public void error(MimeErrorEvent e);
public void header(MimeHeaderEvent e);
public void progress(MimeProgressEvent e);
}
