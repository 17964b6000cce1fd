package QuabeTix;

/**
 * Handles client events.
 */
public interface ClientEventListener3 extends SslEventListener {
  /** Fired when a connection has been established. */
  void fireConnected(int statusCode, String description);

  /** Reports the status of the connection. */
  void fireConnectionStatus(String connectionEvent, int statusCode,
      String description);

  /** Fired when a connection has been closed. */
  void fireDisconnected(int statusCode, String description);

  /** Fired when a transfer ends. */
  void fireEndTransfer(int direction);

  /** Fired when an error occurs. */
  void fireError(int errorCode, String errorDescription);

  /** Reports the details of an event. */
  void fireEventDetails(String orgMail, String location, String startTime,
      String endTime);

  /** Reports free/busy information. */
  void fireFreeBusy(String orgMail, String freeBusy);

  /** Fired for each header that is received. */
  void fireHeader(String field, String value);

  /** Fired when a log message is generated. */
  void fireLog(int messageType, String logLevel, String message);

  /**
   * Fired on a redirect.
   * 
   * @param redirectUrl
   *          The URL of the redirect.
   * @param bDoRedirect
   *          Whether to follow the redirect.
   */
  void fireRedirect(String redirectUrl, boolean[] bDoRedirect);

  /** Fired when a cookie is set. */
  void fireSetCookie(String cookieName, String cookieValue, String domain,
      String path, String expiration, boolean bSecure);

  /** Fired when a transfer starts. */
  void fireStartTransfer(int direction);

  /** Reports status. */
  void fireStatus(String senderAddress, int statusCode, String description);

  /** Reports transfer progress. */
  void fireTransfer(int percentComplete, long bytesRead, int totalBytes,
      byte[] textChunk);
}
