/*
 * Implements a CalDAV client on top of the WebDAV base class by holding one calendar component
 * (event, to-do, journal or free/busy) as plain fields. Outgoing data is built as text: iCalendar
 * for PUT and export, and XML bodies for MKCALENDAR, calendar-query REPORT and free-busy-query.
 * Responses are read by converting iCalendar text into XML, walking it with XmlParser, and writing
 * the values back into the same fields. The fields, the cached calendarText and its snapshots are
 * shared state. Scalar setters empty the cache, and isCalendarChanged compares the collections
 * against the snapshots, so putEvent and exportIcs reuse cached text only while nothing has
 * changed. Base-class callbacks are forwarded to a ClientEventListener3 when the configuration
 * object implements that interface.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class CalDavClient extends DavClient {
  /**
   * Set only when the constructor's cfg implements ClientEventListener3; while it is null, every
   * forwarding method below does nothing, apart from the base calls made in notifyTransfer and
   * fireDisconnectedEvent.
   */
  private ClientEventListener3 listener2 = null;

  /**
   * cfg serves as both the base configuration and, when it implements ClientEventListener3, the
   * event listener.
   */
  public CalDavClient(Object cfg, Object target) {
    super(cfg, target);
    if (cfg instanceof ClientEventListener3) {
      listener2 = (ClientEventListener3)cfg;
    }
    // Any ProtocolException thrown by reset is caught and dropped, so construction goes ahead with
    // whatever state reset reached.
    try { reset(); } catch (ProtocolException ex) { }
  }

  /**
   * Called by parseComponent once for each FREEBUSY line it reads, with the FBTYPE parameter as
   * eventType and the period text as eventInformation.
   */
  public void notifyFreeBusy(String eventType, String eventInformation) {
    if (listener2 != null) listener2.fireFreeBusy(eventType, eventInformation);
  }

  /**
   * Called once per calendar component by parseIcalText in context 1, once per multistatus entry
   * that has no calendar data, and once at the end of getFreeBusyReport.
   */
  public void notifyEventDetails(String eventUrl, String eventStatus, String eventEtag, String eventIcalData) {
    if (listener2 != null) listener2.fireEventDetails(eventUrl, eventStatus, eventEtag, eventIcalData);
  }

  @Override
  public void onError(int errorCode, String errorMessage) {
    if (listener2 != null) listener2.fireError(errorCode, errorMessage);
  }

  @Override
  public void notifyTransfer(int direction, long distance, int percentDone, byte[] bytes) {
    // Unlike most overrides here, this one also runs the base implementation, and it does so after
    // the listener has been told.
    if (listener2 != null) listener2.fireTransfer(direction, distance, percentDone, bytes);
    super.notifyTransfer(direction, distance, percentDone, bytes);
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String cookie) {
    // The cookie argument is not passed on, because fireConnectionStatus takes only three values.
    if (listener2 != null) listener2.fireConnectionStatus(connectionEvent, statusCode, description);
  }

  @Override
  public void fireConnectedEvent(int statusCode, String description) {
    if (listener2 != null) listener2.fireConnected(statusCode, description);
  }

  @Override
  public void notifyHeader(String field, String value) {
    if (listener2 != null) listener2.fireHeader(field, value);
  }

  @Override
  public void notifyRedirect(String url, boolean[] accept) {
    if (listener2 != null) listener2.fireRedirect(url, accept);
  }

  @Override
  public void notifyStatus(String httpVersion, int statusCode, String statusDescription) {
    if (listener2 != null) listener2.fireStatus(httpVersion, statusCode, statusDescription);
  }

  @Override
  public void onProgress(int direction) {
    // The base "progress" callback is reported to the listener as the start of a transfer in the
    // given direction.
    if (listener2 != null) listener2.fireStartTransfer(direction);
  }

  @Override
  public void onLength(int direction) {
    // The base "length" callback is reported to the listener as the end of a transfer.
    if (listener2 != null) listener2.fireEndTransfer(direction);
  }

  @Override
  public void notifySetCookie(String cookies, String name, String value, String expiration, String domain, boolean secure) {
    if (listener2 != null) listener2.fireSetCookie(cookies, name, value, expiration, domain, secure);
  }

  @Override
  public void fireDisconnectedEvent(int statusCode, String description) {
    // Base disconnect handling runs first, so the listener is called only after the base has
    // processed the disconnect.
    super.fireDisconnectedEvent(statusCode, description);
    if (listener2 != null) listener2.fireDisconnected(statusCode, description);
  }

  @Override
  public void onLog(int logLevel, String message, String logType) {
    if (listener2 != null) listener2.fireLog(logLevel, message, logType);
  }

  /**
   * The lock settings object is recreated if null and attached to this client before every request.
   */
  private MailSettings lockProperties = new MailSettings(); private void ensureLockProperties() throws ProtocolException { if (lockProperties == null) {lockProperties = new MailSettings();} if (lockProperties.getTarget() != this) lockProperties.attachTo(this); }
  /**
   * Can return null after setLockProperties(null); ensureLockProperties creates a new MailSettings
   * at the start of the next request method that calls it.
   */
  public MailSettings getLockProperties() { return lockProperties; }
  /**
   * Supplies the date ranges, UID, attribute filters, event type and custom filter text for
   * buildCalendarQueryXml and buildFreeBusyXml; reset replaces it with a new EventInfo.
   */
  private EventInfo filter = new EventInfo();
  public EventInfo getFilter() { return filter; }
  /**
   * Recurrence slots as this class uses them: primary is RDATE, secondary the comma-joined EXDATE
   * values, tertiary EXRULE, quaternary RECURRENCE-ID, quinary RRULE, and senary the EXDATE
   * parameters set through the RecurrenceExceptionDatesAttrs config entry.
   */
  private StringFieldGroup recurrence = new StringFieldGroup();
  public StringFieldGroup getRecurrence() { return recurrence; }
  /**
   * Filled by parseIcalText from each parsed document and written into both the iCalendar header
   * and the MKCALENDAR calendar-timezone element.
   */
  private VTimeZone timeZone = new VTimeZone();
  public VTimeZone getTimeZone() { return timeZone; }
  /**
   * Holds CalendarAlarm objects; changes made to this Vector do not pass through a setter, so
   * putEvent notices them only through the snapshot comparison in isCalendarChanged.
   */
  private Vector alarms = new Vector();
  public Vector getAlarms() { return alarms; }
  /**
   * Holds StringTriple entries whose first, second and third parts writeEvent uses as property
   * name, value and parameters.
   */
  private Vector customProperties = new Vector();
  public Vector getCustomProperties() { return customProperties; }
  /**
   * Holds StringPair entries of FBTYPE and period text, appended by parseComponent for each
   * FREEBUSY line.
   */
  private Vector freeBusyPeriods = new Vector();
  public Vector getFreeBusyPeriods() { return freeBusyPeriods; }
/**
 * Unlike the scalar setters, these four do not empty calendarText; recurrence and time-zone
 * changes are caught by the snapshot comparison instead.
 */
public void setLockProperties(MailSettings newLockProperties) { lockProperties = newLockProperties; }
public void setFilter(EventInfo newFilter) { filter = newFilter; }
public void setRecurrence(StringFieldGroup newRecurrence) { recurrence = newRecurrence; }
public void setTimeZone(VTimeZone newTimeZone) { timeZone = newTimeZone; }

public String getDisplayName() { return displayName; }
public String getProductId() { return productId; }
public void setDisplayName(String displayName) { this.displayName = displayName; }
/**
 * The accepted range 0 to 3 maps to VEVENT, VTODO, VJOURNAL and VFREEBUSY in writeEvent and
 * parseComponent; for example 4 or -1 throws error 222 and leaves the field unchanged.
 */
public void setEventType(int eventType) {
  if (eventType < 0 || eventType >= 4) throw new ProtocolException(222, "Invalid value for EventType.");
  // Emptying the cached text makes the next putEvent or exportIcs rebuild the calendar from the
  // fields, not resend the cached text.
  calendarText = "";
  this.eventType = eventType;
}
/**
 * Every scalar setter from here on empties calendarText first, so cached text can never be sent
 * with values that differ from the fields.
 */
