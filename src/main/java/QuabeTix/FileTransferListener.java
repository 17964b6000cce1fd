/*
 * Callback contract over SslEventListener for a message session: connect, status and disconnect
 * events, errors, one fireMessageIn per message with headers, part count, size and index,
 * per-message status, raw protocol trail and a ready-to-send signal.
 */
package QuabeTix;

public interface FileTransferListener extends SslEventListener {
	
	public void fireConnected(int statusCode, String description);
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description);
    public void fireDisconnected(int statusCode, String description);
	public void fireError(int errorCode, String description);
	public void fireMessageIn(String id, String from, String to, String cc, int parts, int size, int index, String subject, int[] result);
	public void fireMessageStatus(String id, int statusCode, int index, String description);
    public void firePITrail(int direction, byte [] message, int messageOffset, int messageLength, String id, String cc, int statusCode);
	public void fireReadyToSend();
	
}
