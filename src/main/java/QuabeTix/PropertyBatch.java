/*
 * Collects name/value pairs and, when flush runs under the shared lock, hands them to the sink's
 * processHeader in the order they were queued. flush always returns the batch to the idle state
 * and wakes waiters on the lock, even when nothing was queued.
 */
package QuabeTix;

import java.util.Vector;

class PropertyBatch {
  private OAuthClient sink = null;
  private Object lock = null;
  private int state = 0;
  private Vector names = new Vector();
  private Vector values = new Vector();

  PropertyBatch(OAuthClient sink, Object lock) {
    super();

    this.sink = sink;
    this.lock = lock;
  }

  void flush() {
    synchronized (lock) {
      int oldState = state;

      state = 0;

      if (oldState == 1) {
        for (int idx = 0; idx < values.size(); idx++) {
          sink.processHeader(names.get(idx).toString(), values.get(idx).toString());
        }

        values.clear();
        names.clear();
      }

      NetworkUtils.notifyAllWaiters(lock);
    }
  }

  boolean isIdle() {
    return state == 0;
  }

  void queue(String property, String value) {
    state = 1;

    names.add(property);
    values.add(value);
  }
}
