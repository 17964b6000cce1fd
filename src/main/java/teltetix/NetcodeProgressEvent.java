/*
 * Percentage done that Netcode.fireProgress sets before calling the listener.
 */
package teltetix;

public class NetcodeProgressEvent extends java.util.EventObject {

    public int percentDone = 0;


    NetcodeProgressEvent(Object source) {
        super(source);
    }

}
