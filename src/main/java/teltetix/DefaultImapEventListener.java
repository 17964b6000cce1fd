/*
 * Gives every ImapEventListener callback an empty body, so a subclass can override only the
 * mailbox, message or transfer events it cares about.
 */
package teltetix;

public class DefaultImapEventListener implements ImapEventListener{

  @Override
  public void connectionStatus(ImapConnectionStatusEvent e){
  }

  /**
   * Errors are dropped unless a subclass overrides this.
   */
  @Override
  public void error(ImapErrorEvent e){
  }

  @Override
  public void PITrail(ImapPITrailEvent e){
  }

  @Override
  public void startTransfer(ImapStartTransferEvent e){
  }

  @Override
  public void endTransfer(ImapEndTransferEvent e){
  }

  @Override
  public void transfer(ImapTransferEvent e){
  }

  @Override
  public void header(ImapHeaderEvent e){
  }

  @Override
  public void messageInfo(ImapMessageInfoEvent e){
  }

  @Override
  public void messagePart(ImapMessagePartEvent e){
  }

  @Override
  public void mailboxList(ImapMailboxListEvent e){
  }

  @Override
  public void mailboxACL(ImapMailboxACLEvent e){
  }

  /**
   * Idle information is ignored by default.
   */
  @Override
  public void idleInfo(ImapIdleInfoEvent e){
  }

  @Override
  public void SSLServerAuthentication(ImapSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(ImapSSLStatusEvent e){
  }

 
}
