package QuabeTix;

import java.net.Socket;

/**
 * One connection accepted by a ConnectionManager: a SecureSocketClient on the accepted socket,
 * known by its ConnectionId. Its events reach the manager's listener with that id; a connection
 * idle for longer than IdleTimeout seconds is disconnected by the manager.
 */
public class TlsConnection extends SecureSocketClient implements Cloneable {
  private ConnectionManager manager;
  private String connectionId;
  private String localAddress = "";
  private byte[] userData = EMPTY_BYTES;
  private int idleTimeout = 0;
  long lastActivity = System.currentTimeMillis();

  TlsConnection(ConnectionManager manager, String connectionId, Socket socket, Object owner) {
    super(null, socket, owner);
    this.manager = manager;
    this.connectionId = connectionId;
    this.localAddress = socket == null ? "" : socket.getLocalAddress().getHostAddress();
    setEventTargets(new Events());
  }

  public String getConnectionId() {
    return connectionId;
  }

  public String getLocalAddress() {
    return localAddress;
  }

  public byte[] getUserData() {
    return userData;
  }

  public void setUserData(byte[] value) {
    userData = value == null ? EMPTY_BYTES : value;
  }

  public void setUserDataRange(byte[] value, int offset, int length) {
    setUserData(StringUtil.copyRange(value, offset, length));
  }

  public int getIdleTimeout() {
    return idleTimeout;
  }

  /** In seconds; 0 lets the connection stay idle for ever. */
  public void setIdleTimeout(int value) {
    idleTimeout = value;
    lastActivity = System.currentTimeMillis();
  }

  boolean isIdleTooLong(long now) {
    return idleTimeout > 0 && now - lastActivity > idleTimeout * 1000L;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /** Passes this connection's events on to the manager's listener with the connection id. */
  private class Events implements ConnectionListener3 {
    public void fireConnected(int statusCode, String description) {
      manager.onConnectionStatus(connectionId, statusCode, description);
    }

    public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    }

    public void fireDataIn(byte[] data, boolean eol) {
      lastActivity = System.currentTimeMillis();
      ConnectionEventListener3 l = manager.getListener();
      if (l != null) l.fireDataIn(connectionId, data, eol);
    }

    public void fireDisconnected(int statusCode, String description) {
      manager.onDisconnected(connectionId, statusCode, description);
      manager.removeConnection(connectionId);
    }

    public void fireError(int errorCode, String description) {
      ConnectionEventListener3 l = manager.getListener();
      if (l != null) l.fireError(connectionId, errorCode, description);
    }

    public void fireReadyToSend() {
      lastActivity = System.currentTimeMillis();
      ConnectionEventListener3 l = manager.getListener();
      if (l != null) l.fireReadyToSend(connectionId);
    }

    /** On the server side the peer's certificate is the client's. */
    public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
      ConnectionEventListener3 l = manager.getListener();
      if (l != null) l.fireSSLClientAuthentication(connectionId, certEncoded, certSubject, certIssuer, status, accept);
    }

    public void fireSSLStatus(String message) {
      ConnectionEventListener3 l = manager.getListener();
      if (l != null) l.fireSSLStatus(connectionId, message);
    }
  }
}
