package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Http job behind the licence check: HttpClient with its own sink, as teltetix.Http joins it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {
  static class Sink implements HttpEventSink {
    final List<String> events = new ArrayList<String>();
    boolean acceptRedirect = false;
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireEndTransfer(int dir) { events.add("end " + dir); }
    public void fireError(int code, String d) { }
    public void fireHeader(String f, String v) { events.add("header " + f + ": " + v); }
    public void fireLog(int level, String m, String t) { }
    public void fireRedirect(String location, boolean[] accept) { events.add("redirect " + location + " " + accept[0]); if (acceptRedirect) accept[0] = true; }
    public void fireSetCookie(String n, String v, String exp, String domain, String path, boolean secure) { events.add("cookie " + n + "=" + v + " " + path); }
    public void fireStartTransfer(int dir) { events.add("start " + dir); }
    public void fireStatus(String version, int code, String d) { events.add("status " + version + " " + code + " " + d); }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return out.toByteArray();
  }

  private static void reply(HttpExchange x, int code, byte[] body) throws java.io.IOException {
    x.sendResponseHeaders(code, body == null ? -1 : body.length);
    if (body != null) x.getResponseBody().write(body);
    x.close();
  }

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", x -> {
      try {
        byte[] in = readAll(x.getRequestBody());
        synchronized (seen) { seen.add(x.getRequestMethod() + " " + new String(in, "UTF-8") + " cookie=" + x.getRequestHeaders().getFirst("Cookie")); }
        x.getResponseHeaders().add("X-Method", x.getRequestMethod());
        reply(x, 200, "HEAD".equals(x.getRequestMethod()) ? null : (x.getRequestMethod() + ":" + new String(in, "UTF-8")).getBytes("UTF-8"));
      } catch (Exception e) { throw new java.io.IOException(e); }
    });
    server.createContext("/login", x -> {
      x.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/");
      reply(x, 200, "ok".getBytes());
    });
    server.createContext("/moved", x -> {
      x.getResponseHeaders().add("Location", base + "/echo");
      reply(x, 302, null);
    });
    server.createContext("/chunked", x -> {
      x.sendResponseHeaders(200, 0);
      OutputStream out = x.getResponseBody();
      for (int i = 0; i < 50; i++) { out.write(("line " + i + "\n").getBytes()); out.flush(); }
      x.close();
    });
    server.createContext("/gzip", x -> {
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      GZIPOutputStream g = new GZIPOutputStream(z);
      for (int i = 0; i < 100; i++) g.write("compressed text ".getBytes());
      g.close();
      x.getResponseHeaders().add("Content-Encoding", "gzip");
      reply(x, 200, z.toByteArray());
    });
    server.createContext("/badgzip", x -> {
      x.getResponseHeaders().add("Content-Encoding", "gzip");
      reply(x, 200, "this is not gzip data".getBytes());
    });
    server.createContext("/", x -> reply(x, 404, "no such page".getBytes()));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private HttpClient engine(Sink sink) {
    HttpClient engine = new HttpClient(sink, sink);
    engine.setTimeout(10);
    return engine;
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    teltetix.Http http = new teltetix.Http();
    try {
      http.get(base + "/echo");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void verbsReturnStatusHeadersAndBody() throws Exception {
    Sink sink = new Sink();
    HttpClient engine = engine(sink);
    engine.get(base + "/echo");
    assertEquals("HTTP/1.1 200 OK", engine.getStatusLine());
    assertEquals("GET:", new String(engine.getResponseBody(), "UTF-8"));
    assertTrue(engine.getResponseHeaders(), engine.getResponseHeaders().contains("X-method: GET"));
    assertTrue(sink.events.contains("status HTTP/1.1 200 OK"));
    assertTrue(sink.events.contains("start 1") && sink.events.contains("end 1"));

    engine.setPostData("a=1&b=2".getBytes("UTF-8"));
    engine.post(base + "/echo");
    assertEquals("POST:a=1&b=2", new String(engine.getResponseBody(), "UTF-8"));
    engine.setPostData("put body".getBytes("UTF-8"));
    engine.put(base + "/echo");
    assertEquals("PUT:put body", new String(engine.getResponseBody(), "UTF-8"));
    engine.delete(base + "/echo");
    assertEquals("DELETE:", new String(engine.getResponseBody(), "UTF-8"));
    engine.head(base + "/echo");
    assertEquals(0, engine.getResponseBody().length);
    assertTrue(engine.getResponseHeaders().contains("X-method: HEAD"));
  }

  @Test
  public void redirectsFollowTheSetting() throws Exception {
    Sink sink = new Sink();
    HttpClient engine = engine(sink);
    engine.get(base + "/moved");
    assertTrue(engine.getStatusLine(), engine.getStatusLine().contains("302"));
    assertTrue(sink.events.contains("redirect " + base + "/echo false"));
    assertEquals(base + "/moved", engine.getUrl());

    engine.setFollowRedirects(1);
    engine.get(base + "/moved");
    assertEquals("GET:", new String(engine.getResponseBody(), "UTF-8"));
    assertEquals(base + "/echo", engine.getUrl());

    // never following, but the listener accepts the redirect
    engine.setFollowRedirects(0);
    sink.acceptRedirect = true;
    engine.get(base + "/moved");
    assertEquals("GET:", new String(engine.getResponseBody(), "UTF-8"));
  }

  @Test
  public void cookiesAreKeptAndSent() throws Exception {
    Sink sink = new Sink();
    HttpClient engine = engine(sink);
    engine.get(base + "/login");
    assertTrue(sink.events.contains("cookie session=abc123 /"));
    assertEquals(1, engine.getCookies().size());
    engine.setCookie("lang", "en");
    engine.get(base + "/echo");
    synchronized (seen) { assertEquals("GET  cookie=session=abc123; lang=en", seen.get(seen.size() - 1)); }
  }

  @Test
  public void aCookieWithoutDomainStaysWithItsHost() throws Exception {
    HttpClient engine = engine(new Sink());
    engine.get(base + "/login");
    engine.get(base.replace("127.0.0.1", "localhost") + "/echo");
    synchronized (seen) { assertEquals("GET  cookie=null", seen.get(seen.size() - 1)); }
    engine.get(base + "/echo");
    synchronized (seen) { assertEquals("GET  cookie=session=abc123", seen.get(seen.size() - 1)); }
  }

  @Test
  public void aBodyThatFailsToDecodeRaisesItsError() throws Exception {
    // the reply arrives while the request body is still being reported as sent
    HttpClient engine = engine(new Sink() {
      public void fireTransfer(int dir, long n, int pct, byte[] text) {
        if (dir == 0) try { Thread.sleep(500); } catch (InterruptedException e) { }
      }
    });
    engine.setPostData("a=1".getBytes("UTF-8"));
    try {
      engine.post(base + "/badgzip");
      fail("an undecodable body must raise an error");
    } catch (ProtocolException e) {
      assertEquals(306, e.getErrorCode());
    }
  }

  @Test
  public void chunkedAndCompressedBodiesAreDecoded() throws Exception {
    HttpClient engine = engine(new Sink());
    engine.get(base + "/chunked");
    String text = new String(engine.getResponseBody(), "UTF-8");
    assertTrue(text.startsWith("line 0\nline 1\n"));
    assertTrue(text.endsWith("line 49\n"));
    engine.get(base + "/gzip");
    String unzipped = new String(engine.getResponseBody(), "UTF-8");
    assertEquals(1600, unzipped.length());
    assertTrue(unzipped.startsWith("compressed text compressed text"));
  }

  @Test
  public void notFoundRaisesItsError() throws Exception {
    HttpClient engine = engine(new Sink());
    try {
      engine.get(base + "/missing");
      fail("404 must raise an error");
    } catch (ProtocolException e) {
      assertEquals(151, e.getErrorCode());
      assertTrue(engine.getStatusLine(), engine.getStatusLine().contains("404"));
      assertTrue(e.getMessage(), e.getMessage().contains("Not Found"));
    }
    assertEquals("no such page", new String(engine.getResponseBody(), "UTF-8"));
    // the engine is free for the next request
    engine.get(base + "/echo");
    assertEquals("GET:", new String(engine.getResponseBody(), "UTF-8"));
  }

  @Test
  public void windowUpdateLevelSurvivesEncodeAndDecode() {
    ModeZLevelMessage sent = new ModeZLevelMessage();
    sent.setLevel(2097152);
    ModeZLevelMessage got = new ModeZLevelMessage();
    got.decode(sent.encode());
    assertEquals(8, got.getMajorVersion());
    assertEquals(2097152, got.getLevel());
  }
}
