package teltetix;

import java.util.EventListener;

/**
 * Receives every Rshell event; Rshell holds at most one listener, and a throw from any method
 * except error is reported back through error.
 */
public interface RshellEventListener extends EventListener
{
  public void connected(RshellConnectedEvent e);
  public void connectionStatus(RshellConnectionStatusEvent e);
  public void disconnected(RshellDisconnectedEvent e);
  public void error(RshellErrorEvent e);
  public void stderr(RshellStderrEvent e);
  public void stdout(RshellStdoutEvent e);
}
