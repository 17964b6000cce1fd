package QuabeTix;

/**
 * Events of the WebDAV engine (DavClient) as the Webdav component receives them: the HTTP events
 * plus a directory entry of a listing and the properties of one resource.
 */
public interface DavListener extends SslEventListener {
	void fireConnected(int statusCode, String description);

	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	void fireDirList(String resourceURI, String displayName, String contentLanguage, String contentLength, String contentType, String lastModified);

	void fireDisconnected(int statusCode, String description);

	void fireEndTransfer(int direction);

	void fireError(int errorCode, String description);

	void fireHeader(String field, String value);

	void fireLog(int logLevel, String message, String logType);

	void fireRedirect(String location, boolean[] accept);

	void fireResourceProperties(String resourceURI, String resourceProperties);

	void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void fireStartTransfer(int direction);

	void fireStatus(String httpVersion, int statusCode, String description);

	void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
