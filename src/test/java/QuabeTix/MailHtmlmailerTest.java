package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import teltetix.Htmlmailer;

/** The Htmlmailer job through MimeMessageBuilder, joined as the Htmlmailer wrapper joins it (the wrapper is its listener). */
public class MailHtmlmailerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private GreenMail server;

  @Before public void start() {
    server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    server.start();
  }

  @After public void stop() { server.stop(); }

  private MimeMessageBuilder mailer() throws Exception {
    Htmlmailer wrapper = new Htmlmailer();
    MimeMessageBuilder c = new MimeMessageBuilder(wrapper, wrapper);
    c.setHost("127.0.0.1");
    c.setPort(server.getSmtp().getPort());
    c.setFrom("alice@localhost");
    c.setTo("bob@localhost");
    return c;
  }

  @Test
  public void htmlWithEmbeddedImageAndPlainAlternativeReachesTheServer() throws Exception {
    byte[] png = new byte[600];
    for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 13);
    File img = tmp.newFile("logo.png");
    Files.write(img.toPath(), png);

    MimeMessageBuilder c = mailer();
    c.setSubject("Newsletter");
    c.setHTML(true); // the wrapper's ParseHTML
    c.setCurrentDirectory(tmp.getRoot().getPath()); // where relative images are found
    c.setMessageHTML("<html><body><p>Hello <b>Bob</b> &amp; all</p><img src=\"logo.png\"></body></html>");
    c.sendMail();

    assertTrue(server.waitForIncomingEmail(5000, 1));
    MimeMessage got = server.getReceivedMessages()[0];
    assertEquals("Newsletter", got.getSubject());
    assertTrue(got.getContentType(), got.getContentType().startsWith("multipart/related"));
    Multipart related = (Multipart) got.getContent();
    assertEquals(2, related.getCount());
    Multipart alternative = (Multipart) related.getBodyPart(0).getContent();
    BodyPart plain = alternative.getBodyPart(0), html = alternative.getBodyPart(1);
    assertTrue(plain.getContentType(), plain.isMimeType("text/plain"));
    assertEquals("Hello Bob & all", ((String) plain.getContent()).trim());
    assertTrue(html.getContentType(), html.isMimeType("text/html"));
    String htmlText = (String) html.getContent();
    assertTrue(htmlText, htmlText.contains("<b>Bob</b> &amp; all") && htmlText.contains("src=\"cid:logo46png\""));
    BodyPart image = related.getBodyPart(1);
    assertEquals("<logo46png>", image.getHeader("Content-ID")[0]);
    assertTrue(image.getContentType(), image.isMimeType("image/png"));
    assertArrayEquals(png, image.getInputStream().readAllBytes());
  }

  @Test
  public void anInlineDataImageKeepsItsOwnType() throws Exception {
    MimeMessageBuilder c = mailer();
    c.setHTML(true);
    c.getConfigProperty("ConvertImgData2CID=true");
    c.setMessageHTML("<html><body><img src=\"data:image/png;base64,AAECAw==\"></body></html>");
    c.sendMail();

    assertTrue(server.waitForIncomingEmail(5000, 1));
    BodyPart image = ((Multipart) server.getReceivedMessages()[0].getContent()).getBodyPart(1);
    assertTrue(image.getContentType(), image.isMimeType("image/png"));
    assertArrayEquals(new byte[] { 0, 1, 2, 3 }, image.getInputStream().readAllBytes());
  }
}
