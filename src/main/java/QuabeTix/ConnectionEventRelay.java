/*
 * Passes ProcessSession callbacks to an optional ConnectionEventListener. Each callback reaches
 * the listener only when the object given to the constructor implements that interface; otherwise
 * the event is dropped. Construction and reset both set the remote port to 514 and ignore any
 * ProtocolException. The remote and local user accessors map onto the base class's user, password
 * and SOCKS5 methods.
 */
package QuabeTix;

/**
 * Forwards events to the {@link ConnectionEventListener} given at construction.
 */
public class ConnectionEventRelay extends ProcessSession {

  private ConnectionEventListener listener = null;

  /**
   * A null listenerObj, or one of another type, leaves listener null, so every forwarded event is
   * silently dropped.
   */
  public ConnectionEventRelay(Object listenerObj, Object ownerObj) {
    super(ownerObj);

    if (listenerObj instanceof ConnectionEventListener) {
      listener = (ConnectionEventListener) listenerObj;
    }
    applyDefaultPort();
  }

  @Override
  public void reset() {
    applyDefaultPort();

    return;
  }

  private void applyDefaultPort() {
    try {
      setRemotePort(514);
    }
    catch (ProtocolException ignored) {
    }

    return;
  }

  public String getRemoteUser() {
    return sendSocks5AuthRequest();
  }

  public void setRemoteUser(String str) {
    // If no host is set yet, default it to the given value.
    if (getLocalUser().length() == 0) {
      setLocalUser(str);
    }

    // The password is set whether or not the local user was filled. For example, with an empty
    // local user, setRemoteUser("bob") sets both the local user and the password to "bob".
    setPassword(str);
  }

  public String getLocalUser() {
    return getUser();
  }

  public void setLocalUser(String str) {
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
    // localHost is not passed on to the listener.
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
  public void onStdout(byte[] text, boolean EOL) {
    if (listener != null) {
      listener.fireStdout(text, EOL);
    }

    return;
  }

  @Override
  public void onStderr(byte[] text, boolean EOL) {
    if (listener != null) {
      listener.fireStderr(text, EOL);
    }

    // Unlike the other callbacks, stderr output also reaches the base class handler after the
    // listener.
    super.onStderr(text, EOL);
  }

  @Override
  public void onError(int errorCode, String description) {
    if (listener != null) {
      listener.fireError(errorCode, description);
    }

    return;
  }

}
