package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Json job behind the licence check: JsonWriter2, as teltetix.Json joins it, with its own listener. */
public class DataJsonTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static class Recorder implements JsonEvents {
    final List<String> events = new ArrayList<String>();
    public void fireCharacters(String text) { events.add("text " + text); }
    public void fireEndDocument() { events.add("enddoc"); }
    public void fireEndElement(String element) { events.add("end " + element); }
    public void fireError(int code, String description) { events.add("error " + code); }
    public void fireIgnorableWhitespace(String text) { }
    public void fireJSON(String text) { events.add("json " + text); }
    public void fireStartDocument() { events.add("startdoc"); }
    public void fireStartElement(String element) { events.add("start " + element); }
  }

  private static final String STORE = "{\"store\": {\"name\": \"Corner\", \"open\": true, \"items\": "
      + "[{\"sku\": \"a1\", \"price\": 2.5}, {\"sku\": \"b\\u00e92\", \"price\": null}]}}";

  @Test
  public void parsesWithEventsAndXPath() throws Exception {
    Recorder rec = new Recorder();
    JsonWriter2 json = new JsonWriter2(rec, new Object());
    json.setBuildDom(true);
    json.setInputText(STORE);
    json.readInput();
    assertEquals("[startdoc, start store, start name, text Corner, end name, start open, text true, end open, "
        + "start items, start , start sku, text a1, end sku, start price, text 2.5, end price, end , "
        + "start , start sku, text b\u00e92, end sku, start price, text null, end price, end , end items, "
        + "end store, enddoc]", rec.events.toString());

    json.setXPath("/json/store/items/[2]/sku");
    assertEquals("sku", json.getElementName());
    assertEquals("b\u00e92", json.getText());
    assertEquals(2, json.getElementType());
    assertEquals("/json/store/items/[2]/sku", json.getLastXPath());
    json.setXPath("../..");
    assertEquals(2, json.getChildren().size());
    assertEquals(1, json.getElementType());
    assertEquals("[{\"sku\":\"a1\",\"price\":2.5},{\"sku\":\"b\u00e92\",\"price\":null}]", json.getSubTree());

    // hasXPath looks without moving, tryXPath moves when the node is there
    assertTrue(json.hasXPath("/json/store/open"));
    assertFalse(json.hasXPath("/json/store/none"));
    // an index or last() past the matching children finds nothing
    assertFalse(json.hasXPath("/json/store/items/[1]/sku[2]"));
    assertFalse(json.hasXPath("/json/store/items/[1]/name[last()]"));
    assertTrue(json.tryXPath("[1]/price"));
    assertEquals("2.5", json.getText());
    assertFalse(json.tryXPath("/json/none"));
    assertEquals("/json/store/items/[1]/price", json.getLastXPath());
    try {
      json.setXPath("/json/none");
      fail("a missing node was selected");
    } catch (ProtocolException e) {
      assertEquals(207, e.getErrorCode());
    }
  }

  @Test
  public void writesValueByValueAndSaves() throws Exception {
    Recorder rec = new Recorder();
    File out = new File(tmp.getRoot(), "tea.json");
    JsonWriter2 json = new JsonWriter2(rec, new Object());
    json.setOutputFile(out.getPath());
    json.writeStartObject();
    json.writeProperty("name", "Tea \"green\"/1", 2);
    json.writeName("tags");
    json.writeStartArray();
    json.writeToken("12.5", 3);
    json.writeToken(" TRUE ", 4);
    json.writeToken("", 5);
    json.writeEndArray();
    json.writeEndObject();
    assertEquals("{\"name\":\"Tea \\\"green\\\"\\/1\",\"tags\":[12.5,true,null]}",
        new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    assertTrue(rec.events.contains("json \"tags\":"));

    // a complete root value takes nothing more, and an object takes only properties
    try {
      json.writeStartObject();
      fail("a second root value was written");
    } catch (ProtocolException e) {
      assertEquals(10232, e.getErrorCode());
    }
    JsonWriter2 other = new JsonWriter2(null, new Object());
    other.writeStartObject();
    try {
      other.writeToken("x", 2);
      fail("a value without a name was written in an object");
    } catch (ProtocolException e) {
      assertEquals(10232, e.getErrorCode());
    }
  }

  @Test
  public void editsTheDomAndSavesIt() throws Exception {
    JsonWriter2 json = new JsonWriter2(null, new Object());
    json.setBuildDom(true);
    File in = new File(tmp.getRoot(), "in.json");
    FileOutputStream fo = new FileOutputStream(in);
    fo.write(STORE.getBytes("UTF-8"));
    fo.close();
    json.setInputFile(in.getPath());
    json.readInput();

    json.setXPath("/json/store/name");
    json.setValue("Shop", 2);
    json.setName("title");
    json.setXPath("/json/store/open");
    json.remove();
    assertEquals("/json/store", json.getLastXPath());
    json.insertProperty("city", "Bonn", 2, 3);
    json.setXPath("/json/store/items/[1]");
    json.insertValue("0", 3, 0);
    json.insertValue("9", 3, 1);
    json.setXPath("/json/store/items/[2]/sku");
    assertEquals("a1", json.getText());
    json.writeRoot();
    assertEquals("{\"store\":{\"title\":\"Shop\",\"items\":[0,{\"sku\":\"a1\",\"price\":2.5},9,"
        + "{\"sku\":\"b\u00e92\",\"price\":null}],\"city\":\"Bonn\"}}", json.getOutputText());
  }

  @Test
  public void brokenDocumentRaisesItsError() throws Exception {
    String[][] cases = {
      {"{\"a\": }", "204"}, {"{\"a\": 1", "205"}, {"[1, 2,]", "204"}, {"{\"a\" 1}", "204"},
      {"[tru]", "204"}, {"{\"a\":1} x", "204"}, {"[01]", "204"}, {"", "205"}};
    for (String[] c : cases) {
      JsonWriter2 json = new JsonWriter2(null, new Object());
      json.setInputText(c[0]);
      try {
        json.readInput();
        fail("accepted " + c[0]);
      } catch (ProtocolException e) {
        assertEquals(c[0], Integer.parseInt(c[1]), e.getErrorCode());
      }
    }

    // XErrorPath: a reply that holds the path is raised as an error with the value found there
    JsonWriter2 json = new JsonWriter2(null, new Object());
    json.setErrorPath("/json/error/message");
    json.setInputText("{\"error\": {\"code\": 5, \"message\": \"quota exceeded\"}}");
    try {
      json.readInput();
      fail("the error path was not raised");
    } catch (ProtocolException e) {
      assertEquals("quota exceeded", e.getMessage());
    }
  }
}
