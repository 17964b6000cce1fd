package QuabeTix;

/**
 * Container for the lock settings of a CalDavClient.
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

    lockType = "";
    owner = "";
    scope = "";
    tokens = "";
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
   * Sets the lock tokens.
   * @param newTokens the new lock tokens
   * @throws ProtocolException if there is an error when setting the lock tokens
   */
  public void setTokens(String newTokens) throws ProtocolException
  {
    if (target != null)
      target.setLockToken(newTokens);

    tokens = newTokens;
  }

  /**
   * Returns the lock tokens.
   * @return lock tokens
   */
  public String getTokens()
  {
    if (target == null)
      return tokens;
    return target.getLockToken();
  }

  /**
   * Sets the lock scope.
   * @param newScope the new lock scope
   * @throws ProtocolException if there is an error when setting the lock scope
   */
  public void setScope(String newScope) throws ProtocolException
  {
    if (target != null)
      target.setLockScope(newScope);

    scope = newScope;
  }

  /**
   * Returns the lock scope.
   * @return lock scope
   */
  public String getScope()
  {
    if (target == null)
      return scope;
    return target.getLockScope();
  }

  /**
   * Sets the lock owner.
   * @param newOwner the new lock owner
   * @throws ProtocolException if there is an error when setting the lock owner
   */
  public void setOwner(String newOwner) throws ProtocolException
  {
    if (target != null)
      target.setLockOwner(newOwner);

    owner = newOwner;
  }

  /**
   * Returns the lock owner.
   * @return lock owner
   */
  public String getOwner()
  {
    if (target == null)
      return owner;
    return target.getLockOwner();
  }

  /**
   * Sets the lock type.
   * @param newLockType the new lock type
   * @throws ProtocolException if there is an error when setting the lock type
   */
  public void setLockType(String newLockType) throws ProtocolException
  {
    if (target != null)
      target.setLockType(newLockType);

    lockType = newLockType;
  }

  /**
   * Returns the lock type.
   * @return the lock type
   */
  public String getLockType()
  {
    if (target == null)
      return lockType;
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

    target.setLockOwner(owner);
    target.setLockScope(scope);

    target.setLockTimeout(timeout);

    target.setLockToken(tokens);
    target.setLockType(lockType);
  }

  private CalDavClient target;

  private int timeout;

  private String lockType;
  private String owner;
  private String scope;
  private String tokens;

  /**
   * Returns a new instance of MailSettings, with the same content as this MailSettings object.
   *
   * @return clone of this MailSettings object
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
