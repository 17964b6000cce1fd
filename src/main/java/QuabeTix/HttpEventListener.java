/*
 * Receives the events of an HTTP transfer: transfer start, progress and end per direction, each
 * header, the status line, cookies, redirects, connection changes, errors, logging and connect or
 * disconnect. It extends SslEventListener, so an implementor also receives its events.
 */
package QuabeTix;

public abstract interface HttpEventListener extends SslEventListener
{
	public abstract void fireStartTransfer(int direction);

	public abstract void fireTransfer(int direction, long count, int errorCode, byte[] text);

	public abstract void fireEndTransfer(int direction);

	public abstract void fireHeader(String field, String value);

	public abstract void fireLog(int logLevel, String message, String userId);

	public abstract void fireStatus(String httpVersion, int statusCode, String description);

	public abstract void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	/**
	 * doAccept is an array, so unlike a plain boolean the listener can write a decision into it
	 * for the caller to read after the call.
	 */
	public abstract void fireRedirect(String location, boolean[] doAccept);

	public abstract void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	public abstract void fireError(int errorCode, String description);

	public abstract void fireConnected(int statusCode, String description);

	public abstract void fireDisconnected(int statusCode, String description);
	
}
