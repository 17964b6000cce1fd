package QuabeTix;

public interface ClientEventListener2 extends SslEventListener {
  /**
   * Fires when a buddy record is updated.
   *
   * @param index Index of the buddy record.
   */
  void fireBuddyUpdate(int index);

  /**
   * Fires when the connection is established.
   *
   * @param statusCode Status code of the connection.
   * @param statusDesc Description of the status code.
   */
  void fireConnected(int statusCode, String statusDesc);

  /**
   * Fires while connecting, disconnecting, or completing the connection process.
   *
   * @param connectionEvent Details the process at the time of the event.
   * @param statusCode      Status code of the connection.
   * @param description     Detailed description of the connection event.
   */
  void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  /**
   * Fires when the connection is closed.
   *
   * @param statusCode Status code of the connection.
   * @param statusDesc Description of the status code.
   */
  void fireDisconnected(int statusCode, String statusDesc);

  /**
   * Fires when a file transfer finishes.
   *
   * @param transferID Transfer ID.
   * @param recvType   Receipt type for the transfer completion.
   * @param recvData   Additional information for the receipt.
   * @param direction  Direction of the transfer.
   */
  void fireEndTransfer(int transferID, String recvType, String recvData, boolean direction);

  /**
   * Fires when an error is encountered.
   *
   * @param errorCode Code describing the error.
   * @param desc      Description of the error that occurred.
   */
  void fireError(int errorCode, String desc);


  /**
   * Fires when an Info/Query (IQ) request is received.
   *
   * @param from     JID (sender) of the received message.
   * @param type     Type of received IQ.
   * @param id       ID assigned to the message.
   * @param received Received IQ content.
   * @param cancel   Cancel flag set by the handler.
   */
  void fireIQ(String from, String type, String id, String received, boolean[] cancel);

  /**
   * Fires when a message is received.
   *
   * @param from         Sender of the received message.
   * @param to           Recipients of the message.
   * @param cc           Carbon copy recipients.
   * @param bcc          Blind carbon copy recipients.
   * @param messageType  Type of message.
   * @param subject      Subject of the message.
   * @param body         Message body.
   * @param messageDate  Message date.
   * @param messageID    Message ID.
   * @param attachedFile File attached to the message.
   */
  void fireMessageIn(String from, String to, String cc, String bcc, int messageType,
                     String subject, String body, String messageDate, String messageID,
                     String attachedFile);

  /**
   * Fires to trace the protocol communication.
   *
   * @param statusCode  Status code of the trace event.
   * @param description Description of the trace event.
   */
  void firePITrail(int statusCode, String description);

  /**
   * Fires when a presence message is received.
   *
   * @param from           JID (sender) of the received message.
   * @param presenceType   Type of presence received.
   * @param presenceStatus Description of the presence.
   * @param priority       Priority value of the received presence.
   * @param presenceSeq    Sequence of the presence.
   */
  void firePresence(String from, String presenceType, String presenceStatus, int priority,
                    String presenceSeq);


  /**
   * Fires when the component is ready to send data.
   */
  void fireReadyToSend();

  /**
   * Fires when a file transfer begins.
   *
   * @param transferID Transfer ID.
   * @param localFile  Path to the local file.
   * @param remoteFile Path to the remote file.
   * @param transID    ID of the transfer being started.
   * @param transType  Type of transfer being executed.
   * @param recvType   Receipt types for the transfer.
   * @param startDate  Date/time of transfer start.
   * @param size       Size of the file transfer.
   * @param cancel     Cancel flag set by the handler.
   */
  void fireStartTransfer(int transferID, String localFile, String remoteFile, String transID,
                         String transType, String[] recvType, String startDate, long size,
                         boolean[] cancel);

  /**
   * Fires when a subscription request is received.
   *
   * @param from             JID (sender) of the request.
   * @param type             Type of request.
   * @param sendAuthResponse Response flag set by the handler.
   */
  void fireSubscriptionRequest(String from, String type, boolean[] sendAuthResponse);

  /**
   * Fires when synchronization has completed.
   */
  void fireSync();

  /**
   * Fires during a transfer.
   *
   * @param transferID     Transfer ID.
   * @param remoteFile     Path to the remote file.
   * @param localFile      Path to the local file.
   * @param bytesTrans     Number of bytes transferred.
   * @param percentTrans   Percent of the file transferred.
   * @param transferredRec Transferred data.
   * @param cancel         Cancel flag set by the handler.
   */
  void fireTransfer(int transferID, String remoteFile, String localFile, long bytesTrans,
                    int percentTrans, byte[] transferredRec, boolean[] cancel);

}
