/*
 * Callbacks for an error code with text, and for a finished request with its id and status.
 */
package QuabeTix;

public interface ErrorAndCompleteListener {
  void fireError(int errorCode, String description);
  
  void fireRequestComplete(int requestId, int statusCode, String description);
}
