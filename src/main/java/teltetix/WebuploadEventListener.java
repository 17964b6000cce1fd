package teltetix;

import java.util.EventListener;

/**
 * The event listener interface for Webupload.
 */
public interface WebuploadEventListener extends EventListener {
  
  /**
   * Fired when a connection to the server is established.
   */
  void connected(WebuploadConnectedEvent e);
  
  /**
   * Fired when the status of the connection changes.
   * 
   * The <i>connectionEvent</i>, <i>statusCode</i>, and <i>description</i> 
   * parameters give further information regarding the connection status 
   * change.
   */
  void connectionStatus(WebuploadConnectionStatusEvent e);
  
  /**
   * Fired when a connection is closed.
   */
  void disconnected(WebuploadDisconnectedEvent e);
  
  /**
   * Fired when a transfer ends.
   */
  void endTransfer(WebuploadEndTransferEvent e);
  
  /**
   * Information about errors during the Webupload execution.
   */
  void error(WebuploadErrorEvent e);
  
  /**
   * Fired for every header line received by the client.
   * 
   * <i>field</i> will have the name of header field and <i>value</i>
   * will have the value sent by the server.
   */
  void header(WebuploadHeaderEvent e);
  
  /**
   * Fired once for each log message.
   */
  void log(WebuploadLogEvent e);
  
  /**
   * Fired upon encountering a redirect.
   */
  void redirect(WebuploadRedirectEvent e);
  
  /**
   * Fired once for each cookie received from the server.
   * 
   * The <i>name</i> and <i>value</i> contain the name/value pair for this cookie. The <i>domain</i> and <i>path</i> 
   * parameters contain the domain and path for this cookie, respectively.
   */
  void setCookie(WebuploadSetCookieEvent e);
  
  /**
   * Fired when the transfer begins.
   */
  void startTransfer(WebuploadStartTransferEvent e);
  
  /**
   * Fired when a response is received from the server.
   * 
   *  This event returns the <i>statusCode</i> and <i>description</i> supplied
   *  by the server as well as the version of the HTTP protocol (<i>HTTPVersion</i>)
   *  used in the communication.
   */
  void status(WebuploadStatusEvent e);
  
  /**
   * Fired repeatedly during the transfer of data.
   */
  void transfer(WebuploadTransferEvent e);
  
  /**
   * Fired when upload data is sent to the server.
   */
  void uploadProgress(WebuploadUploadProgressEvent e);
  
  /**
   * Fired when secure connection progress messages are available.
   */
  void SSLStatus(WebuploadSSLStatusEvent e);
  
  /**
   * Information about the server certificate is presented through this event.
   * 
   * The event handler can choose to accept or reject the certificate by setting <i>accept</i>
   * to true or false.
   */
  void SSLServerAuthentication(WebuploadSSLServerAuthenticationEvent e);

}
