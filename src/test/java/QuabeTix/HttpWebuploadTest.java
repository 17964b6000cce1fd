package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

/** The Webupload job behind the licence check: HttpRequest (Webupload's engine) with its own listener, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpWebuploadTest {
  static class Listener implements ConnectionListener2 {
    final List<Integer> progress = new ArrayList<Integer>();
    final List<String> events = new ArrayList<String>();
    public void fireStatus(String v, int code, String d) { events.add("status " + code); }
    public void fireTransfer(int d, long n, int p, byte[] t) { }
    public void fireSetCookie(String n, String v, String p, String d, String e, boolean s) { }
    public void fireEndTransfer(int d) { events.add("end " + d); }
    public void fireStartTransfer(int d) { events.add("start " + d); }
    public void fireHeader(String f, String v) { }
    public void fireRedirect(String l, boolean[] a) { }
    public void fireError(int code, String d) { }
    public void fireLog(int l, String m, String t) { }
    public void fireDisconnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireConnected(int code, String d) { }
    public void fireUploadProgress(int percent) { progress.add(percent); }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/upload", x -> {
      InputStream in = x.getRequestBody();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0) b.write(c);
      synchronized (seen) { seen.add(x.getRequestHeaders().getFirst("Content-Type") + "\n" + b.toString("ISO-8859-1")); }
      x.sendResponseHeaders(201, 7);
      x.getResponseBody().write("stored.".getBytes());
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
      new teltetix.Webupload().uploadTo(base + "/upload");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void fileIsUploadedAsMultipartWithProgress() throws Exception {
    File file = File.createTempFile("upload", ".bin");
    file.deleteOnExit();
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();

    Listener listener = new Listener();
    HttpRequest engine = new HttpRequest(listener, listener);
    engine.setTimeout(10);
    engine.addFormVar("title", "holiday");
    engine.addFileVar("photo", file.getPath());
    engine.uploadTo(base + "/upload");
    assertEquals("stored.", new String(engine.getResponseBody(), "UTF-8"));
    assertTrue(listener.events.toString(), listener.events.contains("status 201"));
    assertEquals(Integer.valueOf(0), listener.progress.get(0));
    assertEquals(Integer.valueOf(100), listener.progress.get(listener.progress.size() - 1));

    String got;
    synchronized (seen) { got = seen.get(0); }
    String type = got.substring(0, got.indexOf('\n'));
    assertTrue(type, type.startsWith("multipart/form-data; boundary="));
    String body = got.substring(got.indexOf('\n') + 1);
    assertTrue(body, body.contains("Content-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain\r\n\r\nholiday\r\n"));
    int photo = body.indexOf("Content-Disposition: form-data; name=\"photo\";");
    assertTrue(body, photo > 0 && body.indexOf("filename=\"" + file.getName() + "\"", photo) > 0);
    int at = body.indexOf("Content-Type: application/octet-stream\r\n\r\n", photo) + 42;
    assertEquals(new String(data, "ISO-8859-1"), body.substring(at, at + data.length));
    assertTrue(body.substring(at + data.length).startsWith("\r\n--"));

    // after a reset the next submit carries only the new variables
    engine.reset();
    engine.addFormVar("title", "again");
    engine.uploadTo(base + "/upload");
    synchronized (seen) { got = seen.get(1); }
    assertTrue(got, got.contains("name=\"title\"") && !got.contains("name=\"photo\""));
  }

  @Test
  public void uploadProgressRisesWithTheBytesSent() throws Exception {
    File file = File.createTempFile("upload", ".bin");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(new byte[300000]);
    out.close();

    Listener listener = new Listener();
    HttpRequest engine = new HttpRequest(listener, listener);
    engine.setTimeout(10);
    engine.addFileVar("photo", file.getPath());
    engine.uploadTo(base + "/upload");
    List<Integer> p = listener.progress;
    assertTrue(p.toString(), p.size() > 3);
    for (int i = 1; i < p.size() - 1; i++) assertTrue(p.toString(), p.get(i) > p.get(i - 1));
    assertEquals(p.toString(), Integer.valueOf(100), p.get(p.size() - 2));
  }
}
