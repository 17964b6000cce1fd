package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import teltetix.DefaultNntpEventListener;
import teltetix.Nntp;
import teltetix.NntpGroupListEvent;
import teltetix.NntpGroupOverviewEvent;
import teltetix.NntpGroupSearchEvent;
import teltetix.NntpHeaderEvent;

/** The Nntp job through NntpClient, joined as the Nntp wrapper joins it (the wrapper is its listener), against the test's own news peer. */
public class MailNntpTest {
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final List<String> posted = Collections.synchronizedList(new ArrayList<>());

  /** A small news server: one connection, canned replies; POST keeps the lines it gets. */
  private Thread peer(ServerSocket server) {
    Thread t = new Thread(() -> {
      try (Socket s = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        OutputStream out = s.getOutputStream();
        out.write("200 peer news ready\r\n".getBytes("ISO-8859-1"));
        String line;
        while ((line = in.readLine()) != null) {
          String reply;
          if (line.equals("LIST")) {
            reply = "215 list follows\r\nmisc.test 3 1 y\r\ncomp.lang.java 10 5 n\r\n.\r\n";
          } else if (line.equals("GROUP misc.test")) {
            reply = "211 3 1 3 misc.test\r\n";
          } else if (line.startsWith("GROUP ")) {
            reply = "411 no such group\r\n";
          } else if (line.equals("XOVER 1-3")) {
            reply = "224 overview follows\r\n1\tHello all\tann@peer\t14 Dec 2026 10:00:00 +0000\t<a1@peer>\t<a0@peer>\t120\t2\r\n.\r\n";
          } else if (line.equals("XPAT Subject 1-3 *Hello*")) {
            reply = "221 matches follow\r\n1 Hello all\r\n.\r\n";
          } else if (line.equals("ARTICLE 1")) {
            reply = "220 1 <a1@peer> article\r\nFrom: ann@peer\r\nSubject: Hello all\r\nMessage-ID: <a1@peer>\r\n\r\n"
                + "Body line\r\n..dotted\r\n.\r\n";
          } else if (line.equals("BODY 1")) {
            reply = "222 1 <a1@peer> body\r\n..dotted first\r\nBody line\r\n.\r\n";
          } else if (line.equals("POST")) {
            out.write("340 send article\r\n".getBytes("ISO-8859-1"));
            while ((line = in.readLine()) != null && !line.equals(".")) posted.add(line);
            reply = "240 article posted\r\n";
          } else if (line.equals("QUIT")) {
            out.write("205 bye\r\n".getBytes("ISO-8859-1"));
            break;
          } else {
            reply = "500 what\r\n";
          }
          out.write(reply.getBytes("ISO-8859-1"));
        }
      } catch (Exception ignored) { }
    });
    t.start();
    return t;
  }

  @Test
  public void groupsArticlesAndPostingWorkAgainstTheServer() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Thread t = peer(server);
      Nntp wrapper = new Nntp();
      wrapper.addNntpEventListener(new DefaultNntpEventListener() {
        @Override public void groupList(NntpGroupListEvent e) { events.add("group " + e.group + " " + e.firstArticle + "-" + e.lastArticle + " " + e.canPost); }
        @Override public void groupOverview(NntpGroupOverviewEvent e) { events.add("over " + e.articleNumber + " " + e.subject + " " + e.from + " " + e.references + " " + e.articleSize + " " + e.articleLines); }
        @Override public void groupSearch(NntpGroupSearchEvent e) { events.add("search " + e.articleNumber + " " + e.header); }
        @Override public void header(NntpHeaderEvent e) { events.add("header " + e.field + ": " + e.value); }
      });
      NntpClient c = new NntpClient(wrapper, wrapper);
      c.setSslMode(Nntp.sslNone);
      c.setServer("127.0.0.1");
      c.setPort(server.getLocalPort());
      c.connect();

      c.setArticleId("1");
      c.fetchArticleBody(); // fetchArticleBody, the first fetch: its leading dot is unstuffed
      assertEquals(".dotted first\r\nBody line\r\n", c.getArticleText());

      c.listGroups();
      assertTrue(events.toString(), events.contains("group misc.test 1-3 true") && events.contains("group comp.lang.java 5-10 false"));
      c.setCurrentGroup("misc.test");
      assertEquals(3, c.getArticleCount());
      assertEquals(1, c.getFirstArticle());
      assertEquals(3, c.getLastArticle());

      c.setOverviewRange("1-3");
      c.groupOverview();
      assertTrue(events.toString(), events.contains("over 1 Hello all ann@peer <a0@peer> 120 2"));
      c.setXpatHeader("Subject");
      c.setXpatRange("1-3");
      c.setXpatPattern("*Hello*");
      c.xpat(); // groupSearch
      assertTrue(events.toString(), events.contains("search 1 Hello all"));

      c.setArticleId("1");
      c.fetchArticle();
      assertTrue(events.toString(), events.contains("header Subject: Hello all"));
      assertEquals("Hello all", c.getSubject()); // the wrapper's ArticleSubject
      assertEquals("ann@peer", c.getFrom());
      assertEquals("<a1@peer>", c.getMessageId());
      assertEquals("Body line\r\n.dotted\r\n", c.getArticleText());

      c.resetHeaders();
      c.setFrom("bob@peer");
      c.setSubject("Reply");
      c.setNewsgroups("misc.test");
      c.setArticleText("Posted text\r\n.dot line\r\n");
      c.postArticle();
      assertTrue(posted.toString(), posted.contains("From: bob@peer") && posted.contains("Subject: Reply")
          && posted.contains("Newsgroups: misc.test"));
      assertEquals(List.of("Posted text", "..dot line"), posted.subList(posted.indexOf("") + 1, posted.indexOf("") + 3));

      try {
        c.setCurrentGroup("no.such");
        fail("a missing group was selected");
      } catch (ProtocolException e) {
        assertEquals(181, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("411"));
      }
      assertEquals("", c.getCurrentGroup());
      c.disconnect();
      t.join(5000);
    }
  }
}
