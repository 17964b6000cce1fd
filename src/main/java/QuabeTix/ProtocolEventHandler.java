/*
 * Sends and receives length-prefixed messages over a SecureSocketClient that reports its events
 * back to this handler. Outgoing payloads get a 4-byte length prefix and go to the host and port
 * configured in UdpControl, with a reconnect when that target changes. Incoming bytes are buffered
 * per remote host:port until a whole frame is present, and each frame is passed to
 * config.dispatchData. Errors are forwarded to a LogListener when one was supplied.
 */
package QuabeTix;

import java.util.Arrays;
import java.util.Hashtable;

class ProtocolEventHandler
    implements ConnectionListener3 {
  private UdpControl config = null;
  private LogListener listener = null;
  private SecureSocketClient connection = null;
  private Hashtable buffers = new Hashtable();
  private boolean active = false;

  /**
   * The log listener is kept only if the candidate implements LogListener; otherwise errors are
   * not logged.
   */
  public ProtocolEventHandler(Object listenerCandidate, Object clientContext, UdpControl config) {
    this.config = config;
    if (listenerCandidate instanceof LogListener) {
      this.listener = (LogListener) listenerCandidate;
    }
    this.connection = new SecureSocketClient(this, clientContext);
  }

  public boolean isActive() {
    return this.active;
  }

  /**
   * Activating twice throws code 104. Each call discards all partial receive buffers, and
   * deactivating also disconnects.
   */
  public void setActive(boolean b) {
    if ((isActive()) && (b)) {
      throw new ProtocolException(104, "Control is already Active.");
    }
    this.active = b;
    this.buffers = new Hashtable();
    if (!b) {
      sendControl(false);
    }
  }

  public void sendData(byte[] b, int len)
      throws ProtocolException {
    // Null or zero-length input sends nothing, so no empty frame is ever written.
    if ((b == null) || (len == 0)) {
      return;
    }
    // prefix the payload with its 4-byte length
    b = StringUtil.concat(StringUtil.intToBytes(len), b);
    len += 4;

    String sendHost = this.config.getRemoteHost();
    int sendPort = this.config.getRemotePort();

    this.connection.setFixedBlockSize(0);
    if (this.connection.isConnected()) {
      // A change of remote host or port disconnects, retargets and reconnects before sending, so
      // one connection only ever carries data for one destination.
      if ((!this.connection.getRemoteHost().equals(sendHost))
          || (this.connection.getRemotePort() != sendPort)) {
        sendControl(false);
        this.connection.setRemoteHost(sendHost);
        this.connection.setRemotePort(sendPort);
        sendControl(true);
      }
    } else {
      this.connection.setLocalHost(this.config.getLocalHost());
      this.connection.setLocalPort(this.config.getLocalPort());
      this.connection.setRemoteHost(sendHost);
      this.connection.setRemotePort(sendPort);
      sendControl(true);
    }
    this.connection.sendDataRange(b, 0, len);
  }

  public void flush() {
    this.connection.pause();
  }

  public void handleError(Exception e) {
    this.connection.setError(e);
  }

  public void reset() {
    this.connection.reset();
  }

  /**
   * Connects or disconnects under a fixed timeout of 60, then restores the configured timeout for
   * data transfer.
   */
  private void sendControl(boolean connect) {
    this.connection.setTimeout(60);

    this.connection.doConnect(connect);

    this.connection.setTimeout(this.config.getTimeout());
  }

  /**
   * Buffers are keyed by "host:port". For example, if the buffer holds a prefix of 5 and 3 payload
   * bytes, 7 is less than 9, so the method waits for more data.
   */
  private void bufferData(byte[] data, String remoteHost, int remotePort) {
    String remoteKey = remoteHost + ":" + remotePort;

    ByteBuilder buffer = null;
    if (!this.buffers.containsKey(remoteKey)) {
      buffer = new ByteBuilder();
      NetworkUtils.mapPut(this.buffers, remoteKey, buffer);
    } else {
      buffer = (ByteBuilder) NetworkUtils.mapGet(this.buffers, remoteKey);
    }
    buffer.append(data);

    while (buffer.length() >= 4) {
    int length =
        StringUtil.readBigEndian(
        buffer.toArray(),
        0,
        4);
    // The comparison counts the prefix in the buffer length, so a frame is passed on only once
    // all of its payload has arrived.
    if (buffer.length() < 4 + length) {
      return;
    }
    byte[] newData = Arrays.copyOfRange(buffer.toArray(), 4, 4 + length);

    this.config.dispatchData(
        newData,
        remoteHost,
        remotePort);

    // Each delivered frame is removed, and any further complete frames already in the buffer are
    // delivered in turn.
    buffer.remove(0, 4 + length);
    }
  }

  @Override
  public void fireConnected(int statusCode, String description) {}

  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {}

  @Override
  public void fireDataIn(byte[] dataIn, boolean eol) {
    bufferData(
        dataIn,
        this.connection.getRemoteHost(),
        this.connection.getRemotePort());
  }

  @Override
  public void fireDisconnected(int statusCode, String description) {}

  @Override
  public void fireError(int errorCode, String description) {
    notifyError(errorCode, description);
  }

  @Override
  public void fireReadyToSend() {}

  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] acceptCert) {}

  @Override
  public void fireSSLStatus(String message) {}

  /**
   * Does nothing when no LogListener was supplied.
   */
  public void notifyError(int ecode, String message) {
    if (this.listener != null) {
      this.listener.logMessage(ecode, message);
    }
  }
}
