package QuabeTix;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Ipdaemon engine: listens on LocalHost:LocalPort (TcpListener) and keeps every accepted
 * connection as a TlsConnection under its ConnectionId, set up with the Default* settings.
 */
public class ConnectionManager extends TcpListener {
  private ConnectionEventListener3 listener = null;
  private Object owner;
  Hashtable connections = new Hashtable();
  private int lastId = 0;
  private byte[] defaultEOL = EMPTY_BYTES;
  private int defaultIdleTimeout = 0;
  private int defaultMaxLineLength = 2048;
  private boolean defaultSingleLineMode = false;
  private int defaultTimeout = 0;
  private boolean keepAlive = false;
  private boolean linger = true;
  private boolean sslAuthenticateClients = false;
  private Timer idleTimer = null;

  public ConnectionManager(Object listener, Object owner) {
    super(null, owner);
    if (listener instanceof ConnectionEventListener3) {
      this.listener = (ConnectionEventListener3) listener;
    }
    this.owner = owner;
  }

  ConnectionEventListener3 getListener() {
    return listener;
  }

  public Hashtable getConnections() {
    return connections;
  }

  public TlsConnection getConnection(String connectionId) {
    return (TlsConnection) connections.get(connectionId);
  }

  void removeConnection(String connectionId) {
    connections.remove(connectionId);
  }

  private TlsConnection findConnection(String connectionId) throws ProtocolException {
    TlsConnection conn = getConnection(connectionId);
    if (conn == null) {
      throw new ProtocolException(115, "Invalid ConnectionId: " + connectionId + ".");
    }
    return conn;
  }

  @Override
  protected boolean canAcceptConnection() {
    return true;
  }

  /**
   * The listener may refuse the connection in ConnectionRequest; a taken one gets the next id, the
   * default settings, and starts reading at once.
   */
  @Override
  protected boolean handleConnection(Socket socket) {
    boolean[] accept = { true };
    onConnectionCheck(socket.getInetAddress().getHostAddress(), socket.getPort(), accept);
    if (!accept[0]) {
      return false;
    }
    String id = String.valueOf(++lastId);
    TlsConnection conn = (TlsConnection) createSession(socket, id);
    conn.setEol(defaultEOL);
    conn.setMaxLineLength(defaultMaxLineLength);
    conn.setSingleLineMode(defaultSingleLineMode);
    conn.setTimeout(defaultTimeout);
    conn.setIdleTimeout(defaultIdleTimeout);
    conn.setTcpKeepAlive(keepAlive);
    conn.setLinger(linger);
    if (isSslEnabled()) {
      conn.setSslEnabled(true);
      conn.setSslClientMode(false);
      conn.setSslCertificate(getSslCertificate());
      conn.setSslMode(getSslMode());
      conn.setAcceptAnyServerCert(!sslAuthenticateClients);
    }
    NetworkUtils.mapPut(connections, id, conn);
    conn.doConnect(true);
    return true;
  }

  /** The connection for an accepted socket; a server built on this one makes its own sessions. */
  protected SecureSocketClient createSession(Socket socket, String connectionId) {
    return new TlsConnection(this, connectionId, socket, owner);
  }

  protected void onConnectionCheck(String address, int port, boolean[] accept) {
    if (listener != null) {
      listener.fireConnectionRequest(address, port, accept);
    }
  }

  protected void onConnectionStatus(String connectionId, int statusCode, String description) {
    ConnectionEventListener3 l = getListener();
    if (l != null) l.fireConnected(connectionId, statusCode, description);
  }

  protected void onDisconnected(String connectionId, int statusCode, String description) {
    ConnectionEventListener3 l = getListener();
    if (l != null) l.fireDisconnected(connectionId, statusCode, description);
  }

  /** A log line of a connection; the listener of this engine has no log event. */
  protected void onLog(String connectionId, int messageType, String message) {
  }

  /** Listening on also starts the check for idle connections; listening off leaves them open. */
  @Override
  public void setActive(boolean on) throws ProtocolException {
    super.setActive(on);
    synchronized (syncObject) {
      if (on && idleTimer == null) {
        idleTimer = new Timer(true);
        idleTimer.schedule(new TimerTask() {
          public void run() {
            disconnectIdle();
          }
        }, 1000, 1000);
      } else if (!on && idleTimer != null) {
        idleTimer.cancel();
        idleTimer = null;
      }
    }
  }

  void disconnectIdle() {
    long now = System.currentTimeMillis();
    Object[] all = connections.values().toArray();
    for (int i = 0; i < all.length; i++) {
      TlsConnection conn = (TlsConnection) all[i];
      if (conn.isIdleTooLong(now)) {
        try {
          conn.disconnect();
        } catch (ProtocolException e) {
          setError(e);
        }
      }
    }
  }

  public void disconnect(String connectionId) throws ProtocolException {
    findConnection(connectionId).disconnect();
  }

  public void interrupt(String connectionId) throws ProtocolException {
    findConnection(connectionId).interrupt();
  }

  public void send(String connectionId, byte[] data) throws ProtocolException {
    findConnection(connectionId).sendData(data);
  }

  public void sendLine(String connectionId, String line) throws ProtocolException {
    findConnection(connectionId).sendLine(line);
  }

  public void sendFile(String connectionId, String fileName) throws ProtocolException {
    findConnection(connectionId).sendFile(fileName);
  }

  public void startSSL(String connectionId) throws ProtocolException {
    findConnection(connectionId).startSsl();
  }

  /** Stops listening and disconnects every connection. */
  public void shutdown() throws ProtocolException {
    setActive(false);
    Iterator it = new java.util.ArrayList(connections.keySet()).iterator();
    while (it.hasNext()) {
      TlsConnection conn = getConnection((String) it.next());
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  @Override
  public void onFinished(boolean popCall) {
    if (popCall) {
      try {
        shutdown();
      } catch (Exception ignored) {
      }
    }
    super.onFinished(popCall);
  }

  public int getConnectionBacklog() {
    return backlog;
  }

  public void setConnectionBacklog(int value) throws ProtocolException {
    if (listening) {
      throw new ProtocolException(106, "Cannot change ConnectionBacklog when Listening is true.");
    }
    backlog = value;
  }

  public byte[] getDefaultEOL() {
    return defaultEOL;
  }

  public void setDefaultEOL(byte[] value) {
    defaultEOL = value == null ? EMPTY_BYTES : value;
  }

  public int getDefaultIdleTimeout() {
    return defaultIdleTimeout;
  }

  public void setDefaultIdleTimeout(int value) {
    defaultIdleTimeout = value;
  }

  public int getDefaultMaxLineLength() {
    return defaultMaxLineLength;
  }

  public void setDefaultMaxLineLength(int value) {
    defaultMaxLineLength = value;
  }

  public boolean isDefaultSingleLineMode() {
    return defaultSingleLineMode;
  }

  public void setDefaultSingleLineMode(boolean value) {
    defaultSingleLineMode = value;
  }

  public int getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(int value) {
    defaultTimeout = value;
  }

  public boolean isKeepAlive() {
    return keepAlive;
  }

  public void setKeepAlive(boolean value) {
    keepAlive = value;
  }

  @Override
  public boolean isLinger() {
    return linger;
  }

  @Override
  public void setLinger(boolean value) {
    linger = value;
  }

  public boolean isSSLAuthenticateClients() {
    return sslAuthenticateClients;
  }

  public void setSSLAuthenticateClients(boolean value) {
    sslAuthenticateClients = value;
  }
}
