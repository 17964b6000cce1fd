package QuabeTix;

/**
 * Receives incoming data and error events.
 */
public interface DataListener {

  /**
   * Delivers an incoming data block with its end-of-line text and the cause code.
   */
  void fireDataIn(byte[] text, String EOL, int eventCausedBy);
  void fireError(int errorCode, String description);
}
