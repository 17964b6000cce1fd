/*
 * Callback contract for a connection's lifecycle, adding connect, status, incoming data,
 * disconnect, error and ready-to-send notifications to SslEventListener.
 */
package QuabeTix;

public interface ConnectionListener3 extends SslEventListener {
    void fireConnected(int statusCode, String description);

    void fireConnectionStatus(String connectionEvent, int statusCode, String description);

    void fireDataIn(byte[] rawData, boolean connectionLost);

    void fireDisconnected(int statusCode, String description);

    void fireError(int errorCode, String description);

    void fireReadyToSend();
}
