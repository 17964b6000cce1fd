package QuabeTix;

/**
 * Events of the HTTP engine (HttpClient) as the Http component receives them.
 */
public interface HttpEventSink extends SslEventListener {
	void fireConnected(int statusCode, String description);

	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	void fireDisconnected(int statusCode, String description);

	void fireEndTransfer(int direction);

	void fireError(int errorCode, String description);

	void fireHeader(String field, String value);

	void fireLog(int logLevel, String message, String logType);

	void fireRedirect(String location, boolean[] accept);

	void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void fireStartTransfer(int direction);

	void fireStatus(String httpVersion, int statusCode, String description);

	void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
