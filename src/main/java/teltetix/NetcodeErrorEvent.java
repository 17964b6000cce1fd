/*
 * Error code and description that Netcode delivers to a listener's error method.
 */
package teltetix;

public class NetcodeErrorEvent extends java.util.EventObject {

    public int errorCode = 0;
    public String description = null;


    NetcodeErrorEvent(Object source) {
        super(source);
    }

}
