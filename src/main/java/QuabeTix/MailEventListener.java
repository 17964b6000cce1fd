package QuabeTix;

/**
 Callback interface for mail client events.
 */
public interface MailEventListener extends SslEventListener
{
  /**
   Fires when the connection status changes.
   @param description This is a description of the status.
   @param statusCode If the status has to do with a server response, this is the numeric code.
   @param statusMessage If the status has to do with a server response, this is the corresponding message.
   */
  public void fireConnectionStatus(String description, int statusCode, String statusMessage);

  /**
   Fires when the transfer has ended.
   @param transferId Id of the transfer
   */
  public void fireEndTransfer(int transferId);

  /**
   Fires for each header of a received message.
   @param field This is the name of the header field.
   @param value This is the value of the header field.
   */
  public void fireHeader(String field, String value);

  /**
   Fires when the server sends the idle status.
   @param status This is the current idle status.
   @param cancel Set to true to stop idling.
   */
  public void fireIdleInfo(String status, boolean[] cancel);

  /**
   Fires for each entry in the Access Control List of a mailbox.
   @param user This is the name of the user for which the access rights are returned.
   @param accessLevel This is the access rights for mailbox user.
   @param applyACL This indicates if the access rights are set for mailbox or should be set.
   */
  public void fireMailboxACL(String user, String accessLevel, String applyACL);

  /**
   Fires for each mailbox listed by the server.
   @param mailboxName This is the name of the mailbox.
   @param delimiter This indicates the hierarchy delimiter.
   @param flags This is the status of the mailbox.
   */
  public void fireMailboxList(String mailboxName, String delimiter, String flags);

  /**
   Fires information about a message.
   @param from This is the "From" information contained in the message.
   @param to This is the "To" information contained in the message.
   @param size This is the approximate size of the message.
   */
  public void fireMessageInfo(String messageToIndex, String from, String to, String subject, String date, long size);

  /**
   Fires for each message part.
   @param messageSize This is the approximate size of the message.
   @param charset This indicates the character set of this message.
   @param contentType This is the value of the "Content-Type" field of the header of this message.
   @param attachment This indicates if the message part is an attachment.
   */
  public void fireMessagePart(String messageIndex, long messageSize, String partId, String charset, String contentType, String contentId, String contentTransferEncoding, String contentDisposition, String attachment);

  /**
   Provides debug information about the connection.
   @param level The level of debug information emitted.
   @param message The debug message.
   */
  public void firePITrail(int level, String message);

  /**
   Signals the beginning of a transfer.
   @param transferId Id of the transfer
   */
  public void fireStartTransfer(int transferId);

  /**
   Fired during a transfer to report its progress.
   @param transferId This shows the id of the transfer.
   @param bytesTransferred This tells how many bytes have been transferred so far.
   @param percentDone This tells how much progress has been done as a percentage of whole transfer.
   @param text Additional text for the transfer.
   */
  public void fireTransfer(int transferId, long bytesTransferred, int percentDone, String text);

}
