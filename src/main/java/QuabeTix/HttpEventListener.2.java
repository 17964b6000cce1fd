/*
 * Extends SslEventListener with HTTP callbacks: connecting and disconnecting, the start, progress
 * and end of a transfer in each direction, headers, status lines, cookies, redirects, errors and
 * log lines.
 */
package QuabeTix;

public interface HttpEventListener extends SslEventListener {

  public void fireConnected(int statusCode, String description);

  public void fireConnectionStatus(String host, int port, String message);

  public void fireDisconnected(int statusCode, String description);

  public void fireEndTransfer(int direction);

  public void fireError(int errorCode, String description);

  public void fireHeader(String field, String value);

  public void fireLog(int logLevel, String message, String logType);

  /**
   * The boolean array lets the implementer write a value back through its elements for the caller
   * to read.
   */
  public void fireRedirect(String location, boolean[] cancel);

  public void fireSetCookie(String name, String value, String cookiePath, String domain, String expire,
      boolean secure);

  public void fireStartTransfer(int direction);

  public void fireStatus(String httpVersion, int statusCode, String statusLine);

  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
