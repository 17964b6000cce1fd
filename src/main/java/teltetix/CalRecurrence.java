package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.StringFieldGroup;

/**
 * Wraps a StringFieldGroup core; the five recurrence properties map onto its five positional
 * string fields.
 */
public class CalRecurrence implements Cloneable {

  /**
   * Never null after either constructor runs; accessors use it without a check.
   */
  private StringFieldGroup core = null;

  /* Construct an unitialized object */
  public CalRecurrence() {
    core = new StringFieldGroup();
  }

  /* Construct an object with a given core
   * Used by the list object. */
  CalRecurrence(StringFieldGroup core) {
    this.core = core;
  }

  /* Return this class' core object */
  StringFieldGroup getCore() {
    return core;
  }

  /**
   * Dates map to the primary field.
   */
  public String getDates() {
    return core.getPrimary();
  }
  /**
   * A ProtocolException from the core is rethrown as TelteTixException.
   */
  public void setDates(String value) throws TelteTixException  {
    try {
      core.setPrimary(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Exception dates map to the secondary field.
   */
  public String getExceptionDates() {
    return core.getSecondary();
  }
  public void setExceptionDates(String value) throws TelteTixException  {
    try {
      core.setSecondary(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The exception rule maps to the tertiary field.
   */
  public String getExceptionRule() {
    return core.getTertiary();
  }
  public void setExceptionRule(String value) throws TelteTixException  {
    try {
      core.setTertiary(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The recurrence id maps to the quaternary field.
   */
  public String getRecurrenceId() {
    return core.getQuaternary();
  }
  public void setRecurrenceId(String value) throws TelteTixException  {
    try {
      core.setQuaternary(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The rule maps to the quinary field.
   */
  public String getRule() {
    return core.getQuinary();
  }
  public void setRule(String value) throws TelteTixException  {
    try {
      core.setQuinary(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /* clone() will return a new CalRecurrence object. Since the members
   * of this class are contained in the core object, it is the only
   * member that must be cloned */
  public Object clone() throws CloneNotSupportedException {
    return new CalRecurrence((StringFieldGroup) core.clone());
  }

}