public void setPriority(int priority) {calendarText = ""; this.priority = priority; }
public void setSequence(int sequence) {calendarText = ""; this.sequence = sequence; }
public void setAttendees(String attendees) {calendarText = ""; this.attendees = attendees; }
public void setCategories(String categories) {calendarText = ""; this.categories = categories; }
public void setClassification(String classification) {calendarText = ""; this.classification = classification; }
public void setCompleted(String completed) {calendarText = ""; this.completed = completed; }
public void setCreated(String created) {calendarText = ""; this.created = created; }
public void setDescription(String description) {calendarText = ""; this.description = description; }
public void setDuration(String duration) {calendarText = ""; this.duration = duration; }
public void setDue(String due) {calendarText = ""; this.due = due; }
public void setDtEnd(String dtEnd) {calendarText = ""; this.dtEnd = dtEnd; }
public void setLastModified(String lastModified) {calendarText = ""; this.lastModified = lastModified; }
public void setLocation(String location) {calendarText = ""; this.location = location; }
public void setOrganizer(String organizer) {calendarText = ""; this.organizer = organizer; }
public void setDtStart(String dtStart) {calendarText = ""; this.dtStart = dtStart; }
public void setStatus(String status) {calendarText = ""; this.status = status; }
public void setSummary(String summary) {calendarText = ""; this.summary = summary; }
public void setDtStamp(String dtStamp) {calendarText = ""; this.dtStamp = dtStamp; }
public void setTransp(String transp) {calendarText = ""; this.transp = transp; }
public void setUid(String uid) {calendarText = ""; this.uid = uid; }
@Override
public void setRequestUrl(String url) {calendarText = ""; this.eventUrl = url; }
@Override
public String getUrl() { return this.eventUrl; }
/**
 * Does not empty calendarText, because the etag is not part of the generated iCalendar text.
 */
