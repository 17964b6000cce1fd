/*
 * Single status message for the SSLStatus callback; package-only constructor.
 */
package teltetix;

public class NntpSSLStatusEvent extends java.util.EventObject {

    public String message = null;


    NntpSSLStatusEvent(Object source) {
        super(source);
    }

}
