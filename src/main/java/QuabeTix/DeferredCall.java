/*
 * Holds at most one queued call to a CallTarget. A queue method stores the call's arguments and an
 * action code, and a later execute replays that call, clears the code and wakes all threads
 * waiting on the shared lock.
 */
package QuabeTix;

class DeferredCall {
  private CallTarget target = null;
  private Object lock = null;
  /**
   * 0 means nothing is queued, 1 remove, 2 update, 3 write, 4 close. A new queue call overwrites
   * any call not yet executed.
   */
  private int action = 0;
  private int code = 0;
  private String family = "";
  private String type = "";
  private boolean in = false;
  private long cl = 0;
  private long priority = 0;
  private byte[] buf = ProviderSettings.EMPTY_BYTES;
  private String proto = "";

  DeferredCall(CallTarget target, Object lock) {
    this.target = target;
    this.lock = lock;
  }

  void execute() {
    int current = this.action;
    // Cleared before dispatch, so a call queued by the target during execution stays pending.
    this.action = 0;
    switch (current) {
      case 4: {
        target.close(code);
        break;
      }
      case 3: {
        target.write(code, priority, buf);
        break;
      }
      case 2: {
        target.update(family, type, in, cl, proto);
        break;
      }
      case 1: {
        target.remove(code);
        break;
      }
    }
    // Runs after every execute, even one with nothing queued.
    NetworkUtils.notifyAllWaiters(lock);
  }

  boolean isIdle() {
    return (action == 0);
  }

  void queueRemove(int code) {
    this.code = code;
    action = 1;
  }

  void queueUpdate(String family, String type, boolean in, long cl, String proto) {
    this.family = family;
    this.type = type;
    this.in = in;
    this.cl = cl;
    this.proto = proto;
    action = 2;
  }

  void queueWrite(int code, long priority, byte[] data) {
    this.code = code;
    this.priority = priority;
    buf = data;
    action = 3;
  }

  void queueClose(int code) {
    this.code = code;
    action = 4;
  }

}
