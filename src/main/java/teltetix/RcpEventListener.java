/*
 * Lists the callbacks Rcp sends, one per event class; Rcp reports a throwing handler other than
 * error through error.
 */
package teltetix;

public interface RcpEventListener extends java.util.EventListener {


  void connected(RcpConnectedEvent e);


  void connectionStatus(RcpConnectionStatusEvent e);


  void disconnected(RcpDisconnectedEvent e);


  void error(RcpErrorEvent e);


  void progress(RcpProgressEvent e);

}
