/*
 * Describes a transfer by direction, file id, user, domain, resource, filename, a datetime string
 * and a long size, with a public accept flag defaulting to false.
 */
package teltetix;

import java.util.EventObject;

public class XmppStartTransferEvent extends EventObject
{
    public int direction = 0;
    public String fileId = null;
    public String user = null;
    public String domain = null;
    public String resource = null;
    public String filename = null;
    public String datetime = null;
    public long size = 0;
    public boolean accept = false;

    XmppStartTransferEvent(Object source)
    {
        super(source);
    }
}
