/*
 * Declares the callbacks a client implementation receives, on top of SslEventListener: errors,
 * cookies, headers, readiness to send, log lines, connection status, connect and disconnect,
 * incoming data with an end-of-line flag, and redirects, which pass a boolean array alongside the
 * location.
 */
package QuabeTix;

public interface ClientEventListener extends SslEventListener {
  public void fireError(int errorCode, String message);

  public void fireSetCookie(String cookie, String value, String expires, String path,
      String domain, boolean secure);

  public void fireHeader(String field, String value);

  public void fireReadyToSend();

  public void fireLog(int logLevel, String message, String logType);

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  public void fireDisconnected(int statusCode, String description);

  public void fireConnected(int statusCode, String description);

  public void fireDataIn(int statusCode, byte[] text, boolean EOL);

  public void fireRedirect(String location, boolean[] accept);

}
