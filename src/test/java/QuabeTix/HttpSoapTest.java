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

/** The Soap job behind the licence check: SoapClient (Soap's engine) with its own listener, against a SOAP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpSoapTest {
  static class Listener implements SoapEventListener {
    final List<String> events = new ArrayList<String>();
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireEndTransfer(int d) { events.add("end " + d); }
    public void fireError(int code, String d) { }
    public void fireHeader(String f, String v) { }
    public void fireLog(int l, String m, String t) { }
    public void fireRedirect(String l, boolean[] a) { }
    public void fireSetCookie(String n, String v, String e, String d, String p, boolean s) { }
    public void fireStartTransfer(int d) { events.add("start " + d); }
    public void fireTransfer(int d, long n, int p) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private static final String ENV = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/calc", x -> {
      InputStream in = x.getRequestBody();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0) b.write(c);
      String req = b.toString("UTF-8");
      synchronized (seen) { seen.add(x.getRequestHeaders().getFirst("SOAPAction") + " " + req); }
      boolean fault = req.contains("<b>0</b>");
      String reply = ENV + (fault
          ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>division by zero</faultstring></soap:Fault>"
          : "<m:DivideResponse xmlns:m=\"urn:calc\"><result>4</result><rest>1</rest></m:DivideResponse>") + "</soap:Body></soap:Envelope>";
      byte[] out = reply.getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
      x.sendResponseHeaders(fault ? 500 : 200, out.length);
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
      new teltetix.Soap().sendRequest();
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    synchronized (seen) { assertTrue(seen.isEmpty()); }
  }

  @Test
  public void callIsPostedAndAnswerOrFaultIsRead() throws Exception {
    Listener listener = new Listener();
    SoapClient engine = new SoapClient(listener, listener);
    engine.setTimeout(10);
    engine.setRequestUrl(base + "/calc");
    engine.setMethod("Divide");   // MethodName
    engine.setMethodURI("urn:calc");   // MethodURI
    engine.addParam("a", "9");
    engine.addParam("b", "2");
    engine.sendRequest();
    String req;
    synchronized (seen) { req = seen.get(0); }
    assertTrue(req, req.startsWith("urn:calc#Divide <?xml"));
    assertTrue(req, req.contains("<SOAP-ENV:Body><m:Divide xmlns:m=\"urn:calc\"><a>9</a><b>2</b></m:Divide></SOAP-ENV:Body>"));
    assertEquals("4", engine.getParamValue("result"));   // returnValue
    assertEquals("1", engine.getParamValue("rest"));
    assertTrue(listener.events.toString(), listener.events.contains("start 1"));

    engine.onReset();                 // reset
    engine.setRequestUrl(base + "/calc");
    engine.setMethod("Divide");
    engine.setMethodURI("urn:calc");
    engine.addParam("a", "9");
    engine.addParam("b", "0");
    try {
      engine.sendRequest();
      fail("a SOAP fault must raise an error");
    } catch (ProtocolException e) {
      assertEquals(173, e.getErrorCode());
    }
    assertEquals("soap:Client", engine.getFaultCode());
    assertEquals("division by zero", engine.getFaultString());
  }

  @Test
  public void paramValueIsReplacedWhenSet() throws Exception {
    teltetix.SOAPParam p = new teltetix.SOAPParam("a", "9");
    p.setValue("10");
    assertEquals("10", p.getValue());
  }
}
