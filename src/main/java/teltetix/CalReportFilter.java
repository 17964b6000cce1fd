package teltetix;

import QuabeTix.EventInfo;
import QuabeTix.ProtocolException;

/**
 * Wraps an EventInfo core; the filter properties reuse its fields under other names, so the core
 * getter names do not describe what they hold here.
 */
public class CalReportFilter implements Cloneable {

  /**
   * Never null after either constructor runs; accessors use it without a check.
   */
  private EventInfo core = null;

  /* Construct an unitialized object */
  public CalReportFilter() {
    core = new EventInfo();
  }

  /* Construct an object with a given core
   * Used by the list object. */
  CalReportFilter(EventInfo core) {
    this.core = core;
  }

  /* Return this class' core object */
  EventInfo getCore() {
    return core;
  }

  /**
   * The alarm end is kept in the core's user-name field.
   */
  public String getAlarmEnd() {
    return core.getUserName();
  }
  /**
   * A ProtocolException from the core is rethrown as TelteTixException.
   */
  public void setAlarmEnd(String value) throws TelteTixException  {
    try {
      core.setUserName(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The alarm start is kept in the core's host-name field.
   */
  public String getAlarmStart() {
    return core.getHostName();
  }
  public void setAlarmStart(String value) throws TelteTixException  {
    try {
      core.setHostName(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The custom filter is kept in the core's reference field.
   */
  public String getCustomFilter() {
    return core.getReference();
  }
  public void setCustomFilter(String value) throws TelteTixException  {
    try {
      core.setReference(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The end date is kept in the core's title field.
   */
  public String getEndDate() {
    return core.getTitle();
  }
  public void setEndDate(String value) throws TelteTixException  {
    try {
      core.setTitle(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Event type codes run 0 to 4; vtAll is 4 and the others name single component kinds.
   */
  public static final int vtEvent = 0;
  public static final int vtTodo = 1;
  public static final int vtJournal = 2;
  public static final int vtFreeBusy = 3;
  public static final int vtAll = 4;
  /**
   * Returns the raw int code, to be compared against the vt constants above.
   */
  public int getEventType() {
    return core.getEventType();
  }
  public void setEventType(int value) throws TelteTixException  {
    try {
      core.setEventType(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The property is kept in the core's attributes field.
   */
  public String getProperty() {
    return core.getAttributes();
  }
  public void setProperty(String value) throws TelteTixException  {
    try {
      core.setAttributes(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The recurrence end is kept in the core's path field.
   */
  public String getRecurEnd() {
    return core.getPath();
  }
  public void setRecurEnd(String value) throws TelteTixException  {
    try {
      core.setPath(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The recurrence start is kept in the core's password field.
   */
  public String getRecurStart() {
    return core.getPassword();
  }
  public void setRecurStart(String value) throws TelteTixException  {
    try {
      core.setPassword(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean getReturnCalendarData() {
    return core.isEnabled();
  }
  public void setReturnCalendarData(boolean value) throws TelteTixException  {
    try {
      core.setEnabled(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The start date is kept in the core's query field.
   */
  public String getStartDate() {
    return core.getQuery();
  }
  public void setStartDate(String value) throws TelteTixException  {
    try {
      core.setQuery(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The UID is kept in the core's category field.
   */
  public String getUID() {
    return core.getCategory();
  }
  public void setUID(String value) throws TelteTixException  {
    try {
      core.setCategory(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /* clone() will return a new CalReportFilter object. Since the members
   * of this class are contained in the core object, it is the only
   * member that must be cloned */
  public Object clone() throws CloneNotSupportedException {
    return new CalReportFilter((EventInfo) core.clone());
  }

}
