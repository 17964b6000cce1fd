/*
 * Gives every DnsEventListener callback an empty body for subclasses to override selectively.
 */
package teltetix;

public class DefaultDnsEventListener implements DnsEventListener{

  @Override
  public void response(DnsResponseEvent e){
  }

  @Override
  public void error(DnsErrorEvent e){
  }

  @Override
  public void SSLServerAuthentication(DnsSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(DnsSSLStatusEvent e){
  }

 
}
