/*
 * Stores one deferred notification for a SecureSocketClient and delivers it later. Each queue
 * method records its arguments together with an op code. dispatch holds the client's syncObject
 * while it runs the matching client callback, resets op to 0 and wakes all waiters on that lock.
 * Only the most recently queued operation survives until dispatch, and isIdle reports whether one
 * is pending.
 */
package QuabeTix;

class PendingOperation {
  private SecureSocketClient client;
  private Object lock;
  /**
   * 0 means idle, 2 status text, 3 server authentication, 4 connect complete, 5 disconnect
   * complete, 6 socket error, 7 status with error, 8 SSL handshake.
   */
  private int op = 0;
  private ProtocolException x = null;
  private String status = null;
  private byte[] data = null;
  private String statusText = null;
  private String sender = null;
  private String text = null;
  private boolean[] rcpts = null;
  private Object source = null;
  private Object detail = null;

  PendingOperation(SecureSocketClient client) {
    this.client = client;
    lock = client.syncObject;
  }

  void queueFailure(ProtocolException x) {
    op = 4;
    this.x = x;
  }

  void queueMessageError(String status, ProtocolException x) {
    op = 7;
    this.status = status;
    this.x = x;
  }

  void queueCancel(ProtocolException x) {
    op = 5;
    this.x = x;
  }

  void queueData(byte[] data, String statusText, String sender, String recipient, boolean[] rcpts) {
    op = 3;
    this.data = data;
    this.statusText = statusText;
    this.sender = sender;
    // The recipient is stored in the shared text field.
    this.text = recipient;
    this.rcpts = rcpts;
  }

  void queueText(String text) {
    op = 2;
    this.text = text;
  }

  void queueArgs(ProtocolException x, Object source, Object detail) {
    op = 6;
    this.x = x;
    this.source = source;
    this.detail = detail;
  }

  void queueAbort(ProtocolException x) {
    op = 8;
    this.x = x;
    // Drops any source and detail left over from queueArgs.
    source = (detail = null);
  }

  void dispatch() {
    synchronized (lock) {
      int current = this.op;
      // Reset before the callback, so an operation queued by the callback stays pending.
      this.op = 0;
      switch (current) {
        case 8: {
          client.onSslHandshake(x);
          break;
        }
        case 7: {
          client.notifyStatusWithError(status, x);
          break;
        }
        case 6: {
          client.onSslSocketErrorNoLog(x, source, detail);
          break;
        }
        case 5: {
          client.onDisconnectComplete(x);
          break;
        }
        case 4: {
          client.onConnectComplete(x);
          break;
        }
        case 3: {
          client.notifyServerAuthentication(data, statusText, sender, text, rcpts);
          break;
        }
        case 2: {
          client.notifyStatus(text);
          break;
        }
      }
      NetworkUtils.notifyAllWaiters(lock);
    }
  }

  boolean isIdle() {
    return (op == 0);
  }

}
