/*
 * Stores a set of string settings, an event-type code and a return flag, with setters and getters
 * that only store and read fields. The exception is setEventType, which rejects codes outside 0 to
 * 4. parseAttributes splits the comma-separated attributes string into two parallel vectors. The
 * public vectors stay null until parseAttributes runs, and setAttributes does not refresh them, so
 * call parseAttributes after the last setAttributes and before reading them.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class EventInfo implements Cloneable
{
  /**
   * Parallel lists filled by parseAttributes: entry k of attributeNames pairs with entry k of
   * attributeValues.
   */
  public Vector attributeNames;
  public Vector attributeValues;
  private String alarmStart;
  private String alarmEnd;
  private String recurStart;
  private String recurEnd;
  private String startDate;
  private String endDate;
  private String attributes;
  private String uid;
  private String customFilter;
  private int eventType;
  private boolean returnCalendarData;
  
  public EventInfo()
  {
    alarmStart = "";
    alarmEnd = "";
    recurStart = "";
    recurEnd = "";
    startDate = "";
    endDate = "";
    attributes = "";
    uid = "";
    customFilter = "";
    eventType = 0;
    // Every string starts empty rather than null and the return flag starts true, so a fresh
    // object's getters never return null.
    returnCalendarData = true;
  }
  
  public void setReturnCalendarData(boolean returnCalendarData) throws ProtocolException
  {
    this.returnCalendarData = returnCalendarData;
  }
  
  public void setAlarmStart(String alarmStart) throws ProtocolException
  {
    this.alarmStart = alarmStart;
  }
  
  public void setAlarmEnd(String alarmEnd) throws ProtocolException
  {
    this.alarmEnd = alarmEnd;
  }
  
  public void setRecurStart(String recurStart) throws ProtocolException
  {
    this.recurStart = recurStart;
  }
  
  public void setRecurEnd(String recurEnd) throws ProtocolException
  {
    this.recurEnd = recurEnd;
  }
  
  public void setStartDate(String startDate) throws ProtocolException
  {
    this.startDate = startDate;
  }
  
  public void setEndDate(String endDate) throws ProtocolException
  {
    this.endDate = endDate;
  }
  
  public void setAttributes(String attributes) throws ProtocolException
  {
    this.attributes = attributes;
  }
  
  public void setUid(String uid) throws ProtocolException
  {
    this.uid = uid;
  }
  
  public void setCustomFilter(String customFilter) throws ProtocolException
  {
    this.customFilter = customFilter;
  }
  
  /**
   * Only codes 0 through 4 are accepted; anything else raises error 222 and leaves the stored type
   * unchanged.
   */
  public void setEventType(int eventType) throws ProtocolException {
    if ((eventType < 0) || (eventType >= 5)) {
      throw new ProtocolException(222, "Invalid EventType enumeration.");
    }
    this.eventType = eventType;
  }
  
  public boolean isReturnCalendarData() throws ProtocolException
  {
    return returnCalendarData;
  }
  
  public String getAlarmStart() throws ProtocolException
  {
    return alarmStart;
  }
  
  public String getAlarmEnd() throws ProtocolException
  {
    return alarmEnd;
  }
  
  public String getRecurStart() throws ProtocolException
  {
    return recurStart;
  }
  
  public String getRecurEnd() throws ProtocolException
  {
    return recurEnd;
  }
  
  public String getStartDate() throws ProtocolException
  {
    return startDate;
  }
  
  public String getEndDate() throws ProtocolException
  {
    return endDate;
  }
  
  public String getAttributes() throws ProtocolException
  {
    return attributes;
  }
  
  public String getUid() throws ProtocolException
  {
    return uid;
  }
  
  public String getCustomFilter() throws ProtocolException
  {
    return customFilter;
  }
  
  public int getEventType() throws ProtocolException
  {
    return eventType;
  }
  
  public void parseAttributes() throws ProtocolException
  {
    // Fresh vectors replace any earlier results, so a second call re-parses from scratch instead
    // of appending.
    attributeNames = new Vector();
    attributeValues = new Vector();
    // StringTokenizer skips empty tokens, so ",," or a trailing comma adds no entries, and an
    // empty attributes string yields two empty vectors.
    StringTokenizer st = new StringTokenizer(attributes, ",", false);
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      // indexOf finds the first '=', so any later '=' stays on the value side; a token with no '='
      // becomes a name with an empty value, e.g. "a = 1, b" gives names [a, b] and values [1, ""].
      int p = s.indexOf("=");
      if (p == -1) {
        attributeNames.add(s.trim());
        attributeValues.add("");
      } else {
        // Both sides are trimmed, so spaces around the '=' and after the commas are dropped.
        attributeNames.add(StringUtil.substring(s, 0, p).trim());
        attributeValues.add(StringUtil.dropFirst(s, p + 1).trim());
      }
    }
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
