package teltetix;

/**
 * Each Filemailer holds at most one of these listeners, and it is called on the thread that raises
 * the event. An exception thrown from any handler except error is turned into an error event with
 * code -1. In SSLServerAuthentication, the Accept value left on the event is what the connection
 * uses.
 */
public interface FilemailerEventListener extends java.util.EventListener
{
  /**
    The ConnectionStatus event is fired to indicate changes in connection state.
  **/
  void connectionStatus(FilemailerConnectionStatusEvent e);
  
  /**
    This event fires when a transfer completes.
  **/
  void endTransfer(FilemailerEndTransferEvent e);
  
  /**
    Information about errors during data delivery.
  
    The component fires the Error event when an error occurs during data delivery.
  **/
  void error(FilemailerErrorEvent e);
  
  /**
    This event is fired for tracing the interaction with the mail server.
  **/
  void PITrail(FilemailerPITrailEvent e);
  
  /**
    Fired after the server presents its certificate to the client.
  
    The client may examine the certificate and set the Accept parameter
    to decide whether to continue with the connection.
  **/
  void SSLServerAuthentication(FilemailerSSLServerAuthenticationEvent e);
  
  /**
    Shows the progress of the secure connection.
  **/
  void SSLStatus(FilemailerSSLStatusEvent e);
  
  /**
    This event fires when a transfer starts.
  **/
  void startTransfer(FilemailerStartTransferEvent e);
  
  /**
    This event is fired for each block of data transferred.
  **/
  void transfer(FilemailerTransferEvent e);
  
}
