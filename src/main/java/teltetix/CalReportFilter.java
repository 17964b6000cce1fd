/*
 * Gives callers a report filter whose properties all live in one EventInfo core: each getter reads
 * the matching core property and each setter writes it, turning any ProtocolException into a
 * TelteTixException so callers handle one checked type. An object built with the public
 * constructor gets a new core. One built by the list class through the package-private constructor
 * shares the core it was given, and getCore hands that same core back. clone wraps a clone of the
 * core rather than sharing it.
 */
package teltetix;

import QuabeTix.EventInfo;
import QuabeTix.ProtocolException;

/**
 * Wraps an EventInfo core, which holds the filter properties.
 */
public class CalReportFilter implements Cloneable {

  /**
   * Sole state of the object; every accessor goes through it, so it must be non-null before any
   * getter or setter runs.
   */
  private EventInfo core = null;

  /* Construct an unitialized object */
  public CalReportFilter() {
    core = new EventInfo();
  }

  /* Construct an object with a given core
   * Used by the list object. */
  CalReportFilter(EventInfo core) {
    // Stored by reference, so edits made through this wrapper change the core that the list holds.
    this.core = core;
  }

  /* Return this class' core object */
  EventInfo getCore() {
    return core;
  }

  public String getAlarmEnd() {
    return core.getAlarmEnd();
  }
  /**
   * A ProtocolException from the core is rethrown as TelteTixException.
   */
  public void setAlarmEnd(String value) throws TelteTixException  {
    try {
      core.setAlarmEnd(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getAlarmStart() {
    return core.getAlarmStart();
  }
  public void setAlarmStart(String value) throws TelteTixException  {
    try {
      core.setAlarmStart(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getCustomFilter() {
    return core.getCustomFilter();
  }
  public void setCustomFilter(String value) throws TelteTixException  {
    try {
      core.setCustomFilter(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getEndDate() {
    return core.getEndDate();
  }
  public void setEndDate(String value) throws TelteTixException  {
    try {
      core.setEndDate(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Named int values for the event type property; setEventType passes any int to the core
   * unchanged, leaving range checks to the core.
   */
  public static final int vtEvent = 0;
  public static final int vtTodo = 1;
  public static final int vtJournal = 2;
  public static final int vtFreeBusy = 3;
  public static final int vtAll = 4;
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

  public String getProperty() {
    // The property value is kept in the core's attributes slot, so this getter and setProperty
    // read and write the same core field.
    return core.getAttributes();
  }
  public void setProperty(String value) throws TelteTixException  {
    try {
      core.setAttributes(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getRecurEnd() {
    return core.getRecurEnd();
  }
  public void setRecurEnd(String value) throws TelteTixException  {
    try {
      core.setRecurEnd(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getRecurStart() {
    return core.getRecurStart();
  }
  public void setRecurStart(String value) throws TelteTixException  {
    try {
      core.setRecurStart(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean getReturnCalendarData() {
    // The core exposes this boolean through isReturnCalendarData, and this getter forwards it
    // unchanged.
    return core.isReturnCalendarData();
  }
  public void setReturnCalendarData(boolean value) throws TelteTixException  {
    try {
      core.setReturnCalendarData(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStartDate() {
    return core.getStartDate();
  }
  public void setStartDate(String value) throws TelteTixException  {
    try {
      core.setStartDate(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getUID() {
    // UID is stored in the core's uid property; only the casing of the Java name differs.
    return core.getUid();
  }
  public void setUID(String value) throws TelteTixException  {
    try {
      core.setUid(value);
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
