/*
 * Event object carrying a resource URI, response status, ETag and calendar data as public strings,
 * all starting null.
 */
package teltetix;

public class CaldavEventDetailsEvent extends java.util.EventObject {

  public String resourceURI;
  public String responseStatus;
  public String ETag;
  public String calendarData;

  /* Generic constructor. */
  CaldavEventDetailsEvent(Object source) {
    super(source);
    resourceURI = null;
    responseStatus = null;
    ETag = null;
    calendarData = null;
  }

}
