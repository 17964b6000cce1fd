/*
 * Callbacks that report connection events and errors, each carrying a status or error code and a
 * text description.
 */
package QuabeTix;

public interface ConnectionEventListener2 {
	
	public void fireConnected(int statusCode, String description);
	
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description);
	
	public void fireDisconnected(int statusCode, String description);
	
	public void fireError(int errorCode, String description);
}
