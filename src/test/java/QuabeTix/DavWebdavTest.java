package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The Webdav job behind the licence check: DavClient with its own listener, as teltetix.Webdav joins it, against a WebDAV peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DavWebdavTest {
  static class Listener implements DavListener {
    final List<String> events = new ArrayList<String>();
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDirList(String uri, String name, String lang, String length, String type, String modified) { events.add("dir " + uri + " " + name + " " + length + " " + type); }
    public void fireDisconnected(int code, String d) { }
    public void fireEndTransfer(int dir) { }
    public void fireError(int code, String d) { events.add("error " + code); }
    public void fireHeader(String f, String v) { }
    public void fireLog(int level, String m, String t) { }
    public void fireRedirect(String location, boolean[] accept) { }
    String properties = "";
    public void fireResourceProperties(String uri, String props) { events.add("props " + uri); properties = props; }
    public void fireSetCookie(String n, String v, String exp, String domain, String path, boolean secure) { }
    public void fireStartTransfer(int dir) { }
    public void fireStatus(String version, int code, String d) { events.add("status " + code); }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private static final String MULTI = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\">";

  private HttpServer server;
  private String base;
  /** The peer's store: path to content; a path ending in / is a collection. */
  private final Map<String, String> store = new TreeMap<String, String>();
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
    if (b != null) x.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
    x.sendResponseHeaders(code, b == null ? -1 : b.length);
    if (b != null) x.getResponseBody().write(b);
    x.close();
  }

  private void serve(HttpExchange x) throws java.io.IOException {
    String m = x.getRequestMethod();
    String path = x.getRequestURI().getPath();
    String body = readAll(x.getRequestBody());
    String dest = x.getRequestHeaders().getFirst("Destination");
    synchronized (seen) {
      seen.add(m + " " + path + " depth=" + x.getRequestHeaders().getFirst("Depth") + " " + body);
    }
    if (m.equals("MKCOL")) {
      store.put(path, "");
      reply(x, 201, null);
    } else if (m.equals("PUT") || m.equals("POST")) {
      store.put(path, body);
      reply(x, 201, null);
    } else if (m.equals("GET")) {
      String c = store.get(path);
      if (c == null) reply(x, 404, "missing");
      else { x.sendResponseHeaders(200, c.length()); x.getResponseBody().write(c.getBytes("UTF-8")); x.close(); }
    } else if (m.equals("COPY") || m.equals("MOVE")) {
      String to = dest.substring(dest.indexOf("/dav/"));
      store.put(to, m.equals("MOVE") ? store.remove(path) : store.get(path));
      reply(x, 201, null);
    } else if (m.equals("DELETE")) {
      reply(x, store.remove(path) == null ? 404 : 204, null);
    } else if (m.equals("LOCK")) {
      x.getResponseHeaders().add("Lock-Token", "<urn:uuid:lock-1>");
      reply(x, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
          + "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:depth>0</D:depth>"
          + "<D:owner><D:href>tester</D:href></D:owner><D:timeout>Second-3600</D:timeout>"
          + "<D:locktoken><D:href>urn:uuid:lock-1</D:href></D:locktoken></D:activelock></D:lockdiscovery></D:prop>");
    } else if (m.equals("UNLOCK")) {
      reply(x, "<urn:uuid:lock-1>".equals(x.getRequestHeaders().getFirst("Lock-Token")) ? 204 : 409, null);
    } else if (m.equals("PROPFIND") && "1".equals(x.getRequestHeaders().getFirst("Depth"))) {
      StringBuilder sb = new StringBuilder(MULTI);
      for (Map.Entry<String, String> e : store.entrySet()) {
        boolean col = e.getKey().endsWith("/");
        sb.append("<D:response><D:href>").append(e.getKey()).append("</D:href><D:propstat><D:prop>")
            .append("<D:displayname>").append(e.getKey().replaceAll(".*/([^/]+)/?$", "$1")).append("</D:displayname>")
            .append(col ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/><D:getcontentlength>" + e.getValue().length() + "</D:getcontentlength><D:getcontenttype>text/plain</D:getcontenttype>")
            .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
      }
      reply(x, 207, sb.append("</D:multistatus>").toString());
    } else if (m.equals("PROPFIND")) {
      reply(x, 207, MULTI + "<D:response><D:href>" + path + "</D:href><D:propstat><D:prop><Z:author>Ann</Z:author>"
          + "<D:getcontentlength>5</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>"
          + "<D:propstat><D:prop><Z:missing/></D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat></D:response></D:multistatus>");
    } else if (m.equals("PROPPATCH")) {
      reply(x, 207, MULTI + "<D:response><D:href>" + path + "</D:href><D:propstat><D:prop><Z:author/></D:prop>"
          + "<D:status>HTTP/1.1 403 Forbidden</D:status><D:responsedescription>read-only</D:responsedescription></D:propstat></D:response></D:multistatus>");
    } else {
      reply(x, 405, null);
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
    store.put("/dav/", "");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private DavClient engine(Listener listener) {
    DavClient engine = new DavClient(listener, listener);
    engine.setTimeout(10);
    return engine;
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    teltetix.Webdav webdav = new teltetix.Webdav();
    try {
      webdav.listDirectory(base + "/dav/");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void collectionsAndResources() throws Exception {
    Listener listener = new Listener();
    DavClient engine = engine(listener);
    engine.makeCollection(base + "/dav/docs/");
    engine.uploadStream(new java.io.ByteArrayInputStream("hello".getBytes("UTF-8")));
    engine.putResource(base + "/dav/docs/a.txt");
    engine.uploadStream(null);
    engine.postToResource(base + "/dav/docs/b.txt", "bee".getBytes("UTF-8"));
    assertEquals("bee", store.get("/dav/docs/b.txt"));

    engine.setDepth(3);
    engine.copy(base + "/dav/docs/a.txt", base + "/dav/docs/c.txt");
    engine.move(base + "/dav/docs/b.txt", base + "/dav/d.txt");
    synchronized (seen) { assertEquals("MOVE /dav/docs/b.txt depth=infinity ", seen.get(seen.size() - 1)); }
    engine.setDepth(0);
    engine.deleteResource(base + "/dav/docs/c.txt");
    assertEquals("[/dav/, /dav/d.txt, /dav/docs/, /dav/docs/a.txt]", store.keySet().toString());

    ByteArrayOutputStream got = new ByteArrayOutputStream();
    engine.downloadStream(got);
    engine.getResource(base + "/dav/docs/a.txt");
    assertEquals("hello", got.toString("UTF-8"));

    engine.setDepth(2);
    engine.propfindAll(base + "/dav/");
    assertEquals(4, engine.getResourceCount());
    DavResource docs = (DavResource) engine.getResources().get(2);
    assertEquals("/dav/docs/", docs.getResourceUri());
    assertTrue(docs.isDirectory());
    DavResource a = (DavResource) engine.getResources().get(3);
    assertFalse(a.isDirectory());
    assertEquals("a.txt", a.getDisplayName());
    assertEquals("5", a.getContentLength());
    assertTrue(listener.events.toString(), listener.events.contains("dir /dav/docs/a.txt a.txt 5 text/plain"));
    assertEquals("true", engine.getConfigProperty("IsDir[2]"));
  }

  @Test
  public void lockAndUnlock() throws Exception {
    DavClient engine = engine(new Listener());
    engine.setLockScope("exclusive");
    engine.setLockType("write");
    engine.setLockOwner("tester");
    engine.setLockTimeout(3600);
    engine.lock(base + "/dav/");
    synchronized (seen) {
      String req = seen.get(seen.size() - 1);
      assertTrue(req, req.contains("<lockscope><exclusive/></lockscope><locktype><write/></locktype><owner><href>tester</href></owner>"));
    }
    assertEquals("urn:uuid:lock-1", engine.getLockToken());
    assertEquals(3600, engine.getLockTimeoutSeconds());
    assertEquals("tester", engine.getLockOwner());
    assertEquals("write", engine.getLockType());
    assertEquals("exclusive", engine.getLockScope());
    engine.unlock(base + "/dav/");
    synchronized (seen) { assertTrue(seen.get(seen.size() - 1).startsWith("UNLOCK /dav/")); }
    // a reset returns the lock type to its default, so a new lock still names it
    engine.reset();
    engine.lock(base + "/dav/");
    synchronized (seen) { assertTrue(seen.get(seen.size() - 1), seen.get(seen.size() - 1).contains("<locktype><write/></locktype>")); }
  }

  @Test
  public void findAndPatchProperties() throws Exception {
    Listener listener = new Listener();
    DavClient engine = engine(listener);
    engine.addNamespace("Z", "urn:z");
    engine.setPropertyCount(1);
    engine.getProperty(0).setNamespace("urn:z");
    engine.getProperty(0).setName("author");
    engine.propfindProperties(base + "/dav/");
    synchronized (seen) {
      String req = seen.get(seen.size() - 1);
      assertTrue(req, req.contains("<prop><Z:author/></prop>"));
    }
    assertTrue(listener.events.contains("props /dav/"));
    assertTrue(listener.properties, listener.properties.startsWith("<D:response xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\">"));
    assertTrue(listener.properties, listener.properties.contains("<Z:author>Ann</Z:author>"));
    assertEquals("Ann", engine.getPropertyValue("author"));
    assertEquals("5", engine.getPropertyValue("getcontentlength"));
    assertEquals("urn:z", engine.getProperty(engine.indexOfProperty("author")).getNamespace());
    assertEquals("Not Found", engine.getProperty(engine.indexOfProperty("missing")).getStatus());

    // the namespaces of the reply stay declared for the next request
    engine.setPropertyCount(1);
    DavProperty p = engine.getProperty(0);
    p.setNamespace("urn:z");
    p.setName("author");
    p.setValue("Bob");
    p.setOperation(1);
    engine.proppatch(base + "/dav/");
    synchronized (seen) {
      String req = seen.get(seen.size() - 1);
      assertTrue(req, req.contains("<D:set><D:prop><Z:author>Bob</Z:author></D:prop></D:set>"));
    }
    assertEquals("Forbidden: read-only", engine.getProperty(0).getStatus());
  }

  @Test
  public void multistatusTextIsNotCarriedOver() throws Exception {
    server.createContext("/props/", x -> { readAll(x.getRequestBody()); reply(x, 207, MULTI + "<D:response><D:href>/props/</D:href><D:propstat><D:prop><Z:author>Ann</Z:author></D:prop>"
        + "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response><D:response xmlns:Y=\"urn:z\"><D:href>/props/</D:href><D:propstat><D:prop><Y:owner>Bob</Y:owner></D:prop>"
        + "<D:status>HTTP/1.1 403 Forbidden</D:status><D:responsedescription>read-only</D:responsedescription></D:propstat>"
        + "<D:propstat><D:prop><Y:missing/></D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat></D:response></D:multistatus>"); });
    DavClient engine = engine(new Listener());
    engine.setPropertyCount(1);
    engine.getProperty(0).setNamespace("urn:z");
    engine.getProperty(0).setName("owner");
    engine.propfindProperties(base + "/props/");
    assertEquals("urn:z", engine.getProperty(engine.indexOfProperty("owner")).getNamespace());
    assertEquals("Not Found", engine.getProperty(engine.indexOfProperty("missing")).getStatus());
  }

  @Test
  public void propertyIsSetBesideAnUnnamedOneHoldingAValue() throws Exception {
    DavClient engine = engine(new Listener());
    engine.setPropertyCount(2);
    engine.getProperty(0).setValue("kept");
    Thread t = new Thread(() -> engine.setProperty("author", "Ann"));
    t.setDaemon(true);
    t.start();
    t.join(10000);
    assertFalse("setProperty must return", t.isAlive());
    assertEquals("Ann", engine.getPropertyValue("author"));
  }

  @Test
  public void serverErrorsAndPatchWithoutOperations() throws Exception {
    DavClient engine = engine(new Listener());
    try {
      engine.getResource(base + "/dav/none.txt");
      fail("404 must raise an error");
    } catch (ProtocolException e) {
      assertEquals(151, e.getErrorCode());
      assertTrue(engine.getStatusLine(), engine.getStatusLine().contains("404"));
    }
    engine.setPropertyCount(1);
    engine.getProperty(0).setName("author");
    try {
      engine.proppatch(base + "/dav/");
      fail("a patch with no operation is refused");
    } catch (ProtocolException e) {
      assertEquals(477, e.getErrorCode());
    }
    try {
      engine.getPropertyValue("nothing");
      fail("unknown property");
    } catch (ProtocolException e) {
      assertEquals(472, e.getErrorCode());
    }
  }
}
