/*
 * Read-only view of a MailboxEntry exposing its flags, name and separator. The package-private
 * constructor shares a record, as MailboxList.wrap uses it.
 */
package teltetix;

import QuabeTix.MailboxEntry;

public class Mailbox implements Cloneable {
  
  private MailboxEntry record = null;
  
  public Mailbox() {
    record = new MailboxEntry();
  }
  
  Mailbox(MailboxEntry o) {
    record = o;
  }
  
  MailboxEntry getRecord() {
    return record;
  }
  
  /**
  * Flags associated with the mailbox.
  */
  public String getFlags() {
    return record.getFlags();
  }

  /**
  * Name of the mailbox.
  */
  public String getName() {
    return record.getName();
  }

  /**
  * Mailbox separator character.
  */
  public String getSeparator() {
    return record.getSeparator();
  }

	/**
	 * Wraps a clone of the record, so edits to the copy's record do not go through this one's.
	 */
	public Object clone() throws CloneNotSupportedException {
	  return new Mailbox((MailboxEntry)record.clone());
	}
  
} // Mailbox
