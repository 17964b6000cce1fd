package teltetix;

/**
 * Access-rights event for one user on one mailbox; rights is kept as a raw string.
 */
public class ImapMailboxACLEvent extends java.util.EventObject {
  public String mailbox;

  /**
  * The user to which the rights belong.
   */
  public String user;

  /**
  * A string describing the rights.
   */
  public String rights;

  ImapMailboxACLEvent( Object source )
  {
    super( source );
    mailbox = null;
    user = null;
    // All fields stay null until the firing code sets them.
    rights = null;
  }

}
