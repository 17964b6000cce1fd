/*
 * Adapts process-session callbacks to an optional StreamEventListener: the constructor keeps the
 * client only if it implements that interface, and each event override forwards to it when it is
 * present, so a client of any other type receives no callbacks. The base session is built from the
 * bridge object. The stdout limit is applied at construction and again on every reset. Disconnect
 * also clears the inherited command string, and stderr data goes to both the listener and the base
 * class.
 */
package QuabeTix;

public class ConnectionForwarder
        extends ProcessSession {
    /**
     * Stays null unless the constructor's client implements StreamEventListener; every event
     * method checks it before forwarding.
     */
    private StreamEventListener listener = null;

    public ConnectionForwarder(Object client, Object bridge) {
        super(bridge);
        if (client instanceof StreamEventListener) {
            listener = (StreamEventListener) client;
        }
        applyOutputLimit();
    }

    @Override
    public void reset() {

        applyOutputLimit();
    }

    /**
     * Sets the stdout limit to 512 and ignores a ProtocolException from the base class, so
     * construction and reset still complete.
     */
    private void applyOutputLimit() {
        try {
            setMaxStdout(512);
        } catch (ProtocolException ignored) {
        }
    }

    public String getRemoteUser() {
        return getUser();
    }

    public void setRemoteUser(String value) {
        setUser(value);
    }

    public String getRemotePassword() {
        return sendSocks5AuthRequest();
    }

    public void setRemotePassword(String value) {
        setPassword(value);
    }

    @Override
    public void fireConnectedEvent(int statusCode, String description) {
        // Reads the field once so the null check and the call use the same reference.
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireConnected(statusCode, description);
        }
    }

    /**
     * Forwards the event name, status code and description; the detail argument is not passed on.
     */
    @Override
    public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String detail) {
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireConnectionStatus(connectionEvent, statusCode, description);
        }
    }

    @Override
    public void fireDisconnectedEvent(int statusCode, String description) {
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireDisconnected(statusCode, description);
        }
        // Clears the inherited command string after the listener has been told of the disconnect.
        command = "";
    }

    @Override
    public void onStdout(byte[] data, boolean endOfData) {
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireStdout(data, endOfData);
        }
    }

    @Override
    public void onStderr(byte[] data, boolean endOfData) {
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireStderr(data, endOfData);
        }
        // Unlike onStdout, stderr data also reaches the base-class handler, after the listener has
        // seen it.
        super.onStderr(data, endOfData);
    }

    @Override
    public void onError(int errorCode, String description) {
        StreamEventListener streamEventListener = listener;
        if (streamEventListener != null) {
            streamEventListener.fireError(errorCode, description);
        }
    }
}
