package QuabeTix;

/**
 * One mailbox of an IMAP LIST or LSUB reply: its name, hierarchy separator and flags.
 */
public class MailboxEntry extends BaseRecord2 {
  private String name;
  private String separator;
  private String flags;

  public MailboxEntry() {
    this("", "", "");
  }

  public MailboxEntry(String name, String separator, String flags) {
    this.name = name;
    this.separator = separator;
    this.flags = flags;
  }

  public String getName() {
    return name;
  }

  public String getSeparator() {
    return separator;
  }

  public String getFlags() {
    return flags;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