public void setEtag(String etag) { this.etag = etag; }

  public int getEventType() { return eventType; }
  public int getPriority() { return priority; }
  public int getSequence() { return sequence; }

  /**
   * Filled from the multistatus propstat status, or the per-response status when that is empty;
   * parseIcalText prefers it over the HTTP status line when reporting components.
   */
  public String getResponseStatus() { return responseStatus; }
  public String getAttendees() { return attendees; }
  public String getCategories() { return categories; }
  public String getClassification() { return classification; }
  public String getCompleted() { return completed; }
  public String getCreated() { return created; }
  public String getDescription() { return description; }
  public String getDuration() { return duration; }
  public String getDue() { return due; }
  public String getDtEnd() { return dtEnd; }
  public String getLastModified() { return lastModified; }
  public String getLocation() { return location; }
  public String getOrganizer() { return organizer; }
  public String getDtStart() { return dtStart; }
  public String getStatus() { return status; }
  public String getSummary() { return summary; }
  public String getDtStamp() { return dtStamp; }
  public String getTransp() { return transp; }
  public String getUid() { return uid; }
  public String getEtag() { return etag; }

  /**
   * Only the response fields are cleared first; display name, description, time zone and limits
   * stay as set and feed buildMkCalendarXml.
   */
  public void createCalendar(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetResponseFields();
    super.sendRequest(url, "MKCALENDAR", this.buildMkCalendarXml());
  }

  /**
   * Sends the current component with PUT as text/calendar and then reads the new etag from the
   * response headers.
   */
  public void putEvent(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetResponseFields();
    super.copySettingsToBase();
    this.setContentType("text/calendar");
    super.applyUrl(super.newRequestBuffer().toString());
    // Reuse the cached calendar text while the properties still match it.
    if (this.isCalendarChanged()) {
      super.setPostData(StringUtil.toBytes(this.calendarText));
    } else {
      super.setPostData(StringUtil.toBytes(this.buildIcalText()));
    }
    super.setRequestUrl(url);
    super.perform(5);
    // Leaves the etag empty when the response carries no ETag header.
    this.updateEtag();
  }

  /**
   * Clears all calendar fields, fetches the resource, loads every component (reporting each to the
   * listener), then caches the raw text.
   */
  public void getCalendarEvent(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetCalendar();
    super.getResource(url);
    this.parseIcalText(this.calendarData = StringUtil.bytesToString(this.getResponseBody()), 1);
    // Caching must come after parsing: parseComponent's setters empty calendarText, and the
    // snapshots have to be taken from the alarms, time zone and recurrence that parsing has just
    // filled.
    this.setCalendarText(StringUtil.bytesToString(this.getResponseBody()));
  }

  /**
   * Sends an OPTIONS request with the calendar fields cleared; nothing from the response is parsed
   * here.
   */
  public void getCalendarOptions(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetCalendar();
    super.copySettingsToBase();
    super.setRequestUrl(url);
    super.setHttpMethod("OPTIONS");
    super.applyUrl(super.newRequestBuffer().toString());
    try {
      super.perform(1);
    } finally {
      // Runs even when perform throws, so the OPTIONS method never carries over into the next
      // request.
      super.setHttpMethod("");
    }
  }

  /**
   * Runs a calendar-query REPORT built from the filter and parses the multistatus reply; after it
   * returns, the fields hold the last entry, and earlier entries reach the caller only through
   * notifyEventDetails.
   */
  public void getCalendarReport(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetCalendar();
    this.sendRequest(url, "REPORT", this.buildCalendarQueryXml());
    this.parseMultiStatus();
  }

  public void getFreeBusyReport(String url) throws ProtocolException {
    this.ensureLockProperties();
    this.resetCalendar();
    // A free/busy query needs a start date, so a null filter or an empty StartDate fails with 704
    // before anything is sent.
    if (this.filter == null || this.filter.getStartDate().length() == 0) {
      throw new ProtocolException(704, "You must set a ReportFilter.StartDate before requesting a Free/Busy report.");
    }
    this.sendRequest(url, "REPORT", this.buildFreeBusyXml());
    // Context 0 loads only the first component and sends no per-component notification; the single
    // notification below reports the whole reply instead.
    this.loadFirstComponent(this.calendarData = StringUtil.bytesToString(this.getResponseBody()));
    this.updateEtag();
    this.notifyEventDetails(super.getUrl(), super.getStatusLine(), this.getEtag(), this.calendarData);
  }

  /**
   * Only makes sure the lock settings are attached; none of the calendar fields are read or
   * changed.
   */
  public void copyEvent(String source, String destination) throws ProtocolException {
    this.ensureLockProperties();
    super.copy(source, destination);
  }

  public void moveEvent(String source, String destination) throws ProtocolException {
    this.ensureLockProperties();
    super.move(source, destination);
  }

  /**
   * The XML content type is set before the lock settings are attached and the LOCK or UNLOCK
   * request is sent.
   */
  public void lockCalendar(String url) throws ProtocolException {
    super.setContentType("text/xml; charset=\"utf-8\"");
    this.ensureLockProperties();
    super.lock(url);
  }

  public void unlockCalendar(String url) throws ProtocolException {
    super.setContentType("text/xml; charset=\"utf-8\"");
    this.ensureLockProperties();
    super.unlock(url);
  }

  /**
   * Calendar fields are kept; only the etag is refreshed from the DELETE response headers.
   */
  public void deleteEvent(String url) throws ProtocolException {
    this.ensureLockProperties();
    super.deleteResource(url);
    this.updateEtag();
  }

  /**
   * Returns iCalendar text that carries a METHOD line: the cached text with METHOD:REQUEST added
   * after BEGIN:VCALENDAR when it is still valid, otherwise text freshly built from the fields.
   */
  public String exportIcs() throws ProtocolException {
    if (this.isCalendarChanged()) {
      // Checks only whether "METHOD:" appears anywhere in the text; if it does, the cached text is
      // returned as it is.
      if (this.calendarText.indexOf("METHOD:") == -1) {
        int position = this.calendarText.indexOf("BEGIN:VCALENDAR");
        if (position == -1) {
          throw new ProtocolException(704, "Unable to export this calendar. Missing BEGIN:VCALENDAR.");
        }
        String text = this.calendarText;
        // 15 is the length of "BEGIN:VCALENDAR", so for text starting
        // "BEGIN:VCALENDAR\r\nVERSION:2.0" the header becomes "BEGIN:VCALENDAR\r\nMETHOD:REQUEST",
        // and dropFirst supplies the rest starting at "\r\nVERSION:2.0".
        position += 15;
        String header = StringUtil.substring(text, 0, position) + "\r\nMETHOD:REQUEST";
        // Storing the result through setCalendarText takes new snapshots, so the altered text
        // stays cached for later exports and puts.
        this.setCalendarText(header + StringUtil.dropFirst(this.calendarText, position));
      }
      return this.calendarText;
    }
    // The built text goes into calendarData, not calendarText, so the cache stays empty and the
    // next export builds it again.
    return this.calendarData = this.buildCalendarText(true);
  }

  /**
   * Unlike getCalendarEvent, nothing is reset first, so the etag and URL values left from earlier
   * calls feed the notifications made while parsing.
   */
  public void importIcs(String calendarData) throws ProtocolException {
    this.calendarData = calendarData;
    this.parseIcalText(calendarData, 1);
    this.setCalendarText(calendarData);
  }

  public void addCustomProperty(String name, String value) throws ProtocolException {
    // A new entry also changes the list size, which isCalendarChanged would catch; emptying the
    // cache here makes the rebuild certain.
    calendarText = "";
    if (this.customProperties == null) { this.customProperties = new Vector(); }
    this.customProperties.add(new StringTriple(name, value));
  }

      /**
       * serverProductId is filled from the PRODID of parsed calendars; serverVersion is changed
       * only by reset and the ServerVersion config entry.
       */
      private String serverProductId;
      private String serverVersion;
      private String productId;
      private String displayName;
      private String language;
      private String maxDateTime;
      private String minDateTime;
      private String calendarContentType;
      private String version;
      /**
       * Raw text of the last calendar received, or of the current multistatus entry, and the text
       * built by exportIcs when no cache was used.
       */
      private String calendarData;
      private String etag;
      /**
       * Chooses between an expand element and a limit-recurrence-set element when the query filter
       * has recurrence dates.
       */
      private boolean expandRecurringEvents;

      // VEvent, VToDo, VJournal
      private String attendees;
      private String categories;
      private String classification;
      private String completed;
      private String created;
      private String description;
      private String due;
      private String dtEnd;
      private String lastModified;
      private String location;
      private String organizer;
      private String dtStart;
      private String status;
      private String summary;
      private String dtStamp;
      private String transp;
      private String uid;
      private String duration;
      private String responseStatus;
      /**
       * Holds the href of the current multistatus entry or the component's URL property, and is
       * written back out as the URL property.
       */
      private String eventUrl;

      /**
       * 0 selects VEVENT; reset leaves this default through resetCalendar.
       */
      private int eventType = 0;
      private int priority = 0;
      private int sequence = 0;
      /**
       * A value of zero leaves the matching element out of the MKCALENDAR body; reset puts all
       * three back to zero.
       */
      private int maxInstances = 0;
      private int maxAttendeesPerInstance = 0;
      private int maxResourceSize = 0;

      private String calendarText = ""; // cached iCalendar text of the loaded calendar
      /**
       * These snapshots are filled by setCalendarText, compared by isCalendarChanged and set to
       * null by clearSnapshots; they hold the collection state that matches calendarText.
       */
      private VTimeZone timeZoneSnapshot = new VTimeZone();
      private Vector alarmsSnapshot = new Vector();
      private Vector freeBusySnapshot = new Vector();
      private Vector customPropertiesSnapshot = new Vector();
      private StringFieldGroup recurrenceSnapshot = new StringFieldGroup();

      /**
       * Collects text across the StartCalendar, BuildEvent and EndCalendar config entries so
       * several components can share one calendar.
       */
      private ContentLines calendarBuilder = new ContentLines();
      /**
       * When true, parseIcalText passes the converted XML to onChunk, and each component
       * notification carries that component's tag text.
       */
      boolean debugTrace = false;

    //Initialization Methods

      /**
       * Resets the component's properties to their default values and prepares it for reuse in another session.
       */
      @Override
      public void reset() {
        // Base state is reset first, then response and calendar fields, then the filter,
        // namespaces and defaults, so nothing from an earlier session stays behind.
        super.reset();
        this.resetResponseFields();
        
        this.resetCalendar();
        
        filter = new EventInfo();

        // Binds the D and C prefixes that getNamespacePrefix and getCalDavPrefix fall back to.
        addNamespace("D", "DAV:");
        addNamespace("C", "urn:ietf:params:xml:ns:caldav");

        this.maxInstances = 0;
        this.maxAttendeesPerInstance = 0;
        this.maxResourceSize = 0;

        this.displayName = "";
        this.language = "";
        this.maxDateTime = "";
        this.minDateTime = "";
        // With this default, every MKCALENDAR body built after reset includes a
        // supported-calendar-data element for version 2.0.
        this.calendarContentType = "text/calendar";
        this.version = "2.0";
        this.productId = "Acme CALDAV Component - www.acme.example";
        this.expandRecurringEvents = false;

        if (this.calendarBuilder == null) this.calendarBuilder = new ContentLines();
        this.calendarBuilder.clear();
        super.setTransferLimit(0);
      }
    
      
      /**
       * Clears the fields that describe the last server response.
       */

      private void resetResponseFields() {
        // Response data belonging to the previous request is cleared so that no stale etag, URL or
        // status is reported for a new one.
        this.responseStatus = "";
        this.eventUrl = "";
        this.calendarData = "";
        this.etag = "";
        this.freeBusyPeriods = new Vector();
        this.serverProductId = "";
        this.serverVersion = "";
      }
    
      
      /**
       * Clears the properties that make up the calendar.
       */
      private void resetCalendar() {
        // Custom properties, the filter, display name and product id are not touched here, so they
        // carry over from one fetched calendar to the next.
        this.serverProductId = "";
        this.serverVersion = "";
        this.calendarText = "";
        this.freeBusyPeriods = new Vector();
        this.alarms = new Vector();
        this.timeZone = new VTimeZone();
        this.version = "2.0";
        this.serverProductId = "";
        this.attendees = "";
        this.categories = "";
        this.classification = "";
        this.completed = "";
        this.created = "";
        this.description = "";
        this.due = "";
        this.dtEnd = "";
        this.lastModified = "";
        this.location = "";
        this.organizer = "";
        this.recurrence = new StringFieldGroup();
        this.summary = "";
        this.dtStart = "";
        this.status = "";
        this.dtStamp = "";
        this.transp = "";
        this.uid = "";
        this.duration = "";

        this.eventType = 0;
        this.sequence = 0;
        this.priority = 0;
        // Response fields are cleared last, so eventUrl, etag and calendarData are empty after this
        // call.
        this.resetResponseFields();
      }
    
    //XML Requests
      
      /**
       * Creates an XML string from properties that are in a state of readiness.
       * @return A well-formed string containing properties that can be used to create a calendar on the server.
       */
      private String buildMkCalendarXml() throws ProtocolException {
        // The body nests set and prop inside mkcalendar, and adds each optional property only when
        // it has a value.
        ContentLines builder = new ContentLines();

        String davPrefix = this.getNamespacePrefix();
        String calDavPrefix = this.getCalDavPrefix();
        

        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("\r\n" + "<" + calDavPrefix + "mkcalendar" + super.namespaceAttributes() + ">\r\n");
        builder.append("<" + davPrefix + "set>\r\n" + "<" + davPrefix + "prop>\r\n");

        if (this.getDisplayName().length() > 0) CalDavClient.writeElement(builder, davPrefix, "displayname", this.escapeXml(this.getDisplayName()));
        // The description is escaped and tagged with xml:lang, which defaults to "en" while
        // language is empty.
        if ( this.getDescription().length() > 0) CalDavClient.writeElementWithAttrs(builder, calDavPrefix, "calendar-description", this.escapeXml(this.getDescription()), "xml:lang=\"" + (this.language.length() == 0 ? "en" : this.language) + "\"");

        // The time zone is wrapped in a minimal VCALENDAR with PRODID and VERSION, inside CDATA so
        // its line text needs no XML escaping.
        if ( this.timeZone.hasData()) {
          builder.append("<" + calDavPrefix + "calendar-timezone><![CDATA[");
          
          CalDavClient.writeProperty(builder, "BEGIN", "VCALENDAR");
          CalDavClient.writeProperty(builder, "PRODID", this.getProductId());
          CalDavClient.writeProperty(builder, "VERSION", this.version);

          builder.append(this.timeZone.toVTimeZoneString());
          
          CalDavClient.writeProperty(builder, "END", "VCALENDAR");

          builder.append("]]></" + calDavPrefix + "calendar-timezone>\r\n");
        }

        if (this.calendarContentType.length() > 0) {
          String attributes = "version=\"" + this.version + "\" content-type=\"" + this.calendarContentType + "\"";
          builder.append("<" + calDavPrefix + "supported-calendar-data>\r\n");
          // An empty node makes writeElementWithAttrs write a self-closing tag, for example
          // <C:calendar-data version="2.0" content-type="text/calendar"/>.
          CalDavClient.writeElementWithAttrs(builder, calDavPrefix, "calendar-data", "", attributes);
          builder.append("</" + calDavPrefix + "supported-calendar-data>\r\n");
        }

        if (this.maxInstances > 0) CalDavClient.writeIntElement(builder, calDavPrefix, "max-instances", this.maxInstances);
        if (this.maxResourceSize > 0) CalDavClient.writeIntElement(builder, calDavPrefix, "max-resource-size", this.maxResourceSize);
        if (this.maxAttendeesPerInstance > 0) CalDavClient.writeIntElement(builder, calDavPrefix, "max-attendees-per-instance", this.maxAttendeesPerInstance);
        if (this.maxDateTime.length() > 0) CalDavClient.writeElement(builder, calDavPrefix, "max-date-time", this.maxDateTime);
        if (this.minDateTime.length() > 0) CalDavClient.writeElement(builder, calDavPrefix, "min-date-time", this.minDateTime);

        builder.append("</" + davPrefix + "prop>\r\n" + "</" + davPrefix + "set>\r\n</" + calDavPrefix + "mkcalendar>\r\n");

        return builder.getText();
      }
    
      
      /**
       * Creates an XML string from properties that are in a state of readiness.
       * @return A well-formed string containing filter parameters that can be used to query the server for a calendar.
       */

      private String buildCalendarQueryXml() throws ProtocolException {
        // The query has a prop part choosing what is returned and a filter part of nested
        // comp-filters, followed by any custom filter text.
        ContentLines builder = new ContentLines();
        String davPrefix = this.getNamespacePrefix();
        String calDavPrefix = this.getCalDavPrefix();

        String timeRangeStart = "";
        String timeRangeEnd = "";
        String recurRangeStart = "";
        String recurRangeEnd = "";
        String alarmRangeStart = "";
        String alarmRangeEnd = "";

        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + "<" + calDavPrefix + "calendar-query" + namespaceAttributes() + ">\r\n");

        this.writeOpenTag(builder, davPrefix, "prop");
        // A null filter is replaced with a default EventInfo so the query can still be built.
        if (filter == null) {
          filter = new EventInfo();
        }
        timeRangeStart = filter.getStartDate();
        timeRangeEnd = filter.getEndDate();
        recurRangeStart = filter.getRecurStart();
        recurRangeEnd = filter.getRecurEnd();
        alarmRangeStart = filter.getAlarmStart();
        alarmRangeEnd = filter.getAlarmEnd();

        // A free/busy query that returns data and has a time range gets a limit-freebusy-set
        // inside calendar-data.
        if (this.filter.getEventType() == 3 && this.filter.isReturnCalendarData() && (timeRangeStart.length() > 0 || timeRangeEnd.length() > 0)) {
          this.writeOpenTag(builder, calDavPrefix, "calendar-data");
              this.writeTimeRange(builder, calDavPrefix, "limit-freebusy-set", timeRangeStart, timeRangeEnd);
          this.writeCloseTag(builder, calDavPrefix, "calendar-data");
        } else if (recurRangeStart.length() > 0 || recurRangeEnd.length() > 0) {
          if (!this.filter.isReturnCalendarData()) {
            throw new ProtocolException(704, "The ReturnCalendarData field must be true when filtering by Recurrence dates.");
          }
          this.writeOpenTag(builder, calDavPrefix, "calendar-data");
              // For example, a recurrence range of start X and end Y writes an expand element with
              // those attributes when expandRecurringEvents is true, and a limit-recurrence-set
              // element otherwise.
              this.writeTimeRange(builder, calDavPrefix, this.expandRecurringEvents ? "expand" : "limit-recurrence-set", recurRangeStart, recurRangeEnd);
          this.writeCloseTag(builder, calDavPrefix, "calendar-data");
        } else {
          // Get the etag, and the calendar data when it is asked for.
          CalDavClient.writeElement(builder, davPrefix, "getetag", "");
          if (this.filter.isReturnCalendarData()) {
            CalDavClient.writeElement(builder, calDavPrefix, "calendar-data", "");
          }
        }

        this.writeCloseTag(builder, davPrefix, "prop");
        this.writeOpenTag(builder, calDavPrefix, "filter");
        
            this.writeOpenTagWithAttrs(builder, calDavPrefix, "comp-filter", "name=\"VCALENDAR\"");
                // A filter event type of 4 leaves out the inner component filter, so the time
                // range, UID and attribute filters sit directly under the VCALENDAR comp-filter.
                if (this.filter.getEventType() != 4) {
                  builder.append("<" + calDavPrefix + "comp-filter name=\"");
                  
                  switch (this.filter.getEventType()) {
                    case 0 : builder.append("VEVENT"); break;
                    case 1 : builder.append("VTODO"); break;
                    case 2 : builder.append("VJOURNAL"); break;
                    case 3 : builder.append("VFREEBUSY"); break;
                  }
                  
                  builder.append("\">\r\n");
                }

                    // writeTimeRange writes nothing when both dates are empty, so a query with no
                    // range matches without a time restriction.
                    this.writeTimeRange(builder, calDavPrefix, "time-range", timeRangeStart, timeRangeEnd);
              
                    if (alarmRangeStart.length() > 0 || alarmRangeEnd.length() > 0) {
                      this.writeOpenTagWithAttrs(builder, calDavPrefix, "comp-filter", "name=\"VALARM\"");
                        this.writeTimeRange(builder, calDavPrefix, "time-range", alarmRangeStart, alarmRangeEnd);
                      this.writeCloseTag(builder, calDavPrefix, "comp-filter");
                    }
              

                    if (this.filter.getUid().length() > 0) {
                      this.writeOpenTagWithAttrs(builder, calDavPrefix, "prop-filter", "name=\"UID\"");
                          CalDavClient.writeElement(builder, calDavPrefix, "text-match", this.filter.getUid());
                      this.writeCloseTag(builder, calDavPrefix, "prop-filter");
                    }

                  if (this.filter.getAttributes().length() > 0) {
                    // parseAttributes fills attributeNames and attributeValues as parallel Vectors
                    // that the loop reads by the same index.
                    this.filter.parseAttributes();


                    for (int i = 0; i < this.filter.attributeNames.size(); i++) {
                        String att = "name=\"" + (String) this.filter.attributeNames.elementAt(i) + "\"";
                        String val =  (String) (this.filter.attributeValues.elementAt(i));

                        // A name with a value becomes a prop-filter holding a text-match; a name
                        // with an empty value becomes a bare self-closing prop-filter.
                        if (val.length() > 0) {
                          this.writeOpenTagWithAttrs(builder, calDavPrefix, "prop-filter", att);
                              CalDavClient.writeElement(builder, calDavPrefix, "text-match", val);
                          this.writeCloseTag(builder, calDavPrefix, "prop-filter");
                        } else {
                          CalDavClient.writeElementWithAttrs(builder, calDavPrefix, "prop-filter", "", att);
                        }
                    }
                }

                // This close tag pairs with the inner comp-filter opened above only when the event
                // type is not 4.
                if (this.filter.getEventType() != 4) {
                  this.writeCloseTag(builder, calDavPrefix, "comp-filter");
                }
            this.writeCloseTag(builder, calDavPrefix, "comp-filter");
        this.writeCloseTag(builder, calDavPrefix, "filter");
        
        // The custom filter text is added raw, after the closing filter tag and before
        // calendar-query is closed.
        builder.append(this.filter.getCustomFilter());
        this.writeCloseTag(builder, calDavPrefix, "calendar-query");
        return builder.getText();
      }
      
      
      /**
       * @return The prefix bound to the CalDAV namespace, followed by a colon; "C:" unless another prefix is bound to it.
       */
      private String getCalDavPrefix() {
        // All bindings are scanned and the last match wins; a binding with an empty prefix or the
        // prefix "C" keeps "C:". For example, binding the CalDAV URI to "cal" gives "cal:".
        String value =  "C:";

        for (int i = 0; i < namespaces.size(); i++) {
          XmlNamespace ns = (XmlNamespace)namespaces.get(i);
          if (ns.getUri().equals("urn:ietf:params:xml:ns:caldav") && ns.getPrefix().length() > 0 && !ns.getPrefix().equals("C")) {
            value = ((XmlNamespace)namespaces.get(i)).getPrefix() + ":";
          }
        }
        return value;
      }
      
      
      /**
       * @return The prefix bound to the DAV namespace, followed by a colon; "D:" unless another prefix is bound to it.
       */
      @Override
      protected String getNamespacePrefix() {
        // This follows the same rule as getCalDavPrefix, but for the DAV: URI with "D" as the
        // fallback prefix.
        String value =  "D:";

        for (int i = 0; i < namespaces.size(); i++) {
          XmlNamespace ns = (XmlNamespace)namespaces.get(i);
          if (ns.getUri().equals("DAV:") && ns.getPrefix().length() > 0 && !ns.getPrefix().equals("D")) {
            value = ((XmlNamespace)namespaces.get(i)).getPrefix() + ":";
          }
        }
        return value;
      }
      
      
      /**
       * Writes nothing when both dates are empty. With only a start it writes start="S"; with both
       * it writes start="S" end="E"; with only an end the text begins with a space, so
       * writeElementWithAttrs adds no second one.
       */
      private void writeTimeRange(ContentLines builder, String calDavPrefix, String value, String startDate, String endDate) throws ProtocolException {
        if (startDate.length() == 0 && endDate.length() == 0) {
          return;
        } else {
          String attStart = "";

          if (startDate.length() > 0) {
            attStart = "start=\"" + startDate + "\"";
          }

          attStart = attStart + (endDate.length() > 0 ? " end=\"" + endDate + "\"" : "");
          CalDavClient.writeElementWithAttrs(builder, calDavPrefix, value, "", attStart);
        }
      }
      
      
      /**
       * Relies on the filter being set; getFreeBusyReport, the only caller, checks that it is
       * non-null and has a start date.
       */
      private String buildFreeBusyXml() throws ProtocolException {
        ContentLines builder = new ContentLines();
        String calDavPrefix = this.getCalDavPrefix();

        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("\r\n" + "<" + calDavPrefix + "free-busy-query" + this.namespaceAttributes() + ">\r\n");
        this.writeTimeRange(builder, calDavPrefix, "time-range", this.filter.getStartDate(), this.filter.getEndDate());
        this.writeCloseTag(builder, calDavPrefix, "free-busy-query");

        return builder.getText();
      }

      @Override
      protected void ensureDavNamespace() {
        // Only the namespace URIs are compared: the D and C bindings are added only when no
        // binding for DAV: or for the CalDAV URI is present, whatever prefixes existing bindings
        // use.
        boolean foundDAV = false; boolean foundCal = false;
    
        for (int i = 0; i < this.namespaces.size(); i++) {
          XmlNamespace ns = (XmlNamespace)this.namespaces.get(i);
        
          if ("DAV:".equals(ns.getUri())) {
            foundDAV = true;
          }
          if ("urn:ietf:params:xml:ns:caldav".equals(ns.getUri())) {
            foundCal = true;
          }
        }
    
        if (!foundDAV) {
          this.namespaces.add(new XmlNamespace("DAV:", "D"));
        }
        if (!foundCal) {
          this.namespaces.add(new XmlNamespace("urn:ietf:params:xml:ns:caldav", "C"));
        }
      }
    
    //iCalendar
      
      /**
       * Creates an iCalendar string from properties that are in a state of readiness.
       * @return A well-formed string containing properties that can be used to create a calendar on the server.
       */
      private String buildIcalText() throws ProtocolException {
        // A PUT body carries no METHOD line, unlike the text exportIcs builds.
        return this.buildCalendarText(false);
      }

      /**
       * Writes the calendar header, one component built from the current fields, and the footer,
       * in that order.
       */
      private String buildCalendarText(boolean buildRequest) throws ProtocolException {
        ContentLines builder = new ContentLines();

        this.writeCalendarHeader(builder, buildRequest);

        this.writeEvent(builder);

        this.writeCalendarFooter(builder);
        return builder.getText();
      }

      /**
       * Besides writing the header, this sets the content type to text/calendar, including when
       * the StartCalendar config entry calls it.
       */
      private void writeCalendarHeader(ContentLines builder, boolean buildRequest) {
        if (this.recurrence == null) { this.recurrence = new StringFieldGroup(); }
        this.setContentType("text/calendar");

        CalDavClient.writeProperty(builder, "BEGIN", "VCALENDAR");
        CalDavClient.writeProperty(builder, "PRODID", this.getProductId());
        CalDavClient.writeProperty(builder, "VERSION", this.version);
        if (buildRequest) { CalDavClient.writeProperty(builder, "METHOD", "REQUEST"); }
        if (this.timeZone != null) { builder.append(this.timeZone.toVTimeZoneString()); }
      }

      /**
       * Event type 3 throws 222, because free/busy data cannot be sent with PUT; any other value
       * falls back to VEVENT.
       */
      private void writeEvent(ContentLines builder) {
        String blockName = "VEVENT";

        switch (this.getEventType()) {
          case 0: blockName = "VEVENT"; break;
          case 1: blockName = "VTODO"; break;
          case 2: blockName = "VJOURNAL"; break;
          case 3:
            throw new ProtocolException(222, "You cannot Put VFREEBUSY events.");
        }

        CalDavClient.writeProperty(builder, "BEGIN", blockName);

        // Empty string fields produce no line, because writePropertyWithParams skips empty values;
        // PRIORITY and SEQUENCE go through writeIntProperty, so they are written even when 0.
        CalDavClient.writeProperty(builder, "UID", this.getUid());
        CalDavClient.writeProperty(builder, "DTSTAMP", this.getDtStamp());
        CalDavClient.writeProperty(builder, "DTSTART", this.getDtStart());
        // Comma-separated attendees become one ATTENDEE line each, which is the reverse of the
        // comma joining done in parseComponent.
        this.writeListProperty(builder, "ATTENDEE", this.getAttendees());
        CalDavClient.writeProperty(builder, "CATEGORIES", this.getCategories());
        CalDavClient.writeProperty(builder, "CLASS", this.getClassification());
        CalDavClient.writeProperty(builder, "COMPLETED", this.getCompleted());
        CalDavClient.writeProperty(builder, "CREATED", this.getCreated());
        CalDavClient.writeProperty(builder, "DESCRIPTION", this.getDescription());
        CalDavClient.writeProperty(builder, "DURATION", this.getDuration());
        CalDavClient.writeProperty(builder, "DUE", this.getDue());
        CalDavClient.writeProperty(builder, "DTEND", this.getDtEnd());
        CalDavClient.writeProperty(builder, "LAST-MODIFIED", this.getLastModified());
        CalDavClient.writeProperty(builder, "LOCATION", this.getLocation());
        CalDavClient.writeProperty(builder, "ORGANIZER", this.getOrganizer());
        CalDavClient.writeIntProperty(builder, "PRIORITY", this.getPriority());
        CalDavClient.writeProperty(builder, "RDATE", this.recurrence.getPrimary());
        // EXDATE values from the secondary slot are paired, one by one, with the comma-separated
        // parameters in the senary slot.
        this.writeMultiValueProperty(builder, "EXDATE", this.recurrence.getSecondary(), this.recurrence.getSenary());
        CalDavClient.writeProperty(builder, "EXRULE", this.recurrence.getTertiary());
        CalDavClient.writeProperty(builder, "RECURRENCE-ID", this.recurrence.getQuaternary());
        CalDavClient.writeProperty(builder, "RRULE", this.recurrence.getQuinary());
        CalDavClient.writeIntProperty(builder, "SEQUENCE", this.getSequence());
        CalDavClient.writeProperty(builder, "STATUS", this.getStatus());
        CalDavClient.writeProperty(builder, "SUMMARY", this.getSummary());
        CalDavClient.writeProperty(builder, "TRANSP", this.getTransp());
        CalDavClient.writeProperty(builder, "URL", this.eventUrl);

        if (this.alarms == null) { this.alarms = new Vector(); }
        if (this.customProperties == null) { this.customProperties = new Vector(); }

        // Each alarm adds its own text, in list order, between the component's properties and its
        // END line.
        for (int i = 0; i < this.alarms.size(); i++) {
          builder.append(((CalendarAlarm)this.alarms.elementAt(i)).toIcalString());
        }

        for (int i = 0; i < this.customProperties.size(); i++) {
          StringTriple customProp = (StringTriple) this.customProperties.elementAt(i);
          CalDavClient.writePropertyWithParams(builder, customProp.getFirst(), customProp.getSecond(), customProp.getThird());
        }

        CalDavClient.writeProperty(builder, "END", blockName);
      }

      /**
       * Closes the VCALENDAR opened by writeCalendarHeader; the EndCalendar config entry uses it
       * on its own.
       */
      private void writeCalendarFooter(ContentLines builder) {
        CalDavClient.writeProperty(builder, "END", "VCALENDAR");
      }

      private void writeListProperty(ContentLines builder, String property, String values) { this.writeMultiValueProperty(builder, property, values,  ""); }

      /**
       * Writes one property line per comma-separated value, pairing each value with the matching comma-separated parameter.
       */
      private void writeMultiValueProperty(ContentLines builder, String property, String values, String parameters) {
        // For example, values "a,b,c" with parameters "P1,P2" write "EXDATE;P1:a", "EXDATE;P2:b"
        // and "EXDATE:c", because the parameter list runs out before the last value.
        if (values != null && values.length() > 0) {
          while (true) {
            int position = values.indexOf(",");
            String remaining = "";
            String remainingParameters;
            if (position > 0) {
              String parameter = values.substring(0, position);
              remaining = values.substring(position + 1);

              int paramPosition = parameters.indexOf(",");
              if (paramPosition >= 0) {
                String firstParameters = parameters.substring(0, paramPosition);
                remainingParameters = parameters.substring(paramPosition + 1);
                parameters = firstParameters;
              } else {
                remainingParameters = "";
              }
              values = parameter;
            } else {
              remainingParameters = "";
            }

            CalDavClient.writePropertyWithParams(builder, property, values, parameters);
            // Any comma left in the values leads to another pass; once none is left, the remaining
            // value has just been written and the method returns.
            if (position <= 0) {
              return;
            }
            parameters = remainingParameters;
            values = remaining;
          }
        }
      }
    
    //Parsing methods
      
      private void parseMultiStatus() throws ProtocolException {
        // An empty body is reported through onError with 701 and the method returns without
        // throwing.
        if (super.getResponseBody().length == 0) { this.onError(701, "Calendar is empty."); return;}
        PathTextHelper path = new PathTextHelper();
    
        XmlParser parser = new XmlParser(listener2, new Object());
        parser.setBuildDom(true);
        parser.setCacheContent(true);
        parser.parseString(StringUtil.bytesToString(this.getResponseBody()));
        parser.assertXPath("/");
    
        // The root element's name only has to contain "multistatus", so any namespace prefix, for
        // example "D:multistatus", is accepted.
        if (parser.getElementName().indexOf("multistatus") == -1){
          throw new ProtocolException(700, "Unrecognized response.");
        }
    
        int nodes = parser.getChildren().size();
    
        for (int i = 0; i < nodes; i++) {
          // Calendar fields are cleared for each entry, so values from one entry never leak into
          // the next, and only the last entry remains afterwards.
          this.resetCalendar();

          this.eventUrl = path.readTextAt(parser, "/multistatus/[%i]/href", i);
          this.responseStatus = path.readTextAt(parser, "/multistatus/[%i]/propstat/status", i);
          this.setEtag(path.readTextAt(parser, "/multistatus/[%i]/propstat/prop/getetag", i));
          this.calendarData = path.readTextAt(parser, "/multistatus/[%i]/propstat/prop/calendar-data", i);

          // When propstat holds no status, the status at the response level is used instead.
          if (this.responseStatus.length() == 0){
            this.responseStatus = path.readTextAt(parser, "/multistatus/[%i]/status", i);
          }

          // An entry with calendar data is parsed, and one notification is made per component; an
          // entry without data gets a single notification with empty calendar data.
          if (this.calendarData.length() > 0){
            this.parseIcalText(this.calendarData, 1);
          } else {
            this.notifyEventDetails(this.getUrl(), this.getResponseStatus(), this.getEtag(), this.calendarData);
          }
          pause();
        }
      }
    
      
      /**
       * Populate properties of the CalDavClient component from a parsed calendar component (VEvent, VToDo, etc.) from the specified node and base path.
       * @param parser XmlParser instance containing parsed calendar data.
       * @param basePath String containing base XPath of node containing calendar component data to populate CalDavClient's properties.
       */
      private void parseComponent(XmlParser parser, String basePath) throws ProtocolException {
        // Loads one component node into the fields; the alarms, recurrence and attendee lists are
        // cleared first so they only hold what this node contains.
        PathTextHelper p = new PathTextHelper();

        this.recurrence = new StringFieldGroup();
        this.alarms = new Vector();
        this.setAttendees("");

        if (this.freeBusyPeriods == null) { this.freeBusyPeriods = new Vector(); }

        // The type defaults to VEVENT, and an element name that is not one of the four known
        // components returns early, leaving the cleared lists and type 0.
        this.setEventType(0);

        parser.assertXPath(basePath);

        String elemName = parser.getElementName();

        if (elemName.equalsIgnoreCase("VEVENT")) { this.setEventType(0); }
        else if (elemName.equalsIgnoreCase("VTODO")) { this.setEventType(1); }
        else if (elemName.equalsIgnoreCase("VJOURNAL")) { this.setEventType(2); }
        else if (elemName.equalsIgnoreCase("VFREEBUSY")) { this.setEventType(3); }
        else {  return;  }

        // Each field is set through its setter, so loading a component also empties calendarText;
        // callers that cache the text must do so afterwards.
        this.setPriority(p.parseInt(p.readTextRelative(parser, basePath, "/PRIORITY")));
        this.setSequence(p.parseInt(p.readTextRelative(parser, basePath, "/SEQUENCE")));
        this.setCategories(p.readTextRelative(parser, basePath, "/CATEGORIES"));//categories
        this.setClassification(p.readTextRelative(parser, basePath, "/CLASS"));//classification
        this.setCompleted(p.readTextRelative(parser, basePath, "/COMPLETED"));//completed
        this.setCreated(p.readTextRelative(parser, basePath, "/CREATED"));//created
        this.setDescription(p.readTextRelative(parser, basePath, "/DESCRIPTION"));//description
        this.setDuration(p.readTextRelative(parser, basePath, "/DURATION"));//duration
        this.setDue(p.readTextRelative(parser, basePath, "/DUE"));//due
        this.setDtEnd(p.readTextRelative(parser, basePath, "/DTEND"));//dtEnd
        this.setLastModified(p.readTextRelative(parser, basePath, "/LAST-MODIFIED"));//lastModified
        this.setLocation(p.readTextRelative(parser, basePath, "/LOCATION"));//location
        this.setOrganizer(p.readTextRelative(parser, basePath, "/ORGANIZER"));//organizer
        this.recurrence.setPrimary(p.readTextRelative(parser, basePath, "/RDATE"));//rdate
        this.recurrence.setTertiary(p.readTextRelative(parser, basePath, "/EXRULE"));//exrule
        this.recurrence.setQuaternary(p.readTextRelative(parser, basePath, "/RECURRENCE-ID"));//recurrenceId
        this.recurrence.setQuinary(p.readTextRelative(parser, basePath, "/RRULE"));//rrule
        this.setDtStart(p.readTextRelative(parser, basePath, "/DTSTART"));//dtStart
        this.setStatus(p.readTextRelative(parser, basePath, "/STATUS"));//status
        this.setSummary(p.readTextRelative(parser, basePath, "/SUMMARY"));//summary
        this.setDtStamp(p.readTextRelative(parser, basePath, "/DTSTAMP"));//dtStamp
        this.setTransp(p.readTextRelative(parser, basePath, "/TRANSP"));//transp
        this.setUid(p.readTextRelative(parser, basePath, "/UID"));//uid
        // This overwrites the href stored by parseMultiStatus, possibly with an empty string when
        // the component has no URL line.
        this.eventUrl = p.readTextRelative(parser, basePath, "/URL");

        parser.assertXPath(basePath);
        int nodes = parser.getChildren().size();

        // Child paths are built 1-based, [1] to [n], and each child is checked by its element
        // name.
        for (int i = 1; i <= nodes; i++) {
          parser.assertXPath(basePath + "/[" + i + "]");
          if (parser.getElementName().equals("VALARM")) {
            CalendarAlarm alarm = new CalendarAlarm();

            alarm.readFrom(parser, basePath + "/[" + i + "]");
            this.alarms.addElement(alarm);
          } else if (parser.getElementName().equals("FREEBUSY")) {
            String value = parser.getNodeContent();
            String fbtype = parser.getAttributeValueByName("FBTYPE");

            this.freeBusyPeriods.addElement(new StringPair(fbtype, value));
            this.notifyFreeBusy(fbtype, value);
            pause();
          } else if (parser.getElementName().equals("ATTENDEE") && parser.getNodeContent().length() > 0) {
            if (this.attendees.length() > 0) { this.attendees = this.attendees + ","; }
            this.attendees = this.attendees + parser.getNodeContent();
          } else if (parser.getElementName().equals("EXDATE") && parser.getNodeContent().length() > 0) {
            String ed = this.recurrence.getSecondary();

            if (ed != null && ed.length() > 0) { ed = ed + ","; }
            ed = ed + parser.getNodeContent();
            this.recurrence.setSecondary(ed);
          }
        }
      }
    
      /**
       * Context 0 loads one component without per-component notifications.
       */
      private void loadFirstComponent(String value) throws ProtocolException { this.parseIcalText(value, 0); }

      /**
       * Parses iCalendar text. Context 0 loads the first component; context 1 loads and reports every component.
       */
      private void parseIcalText(String value, int context) throws ProtocolException {
        String caldata = this.convertToXml(value);
        
        if (this.debugTrace) {
          this.onChunk(0, 0, StringUtil.toBytes(caldata));
        }
        XmlParser parser = new XmlParser(listener2, new Object());
        parser.setCacheContent(true);
        parser.setBuildDom(true);
        parser.parseString(caldata);

        // The time zone is filled from every parsed document, whatever context is used.
        this.timeZone.parse(parser);

        String basePath;
        PathTextHelper p = new PathTextHelper();

        this.serverProductId = p.readText(parser, "/VCALENDAR/PRODID");
        this.version = p.readText(parser, "/VCALENDAR/VERSION");
    
        // A calendar with no VERSION line falls back to "2.0".
        if (this.version.length() == 0) {
          this.version = "2.0";
        }
    
        if (context == 0) {
          this.setEventType(0);
          String coPath = "";

          // The first component found, checked in the fixed order VEVENT, VTODO, VJOURNAL,
          // VFREEBUSY, is loaded; a document listing a VTODO before a VEVENT still loads the
          // VEVENT.
          if (parser.hasNode("/VCALENDAR/VEVENT")) { coPath = "/VCALENDAR/VEVENT"; }
          else if (parser.hasNode("/VCALENDAR/VTODO")) { coPath = "/VCALENDAR/VTODO";
          } else if (parser.hasNode("/VCALENDAR/VJOURNAL")) { coPath = "/VCALENDAR/VJOURNAL";
          } else if (parser.hasNode("/VCALENDAR/VFREEBUSY")) { coPath = "/VCALENDAR/VFREEBUSY";
          } else {
            return;
          }
          this.parseComponent(parser, coPath); return;
        } else if (context == 1) {
          // The etag held before the header check is kept, so in a REPORT reply whose headers have
          // no ETag, the etag taken from the multistatus entry is still reported.
          String etag = this.getEtag(); this.updateEtag();
          String eventStatus = this.getResponseStatus().length() > 0 ? this.getResponseStatus() : this.getStatusLine();

          if (this.getEtag().length() > 0) { etag = this.getEtag(); }
          basePath = "/VCALENDAR";
          String calData = this.calendarData;
          // The URL is captured before parseComponent runs, because parseComponent may replace
          // eventUrl with an empty URL property; tempUrl then falls back to this value.
          String url = this.eventUrl.length() > 0 ? this.eventUrl : super.getUrl();

          parser.assertXPath(basePath);

          int nodes = parser.getChildren().size();

          for (int i = 1; i <= nodes; i++) {
            String nodePath = basePath + "/[" + i + "]";

            parser.assertXPath(nodePath);

            String elName = parser.getElementName();

            // Only the four component kinds are loaded and reported; other children such as
            // VTIMEZONE are skipped.
            if (elName.equalsIgnoreCase("VEVENT") || elName.equalsIgnoreCase("VTODO")
                || elName.equalsIgnoreCase("VJOURNAL") || elName.equalsIgnoreCase("VFREEBUSY")) {
              if (this.debugTrace) {
                // With debugTrace on, each notification carries that component's own tag text
                // instead of the whole calendar text.
                calData = parser.getTagText();
              }
              this.parseComponent(parser, nodePath);
              
              String tempUrl = this.eventUrl.length() > 0 ? this.eventUrl : url;
              String tempCalData = calData;

              this.notifyEventDetails(tempUrl, eventStatus, etag, tempCalData);
              pause();
            }
          }
        }
      }
    
    
      /**
       * Turns iCalendar lines into XML: BEGIN and END become open and close tags named by their
       * value, and every other line becomes an element named after the property.
       */
      private String convertToXml(String iCal) throws ProtocolException {
        String name = "";
        String value = "";
        String blockName;
        ContentLines builder = new ContentLines();
        Vector headers = new Vector();
        StringBuffer normalized = new StringBuffer();

        // Turn bare CR or LF line breaks into CRLF.
        for (int i = 0; i < iCal.length(); i++) {
          // For example, "A\nB\rC" becomes "A\r\nB\r\nC": a line feed not preceded by a carriage
          // return gets one inserted, and a carriage return not followed by a line feed gets one
          // added.
          if (i > 0 && iCal.charAt(i) == '\n' && iCal.charAt(i - 1) != '\r') {
            normalized.append('\r');
          }
          normalized.append(iCal.charAt(i));
          if (iCal.charAt(i) == '\r' && (i == iCal.length() - 1 || iCal.charAt(i + 1) != '\n')) {
            normalized.append('\n');
          }
        }
  
        MimeHeaders.parseInto(headers, normalized.toString());
  
        for (int i = 0; i < headers.size(); i++) {
          HeaderField field = (HeaderField) headers.elementAt(i);
  
          if (field.matchesName("BEGIN")) {
            blockName = field.getValue();
            builder.append("<" + blockName + ">\r\n");
          } else if (field.matchesName("END")) {
            blockName = field.getValue();
            builder.append("</" + blockName + ">\r\n");
          } else {
            // The header name is split on ";", so "DTSTART;TZID=UTC" gives the element DTSTART
            // with the attribute TZID="UTC"; a parameter without exactly one "=" split is copied
            // as it stands.
            StringTokenizer tokenizer = new StringTokenizer(field.getName(), ";");
            name = tokenizer.nextToken();
            String params = "";
  
            while (tokenizer.hasMoreTokens()) {
              String param = tokenizer.nextToken();
              String[] splitParam = StringUtil.split(param, "=", false);
  
              if(splitParam.length == 2){
                param = splitParam[0] + "=\"" + this.escapeXml(splitParam[1]) + "\"";
              }
              params = params + " " + param;
            }
  
            builder.append("<" + name + params + ">");
            // Any CRLF-plus-space sequence left in the value is removed before the value is
            // XML-escaped.
            value = field.getValue().replaceAll("\r\n ", "");
            builder.append(this.escapeXml(value));
            builder.append("</" + name + ">\r\n");
          }
        }
        return builder.getText();
      }
    
    
      /**
       * Reads the ETag header of the last response and stores an empty string when no such header
       * exists.
       */
      private void updateEtag() throws ProtocolException {
        HeaderField tag = MimeHeaders.findHeader(this.getParsedHeaders(), "ETag");

        if (tag == null) {
          this.setEtag("");
        } else {
          this.setEtag(tag.getValue());
        }
      }
    
      private void setCalendarText(String calendarIcal) {
    
        // Null or empty text drops the cache and its snapshots, so the next put or export rebuilds
        // from the fields.
        if (calendarIcal == null || calendarIcal.length() == 0) {
          this.clearSnapshots();
        } else {
          this.calendarText = calendarIcal;
    
          // Each snapshot list is built from the copyOf and copy helpers, and the stored text
          // stays valid only while later comparisons still match them.
          this.alarmsSnapshot = new Vector();
          this.freeBusySnapshot = new Vector();
          this.customPropertiesSnapshot = new Vector();
    
          for (int i = 0; this.alarms != null && i < this.alarms.size(); i++) {
            this.alarmsSnapshot.addElement(CalendarAlarm.copyOf(this.alarms.get(i)));
          }
    
          for (int i = 0; this.freeBusyPeriods != null && i < this.freeBusyPeriods.size(); i++) {
            this.freeBusySnapshot.addElement(StringPair.copyOf(this.freeBusyPeriods.get(i)));
          }
    
          for (int i = 0; this.customProperties != null && i < this.customProperties.size(); i++) {
            this.customPropertiesSnapshot.addElement(StringTriple.copy(this.customProperties.get(i)));
          }
    
          this.timeZoneSnapshot = VTimeZone.copy(this.timeZone);
          this.recurrenceSnapshot = StringFieldGroup.copy(this.recurrence);
        }
      }
    
      /**
       * Emptying calendarText as well means that any mismatch found by isCalendarChanged drops the
       * cache until setCalendarText is called again.
       */
      private void clearSnapshots() {
        this.calendarText = "";
        this.alarmsSnapshot = null;
        this.freeBusySnapshot = null;
        this.customPropertiesSnapshot = null;
        this.timeZoneSnapshot = null;
        this.recurrenceSnapshot = null;
      }
      
    
      /**
       * @return true while the cached calendar text still matches the current alarms, free/busy periods, custom properties, time zone and recurrence; otherwise clears the cache and returns false.
       */
      private boolean isCalendarChanged() {
        // With no cached text, the snapshots are dropped and false is returned; a null list on
        // either side counts as empty.
        if (this.calendarText == null || this.calendarText.length() <= 0) { this.clearSnapshots(); return false; }
        Vector current = this.alarms; Vector previous = this.alarmsSnapshot;

        if (current == null) { current = new Vector(); }
        if (previous == null) { previous = new Vector(); }
        // For example, two current alarms against one alarm in the snapshot clears the cache and
        // returns false, so putEvent rebuilds the text.
        if (current.size() != previous.size()) { this.clearSnapshots(); return false; // list count changed.
        }

        for (int i = 0; i < current.size(); i++) {
          if (!CalendarAlarm.equalsAlarm(current.get(i), previous.get(i))) {
            this.clearSnapshots();
            return false;
          }
        }
    
        Vector secCurrent = this.freeBusyPeriods; Vector secPrevious = this.freeBusySnapshot;
        if (secCurrent == null) { secCurrent = new Vector(); }
        if (secPrevious == null) { secPrevious = new Vector(); }
        if (secCurrent.size() != secPrevious.size()) { this.clearSnapshots(); return false; }
    
        for (int i = 0; i < secCurrent.size(); i++) {
          if (!StringPair.equalsPair(secCurrent.get(i), secPrevious.get(i))) {
            this.clearSnapshots();
            return false;
          }
        }

        Vector custCurrent = this.customProperties; Vector custPrevious = this.customPropertiesSnapshot;

        if (custCurrent == null) { custCurrent = new Vector(); }
        if (custPrevious == null) { custPrevious = new Vector(); }
        if (custCurrent.size() != custPrevious.size()) { this.clearSnapshots(); return false; // list count changed.
        }
    
        for (int i = 0; i < custCurrent.size(); i++) {
          if (!StringTriple.equalContents(custCurrent.get(i), custPrevious.get(i))) {
            this.clearSnapshots();
            return false;
          }
        }
    
        // The time zone and recurrence are compared last, as whole objects; any difference clears
        // the cache.
        if (!VTimeZone.equalContents(this.timeZone, this.timeZoneSnapshot)) { this.clearSnapshots(); return false; }
    
        if (!StringFieldGroup.areEqual(this.recurrence, this.recurrenceSnapshot)) { this.clearSnapshots(); return false; }
        return true;
      }
    
    //XML-specific Methods

      /**
       * Escapes the XML special characters (quotes, apostrophes, angle brackets and ampersands) in a string.
       * @param data The string to escape.
       * @return Escaped string.
       */
      private String escapeXml(String data) {
        // For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;; a null argument throws
        // NullPointerException at data.length().
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < data.length(); i++) {
          switch (data.charAt(i)) {
            default: buff.append(data.charAt(i)); break;
    
            case '<': buff.append("&lt;"); break;
            case '>': buff.append("&gt;"); break;
            case '&': buff.append("&amp;"); break;
            case '\'': buff.append("&apos;"); break;
            case '"': buff.append("&quot;"); break;
          }
        }
    
        return buff.toString();
      }
    
    
      /**
       * Writes an open XML tag to the specified builder.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       */
      static void writeOpenTag(ContentLines builder, String prefix, String value) { CalDavClient.writeOpenTagWithAttrs(builder, prefix, value, ""); }
    
      /**
       * Writes an open XML tag to the specified builder, but allows the caller to put attributes within the tag.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       * @param attributes The concatenated string containing all properties to be included in the tag's attribute list.
       */
      static void writeOpenTagWithAttrs(ContentLines builder, String prefix, String value, String attributes) {
        builder.append("<" + prefix + value);
        if (attributes.length() > 0) {
          // Attributes that do not begin with a space get one, so "name=\"X\"" produces
          // <C:comp-filter name="X">.
          if (attributes.charAt(0) != ' ') { builder.append(' '); }
          builder.append(attributes);
        }
        builder.append(">\r\n");
      }
    
    
      /**
       * Writes a close XML tag to the builder.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       */
      static void writeCloseTag(ContentLines builder, String prefix, String value) { builder.append("</" + prefix + value + ">\r\n"); }
    
    
      /**
       * Creates a new property tag from the supplied parameters and then writes it to the supplied builder.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       * @param integer The integer to include as the tag's value.
       */
      static void writeIntElement(ContentLines builder, String prefix, String value, int integer) { CalDavClient.writeIntElementWithAttrs(builder, prefix, value, integer, ""); }
    
    
      /**
       * Creates a new property tag from the supplied parameters and then writes it to the supplied builder, but including attributes as well.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       * @param integer The integer to include as the tag's value.
       * @param attributes The concatenated string containing all properties to be included in the tag's attribute list.
       */
      static void writeIntElementWithAttrs(ContentLines builder, String prefix, String value, int integer, String attributes) { CalDavClient.writeElementWithAttrs(builder, prefix, value, integer + "", attributes); }
    
    
      /**
       * Creates a new property tag from the supplied parameters and then writes it to the supplied builder.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       * @param nodeValue The string to include as the tag's value.
       */
      static void writeElement(ContentLines builder, String prefix, String value, String nodeValue) { CalDavClient.writeElementWithAttrs(builder, prefix, value, nodeValue, ""); }
    
    
      /**
       * Creates a new property tag from the supplied parameters and then writes it to the supplied builder, but including attributes as well.
       * If the specified node value is empty, it will be created as an empty node.
       * @param builder The builder to write to.
       * @param prefix The string preceding the colon in a tag, if present.
       * @param value The string value of the tag, placed after a colon, if present.
       * @param node The string to include as the tag's value.
       * @param attributes The concatenated string containing all properties to be included in the tag's attribute list.
       */
      static void writeElementWithAttrs(ContentLines builder, String prefix, String value, String node, String attributes) {
        // The node text is written as given, with no escaping; buildMkCalendarXml escapes its
        // display name and description before calling.
        builder.append("<" + prefix + value);
        if (attributes.length() > 0) {
          if (attributes.charAt(0) != ' ') { builder.append(' '); }
          builder.append(attributes);
        }
        // A null or empty node gives a self-closing tag, for example <D:getetag/>.
        if (node == null || node.length() == 0) {
          builder.append("/>\r\n");
        } else {
          builder.append(">" + node + "</" + prefix + value + ">\r\n");
        }
      }
    
    
      /**
       * Writes an iCalendar property with an integer value to the specified builder.
       * @param builder The builder to write to.
       * @param property The string property to write.
       * @param value The integer value to be included in the property.
       */
      static void writeIntProperty(ContentLines builder, String property, int value) { CalDavClient.writeIntPropertyWithParams(builder, property, value, ""); }
    
      /**
       * Writes an iCalendar property to the specified builder when its value is not empty.
       * @param builder The builder to write to.
       * @param property The string property to write.
       * @param value The string value to be included in the property.
       */
      static void writeProperty(ContentLines builder, String property, String value) { CalDavClient.writePropertyWithParams(builder, property, value, ""); }
      
    
      /**
       * Writes an iCalendar property with an integer value and property parameters to the specified builder.
       * @param builder The builder to write to.
       * @param property The string property to write.
       * @param value The integer value to be included in the property.
       * @param parameters The string containing the property parameters in concatenated form.
       */
      static void writeIntPropertyWithParams(ContentLines builder, String property, int value, String parameters) { CalDavClient.writePropertyWithParams(builder, property, value + "",  parameters); }
      
    
      /**
       * Writes an iCalendar property with property parameters to the specified builder when its value is not empty.
       * @param builder The builder to write to.
       * @param property The string property to write.
       * @param value The string value to be included in the property.
       * @param parameters The string containing the property parameters in concatenated form.
       */
      static void writePropertyWithParams(ContentLines builder, String property, String value, String parameters) {
        // A null or empty value writes nothing, which is how unset fields are left out; for
        // example ("EXDATE", "x", "VALUE=DATE") writes EXDATE;VALUE=DATE:x followed by CRLF, all
        // on one line.
        if (value != null && value.length() > 0) {
          builder.append(property);
          if (parameters.length() > 0) {
            builder.append(";" + parameters);
          }
          builder.append(":" + value + "\r\n");
        }
      }

	/**
	 * Each entry matched by name with no value reads the setting, and one with a value writes it
	 * and returns an empty string; names not handled here go to the base class.
	 */
	@Override
	protected String processConfigProperty(ConfigEntry ce) throws ProtocolException {
        // These two are read-only: they return the request body sent or the raw response and
        // ignore any value given.
        if (ce.matchesName("FullRequest"))
          return StringUtil.bytesToString(this.getPostData());
        else if (ce.matchesName("FullResponse"))
          return this.getStatusLine()+"\r\n"+this.getResponseHeaders()+"\r\n"+StringUtil.bytesToString(this.getResponseBody());

    if (ce.matchesName("Version")) {
      if (ce.isNameOnly()) { return this.version;
      } else { this.version = ce.getValue(); return ""; }
    }
    if (ce.matchesName("ServerVersion")) {
      if (ce.isNameOnly()) { return this.serverVersion;
      } else { this.serverVersion = ce.getValue(); return ""; }
    }
    if (ce.matchesName("ProductId")) {
      if (ce.isNameOnly()) { return this.productId;
      } else { this.productId = ce.getValue(); return ""; }
    }
    if (ce.matchesName("ServerProductId")) {
      if (ce.isNameOnly()) { return this.serverProductId;
      } else { this.serverProductId = ce.getValue(); return ""; }
    }
    if (ce.matchesName("DebugTrace")) {
      if (ce.isNameOnly()) { return this.debugTrace ? "True" : "False";
      } else { this.debugTrace = ce.getBoolean(); return ""; }
    }
    if (ce.matchesName("AuthScheme")) {
      if (ce.isNameOnly()) { return this.getAuthScheme()+"";
      } else { this.setAuthScheme(ce.getInteger()); return ""; }
    }
    if (ce.matchesName("ExpandRecurringEvents")) {
      if (ce.isNameOnly()) { return this.expandRecurringEvents ? "True" : "False";
      } else { this.expandRecurringEvents = ce.getBoolean(); return ""; }
    }
 // Use in order: StartCalendar clears the builder and writes the header; each BuildEvent appends
 // the current fields as one component, so fields can be changed between calls; EndCalendar
 // appends the footer and returns the text. Values given with these entries are ignored.
 if (ce.matchesName("StartCalendar")) {
   if(ce.isNameOnly()) { this.calendarBuilder.clear(); this.writeCalendarHeader(this.calendarBuilder, false); } return ""; }
 if (ce.matchesName("BuildEvent")) {
   if(ce.isNameOnly()) { this.writeEvent(this.calendarBuilder); } return ""; }
 if (ce.matchesName("EndCalendar")) {
   if(ce.isNameOnly()) { this.writeCalendarFooter(this.calendarBuilder); return this.calendarBuilder.getText(); } return ""; }
 // Reads or sets the senary recurrence slot, whose comma-separated parameters
 // writeMultiValueProperty pairs with the EXDATE values.
 if (ce.matchesName("RecurrenceExceptionDatesAttrs")) {
   if (ce.isNameOnly()) { return this.recurrence.getSenary();
   } else { this.recurrence.setSenary(ce.getValue()); return ""; } }

    // Entries not matched above are handled by the base class.
    return super.processConfigProperty(ce);
  }

}
