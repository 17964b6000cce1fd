package QuabeTix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Rexec and Rshell jobs behind the licence check: ConnectionForwarder and ConnectionEventRelay
 * with their own listeners against a peer on 127.0.0.1 that checks the request line
 * (stderr port, two names and the command, each NUL-terminated) and answers on both channels.
 */
public class TcpRexecTest {
  private ServerSocket server;
  private Thread peer;
  private volatile String request;
  private final StringBuffer stdout = new StringBuffer();
  private final StringBuffer stderr = new StringBuffer();

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(5000);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    if (peer != null) peer.join(5000);
  }

  /** Reads the four NUL-terminated fields, answers status byte status, then out on the main channel and err on the stderr one. */
  private void startPeer(final int status, final String out, final String err) {
    peer = new Thread() {
      public void run() {
        try {
          Socket s = server.accept();
          InputStream in = s.getInputStream();
          ByteArrayOutputStream req = new ByteArrayOutputStream();
          for (int nuls = 0; nuls < 4;) {
            int c = in.read();
            if (c == 0) nuls++;
            req.write(c);
          }
          request = req.toString("ISO-8859-1");
          int stderrPort = Integer.parseInt(request.substring(0, request.indexOf('\0')));
          if (stderrPort > 0) {
            Socket e = new Socket("127.0.0.1", stderrPort);
            e.getOutputStream().write(err.getBytes());
            e.close();
          }
          OutputStream o = s.getOutputStream();
          o.write(status);
          o.write(out.getBytes());
          o.flush();
          Thread.sleep(200);
          s.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    peer.start();
  }

  private static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void rexecRunsACommandAndItsOutputAndErrorComeBack() throws Exception {
    StreamEventListener listener = new StreamEventListener() {
      public void fireConnectionStatus(String host, int port, String event) { }
      public void fireConnected(int code, String description) { }
      public void fireDisconnected(int code, String description) { }
      public void fireError(int code, String description) { }
      public void fireStdout(byte[] bytes, boolean eof) { stdout.append(new String(bytes)).append(eof ? "|" : ""); }
      public void fireStderr(byte[] bytes, boolean eof) { stderr.append(new String(bytes)).append(eof ? "|" : ""); }
    };
    ConnectionForwarder rexec = new ConnectionForwarder(listener, new Object());
    rexec.setTimeout(10);
    rexec.setRemoteHost("127.0.0.1");
    rexec.setRemotePort(server.getLocalPort());
    rexec.setRemoteUser("alice");
    rexec.setRemotePassword("secret");
    int stderrPort = freePort();
    rexec.setStderrPort(stderrPort);
    startPeer(0, "out1\nout2\n", "warn\n");
    rexec.execute("ls -l");
    peer.join(5000);
    assertEquals(stderrPort + "\0alice\0secret\0ls -l\0", request);
    assertEquals("out1|out2|", stdout.toString());
    assertEquals("out1\nout2\n", new String(rexec.getStdout()));
    assertEquals("", rexec.getErrorMessage());
    for (int i = 0; i < 50 && rexec.getStderr().length < 5; i++) Thread.sleep(100);
    assertEquals("warn\n", new String(rexec.getStderr()));
    assertEquals("warn|", stderr.toString());
  }

  @Test
  public void rshellSendsLocalThenRemoteUserAndAStatusByteOfOneCarriesTheError() throws Exception {
    ConnectionEventListener listener = new ConnectionEventListener() {
      public void fireConnected(int code, String description) { }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void fireDisconnected(int code, String description) { }
      public void fireError(int code, String description) { }
      public void fireStdout(byte[] data, boolean complete) { stdout.append(new String(data)); }
      public void fireStderr(byte[] data, boolean complete) { stderr.append(new String(data)); }
    };
    ConnectionEventRelay rsh = new ConnectionEventRelay(listener, new Object());
    assertEquals(514, rsh.getRemotePort());
    rsh.setTimeout(10);
    rsh.setRemoteHost("127.0.0.1");
    rsh.setRemotePort(server.getLocalPort());
    rsh.setRemoteUser("bob"); // remote user; the local user defaults to it
    assertEquals("bob", rsh.getLocalUser());
    rsh.setLocalUser("alice");
    rsh.setEnableStderr(false);
    startPeer(1, "Permission denied.\n", "");
    rsh.execute("id");
    peer.join(5000);
    assertEquals("0\0alice\0bob\0id\0", request);
    assertEquals("Permission denied.", rsh.getErrorMessage().trim());
  }
}
