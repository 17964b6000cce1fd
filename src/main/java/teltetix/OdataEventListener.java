package teltetix;

import java.util.EventListener;

/**
 * One callback per event of the Odata component.
 */
public interface OdataEventListener extends EventListener {
  public void SSLServerAuthentication(OdataSSLServerAuthenticationEvent e);
  public void SSLStatus(OdataSSLStatusEvent e);
  public void connected(OdataConnectedEvent e);
  public void disconnected(OdataDisconnectedEvent e);
  public void endTransfer(OdataEndTransferEvent e);
  public void entity(OdataEntityEvent e);
  public void entry(OdataEntryEvent e);
  public void error(OdataErrorEvent e);
  public void header(OdataHeaderEvent e);
  public void log(OdataLogEvent e);
  public void property(OdataPropertyEvent e);
  public void setCookie(OdataSetCookieEvent e);
  public void startTransfer(OdataStartTransferEvent e);
  public void status(OdataStatusEvent e);
  public void transfer(OdataTransferEvent e);
}
