/*
 * Adds callbacks for connection status, errors, the protocol trail and the start, progress and end
 * of transfers to the SSL event callbacks. The transfer callbacks share an int kind argument.
 */
package QuabeTix;

/**
 * Listener for connection and transfer events.
 */
public interface TransferEventListener3 extends SslEventListener {

    void fireConnectionStatus(String event, int statusCode, String description);

    void fireEndTransfer(int kind);

    /**
     * Fired when a component has encountered an exception state.
     *
     * @param errorCode unique identifier indicating the error/exception condition.
     * @param description describes the condition that occurred.
     */
    void fireError(int errorCode, String description);

    void firePITrail(int kind, String message);

    void fireStartTransfer(int kind);

    /**
     * count is a long, while progress is an int.
     */
    void fireTransfer(int kind, long count, int progress);
}
