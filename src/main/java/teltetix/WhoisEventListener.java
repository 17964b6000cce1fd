package teltetix;

import java.util.EventListener;

/**
 * The event listener interface for {@link teltetix.Whois Whois}.
 */
public interface WhoisEventListener extends EventListener {
  
  /**
   * Fired when a connection to the server is established.
   */
  void connected(WhoisConnectedEvent e);
  
  /**
   * Fired when the status of the connection changes.
   * 
   * The <i>connectionEvent</i>, <i>statusCode</i>, and <i>description</i> 
   * parameters give further information regarding the connection status 
   * change.
   */
  void connectionStatus(WhoisConnectionStatusEvent e);
  
  /**
   * Fired when a connection is closed.
   */
  void disconnected(WhoisDisconnectedEvent e);
  
  /**
   * Information about errors during the Whois execution.
   */
  void error(WhoisErrorEvent e);

}
