/*
 * Error data that Netclock.fireError fills in for NetclockEventListener handlers; package-only
 * constructor.
 */
package teltetix;

public class NetclockErrorEvent extends java.util.EventObject {

    public int errorCode = 0;
    public String description = null;


    NetclockErrorEvent(Object source) {
        super(source);
    }

}
