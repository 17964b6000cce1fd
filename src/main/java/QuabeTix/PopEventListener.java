/*
 * Receives the events of a POP mailbox session: errors, transfer start, progress and end, one call
 * per listed message, connection changes, headers and the protocol trail. It extends
 * SslEventListener, so an implementor also receives its events.
 */
package QuabeTix;

public interface PopEventListener extends SslEventListener {
	void fireError(int code, String description);
	void fireStartTransfer(int direction);
	void fireEndTransfer(int direction);
	void fireMessageList(int index, String id, int size);
	void fireConnectionStatus(String message, int statusCode, String description);
	void fireTransfer(int direction, long total, int perLast, byte[] text, boolean EOM);
	void fireHeader(String field, String value);
	void firePITrail(int direction, String response);
}
