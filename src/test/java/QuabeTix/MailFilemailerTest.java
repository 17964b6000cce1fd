package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import teltetix.Filemailer;

/** The Filemailer job through MimeMessageBuilder2, joined as the Filemailer wrapper joins it (the wrapper is its listener). */
public class MailFilemailerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private GreenMail server;

  @Before public void start() {
    server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    server.start();
  }

  @After public void stop() { server.stop(); }

  @Test
  public void attachmentsReachTheServerIntact() throws Exception {
    File text = tmp.newFile("notes.txt");
    Files.write(text.toPath(), "first line\r\n.second line\r\n".getBytes("ISO-8859-1"));
    File bin = tmp.newFile("data.bin");
    byte[] binary = new byte[3000];
    for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 7);
    Files.write(bin.toPath(), binary);

    Filemailer wrapper = new Filemailer();
    MimeMessageBuilder2 c = new MimeMessageBuilder2(wrapper, wrapper);
    c.setHost("127.0.0.1");
    c.setPort(server.getSmtp().getPort());
    c.setFrom("alice@localhost");
    c.setTo("bob@localhost");
    c.setSubject("Files");
    c.setMessage("See the files.");
    c.addAttachmentFile(text.getPath());
    c.addAttachmentFile(bin.getPath());
    c.sendMail();

    assertTrue(server.waitForIncomingEmail(5000, 1));
    MimeMessage got = server.getReceivedMessages()[0];
    assertEquals("Files", got.getSubject());
    Multipart mp = (Multipart) got.getContent();
    assertEquals(3, mp.getCount());
    assertEquals("See the files.", GreenMailUtil.getBody(mp.getBodyPart(0)).trim());
    Part p1 = mp.getBodyPart(1), p2 = mp.getBodyPart(2);
    assertEquals("notes.txt", p1.getFileName());
    assertArrayEquals(Files.readAllBytes(text.toPath()), p1.getInputStream().readAllBytes());
    assertEquals("data.bin", p2.getFileName());
    assertArrayEquals(binary, p2.getInputStream().readAllBytes());
  }
}
