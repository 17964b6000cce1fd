/*
 * Netcode calls error on failures and progress with a percentage done.
 */
package teltetix;

public interface NetcodeEventListener extends java.util.EventListener {

    
    void error(NetcodeErrorEvent event);
    
    void progress(NetcodeProgressEvent event);
    
}
