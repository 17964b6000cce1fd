package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A plain TCP connection through SecureSocketClient and its TcpConnection, as Ipport joins it. */
public class NetTcpTest {
  static class Events implements ConnectionListener3 {
    final BlockingQueue<String> lines = new ArrayBlockingQueue<String>(16);
    final BlockingQueue<String> disconnects = new ArrayBlockingQueue<String>(4);
    public void fireConnected(int code, String description) { }
    public void fireConnectionStatus(String event, int code, String description) { }
    public void fireDataIn(byte[] data, boolean eol) { lines.add(StringUtil.bytesToString(data) + (eol ? "|eol" : "")); }
    public void fireDisconnected(int code, String description) { disconnects.add(code + " " + description); }
    public void fireError(int code, String description) { }
    public void fireReadyToSend() { }
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
    public void fireSSLStatus(String message) { }
  }

  private ServerSocket server;
  private SecureSocketClient client;

  @After
  public void tearDown() throws Exception {
    if (client != null && client.isConnected()) client.disconnect();
    if (server != null) server.close();
  }

  @Test
  public void exchangesLinesWithPeer() throws Exception {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Events events = new Events();
    Object owner = new Object();
    client = new SecureSocketClient(events, owner);
    client.setEol("\r\n".getBytes("ISO-8859-1"));
    client.setTimeout(10);
    client.connectTo("127.0.0.1", server.getLocalPort());
    assertTrue(client.isConnected());

    Socket peer = server.accept();
    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "ISO-8859-1"));
    OutputStream out = peer.getOutputStream();
    client.sendLine("hello");
    assertEquals("hello", in.readLine());
    out.write("first\r\nsecond\r\n".getBytes("ISO-8859-1"));
    out.flush();
    assertEquals("first|eol", events.lines.poll(5, TimeUnit.SECONDS));
    assertEquals("second|eol", events.lines.poll(5, TimeUnit.SECONDS));

    // the peer closing its side ends the connection with a Disconnected event
    peer.close();
    assertTrue(events.disconnects.poll(5, TimeUnit.SECONDS) != null);
    assertTrue(!client.isConnected());
  }
}
