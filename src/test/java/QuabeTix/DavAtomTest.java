package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Atom job behind the licence check: AtomPublisher with its own listener, as teltetix.Atom joins it, against an Atom peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DavAtomTest {
  static class Listener implements HttpEventListener {
    final List<String> events = new ArrayList<String>();
    public void fireStartTransfer(int dir) { }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireEndTransfer(int dir) { }
    public void fireHeader(String f, String v) { }
    public void fireLog(int level, String m, String t) { }
    public void fireStatus(String v, int code, String d) { events.add("status " + code); }
    public void fireSetCookie(String n, String v, String e, String dom, String p, boolean s) { }
    public void fireRedirect(String url, boolean[] accept) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireError(int code, String d) { }
    public void fireConnected(int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
      + "<title>Ward alarms</title><id>urn:ward</id><updated>2026-12-01T10:00:00Z</updated><author><name>Desk</name></author>"
      + "<entry><title>Room 12</title><id>urn:e1</id><updated>2026-12-01T10:00:00Z</updated><content>Call button</content></entry>"
      + "<entry><title>Room 4</title><id>urn:e2</id><updated>2026-12-01T11:00:00Z</updated><content>Fall sensor</content></entry>"
      + "</feed>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  private static String readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return new String(out.toByteArray(), "UTF-8");
  }

  private static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
    byte[] b = body == null ? null : body.getBytes("UTF-8");
    if (b != null) x.getResponseHeaders().add("Content-Type", "application/atom+xml");
    x.sendResponseHeaders(code, b == null ? -1 : b.length);
    if (b != null) x.getResponseBody().write(b);
    x.close();
  }

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed", x -> reply(x, 200, FEED));
    server.createContext("/entries", x -> {
      String m = x.getRequestMethod();
      String body = readAll(x.getRequestBody());
      synchronized (seen) { seen.add(m + " " + x.getRequestURI().getPath() + " slug=" + x.getRequestHeaders().getFirst("Slug") + " " + body); }
      if (m.equals("DELETE")) {
        reply(x, 204, null);
      } else {
        // the server keeps the entry and answers it with its id
        String entry = body.substring(body.indexOf("<entry")).replace("</entry>", "<id>urn:new</id></entry>");
        reply(x, m.equals("POST") ? 201 : 200, entry);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    teltetix.Atom atom = new teltetix.Atom();
    try {
      atom.getFeed(base + "/feed");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }

  @Test
  public void feedIsReadIntoChannelAndEntries() throws Exception {
    Listener listener = new Listener();
    AtomPublisher atom = new AtomPublisher(listener, listener);
    atom.setTimeout(10);
    atom.getFeed(base + "/feed");
    assertTrue(listener.events.contains("status 200"));
    assertEquals("Ward alarms", atom.getFeedDocument().getTitle());
    assertEquals("Desk", atom.getFeedDocument().getAuthorName());
    assertEquals(2, atom.getEntries().size());
    XmlEntry second = (XmlEntry) atom.getEntries().get(1);
    assertEquals("Room 4", second.getTitle());
    assertEquals("Fall sensor", second.getContent());
    assertEquals("urn:e1", atom.getProperty("/feed/entry/id"));
  }

  @Test
  public void entryIsPostedPutAndDeleted() throws Exception {
    AtomPublisher atom = new AtomPublisher(new Listener(), new Object());
    atom.setTimeout(10);
    atom.setEntry(new XmlEntry("Room 7", "Door open"));
    atom.setSlug("room-7");
    atom.postResource(base + "/entries");
    synchronized (seen) {
      String req = seen.get(seen.size() - 1);
      assertTrue(req, req.startsWith("POST /entries slug=room-7 "));
      assertTrue(req, req.contains("<title type=\"text\">Room 7</title>"));
    }
    assertEquals("urn:new", atom.getEntry().getId());
    assertEquals(1, atom.getEntries().size());

    atom.getEntry().setTitle("Room 7b");
    atom.putResource(base + "/entries/new");
    synchronized (seen) { assertTrue(seen.get(seen.size() - 1).startsWith("PUT /entries/new")); }
    assertEquals("Room 7b", atom.getEntry().getTitle());

    atom.deleteResource(base + "/entries/new");
    synchronized (seen) { assertTrue(seen.get(seen.size() - 1).startsWith("DELETE /entries/new")); }
  }

  @Test
  public void feedIsWrittenToAFileAndReadBack() throws Exception {
    AtomPublisher atom = new AtomPublisher(null, new Object());
    atom.setBody(FEED.getBytes("UTF-8"));
    atom.setProperty("/feed/title", "Night alarms");
    File f = tmp.newFile("feed.xml");
    atom.saveToFile(f.getPath());

    AtomPublisher back = new AtomPublisher(null, new Object());
    back.readFile(f.getPath());
    assertEquals("Night alarms", back.getFeedDocument().getTitle());
    assertEquals(2, back.getEntries().size());
    assertEquals("Room 12", ((XmlEntry) back.getEntries().get(0)).getTitle());
  }

  @Test
  public void markupCharactersSurviveAWrittenFeed() throws Exception {
    AtomPublisher atom = new AtomPublisher(null, new Object());
    atom.setBody(FEED.replace("<id>urn:ward</id>", "<id>urn:ward</id><link href=\"http://127.0.0.1/?a=1&amp;b=&quot;2&quot;\"/>").getBytes("UTF-8"));
    atom.setProperty("/feed/title", "Night & <day>");
    File f = tmp.newFile("feed.xml");
    atom.saveToFile(f.getPath());

    AtomPublisher back = new AtomPublisher(null, new Object());
    back.readFile(f.getPath());
    assertEquals("Night & <day>", back.getFeedDocument().getTitle());
    assertEquals("http://127.0.0.1/?a=1&b=\"2\"", back.getProperty("/feed/link@href"));
  }

  @Test
  public void setterOnAClonedFeedLeavesTheOriginal() throws Exception {
    AtomPublisher atom = new AtomPublisher(null, new Object());
    atom.setBody(FEED.getBytes("UTF-8"));
    AtomFeed original = atom.getFeedDocument();
    AtomFeed copy = (AtomFeed) original.clone();
    copy.setTitle("Night alarms");
    copy.setTitleType(1);
    copy.setLogo("logo.png");
    assertEquals("Night alarms", copy.getTitle());
    assertEquals("Ward alarms", original.getTitle());
    assertEquals(0, original.getTitleType());
    assertEquals("", original.getLogo());
  }

  @Test
  public void badFeedAndBadPropertiesAreRefused() throws Exception {
    AtomPublisher atom = new AtomPublisher(null, new Object());
    try {
      atom.setBody("<rss version=\"2.0\"><channel/></rss>".getBytes("UTF-8"));
      fail("not an Atom feed");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("feed element not found"));
    }
    atom.setBody(FEED.getBytes("UTF-8"));
    try {
      atom.getProperty("/rss/title");
      fail("only /feed/ and /entry/ paths");
    } catch (ProtocolException e) {
      assertEquals(501, e.getErrorCode());
    }
  }
}
