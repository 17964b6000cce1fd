package QuabeTix;

/**
 * Forwards events to the {@link ConnectionEventListener} given at construction.
 */
public class ConnectionEventRelay extends ProcessSession {

  private ConnectionEventListener listener = null;

  /**
   * The listener is kept only if it implements ConnectionEventListener; otherwise events are
   * dropped and no error is raised.
   */
  public ConnectionEventRelay(Object listenerObj, Object ownerObj) {
    super(ownerObj);

    if (listenerObj instanceof ConnectionEventListener) {
      listener = (ConnectionEventListener) listenerObj;
    }
    // Options are applied at construction and again on every reset, so a reset session keeps them.
    // A ProtocolException from setOptions is swallowed.
    applySocketOptions();
  }

  @Override
  public void reset() {
    applySocketOptions();

    return;
  }

  private void applySocketOptions() {
    try {
      setRemotePort(514);
    }
    catch (ProtocolException ignored) {
    }

    return;
  }

  public String sendSocks5ConnectIp() {
    return sendSocks5AuthRequest();
  }

  public void setTarget(String str) {
    // If no host is set yet, default it to the given value.
    if (sendSocks5ConnectDomain().length() == 0) {
      setHost(str);
    }

    setPassword(str);
  }

  public String sendSocks5ConnectDomain() {
    return getUser();
  }

  public void setHost(String str) {
    setUser(str);
  }

  @Override
  public void fireConnectedEvent(int statusCode, String description) {
    if (listener != null) {
      listener.fireConnected(statusCode, description);
    }

    return;
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String localHost) {
    if (listener != null) {
      listener.fireConnectionStatus(connectionEvent, statusCode, description);
    }

    return;
  }

  @Override
  public void fireDisconnectedEvent(int statusCode, String description) {
    if (listener != null) {
      listener.fireDisconnected(statusCode, description);
    }

    return;
  }

  @Override
  public void handleDigestProxyReply(byte[] text, boolean EOL) {
    if (listener != null) {
      listener.fireStdout(text, EOL);
    }

    return;
  }

  @Override
  public void processProxyReply(byte[] text, boolean EOL) {
    if (listener != null) {
      listener.fireStderr(text, EOL);
    }

    super.processProxyReply(text, EOL);
  }

  @Override
  public void onError(int errorCode, String description) {
    if (listener != null) {
      listener.fireError(errorCode, description);
    }

    return;
  }

}
