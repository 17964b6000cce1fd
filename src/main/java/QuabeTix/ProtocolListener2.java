/*
 * Callback set for a protocol component. It extends the SSL listener with status and error
 * reports, cookies, headers, redirects, connection changes, log lines and OPML parse results.
 * During a transfer, fireStartTransfer, repeated fireTransfer calls and fireEndTransfer report the
 * data moving through. The interface is declared only; its implementers decide what each event
 * does.
 */
package QuabeTix;

public interface ProtocolListener2 extends SslEventListener {
    void fireStatus(String status, int responseCode, String description);

    void fireError(int errorCode, String errorDescription);

    void fireSetCookie(String url, String domain, String name, String value, String expires, boolean secure);

    void fireStartTransfer(int timeout);

    void fireTransfer(int size, long read_position, int read_result, byte[] xfer_buffer);

    void fireEndTransfer(int timeout);

    void fireHeader(String url, String allHeaders);

    void fireRedirect(String feedUrl, boolean[] redirecturl);

    void fireDisconnected(int error, String errorDescription);

    void fireConnected(int error, String errorDescription);

    void fireConnectionStatus(String status, int responseCode, String responseDescription);

    void fireLog(int logLevel, String msg, String logInfo);

    void fireOPMLHeader(String url, String allHeaders);

    void fireOPMLOutline(int level, String text, String type, String comment, String description, String userXMLURL, String userHTMLURL, String userURL, String categories, String modified);
}
