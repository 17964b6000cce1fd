package teltetix;

import java.util.EventObject;

/**
 * Reports direction, file id, filename, a long byte count, an int percentDone and a byte[] text,
 * along with a public cancel flag that starts false.
 */
public class XmppTransferEvent extends EventObject
{
    public int direction = 0;
    public String fileId = null;
    public String filename = null;
    public long bytesTransferred = 0;
    public int percentDone = 0;
    public byte[] text = null;
    public boolean cancel = false;

    XmppTransferEvent(Object source)
    {
        super(source);
    }
}
