/*
 * Receives Rexec's events through one callback per event type, each taking the event object built
 * by Rexec's fire methods.
 */
package teltetix;

import java.util.EventListener;

public interface RexecEventListener extends EventListener {
  void connected(RexecConnectedEvent e);
  void connectionStatus(RexecConnectionStatusEvent e);
  void disconnected(RexecDisconnectedEvent e);
  void error(RexecErrorEvent e);
  void stderr(RexecStderrEvent e);
  void stdout(RexecStdoutEvent e);
}
