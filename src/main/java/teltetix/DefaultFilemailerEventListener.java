/*
 * Implements every FilemailerEventListener callback as a no-op, so a subclass can handle only the
 * events it wants and leave the rest ignored.
 */
package teltetix;

public class DefaultFilemailerEventListener implements FilemailerEventListener{

  @Override
  public void connectionStatus(FilemailerConnectionStatusEvent e){
  }

  /**
   * Errors go unreported unless this is overridden.
   */
  @Override
  public void error(FilemailerErrorEvent e){
  }

  @Override
  public void PITrail(FilemailerPITrailEvent e){
  }

  @Override
  public void startTransfer(FilemailerStartTransferEvent e){
  }

  @Override
  public void endTransfer(FilemailerEndTransferEvent e){
  }

  @Override
  public void transfer(FilemailerTransferEvent e){
  }

  @Override
  public void SSLServerAuthentication(FilemailerSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(FilemailerSSLStatusEvent e){
  }

 
}
