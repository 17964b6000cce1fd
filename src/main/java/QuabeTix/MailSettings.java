package QuabeTix;

/**
 * Container for the settings of an MailSettings instance.
 */
public class MailSettings implements Cloneable
{
  /**
   * Creates a new instance of MailSettings.
   */
  public MailSettings()
  {
    target = null;

    timeout = 0;

    recipient = "";
    sender = "";
    replyTo = "";
    subject = "";
  }

  /**
   * Returns the target to which these settings are applied.
   * May be null.
   * @return target component to which this object is applied
   */
  public CalDavClient getTarget()
  {
    return target;
  }

  /**
   * Sets the subject.
   * @param newSubject the new subject
   * @throws ProtocolException if there is an error when setting the subject
   */
  public void setSubject(String newSubject) throws ProtocolException
  {
    if (target != null)
      target.setLockToken(newSubject);

    subject = newSubject;
  }

  /**
   * Returns the subject.
   * @return subject
   */
  public String getSubject()
  {
    if (target == null)
      return subject;
    return target.getLockToken();
  }

  /**
   * Sets the reply-to.
   * @param newReplyTo the new reply-to
   * @throws ProtocolException if there is an error when setting the reply-to
   */
  public void setReplyTo(String newReplyTo) throws ProtocolException
  {
    if (target != null)
      target.setLockScope(newReplyTo);

    replyTo = newReplyTo;
  }

  /**
   * Returns the reply-to.
   * @return reply-to
   */
  public String getReplyTo()
  {
    if (target == null)
      return replyTo;
    return target.getLockScope();
  }

  /**
   * Sets the sender.
   * @param newSender the new sender
   * @throws ProtocolException if there is an error when setting the sender
   */
  public void setSender(String newSender) throws ProtocolException
  {
    if (target != null)
      target.setLockOwner(newSender);

    sender = newSender;
  }

  /**
   * Returns the sender.
   * @return sender
   */
  public String getSender()
  {
    if (target == null)
      return sender;
    return target.getLockOwner();
  }

  /**
   * Sets the recipient.
   * @param newRecipient the new recipient
   * @throws ProtocolException if there is an error when setting the recipient
   */
  public void setRecipient(String newRecipient) throws ProtocolException
  {
    if (target != null)
      target.setLockType(newRecipient);

    recipient = newRecipient;
  }

  /**
   * Returns the recipient.
   * @return the recipient
   */
  public String getRecipient()
  {
    if (target == null)
      return recipient;
    return target.getLockType();
  }

  /**
   * Sets the timeout.
   * @param newTimeout the new timeout
   * @throws ProtocolException if there is an error when setting the timeout
   */
  public void setTimeout(int newTimeout) throws ProtocolException
  {
    if (target != null)
      target.setLockTimeout(newTimeout);

    timeout = newTimeout;
  }

  /**
   * Returns the timeout.
   * @return timeout
   */
  public int getTimeout()
  {
    if (target == null)
      return timeout;
    return target.getLockTimeoutSeconds();
  }

  /**
   * Applies these settings to the target.
   * @param newTarget target to which these settings are applied
   */
  public void attachTo(CalDavClient newTarget)
  {
    this.target = newTarget;

    target.setLockOwner(sender);
    target.setLockScope(replyTo);

    target.setLockTimeout(timeout);

    target.setLockToken(subject);
    target.setLockType(recipient);
  }

  private CalDavClient target;

  private int timeout;

  private String recipient;
  private String sender;
  private String replyTo;
  private String subject;

  /**
   * Returns a new instance of MailSettings, with the same content as this MailSettings object.
   *
   * @return clone of this MailSettings object
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    MailSettings s = (MailSettings) super.clone();
    return s;
  }
}
