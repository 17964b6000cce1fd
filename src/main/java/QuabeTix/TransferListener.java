package QuabeTix;

/**
 * Events of a TftpClient transfer: direction 1 is a get, 0 a put.
 */
public interface TransferListener {
  void fireStartTransfer(int direction);

  void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);

  void fireEndTransfer(int direction);

  void fireError(int errorCode, String description);
}
