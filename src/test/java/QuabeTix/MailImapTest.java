package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import teltetix.DefaultImapEventListener;
import teltetix.Imap;
import teltetix.ImapMailboxListEvent;
import teltetix.ImapMessageInfoEvent;
import teltetix.ImapMessagePartEvent;

/** The Imap job through IMAPClient, joined as the Imap wrapper joins it (the wrapper is its listener). */
public class MailImapTest {
  private GreenMail server;
  private final List<String> boxes = new ArrayList<>();
  private final List<String> infos = new ArrayList<>();
  private final List<String> parts = new ArrayList<>();

  @Before public void start() throws Exception {
    server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
    server.start();
    GreenMailUser bob = server.setUser("bob@localhost", "bob", "secret");
    bob.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: bob@localhost\r\nSubject: Plain\r\n\r\nHello Bob\r\n"));
    bob.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: bob@localhost\r\nSubject: Parts\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
        + "--b1\r\nContent-Type: text/plain\r\n\r\nfirst part\r\n"
        + "--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n"
        + "--b1--\r\n"));
  }

  @After public void stop() { server.stop(); }

  private IMAPClient engine(String password) throws Exception {
    Imap wrapper = new Imap();
    wrapper.addImapEventListener(new DefaultImapEventListener() {
      @Override public void mailboxList(ImapMailboxListEvent e) { boxes.add(e.mailbox); }
      @Override public void messageInfo(ImapMessageInfoEvent e) { infos.add(e.messageId + " " + e.subject + " " + e.flags); }
      @Override public void messagePart(ImapMessagePartEvent e) { parts.add(e.partId + " " + e.contentType + " " + e.filename); }
    });
    IMAPClient c = new IMAPClient(wrapper, wrapper);
    c.setSslMode(Imap.sslNone);
    c.setHost("127.0.0.1");
    c.setMailPort(server.getImap().getPort());
    c.setUserName("bob");
    c.setPassword(password);
    return c;
  }

  @Test
  public void mailboxesAndMessagesAreWorkedOnTheServer() throws Exception {
    IMAPClient c = engine("secret");
    c.connect();
    c.setMailboxName("Archive");
    c.createMailbox();
    c.setMailboxName("*");
    c.listMailboxes();
    assertTrue(boxes.toString(), boxes.contains("INBOX") && boxes.contains("Archive"));

    c.setMailboxName("INBOX");
    c.selectMailbox();
    assertEquals(2, c.getExistsCount());
    c.setMessageSet("1:*");
    c.fetchMessageInfo();
    assertEquals(infos.toString(), 2, infos.size());
    assertTrue(infos.toString(), infos.get(1).startsWith("2 Parts"));
    assertTrue(parts.toString(), parts.contains("2 application/octet-stream a.bin"));

    c.setMessageSet("1");
    c.fetchMessageHeaders();
    assertTrue(c.getFormattedHeaders(), c.getFormattedHeaders().contains("Subject: Plain"));
    c.fetchMessageText();
    assertEquals("Hello Bob", c.getMessageBody().trim());
    c.setMessageSet("2");
    c.setAutoDecode(true);
    c.fetchMessagePart("2"); // fetchMessagePart, base64 decoded
    assertEquals("\0\1\2\3", new String(c.getBytes(), "ISO-8859-1"));

    infos.clear();
    c.searchMailbox("SUBJECT Parts");
    assertEquals(infos.toString(), 1, infos.size());
    assertTrue(infos.get(0), infos.get(0).startsWith("2 Parts"));

    c.setMessageSet("1");
    c.addFlags("\\Flagged");
    assertTrue(c.getMessageFlags(), c.getMessageFlags().contains("\\Flagged"));
    c.setMailboxName("Archive");
    c.copyToMailbox();
    c.deleteFromMailbox();
    c.expungeMailbox();
    c.setMailboxName("INBOX");
    c.selectMailbox();
    assertEquals(1, c.getExistsCount());

    c.setMailboxName("Archive");
    c.addHeader("Subject: Appended\r\nFrom: bob@localhost");
    c.setMessageBody("appended text\r\n");
    c.appendToMailbox();
    c.selectMailbox();
    assertEquals(2, c.getExistsCount());
    c.closeMailbox();
    c.deleteMailbox();
    boxes.clear();
    c.setMailboxName("*");
    c.listMailboxes();
    assertFalse(boxes.toString(), boxes.contains("Archive"));
    c.disconnect();
  }

  @Test
  public void digestMd5AnswersTheRfc2831Example() {
    // RFC 2831 section 4: the server's challenge (no charset) and the client's expected response
    DigestAuth auth = new DigestAuth();
    auth.setCnonce("*OA6MHXh6VqTrRk");
    auth.setDigestUri("imap/elwood.innosoft.com");
    auth.processChallenge("realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",algorithm=md5-sess");
    assertEquals("username=\"chris\",realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",cnonce=\"OA6MHXh6VqTrRk\",nc=00000001,qop=auth,"
        + "digest-uri=\"imap/elwood.innosoft.com\",response=d388dad90d4bbd760a152321f2143af7,charset=utf-8",
        auth.computeResponse("chris", "secret", ""));
  }

  @Test
  public void errorsFromTheServerAreThrown() throws Exception {
    try {
      engine("wrong").connect();
      fail("a wrong password was accepted");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("NO"));
    }
    IMAPClient c = engine("secret");
    c.setMailboxName("Missing");
    try {
      c.selectMailbox();
      fail("a missing mailbox was selected");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("NO"));
    }
  }
}
