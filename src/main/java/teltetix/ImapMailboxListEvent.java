package teltetix;

/**
 * Event describing one listed mailbox, with its name, hierarchy separator and flags.
 */
public class ImapMailboxListEvent extends java.util.EventObject {
  /**
  * The mailbox's name.
   */
  public String mailbox;

  /**
  * The mailbox's separator.
   */
  public String separator;

  /**
  * The mailbox's flags.
   */
  public String flags;

  ImapMailboxListEvent( Object source )
  {
    super( source );
    mailbox = null;
    separator = null;
    // All fields stay null until the firing code sets them.
    flags = null;
  }

}
