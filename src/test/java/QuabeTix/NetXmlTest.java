package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** XmlParser as the XML components join it: events to its XmlListener, and the DOM it builds. */
public class NetXmlTest {
  private static final String DOC =
      "<?xml version=\"1.0\"?>\r\n<c:catalog xmlns:c=\"urn:cat\" lang=\"en\">"
      + "<c:book id=\"1\" title=\"Alpha\">first</c:book>"
      + "<c:book id=\"2\" title='Say \"hi\"'>second &amp; last</c:book></c:catalog>";

  /** Records the parser's events as text. */
  static class Recorder implements XmlListener {
    final List<String> events = new ArrayList<String>();
    public void onComment(String content) { events.add("comment " + content); }
    public void onSpecialSection(String sectionId, String content) { }
    public void onPI(String data) { events.add("pi " + data); }
    public void onMeta(String content) { }
    public void onCharacters(String text) { events.add("text " + text); }
    public void onEndPrefixMapping(String prefix) { events.add("endns " + prefix); }
    public void onError(int errorCode, String errorMessage) { events.add("error " + errorCode); }
    public void onStartElement(String uri, String localName, String qName, boolean empty) {
      events.add("start " + uri + " " + localName + " " + qName);
    }
    public void onStartPrefixMapping(String prefix, String uri) { events.add("ns " + prefix + "=" + uri); }
    public void onEvalEntity(String name, String[] data) { }
    public void onEndElement(String uri, String localName, String qName, boolean empty) {
      events.add("end " + qName);
    }
    public void onIgnorableWhitespace(String text) { }
  }

  @Test
  public void parsesElementsAndAttributesIntoDom() throws Exception {
    Recorder rec = new Recorder();
    XmlParser parser = new XmlParser(rec, new Object());
    parser.setBuildDom(true);
    parser.parseString(DOC);
    parser.endDocument();

    assertTrue(rec.events.contains("ns c=urn:cat"));
    assertTrue(rec.events.contains("start urn:cat book c:book"));
    assertTrue(rec.events.contains("end c:catalog"));

    XmlNode root = parser.rootNode;
    assertEquals("c:catalog", root.getName());
    assertEquals("urn:cat", root.getNamespace());
    assertEquals(2, root.getChildCount());
    XmlNode second = root.getFirstChild().getNextSibling();
    assertEquals("c:book", second.getName());
    assertEquals("second & last", second.getText());

    assertTrue(parser.selectNode("/c:catalog/c:book[2]"));
    assertEquals(2, parser.getAttributes().size());
    assertEquals("2", parser.getAttribute("id"));
    assertEquals("Say \"hi\"", parser.getAttribute("title"));
    assertEquals(2, parser.getNodeDepth());
  }

  @Test
  public void reportsUnbalancedAndUnknownPrefix() throws Exception {
    XmlParser parser = new XmlParser(new Recorder(), new Object());
    parser.setTrackElements(true);
    try {
      parser.parseString("<a><b></a>");
      parser.endDocument();
      fail("unbalanced tags were accepted");
    } catch (ProtocolException expected) {
      assertEquals(201, expected.getErrorCode());
    }

    // an undeclared prefix is reported to the listener by default, and refused when not ignored
    Recorder rec = new Recorder();
    XmlParser lenient = new XmlParser(rec, new Object());
    lenient.setBuildDom(true);
    lenient.parseString("<x:a/>");
    lenient.endDocument();
    assertTrue(rec.events.contains("error 202"));

    XmlParser strict = new XmlParser(new Recorder(), new Object());
    strict.setBuildDom(true);
    strict.setIgnoreBadElementPrefixes(false);
    try {
      strict.parseString("<x:a/>");
      strict.endDocument();
      fail("an undeclared prefix was accepted");
    } catch (ProtocolException expected) {
      assertEquals(202, expected.getErrorCode());
    }
  }
}
