package QuabeTix;

/**
 * Receives errors.
 */
public interface ErrorListener {
  /**
   * Fired when an error has occurred.
   *
   * @param code
   *          the error code.
   * @param msg
   *          the error details.
   */
  void fireError(int code, String msg);

}
