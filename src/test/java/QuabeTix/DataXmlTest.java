package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Xml job behind the licence check: XmlProcessor, as teltetix.Xml joins it, with its own listener. */
public class DataXmlTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Records the engine's events as text, as the wrapper's fire methods receive them. */
  static class Recorder implements XmlEventListener {
    final List<String> events = new ArrayList<String>();
    public void fireCharacters(String value) { events.add("text " + value); }
    public void fireComment(String value) { events.add("comment" + value); }
    public void fireEndElement(String ns, String name, String qname, boolean empty) { events.add("end " + qname); }
    public void fireEndPrefixMapping(String prefix) { }
    public void fireError(int code, String text) { }
    public void fireEvalEntity(String entity, String[] definition) { }
    public void fireIgnorableWhitespace(String value) { }
    public void fireMeta(String message) { }
    public void firePI(String value) { events.add("pi " + value); }
    public void fireSpecialSection(String portion, String element) { }
    public void fireStartElement(String ns, String name, String qname, boolean empty) { events.add("start " + qname + (empty ? "/" : "")); }
    public void fireStartPrefixMapping(String prefix, String ns) { }
  }

  private static final String ORDER = "<?xml version=\"1.0\"?>\n<order id=\"7\"><!-- c -->"
      + "<item sku=\"a1\">Tea</item><item sku=\"b2\">Milk &amp; honey</item><note/></order>";

  @Test
  public void parsesWithEventsAndWalksTheDomByXPath() throws Exception {
    Recorder rec = new Recorder();
    XmlProcessor xml = new XmlProcessor(rec, new Object());
    xml.setBuildDom(true);
    xml.setXmlText(ORDER);
    xml.loadInput();

    assertEquals("pi xml version=\"1.0\"", rec.events.get(0));
    assertTrue(rec.events.contains("start order"));
    assertTrue(rec.events.contains("comment c "));
    assertTrue(rec.events.contains("text Tea"));
    assertTrue(rec.events.contains("start note/"));
    assertEquals("end order", rec.events.get(rec.events.size() - 1));

    xml.assertXPath("/order/item[2]");
    assertEquals("item", xml.getElementName());
    assertEquals("order", xml.getParentName());
    assertEquals("Milk & honey", xml.getNodeText());
    assertEquals("b2", xml.getAttribute("sku"));
    assertEquals("<item sku=\"b2\">Milk &amp; honey</item>", xml.getTagText());

    xml.assertXPath("/order");
    assertEquals(3, xml.getChildren().size());
    assertEquals("7", xml.getAttribute("id"));
    assertTrue(xml.hasNode("/order/note"));
    assertFalse(xml.hasNode("/order/none"));
    assertTrue(xml.selectNodeIfExists("item[1]"));
    assertEquals("Tea", xml.getNodeText());
    try {
      xml.assertXPath("/order/none");
      fail("a missing node was selected");
    } catch (ProtocolException e) {
      assertEquals(207, e.getErrorCode());
    }
  }

  @Test
  public void referencesAndEmptyPredicatesAreRead() throws Exception {
    XmlProcessor xml = new XmlProcessor(null, new Object());
    xml.setBuildDom(true);
    xml.setXmlText("<r a=x&amp;y>&#128512;&#x1F600;<i b=''/></r>");
    xml.loadInput();
    xml.assertXPath("/r");
    assertEquals("x&y", xml.getAttribute("a"));
    assertEquals("\uD83D\uDE00\uD83D\uDE00", xml.getNodeText());
    assertTrue(xml.hasNode("/r/i[@b='']"));
  }

  @Test
  public void writesElementByElementAndSaves() throws Exception {
    File out = new File(tmp.getRoot(), "order.xml");
    XmlProcessor xml = new XmlProcessor(null, new Object());
    xml.setOutputFileName(out.getPath());
    xml.writeStartElement("order", "");
    xml.writeAttribute("id", "", "7");
    xml.writeElement("item", "", "Tea & milk");
    xml.writeComment("done");
    xml.writeEndElement();
    xml.finish();
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<order id=\"7\">\r\n"
        + "\t<item>Tea &amp; milk</item>\r\n\t<!-- done -->\r\n</order>",
        new String(Files.readAllBytes(out.toPath()), "UTF-8"));

    // in memory, the text is read back; an existing file is kept unless Overwrite is set
    XmlProcessor mem = new XmlProcessor(null, new Object());
    mem.getConfigProperty("IncludeXMLDeclaration=false");
    mem.writeStartElement("a", "");
    mem.writeText("x<y");
    mem.finish();
    assertEquals("<a>x&lt;y</a>", mem.getXmlString());
    mem.setOutputFileName(out.getPath());
    try {
      mem.writeStartElement("b", "");
      fail("an existing file was overwritten");
    } catch (ProtocolException e) {
      assertEquals(304, e.getErrorCode());
    }
  }

  @Test
  public void documentNotWellFormedRaisesItsError() throws Exception {
    XmlProcessor xml = new XmlProcessor(new Recorder(), new Object());
    xml.setTrackElements(true);
    xml.setXmlText("<a><b></a>");
    try {
      xml.loadInput();
      fail("unbalanced tags were accepted");
    } catch (ProtocolException e) {
      assertEquals(201, e.getErrorCode());
    }

    xml = new XmlProcessor(new Recorder(), new Object());
    xml.setTrackElements(true);
    xml.setXmlText("<a><b>");
    xml.loadInput();
    try {
      xml.endDocument();
      fail("unclosed elements were accepted");
    } catch (ProtocolException e) {
      assertEquals(206, e.getErrorCode());
    }
  }
}
