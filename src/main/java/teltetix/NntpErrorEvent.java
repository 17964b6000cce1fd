/*
 * Error code and description for NntpEventListener.error; package-only constructor.
 */
package teltetix;

public class NntpErrorEvent extends java.util.EventObject {

    public int errorCode = 0;
    public String description = null;


    NntpErrorEvent(Object source) {
        super(source);
    }

}
