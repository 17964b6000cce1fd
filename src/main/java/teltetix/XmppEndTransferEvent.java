/*
 * Describes a transfer by direction, file id, filename and success flag, defaulting to zero, null,
 * null and false.
 */
package teltetix;

import java.util.EventObject;

public class XmppEndTransferEvent extends EventObject
{
    public int direction = 0;
    public String fileId = null;
    public String filename = null;
    public boolean success = false;

    XmppEndTransferEvent(Object source)
    {
        super(source);
    }
}
