/*
 * Direction, byte count, percentage, the transferred text bytes and an EOL flag for one transfer
 * callback.
 */
package teltetix;

public class NntpTransferEvent extends java.util.EventObject {

    public int direction = 0;
    public long bytesTransferred = 0;
    public int percentDone = 0;
    public byte[] text = null;
    public boolean EOL = false;


    NntpTransferEvent(Object source) {
        super(source);
    }

}
