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

/** The Oauth job behind the licence check: OAuthClient (Oauth's engine) against a token endpoint on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpOauthTest {
  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/token", x -> {
      InputStream in = x.getRequestBody();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0) b.write(c);
      String body = b.toString("UTF-8");
      synchronized (seen) { seen.add(x.getRequestHeaders().getFirst("Authorization") + " " + body); }
      String token = body.startsWith("grant_type=client_credentials") ? "tok-1" : body.startsWith("refresh_token=ref-1") ? "tok-2" : body.startsWith("code=c0de") ? "tok-3" : body.startsWith("grant_type=password&username=ann&password=pw") ? "tok-4" : "";
      String reply = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"ref-1\"}";
      byte[] out = reply.getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", "application/json");
      x.sendResponseHeaders(200, out.length);
      x.getResponseBody().write(out);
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
      new teltetix.Oauth().getAuthorization();
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test(timeout = 30000)
  public void clientCredentialsAndPasswordTokensAreObtainedAndRefreshed() throws Exception {
    OAuthClient engine = new OAuthClient(null, new Object());
    engine.setTimeout(10);
    engine.setClientId("app");
    engine.setClientSecret("s3cret");
    engine.setAuthorizationScope("read write");
    engine.setServerTokenUrl(base + "/token");
    engine.setGrantType(3);             // GrantType: client credentials
    assertEquals("Bearer tok-1", engine.obtainAuthorization());
    assertEquals("tok-1", engine.getAccessToken());
    assertEquals("ref-1", engine.getRefreshToken());
    synchronized (seen) {
      assertEquals("Basic YXBwOnMzY3JldA== grant_type=client_credentials&scope=read%20write", seen.get(0));
    }
    // with a refresh token set, the next call refreshes it
    assertEquals("Bearer tok-2", engine.obtainAuthorization());
    synchronized (seen) { assertTrue(seen.get(1), seen.get(1).contains("refresh_token=ref-1") && seen.get(1).contains("grant_type=refresh_token")); }

    OAuthClient password = new OAuthClient(null, new Object());
    password.setTimeout(10);
    password.setClientId("ann");             // ClientId: the user name in the password grant
    password.setClientSecret("pw");
    password.setServerTokenUrl(base + "/token");
    password.setGrantType(2);            // GrantType: password
    assertEquals("Bearer tok-4", password.obtainAuthorization());
  }

  /** The "browser" of the authorization-code flow: on LaunchBrowser it follows the authorization URL's redirect_uri with a code at once. */
  static class Browser implements ProtocolEventListener {
    volatile String page = "";
    Thread thread;
    public void fireLaunchBrowser(String[] url, String[] command) {
      command[0] = "";
      String redirect = url[0].replaceAll(".*[?&]redirect_uri=([^&]*).*", "$1");
      Thread t = thread = new Thread(() -> {
        try {
          java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(java.net.URLDecoder.decode(redirect, "UTF-8") + "/?code=c0de&state=x").openConnection();
          page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
          page = e.toString();
        }
      });
      t.setDaemon(true);
      t.start();
    }
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireEndTransfer(int d) { }
    public void fireError(int code, String d) { }
    public void fireHeader(String f, String v) { }
    public void fireLog(int l, String m, String t) { }
    public void fireRedirect(String l, boolean[] a) { }
    public void fireReturnURL(String url, String status, String[] p, String[] v) { }
    public void fireSetCookie(String n, String v, String e, String d, String p, boolean s) { }
    public void fireStartTransfer(int d) { }
    public void fireStatus(String l, int code, String d) { }
    public void fireTransfer(int d, long n, int t, byte[] c) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  @Test(timeout = 30000)
  public void authorizationCodeArrivesAtTheLocalWebServer() throws Exception {
    Browser browser = new Browser();
    OAuthClient engine = new OAuthClient(browser, new Object());
    engine.setTimeout(10);
    engine.setClientId("app");
    engine.setServerAuthUrl(base + "/authorize");
    engine.setServerTokenUrl(base + "/token");
    assertEquals("Bearer tok-3", engine.obtainAuthorization());
    assertEquals("c0de", engine.getAuthorizationCode());
    browser.thread.join();
    assertTrue(browser.page, browser.page.length() > 0);
    synchronized (seen) { assertTrue(seen.get(0), seen.get(0).startsWith("null code=c0de&redirect_uri=http%3A%2F%2Flocalhost%3A")); }
  }
}
