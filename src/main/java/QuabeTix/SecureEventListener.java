/*
 * Callbacks for a secured connection: errors, a response summary, server certificate checks with
 * an accept array the implementer can set, and status messages.
 */
package QuabeTix;

public interface SecureEventListener {
  public void fireError(int errorCode, String description);

  public void fireResponse(int statusCode, String description, int bytesTransferred, String protocol, boolean secured);

  public void fireSSLServerAuthentication(String host, int port, byte[] certificate, String certSubject,
      String certIssuer, String status, boolean[] accept);

  public void fireSSLStatus(String host, int port, String message);
}
