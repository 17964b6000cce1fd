package QuabeTix;

public interface TransferEventListener extends SslEventListener {
  /**
   * Called while connecting, disconnecting, or completing the connection process.
   *
   * @param e           Connection event.
   * @param statusCode  Status code of the event.
   * @param description Status description for the event.
   */
  void fireConnectionStatus(String e, int statusCode, String description);

  /**
   * Fires when a transfer is complete.
   *
   * @param connectionID Connection ID.
   */
  void fireEndTransfer(int connectionID);

  /**
   * Fires when an error is encountered.
   *
   * @param errorCode Error code.
   * @param desc      Description of the error.
   */
  void fireError(int errorCode, String desc);

  /**
   * Fires when an entry is expanded.
   *
   * @param trailerBuffer Expanded entry.
   */
  void fireExpand(String trailerBuffer);

  /**
   * Called to trace the protocol communication.
   *
   * @param statusCode  Protocol dependent status code.
   * @param description Description of the protocol event.
   */
  void firePITrail(int statusCode, String description);

  /**
   * Fires when a transfer starts.
   *
   * @param connectionID Connection ID.
   */
  void fireStartTransfer(int connectionID);

  /**
   * Fires during a transfer.
   *
   * @param connectionID   Connection ID.
   * @param bytesTrans The total number of bytes transferred.
   * @param percentTrans   The percent of the data transferred.
   */
  void fireTransfer(int connectionID, long bytesTrans, int percentTrans);
}
