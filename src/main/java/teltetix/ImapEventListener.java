/*
 * Callback contract with one method per Imap event type, covering protocol trail and SSL events,
 * mailbox and ACL listings, message and part details, idle notices and transfer progress. An
 * implementer must define all of them. The idleInfo event carries a cancel flag, and the
 * SSLServerAuthentication event an accept flag, that a handler can set.
 */
package teltetix;

/**
 * The interface that must be implemented for receiving events from Imap.
 **/
public interface ImapEventListener extends java.util.EventListener {

  public void PITrail(ImapPITrailEvent e);

  public void SSLServerAuthentication(ImapSSLServerAuthenticationEvent e);

  public void SSLStatus(ImapSSLStatusEvent e);

  public void connectionStatus(ImapConnectionStatusEvent e);

  public void endTransfer(ImapEndTransferEvent e);

  public void error(ImapErrorEvent e);

  public void header(ImapHeaderEvent e);

  public void idleInfo(ImapIdleInfoEvent e);

  public void mailboxACL(ImapMailboxACLEvent e);

  public void mailboxList(ImapMailboxListEvent e);

  public void messageInfo(ImapMessageInfoEvent e);

  public void messagePart(ImapMessagePartEvent e);

  public void startTransfer(ImapStartTransferEvent e);

  public void transfer(ImapTransferEvent e);

}
