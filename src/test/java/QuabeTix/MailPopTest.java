package QuabeTix;

import static org.junit.Assert.assertEquals;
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

import teltetix.DefaultPopEventListener;
import teltetix.Pop;
import teltetix.PopHeaderEvent;
import teltetix.PopMessageListEvent;

/** The Pop job through Pop3Client, joined as the Pop wrapper joins it (the wrapper is its listener). */
public class MailPopTest {
  private GreenMail server;
  private final List<String> listed = new ArrayList<>();
  private final List<String> headers = new ArrayList<>();

  @Before public void start() throws Exception {
    server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
    server.start();
    GreenMailUser bob = server.setUser("bob@localhost", "bob", "secret");
    for (int i = 1; i <= 2; i++) {
      bob.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: bob@localhost\r\nSubject: Note " + i
          + "\r\n\r\nBody " + i + "\r\n.stuffed\r\n")); // the server dot-stuffs it on the wire
    }
  }

  @After public void stop() { server.stop(); }

  private Pop3Client engine(String password) throws Exception {
    Pop wrapper = new Pop();
    wrapper.addPopEventListener(new DefaultPopEventListener() {
      @Override public void messageList(PopMessageListEvent e) { listed.add(e.messageNumber + " " + e.messageUID + " " + e.messageSize); }
      @Override public void header(PopHeaderEvent e) { headers.add(e.field + ": " + e.value); }
    });
    Pop3Client c = new Pop3Client(wrapper, wrapper);
    c.setHost("127.0.0.1");
    c.setPort(server.getPop3().getPort());
    c.setUserName("bob");
    c.setPassword(password);
    return c;
  }

  @Test
  public void messagesAreCountedListedRetrievedAndDeleted() throws Exception {
    Pop3Client c = engine("secret");
    c.login();
    assertEquals(2, c.getMessageCount());
    assertTrue(c.getTotalSize() > 0);

    c.listMessages();
    assertEquals(2, listed.size());
    assertTrue(listed.get(0), listed.get(0).matches("1 \\S* \\d+"));
    listed.clear();
    c.listUids();
    assertEquals(2, listed.size());
    assertTrue(listed.get(1), listed.get(1).startsWith("2 ") && listed.get(1).split(" ")[1].length() > 0);

    c.setMessageNumber(2);
    c.retrieveHeaders();
    assertEquals("Note 2", c.getSubject());
    assertTrue(headers.toString(), headers.contains("From: ann@localhost"));

    c.setMessageNumber(1);
    c.retrieve();
    assertEquals("Note 1", c.getSubject());
    assertEquals("ann@localhost", c.getFrom());
    assertTrue(c.getMessageText(), c.getMessageText().contains("Body 1\r\n.stuffed"));

    c.deleteMessage();
    c.disconnect();

    Pop3Client again = engine("secret");
    again.login();
    assertEquals(1, again.getMessageCount());
    again.disconnect();
  }

  @Test
  public void wrongPasswordIsRefusedByTheServer() throws Exception {
    Pop3Client c = engine("wrong");
    try {
      c.login();
      fail("a wrong password was accepted");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("-ERR"));
    }
  }
}
