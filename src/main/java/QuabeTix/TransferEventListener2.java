package QuabeTix;

/**
 * Transfer and newsgroup events, including the TLS callbacks it inherits.
 */
public interface TransferEventListener2 extends SslEventListener {

  /** Reports changes in the connection status. */
  void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  /** Fired when a transfer is complete. */
  void fireEndTransfer(int direction);

  /** Fired when an error condition arises. */
  void fireError(int errorCode, String description);

  /** Fired for each newsgroup listed by the server. */
  void fireGroupList(String groupName, long lowWaterMark, long hiWaterMark, boolean postingsAllowed);

  /** Fired for each article's overview information. */
  void fireGroupOverview(long articleNumber, String articleId, String subject, String from, String date, String referenceList, long byteCount, long lineCount, String extraData);

  /** Fired for each search result. */
  void fireGroupSearch(long articleNumber, String header);

  /** Fired for each header that is sent or received. */
  void fireHeader(String field, String value);

  /** Reports the interaction with the server.
   * @param direction - The direction of the data.
   * @param message - The message that was sent or received.
   */
  void firePITrail(int direction, String message);

  /** Fired when a transfer begins. */
  void fireStartTransfer(int direction);

  /** Fired repeatedly as data is sent or received. */
  void fireTransfer(int direction, long byteSoFar, int percentDone, byte[] chunk, boolean textLine);
}
