package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import teltetix.DefaultSmtpEventListener;
import teltetix.Smtp;
import teltetix.SmtpExpandEvent;

/** The Smtp job through SmtpClient, joined as the Smtp wrapper joins it (the wrapper is its listener). */
public class MailSmtpTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private GreenMail server;
  private final List<String> expanded = new ArrayList<>();

  @Before public void start() {
    server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
        .withConfiguration(GreenMailConfiguration.aConfig().withUser("bob@localhost", "bob", "secret"));
    server.start();
  }

  @After public void stop() { server.stop(); }

  private SmtpClient engine(int port) throws Exception {
    Smtp wrapper = new Smtp();
    wrapper.addSmtpEventListener(new DefaultSmtpEventListener() {
      @Override public void expand(SmtpExpandEvent e) { expanded.add(e.address); }
    });
    SmtpClient c = new SmtpClient(wrapper, wrapper);
    c.setHost("127.0.0.1");
    c.setPort(port);
    c.setFrom("alice@localhost");
    c.setTo("to@localhost");
    c.setCc("cc@localhost");
    c.setBcc("bcc@localhost");
    c.setSubject("Greetings");
    c.setMessage("Line one\r\n.dot line\r\n");
    return c;
  }

  @Test
  public void messageReachesServerWithAndWithoutAuthentication() throws Exception {
    SmtpClient plain = engine(server.getSmtp().getPort());
    plain.sendMail();
    assertTrue(server.waitForIncomingEmail(5000, 3));
    MimeMessage got = server.getReceivedMessagesForDomain("localhost")[0];
    assertEquals("Greetings", got.getSubject());
    assertEquals("to@localhost", got.getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("cc@localhost", got.getRecipients(Message.RecipientType.CC)[0].toString());
    assertEquals(null, got.getHeader("Bcc"));
    assertEquals("Line one\r\n.dot line", GreenMailUtil.getBody(got).trim());

    SmtpClient auth = engine(server.getSmtp().getPort());
    auth.setAuthUser("bob");
    auth.setAuthPassword("secret");
    auth.setAuthMechanism(4); // SASL PLAIN
    auth.sendMail();
    assertTrue(server.waitForIncomingEmail(5000, 6));

    auth.setAuthPassword("wrong");
    auth.setAuthMechanism(0); // AUTH LOGIN
    try {
      auth.sendMail();
      fail("a wrong password was accepted");
    } catch (ProtocolException e) {
      assertEquals(161, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("535"));
    }
    assertFalse(auth.isConnected());
  }

  @Test
  public void aResetMessageDoesNotSendTheOldBodyAgain() throws Exception {
    SmtpClient c = engine(server.getSmtp().getPort());
    c.sendMail();
    c.resetHeaders();
    c.setFrom("alice@localhost");
    c.setTo("to@localhost");
    c.setSubject("Second");
    c.sendMail();
    assertTrue(server.waitForIncomingEmail(5000, 4));
    MimeMessage second = server.getReceivedMessagesForDomain("to@localhost")[1];
    assertEquals("Second", second.getSubject());
    assertEquals("", GreenMailUtil.getBody(second).trim());
  }

  @Test
  public void queuedMessagesAreSentByProcessQueue() throws Exception {
    File dir = tmp.newFolder("queue");
    SmtpClient c = engine(server.getSmtp().getPort());
    String path = c.queueFile(dir.getPath());
    String[] queued = dir.list();
    assertEquals(1, queued.length);
    assertTrue(queued[0], queued[0].endsWith(".queued"));
    assertEquals(new File(dir, queued[0]).getAbsolutePath(), path); // the queued file, not the renamed one
    assertEquals(0, server.getReceivedMessages().length);

    c.sendQueueDirectory(dir.getPath());
    assertTrue(server.waitForIncomingEmail(5000, 3));
    assertEquals(0, dir.list().length);
    assertEquals("Greetings", server.getReceivedMessages()[0].getSubject());
  }

  @Test
  public void verifyAndExpandAskTheServer() throws Exception {
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      List<String> seen = new ArrayList<>();
      Thread t = new Thread(() -> {
        for (int i = 0; i < 2; i++) {
          try (Socket s = peer.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            out.write("220 peer ready\r\n".getBytes("ISO-8859-1"));
            String line;
            while ((line = in.readLine()) != null) {
              seen.add(line);
              String reply = line.startsWith("VRFY") ? "250 Bob <bob@peer>\r\n"
                  : line.startsWith("EXPN") ? "250-Ann <ann@peer>\r\n250 Ben <ben@peer>\r\n"
                  : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n";
              out.write(reply.getBytes("ISO-8859-1"));
              if (line.startsWith("QUIT")) break;
            }
          } catch (Exception ignored) { }
        }
      });
      t.start();
      SmtpClient c = engine(peer.getLocalPort());
      c.verify("bob");

      assertEquals("250 Bob <bob@peer>", c.getTo());
      c.expand("team");
      assertEquals(List.of("Ann <ann@peer>", "Ben <ben@peer>"), expanded);
      t.join(5000);
      assertTrue(seen.toString(), seen.contains("VRFY bob") && seen.contains("EXPN team"));
    }
  }
}
