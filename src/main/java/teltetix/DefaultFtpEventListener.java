/*
 * Implements every FtpEventListener callback as a no-op, so a subclass can override just the ones
 * it needs, such as directory listings.
 */
package teltetix;

public class DefaultFtpEventListener implements FtpEventListener{

  @Override
  public void dirList(FtpDirListEvent e){
  }

  @Override
  public void connectionStatus(FtpConnectionStatusEvent e){
  }

  /**
   * Errors are ignored by default.
   */
  @Override
  public void error(FtpErrorEvent e){
  }

  @Override
  public void PITrail(FtpPITrailEvent e){
  }

  @Override
  public void startTransfer(FtpStartTransferEvent e){
  }

  @Override
  public void endTransfer(FtpEndTransferEvent e){
  }

  @Override
  public void transfer(FtpTransferEvent e){
  }

  @Override
  public void SSLServerAuthentication(FtpSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(FtpSSLStatusEvent e){
  }

 
}
