package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Webform job behind the licence check: FormPostClient (Webform's engine) with its own listener, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpWebformTest {
  static class Listener implements HttpEventListener {
    final List<String> events = new ArrayList<String>();
    public void fireStartTransfer(int d) { events.add("start " + d); }
    public void fireTransfer(int d, long n, int p, byte[] t) { }
    public void fireEndTransfer(int d) { events.add("end " + d); }
    public void fireHeader(String f, String v) { }
    public void fireLog(int l, String m, String t) { }
    public void fireStatus(String v, int code, String d) { events.add("status " + code); }
    public void fireSetCookie(String n, String v, String e, String d, String p, boolean s) { }
    public void fireRedirect(String l, boolean[] a) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireError(int code, String d) { }
    public void fireConnected(int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/form", x -> {
      InputStream in = x.getRequestBody();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0) b.write(c);
      synchronized (seen) { seen.add(x.getRequestHeaders().getFirst("Content-Type") + "\n" + b.toString("UTF-8")); }
      x.sendResponseHeaders(200, 2);
      x.getResponseBody().write("ok".getBytes());
      x.close();
    });
    server.createContext("/query", x -> {
      synchronized (seen) { seen.add(x.getRequestURI().getRawQuery()); }
      x.sendResponseHeaders(200, 2);
      x.getResponseBody().write("ok".getBytes());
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
    try {
      new teltetix.Webform().submitTo(base + "/form");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void fieldsArePostedUrlEncodedAndAsMultipart() throws Exception {
    Listener listener = new Listener();
    FormPostClient engine = new FormPostClient(listener, listener);
    engine.setTimeout(10);
    engine.addFormVar("name", "Ann Lee");
    engine.addFormVar("note", "a&b=c");
    engine.setEncType(0);
    engine.submitTo(base + "/form");
    assertEquals("ok", new String(engine.getResponseBody(), "UTF-8"));
    assertTrue(listener.events.toString(), listener.events.contains("status 200"));
    synchronized (seen) { assertEquals("application/x-www-form-urlencoded\nname=Ann%20Lee&note=a%26b%3Dc", seen.get(0)); }

    engine.setEncType(1);
    engine.submitTo(base + "/form");
    String got;
    synchronized (seen) { got = seen.get(1); }
    String type = got.substring(0, got.indexOf('\n'));
    assertTrue(type, type.startsWith("multipart/form-data; boundary="));
    String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
    String body = got.substring(got.indexOf('\n') + 1);
    assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnn Lee\r\n"));
    assertTrue(body, body.contains("Content-Disposition: form-data; name=\"note\"\r\n\r\na&b=c\r\n"));
    assertTrue(body, body.trim().endsWith("--" + boundary + "--"));
  }

  @Test
  public void getEncodingAddsTheQueryOncePerSend() throws Exception {
    Listener listener = new Listener();
    FormPostClient engine = new FormPostClient(listener, listener);
    engine.setTimeout(10);
    engine.addFormVar("name", "Ann Lee");
    engine.setEncType(2);
    engine.submitTo(base + "/query?lang=en");
    engine.submit();
    synchronized (seen) { assertEquals("[lang=en&name=Ann%20Lee, lang=en&name=Ann%20Lee]", seen.toString()); }
  }
}
