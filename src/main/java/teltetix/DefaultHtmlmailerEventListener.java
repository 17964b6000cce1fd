/*
 * Implements every HtmlmailerEventListener callback as a no-op, so a subclass can handle only the
 * events it wants and leave the rest ignored.
 */
package teltetix;

public class DefaultHtmlmailerEventListener implements HtmlmailerEventListener{

  @Override
  public void connectionStatus(HtmlmailerConnectionStatusEvent e){
  }

  /**
   * Errors go unreported unless this is overridden.
   */
  @Override
  public void error(HtmlmailerErrorEvent e){
  }

  @Override
  public void PITrail(HtmlmailerPITrailEvent e){
  }

  @Override
  public void startTransfer(HtmlmailerStartTransferEvent e){
  }

  @Override
  public void endTransfer(HtmlmailerEndTransferEvent e){
  }

  @Override
  public void transfer(HtmlmailerTransferEvent e){
  }

  @Override
  public void SSLServerAuthentication(HtmlmailerSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(HtmlmailerSSLStatusEvent e){
  }

 
}
