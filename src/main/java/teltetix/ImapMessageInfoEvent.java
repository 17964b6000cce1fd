package teltetix;

/**
 * Event carrying one message's summary fields; the date and flags stay unparsed strings.
 */
public class ImapMessageInfoEvent extends java.util.EventObject {
  /**
  * The message's ID.
  */
  public String messageId;

  /**
  * The message's subject.
   */
  public String subject;

  /**
  * The message's date.
   */
  public String messageDate;

  /**
  * The sender's address.
   */
  public String from;

  /**
  * The message's flags.
   */
  public String flags;

  /**
  * The message's size.
   */
  public long size;

  ImapMessageInfoEvent( Object source )
  {
    super( source );
    messageId = null;
    subject = null;
    messageDate = null;
    from = null;
    flags = null;
    // Size starts at zero and the strings start null until the firing code sets them.
    size = 0;
  }

}
