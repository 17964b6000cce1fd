package QuabeTix;

/**
 * Events of a FileTransfer (rcp) copy.
 */
public interface ChannelEvents {
  void fireConnected(int statusCode, String description);

  void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  void fireDisconnected(int statusCode, String description);

  void fireError(int errorCode, String description);

  void fireProgress(int percentDone);
}
