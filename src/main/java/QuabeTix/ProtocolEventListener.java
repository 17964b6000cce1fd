/*
 * Callback interface that adds connection, transfer, header, cookie, redirect, return-URL,
 * browser-launch, log, status and error events to those of SslEventListener.
 */
package QuabeTix;

public interface ProtocolEventListener extends SslEventListener {
	void fireConnected(int statusCode, String description);

	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	void fireDisconnected(int statusCode, String description);

	void fireEndTransfer(int direction);

	void fireError(int errorCode, String description);

	void fireHeader(String field, String value);

	void fireLaunchBrowser(String[] parameters, String[] values);

	void fireLog(int logLevel, String message, String logType);

	/**
	 * accept is an array, so a listener can set its elements.
	 */
	void fireRedirect(String location, boolean[] accept);

	void fireReturnURL(String url, String status, String[] parameters, String[] values);

	void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void fireStartTransfer(int direction);

	void fireStatus(String requestLine, int code, String description);

	void fireTransfer(int currentSize, long count, int totalSize, byte[] chunk);
}
