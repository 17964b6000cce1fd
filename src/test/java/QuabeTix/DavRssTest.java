package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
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

/** The Rss job behind the licence check: RssFeed with its own listener, as teltetix.Rss joins it, against a feed served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DavRssTest {
  static class Listener implements ProtocolListener2 {
    final List<String> events = new ArrayList<String>();
    public void fireStatus(String v, int code, String d) { events.add("status " + code); }
    public void fireError(int code, String d) { }
    public void fireSetCookie(String n, String v, String e, String dom, String p, boolean s) { }
    public void fireStartTransfer(int dir) { }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireEndTransfer(int dir) { }
    public void fireHeader(String f, String v) { }
    public void fireRedirect(String url, boolean[] accept) { }
    public void fireDisconnected(int code, String d) { }
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireLog(int level, String m, String t) { }
    public void fireOPMLHeader(String name, String value) { events.add("head " + name + "=" + value); }
    public void fireOPMLOutline(int level, String text, String type, String title, String url, String xmlUrl, String htmlUrl, String created, String description, String other) {
      events.add("outline " + level + " " + text + " " + xmlUrl);
    }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
      + "<title>Ward news</title><link>http://127.0.0.1/</link><description>Shift notes</description>"
      + "<item><title>Night shift</title><link>http://127.0.0.1/1</link><description>Quiet &amp; calm</description><dc:creator>Ann</dc:creator></item>"
      + "<item><title>Day shift</title><guid>g2</guid><description>Busy</description></item>"
      + "</channel></rss>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String base;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed.xml", x -> {
      byte[] b = FEED.getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", "application/rss+xml");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.createContext("/atom.xml", x -> {
      byte[] b = "<feed xmlns=\"http://www.w3.org/2005/Atom\"/>".getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", "application/atom+xml");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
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
    teltetix.Rss rss = new teltetix.Rss();
    try {
      rss.getFeed(base + "/feed.xml");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }

  @Test
  public void feedIsFetchedIntoChannelAndItems() throws Exception {
    Listener listener = new Listener();
    RssFeed feed = new RssFeed(listener, listener);
    feed.setTimeout(10);
    feed.getFeed(base + "/feed.xml");
    assertTrue(listener.events.contains("status 200"));
    assertEquals("Ward news", feed.getChannel().getTitle());
    assertEquals("Shift notes", feed.getProperty("description"));
    assertEquals(2, feed.getItemCount());
    RssItem first = (RssItem) feed.getItems().get(0);
    assertEquals("Night shift", first.getTitle());
    assertEquals("Quiet & calm", first.getDescription());
    assertEquals("Day shift", feed.getProperty("item[2]/title"));
    assertEquals("g2", ((RssItem) feed.getItems().get(1)).getGuid());
    assertEquals(3, feed.getVersion());
  }

  @Test
  public void feedIsBuiltWrittenAndReadBack() throws Exception {
    RssFeed feed = new RssFeed(null, new Object());
    RssChannel channel = feed.getChannel();
    channel.setTitle("Alarms");
    channel.setLink("http://127.0.0.1/alarms");
    channel.setDescription("Alarm log");
    // a property that exists is set through its path
    feed.setProperty("description", "Alarm log of ward 3");
    feed.addItem("Room 12", "Tue, 01 Dec 2026 10:00:00 GMT", "Call button");
    feed.addItem("Room 4", "Tue, 01 Dec 2026 11:00:00 GMT", "Fall sensor");
    String xml = feed.getContent();
    assertTrue(xml, xml.contains("<title>Alarms</title>"));
    File f = tmp.newFile("out.xml");
    feed.writeFile(f.getPath());

    RssFeed back = new RssFeed(null, new Object());
    back.readFile(f.getPath());
    assertEquals("Alarms", back.getProperty("title"));
    assertEquals("Alarm log of ward 3", back.getChannel().getDescription());
    assertEquals(2, back.getItemCount());
    // new items go to the front
    assertEquals("Room 4", ((RssItem) back.getItems().get(0)).getTitle());
    assertEquals("Room 12", back.getProperty("item[2]/title"));
  }

  @Test
  public void clonedChannelAndItemHoldEachChildOnce() throws Exception {
    RssChannel channel = new RssChannel("Alarms", "Alarm log");
    RssItem item = new RssItem("Room 12", "Call button", "http://127.0.0.1/12");
    assertEquals("1", ((RssChannel) channel.clone()).countChildren("title"));
    assertEquals("1", ((RssItem) item.clone()).countChildren("title"));
    assertEquals("Room 12", ((RssItem) item.clone()).getTitle());
  }

  @Test
  public void opmlIsReadIntoOutlines() throws Exception {
    File f = tmp.newFile("subs.opml");
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Feeds</title></head><body>"
        + "<outline text=\"Ward\"><outline text=\"News\" type=\"rss\" xmlUrl=\"http://127.0.0.1/feed.xml\"/></outline>"
        + "</body></opml>").getBytes("UTF-8"));
    out.close();
    Listener listener = new Listener();
    RssFeed feed = new RssFeed(listener, listener);
    feed.readOpml(f.getPath());
    assertEquals("[head title=Feeds, outline 0 Ward , outline 1 News http://127.0.0.1/feed.xml]", listener.events.toString());
  }

  @Test
  public void atomAndUnknownPropertiesAreRefused() throws Exception {
    RssFeed feed = new RssFeed(null, new Object());
    feed.setTimeout(10);
    try {
      feed.getFeed(base + "/atom.xml");
      fail("Atom is not parsed as RSS");
    } catch (ProtocolException e) {
      assertEquals(230, e.getErrorCode());
    }
    try {
      feed.getProperty("nosuch");
      fail("unknown property");
    } catch (ProtocolException e) {
      assertEquals(233, e.getErrorCode());
    }
  }
}
