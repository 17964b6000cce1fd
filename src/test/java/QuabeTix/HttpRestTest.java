package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Rest job behind the licence check: MailMessage (Rest's engine) with its own listener, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRestTest {
  static class Listener implements ProtocolListener {
    final List<String> events = new ArrayList<String>();
    public void fireCharacters(String s) { if (s.trim().length() > 0) events.add("text " + s); }
    public void fireComment(String s) { }
    public void fireConnected(int i, String s) { }
    public void fireConnectionStatus(String s, int i, String d) { }
    public void fireDisconnected(int i, String s) { }
    public void fireEndElement(String ns, String e, String q, boolean c) { events.add("end " + e); }
    public void fireEndPrefixMapping(String s) { }
    public void fireEndTransfer(int i) { }
    public void fireError(int i, String s) { }
    public void fireEvalEntity(String s, String[] v) { }
    public void fireHeader(String f, String v) { }
    public void fireIgnorableWhitespace(String s) { }
    public void fireLog(int i, String s, String t) { }
    public void fireMeta(String s) { }
    public void firePI(String s) { }
    public void fireRedirect(String s, boolean[] a) { }
    public void fireSetCookie(String n, String v, String e, String d, String p, boolean s) { }
    public void fireSpecialSection(String s, String t) { }
    public void fireStartElement(String ns, String e, String q, boolean c) { events.add("start " + e); }
    public void fireStartPrefixMapping(String p, String u) { }
    public void fireStartTransfer(int i) { }
    public void fireStatus(String v, int i, String d) { events.add("status " + i); }
    public void fireTransfer(int i, long n, int p, byte[] t) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  private void serve(String path, String type, String body) {
    server.createContext(path, x -> {
      synchronized (seen) { seen.add(x.getRequestMethod() + " " + path); }
      byte[] b = body.getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", type);
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
  }

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/items.xml", "text/xml", "<?xml version=\"1.0\"?><items><item id=\"1\">alpha</item><item id=\"2\">beta</item></items>");
    serve("/items.json", "application/json; charset=utf-8", "{\"items\":[{\"name\":\"alpha\"},{\"name\":\"beta\"}],\"count\":2}");
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    try {
      new teltetix.Rest().get(base + "/items.xml");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void xmlAndJsonAnswersAreParsedAndReachedByXPath() throws Exception {
    Listener listener = new Listener();
    MailMessage engine = new MailMessage(listener, listener);
    engine.setTimeout(10);
    engine.setBuildDOM(true); // as Rest sets it up
    engine.get(base + "/items.xml");
    assertTrue(listener.events.toString(), listener.events.containsAll(java.util.Arrays.asList("status 200", "start items", "start item", "text alpha", "end items")));
    engine.setXPath("/items/item[2]");
    assertEquals("beta", engine.getXText());
    assertEquals("2", engine.getAttribute("id"));
    assertTrue(engine.hasXPath("/items/item[1]"));
    assertTrue(!engine.hasXPath("/items/other"));
    engine.setXPath("/items");
    assertEquals(2, engine.getXChildren().size());

    listener.events.clear();
    engine.put(base + "/items.json");
    assertTrue(listener.events.toString(), listener.events.contains("start items") && listener.events.contains("text beta"));
    engine.setXPath("/json/items/[2]/name");
    assertEquals("beta", engine.getXText());
    engine.setXPath("/json/count");
    assertEquals("2", engine.getXText());
    synchronized (seen) { assertEquals("[GET /items.xml, PUT /items.json]", seen.toString()); }
  }
}
