package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Caldav job behind the licence check: CalDavClient with its own listener, as teltetix.Caldav joins it, against a CalDAV peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DavCaldavTest {
  static class Listener implements ClientEventListener3 {
    final List<String> events = new ArrayList<String>();
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireEndTransfer(int dir) { }
    public void fireError(int code, String d) { events.add("error " + code); }
    public void fireEventDetails(String url, String status, String etag, String data) { events.add("event " + url + " " + etag); }
    public void fireFreeBusy(String type, String value) { events.add("busy " + type + " " + value); }
    public void fireHeader(String f, String v) { }
    public void fireLog(int level, String m, String t) { }
    public void fireRedirect(String url, boolean[] accept) { }
    public void fireSetCookie(String n, String v, String dom, String p, String e, boolean s) { }
    public void fireStartTransfer(int dir) { }
    public void fireStatus(String v, int code, String d) { }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private HttpServer server;
  private String base;
  private final Map<String, String> store = new TreeMap<String, String>();
  private final List<String> seen = new ArrayList<String>();

  private static String readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return new String(out.toByteArray(), "UTF-8");
  }

  private static void reply(HttpExchange x, int code, String type, String body) throws java.io.IOException {
    byte[] b = body == null ? null : body.getBytes("UTF-8");
    if (b != null) x.getResponseHeaders().add("Content-Type", type);
    x.sendResponseHeaders(code, b == null ? -1 : b.length);
    if (b != null) x.getResponseBody().write(b);
    x.close();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void serve(HttpExchange x) throws java.io.IOException {
    String m = x.getRequestMethod();
    String path = x.getRequestURI().getPath();
    String body = readAll(x.getRequestBody());
    synchronized (seen) { seen.add(m + " " + path + " " + body); }
    if (m.equals("MKCALENDAR")) {
      store.put(path, "");
      reply(x, 201, null, null);
    } else if (m.equals("PUT")) {
      store.put(path, body);
      x.getResponseHeaders().add("ETag", "\"v1\"");
      reply(x, 201, null, null);
    } else if (m.equals("GET")) {
      x.getResponseHeaders().add("ETag", "\"v1\"");
      reply(x, 200, "text/calendar", store.get(path));
    } else if (m.equals("REPORT") && body.contains("free-busy-query")) {
      reply(x, 200, "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VFREEBUSY\r\n"
          + "FREEBUSY;FBTYPE=BUSY:20261201T100000Z/20261201T110000Z\r\nEND:VFREEBUSY\r\nEND:VCALENDAR\r\n");
    } else if (m.equals("REPORT")) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">");
      for (Map.Entry<String, String> e : store.entrySet()) {
        if (!e.getKey().endsWith(".ics")) continue;
        sb.append("<D:response><D:href>").append(e.getKey()).append("</D:href><D:propstat><D:prop><D:getetag>\"v1\"</D:getetag>")
            .append("<C:calendar-data>").append(xml(e.getValue())).append("</C:calendar-data></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
      }
      reply(x, 207, "text/xml", sb.append("</D:multistatus>").toString());
    } else if (m.equals("LOCK")) {
      reply(x, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
          + "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:timeout>Second-600</D:timeout>"
          + "<D:locktoken><D:href>urn:uuid:cal-lock</D:href></D:locktoken></D:activelock></D:lockdiscovery></D:prop>");
    } else if (m.equals("UNLOCK")) {
      reply(x, "<urn:uuid:cal-lock>".equals(x.getRequestHeaders().getFirst("Lock-Token")) ? 204 : 409, null, null);
    } else {
      reply(x, 405, null, null);
    }
  }

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      synchronized (store) { serve(x); }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private CalDavClient engine(Listener listener) {
    CalDavClient cal = new CalDavClient(listener, listener);
    cal.setTimeout(10);
    return cal;
  }

  private String lastRequest() {
    synchronized (seen) { return seen.get(seen.size() - 1); }
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    teltetix.Caldav caldav = new teltetix.Caldav();
    try {
      caldav.createCalendar(base + "/cal/");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }

  @Test
  public void calendarEventsArePutReportedAndFetched() throws Exception {
    Listener listener = new Listener();
    CalDavClient cal = engine(listener);
    cal.setDisplayName("Ward 3");
    cal.createCalendar(base + "/cal/");
    assertTrue(lastRequest(), lastRequest().startsWith("MKCALENDAR /cal/ ") && lastRequest().contains("Ward 3"));

    cal.setUid("e1@ward");
    cal.setSummary("Night round");
    cal.setDtStart("20261201T220000Z");
    cal.setDtEnd("20261201T230000Z");
    cal.setDtStamp("20261130T120000Z");
    cal.getRecurrence().setQuinary("FREQ=DAILY;COUNT=5");
    CalendarAlarm alarm = new CalendarAlarm("-PT15M", 1);
    alarm.setDescription("Round starts");
    cal.getAlarms().add(alarm);
    cal.putEvent(base + "/cal/e1.ics");
    String put = store.get("/cal/e1.ics");
    assertTrue(put, put.contains("BEGIN:VEVENT\r\nUID:e1@ward\r\n"));
    assertTrue(put, put.contains("RRULE:FREQ=DAILY;COUNT=5\r\n"));
    assertTrue(put, put.contains("BEGIN:VALARM\r\nTRIGGER:-PT15M\r\n"));
    assertEquals("\"v1\"", cal.getEtag());

    // a report over a time range lists the event with its data
    CalDavClient reader = engine(listener);
    reader.getFilter().setStartDate("20261201T000000Z");
    reader.getFilter().setEndDate("20261202T000000Z");
    reader.getFilter().setReturnCalendarData(true);
    reader.getCalendarReport(base + "/cal/");
    assertTrue(lastRequest(), lastRequest().contains("<C:time-range start=\"20261201T000000Z\" end=\"20261202T000000Z\""));
    assertTrue(listener.events.toString(), listener.events.contains("event /cal/e1.ics \"v1\""));
    assertEquals("Night round", reader.getSummary());
    assertEquals("FREQ=DAILY;COUNT=5", reader.getRecurrence().getQuinary());
    assertEquals(1, reader.getAlarms().size());
    assertEquals("-PT15M", ((CalendarAlarm) reader.getAlarms().get(0)).getTrigger());

    CalDavClient fetched = engine(listener);
    fetched.getCalendarEvent(base + "/cal/e1.ics");
    assertEquals("20261201T230000Z", fetched.getDtEnd());
    assertEquals("e1@ward", fetched.getUid());
  }

  @Test
  public void freeBusyIsAsked() throws Exception {
    Listener listener = new Listener();
    CalDavClient cal = engine(listener);
    try {
      cal.getFreeBusyReport(base + "/cal/");
      fail("a start date is required");
    } catch (ProtocolException e) {
      assertEquals(704, e.getErrorCode());
    }
    cal.getFilter().setStartDate("20261201T000000Z");
    cal.getFilter().setEndDate("20261202T000000Z");
    cal.getFreeBusyReport(base + "/cal/");
    assertTrue(lastRequest(), lastRequest().contains("free-busy-query"));
    assertTrue(listener.events.toString(), listener.events.contains("busy BUSY 20261201T100000Z/20261201T110000Z"));
    assertEquals(1, cal.getFreeBusyPeriods().size());
    // the read-only view the wrapper hands out takes no element through its iterator
    java.util.List<Object> view = new NativeList<Object, Object>(cal.getFreeBusyPeriods(), true) {
      protected Object wrap(Object n) { return n; }
      protected Object unwrap(Object w) { return w; }
    };
    try {
      view.listIterator().add(null);
      fail("a read-only view took an element");
    } catch (UnsupportedOperationException expected) {
    }
    assertEquals(1, cal.getFreeBusyPeriods().size());
  }

  @Test
  public void icalendarIsExportedAndImported() throws Exception {
    CalDavClient cal = engine(new Listener());
    cal.setUid("x1");
    cal.setSummary("Handover");
    cal.setDtStart("20261203T070000Z");
    String ics = cal.exportIcs();
    assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n"));
    assertTrue(ics, ics.contains("METHOD:REQUEST\r\n"));
    assertTrue(ics, ics.contains("SUMMARY:Handover\r\n"));

    CalDavClient other = engine(new Listener());
    other.importIcs(ics);
    assertEquals("Handover", other.getSummary());
    assertEquals("20261203T070000Z", other.getDtStart());
    // unchanged imported text is exported as it came
    assertEquals(ics, other.exportIcs());
  }

  @Test
  public void calendarNameAndDescriptionAreEscaped() throws Exception {
    CalDavClient cal = engine(new Listener());
    cal.setDisplayName("Ward 3 & 4");
    cal.setDescription("Beds <12>");
    cal.createCalendar(base + "/cal/");
    assertTrue(lastRequest(), lastRequest().contains("Ward 3 &amp; 4</") && lastRequest().contains("Beds &lt;12&gt;</"));
  }

  @Test
  public void alarmAttachmentSurvivesExportAndImport() throws Exception {
    CalDavClient cal = engine(new Listener());
    cal.setUid("x2");
    cal.setDtStart("20261203T070000Z");
    CalendarAlarm alarm = new CalendarAlarm("-PT5M", 1);
    alarm.setAttachment("http://127.0.0.1/chime.wav");
    cal.getAlarms().add(alarm);
    CalDavClient other = engine(new Listener());
    other.importIcs(cal.exportIcs());
    assertEquals("http://127.0.0.1/chime.wav", ((CalendarAlarm) other.getAlarms().get(0)).getAttachment());
  }

  @Test
  public void calendarIsLockedAndUnlocked() throws Exception {
    CalDavClient cal = engine(new Listener());
    cal.getLockProperties().setOwner("desk");
    cal.getLockProperties().setScope("exclusive");
    cal.lockCalendar(base + "/cal/");
    assertTrue(lastRequest(), lastRequest().contains("<D:owner><D:href>desk</D:href></D:owner>"));
    assertEquals("urn:uuid:cal-lock", cal.getLockProperties().getTokens());
    assertEquals(600, cal.getLockProperties().getTimeout());
    cal.unlockCalendar(base + "/cal/");
    assertTrue(lastRequest().startsWith("UNLOCK /cal/"));
  }
}
