/*
 * Callbacks for connection status, connect, disconnect and error events, plus stdout and stderr
 * data delivered as byte chunks with an end-of-stream flag.
 */
package QuabeTix;

public interface StreamEventListener {
	public void fireConnectionStatus(String host, int port, String connectionEvent);

	public void fireConnected(int statusCode, String description);

	public void fireDisconnected(int statusCode, String description);

	public void fireError(int errorCode, String description);

	public void fireStdout(byte[] bytes, boolean eof);

	public void fireStderr(byte[] bytes, boolean eof);

}
