/*
 * Listener interface that adds error, connection-status and PI trail callbacks to
 * SslEventListener.
 */
package QuabeTix;

public interface ConnectionListener extends SslEventListener
{
	void fireError(int errorCode, String errorMessage);
	void fireConnectionStatus(String connectionEvent, int statusCode, String description);
	void firePITrail(int direction, String message);
}
