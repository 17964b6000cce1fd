package teltetix;

import QuabeTix.MailSettings;
import QuabeTix.ProtocolException;

/**
 * Wraps a MailSettings core; every property below reads or writes that core, so the core is the
 * whole state of a lock.
 */
public class CalLock implements Cloneable {

  /**
   * Never null after either constructor runs; all accessors dereference it without a check.
   */
  private MailSettings core = null;

  /* Construct an unitialized object */
  public CalLock() {
    core = new MailSettings();
  }

  /* Construct an object with a given core
   * Used by the list object. */
  CalLock(MailSettings core) {
    this.core = core;
  }

  /* Return this class' core object */
  MailSettings getCore() {
    return core;
  }

  public String getLockType() {
    return core.getLockType();
  }
  /**
   * A ProtocolException from the core is rethrown as TelteTixException, so callers see one checked
   * type.
   */
  public void setLockType(String value) throws TelteTixException  {
    try {
      core.setLockType(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getOwner() {
    return core.getOwner();
  }
  public void setOwner(String value) throws TelteTixException  {
    try {
      core.setOwner(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getScope() {
    return core.getScope();
  }
  public void setScope(String value) throws TelteTixException  {
    try {
      core.setScope(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getTimeout() {
    return core.getTimeout();
  }
  public void setTimeout(int value) throws TelteTixException  {
    try {
      core.setTimeout(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getTokens() {
    return core.getTokens();
  }
  public void setTokens(String value) throws TelteTixException  {
    try {
      core.setTokens(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /* clone() will return a new CalLock object. Since the members
   * of this class are contained in the core object, it is the only
   * member that must be cloned */
  public Object clone() throws CloneNotSupportedException {
    return new CalLock((MailSettings) core.clone());
  }

}
