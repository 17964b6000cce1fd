/*
 * Carries only a direction code; package-only constructor.
 */
package teltetix;

public class NntpEndTransferEvent extends java.util.EventObject {

    public int direction = 0;


    NntpEndTransferEvent(Object source) {
        super(source);
    }

}
