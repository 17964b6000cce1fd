/*
 * Direction code marking a transfer start; package-only constructor.
 */
package teltetix;

public class NntpStartTransferEvent extends java.util.EventObject {

    public int direction = 0;


    NntpStartTransferEvent(Object source) {
        super(source);
    }

}
