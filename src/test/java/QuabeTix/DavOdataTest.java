package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Odata job behind the licence check: TextUtils with its own listener, as teltetix.Odata joins it, against an OData v4 peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DavOdataTest {
  static class Listener implements ClientEventListener4 {
    final List<String> events = new ArrayList<String>();
    public void fireConnected(int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireError(int code, String d) { }
    public void fireLog(int level, String m, String t) { }
    public void fireProperty(String name, String type, boolean nullable) { events.add("property " + name + " " + type + " " + nullable); }
    public void fireStatus(String v, int code, String d) { }
    public void fireEndTransfer(int dir) { }
    public void fireEntity(String name) { events.add("entity " + name); }
    public void fireEntry(String id, String title, String summary, String etag) { events.add("entry " + id + " " + etag); }
    public void fireHeader(String f, String v) { }
    public void fireStartTransfer(int dir) { }
    public void fireTransfer(int dir, long n, int pct, byte[] text) { }
    public void fireSetCookie(String n, String v, String d, String p, String e, boolean s) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  static final String METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
      + "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
      + "<Schema Namespace=\"Ward\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
      + "<EntityType Name=\"Person\"><Key><PropertyRef Name=\"Id\"/></Key>"
      + "<Property Name=\"Id\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Name\" Type=\"Edm.String\"/>"
      + "<Property Name=\"Home\" Type=\"Ward.Address\"/>"
      + "<NavigationProperty Name=\"Room\" Type=\"Ward.Room\" Partner=\"Occupants\"/></EntityType>"
      + "<ComplexType Name=\"Address\"><Property Name=\"City\" Type=\"Edm.String\"/></ComplexType>"
      + "<EntityContainer Name=\"Care\"><EntitySet Name=\"People\" EntityType=\"Ward.Person\"/></EntityContainer>"
      + "</Schema></edmx:DataServices></edmx:Edmx>";

  static final String PEOPLE = "{\"@odata.context\":\"http://127.0.0.1/svc/$metadata#People\",\"value\":["
      + "{\"@odata.editLink\":\"People(1)\",\"@odata.etag\":\"W/\\\"1\\\"\",\"Id\":1,\"Name\":\"Ann\",\"Home\":{\"City\":\"Leeds\"}},"
      + "{\"@odata.editLink\":\"People(2)\",\"@odata.etag\":\"W/\\\"2\\\"\",\"Id\":2,\"Name\":\"Bob\",\"Home\":{\"City\":\"York\"}}]}";

  static final String METADATA_V2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
      + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"><edmx:DataServices>"
      + "<Schema Namespace=\"Ward\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
      + "<EntityType Name=\"Person\"><Key><PropertyRef Name=\"Id\"/></Key><Property Name=\"Id\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
      + "<NavigationProperty Name=\"Room\" Relationship=\"Ward.PersonRoom\" FromRole=\"Person\" ToRole=\"Room\"/></EntityType>"
      + "<Association Name=\"PersonRoom\"><End Role=\"Person\" Type=\"Ward.Person\" Multiplicity=\"*\"/>"
      + "<End Role=\"Room\" Type=\"Ward.Room\" Multiplicity=\"1\"/></Association>"
      + "<EntityContainer Name=\"Care\"><EntitySet Name=\"People\" EntityType=\"Ward.Person\"/></EntityContainer>"
      + "</Schema></edmx:DataServices></edmx:Edmx>";

  static final String FEED_V2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
      + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
      + "<entry><id>http://127.0.0.1/v2/People(1)</id><title type=\"text\">Ann</title>"
      + "<link rel=\"edit\" title=\"Person\" href=\"People(1)\" m:etag=\"W/&quot;1&quot;\"/>"
      + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Room\" title=\"Room\" href=\"People(1)/Room\"/>"
      + "<content type=\"application/xml\"><m:properties><d:Id m:type=\"Edm.Int32\">1</d:Id><d:Name>Ann</d:Name></m:properties></content>"
      + "</entry></feed>";

  private HttpServer server;
  private String base;
  private final List<String> seen = new ArrayList<String>();

  private static String readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return new String(out.toByteArray(), "UTF-8");
  }

  private static void reply(HttpExchange x, int code, String type, String body) throws java.io.IOException {
    byte[] b = body == null ? null : body.getBytes("UTF-8");
    x.getResponseHeaders().add("OData-Version", "4.0");
    if (b != null) x.getResponseHeaders().add("Content-Type", type);
    x.sendResponseHeaders(code, b == null ? -1 : b.length);
    if (b != null) x.getResponseBody().write(b);
    x.close();
  }

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/svc", x -> {
      String m = x.getRequestMethod();
      String path = x.getRequestURI().getRawPath();
      String body = readAll(x.getRequestBody());
      synchronized (seen) { seen.add(m + " " + x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery()) + " " + x.getRequestHeaders().getFirst("If-Match") + " " + body); }
      if (path.endsWith("$metadata")) {
        reply(x, 200, "application/xml", METADATA);
      } else if (path.equals("/svc/People") && m.equals("GET")) {
        reply(x, 200, "application/json", PEOPLE);
      } else if (path.equals("/svc/People") && m.equals("POST")) {
        reply(x, 201, "application/json", "{\"@odata.context\":\"http://127.0.0.1/svc/$metadata#People/$entity\",\"@odata.etag\":\"W/\\\"3\\\"\",\"Id\":3,\"Name\":\"Cid\"}");
      } else if (path.equals("/svc/People(3)") && m.equals("DELETE")) {
        reply(x, 204, null, null);
      } else if (path.equals("/svc/People(3)")) {
        x.getResponseHeaders().add("ETag", "W/\"4\"");
        reply(x, 204, null, null);
      } else if (path.equals("/svc/Broken")) {
        reply(x, 500, "application/json", "{\"error\":{\"code\":\"500\",\"message\":\"Store offline\"}}");
      } else {
        reply(x, 404, null, null);
      }
    });
    server.createContext("/v2", x -> {
      x.getResponseHeaders().add("DataServiceVersion", "2.0");
      boolean meta = x.getRequestURI().getRawPath().endsWith("$metadata");
      byte[] b = (meta ? METADATA_V2 : FEED_V2).getBytes("UTF-8");
      x.getResponseHeaders().add("Content-Type", meta ? "application/xml" : "application/atom+xml");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String last() {
    synchronized (seen) { return seen.get(seen.size() - 1); }
  }

  @Test
  public void wrapperRefusesWithoutLicence() throws Exception {
    teltetix.Odata odata = new teltetix.Odata();
    odata.setServiceRootURI(base);
    try {
      odata.getSchema();
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }

  @Test
  public void schemaIsReadEntriesQueriedCreatedUpdatedAndDeleted() throws Exception {
    Listener listener = new Listener();
    TextUtils odata = new TextUtils(listener, new Object());
    odata.setTimeout(10);
    odata.setServiceRootUri(base);

    // $metadata: entity sets, keys, properties, complex types and navigation properties
    odata.fetchMetadata();
    assertEquals(1, odata.getEntitySetCount());
    assertEquals("People", odata.getEntitySet().getName());
    assertEquals("Id", odata.getSchemaKeys()[0]);
    assertEquals(3, odata.getPropertyCount());
    assertTrue(listener.events.toString(), listener.events.contains("entity People"));
    assertTrue(listener.events.toString(), listener.events.contains("property Id Edm.Int32 false"));
    odata.selectProperty("Home");
    assertTrue(odata.getProperty().getIsComplexType());
    assertEquals("City", odata.getComplexTypeProperty().getName());
    assertEquals(1, odata.getNavigationCount());
    assertEquals("Room", odata.getNavigation().getName());
    assertEquals("Room", odata.getNavigation().getType());
    SchemaAssociation bare = new SchemaAssociation();   // no namespace prefix
    bare.setFromEntityType("Person");
    assertEquals("Person", bare.getFromRoleEntity());
    assertEquals("Occupants", odata.getNavigation().getPartner());

    // the entity set queried into entries with properties
    odata.setResourcePath("People");
    odata.setTop("2");
    odata.fetchEntitySet();
    assertTrue(last(), last().startsWith("GET /svc/People?$top=2 "));
    assertEquals(2, odata.getEntryCount());
    odata.setEntryIndex(1);
    assertEquals("W/\"2\"", odata.getEtag());
    assertEquals("People(2)", odata.getResourcePathValue());
    assertEquals("Bob", odata.getXPathValue("Name"));
    assertEquals("York", odata.getXPathValue("Home/City"));
    assertEquals("Ann", odata.getXPathValue("/json/value/[1]/Name"));
    assertEquals("Bob", odata.getXPathValue("/json/value/[2]/Name"));
    EdmProperty name = (EdmProperty) odata.getEntryProperties().get(1);
    assertEquals("Name", name.getName());
    assertEquals("Bob", name.getValue());

    // created from the first entry, changed
    odata.setEntryIndex(0);
    odata.setXPathValue("Name", "Cid");
    odata.setResourcePath("People");
    odata.createEntry();
    assertTrue(last(), last().startsWith("POST /svc/People "));
    assertTrue(last(), last().contains("\"Id\":1,\"Name\":\"Cid\""));
    assertEquals(1, odata.getEntryCount());
    assertEquals("W/\"3\"", odata.getEtag());
    assertEquals("Cid", odata.getXPathValue("Name"));

    // updated: one property patched with the entry's etag, then the new etag kept
    odata.setResourcePath("People(3)");
    odata.patchEntity("/json/Name", "Cid B");
    assertTrue(last(), last().startsWith("PATCH /svc/People(3) W/\"3\" "));
    assertTrue(last(), last().contains("\"Name\":\"Cid B\""));
    assertEquals("Cid B", odata.getXPathValue("Name"));
    assertEquals("W/\"4\"", odata.getEtag());

    // deleted
    odata.deleteEntity();
    assertTrue(last(), last().startsWith("DELETE /svc/People(3) W/\"4\""));
    assertEquals(0, odata.getEntryCount());
    // deleting again with no entries left, and a custom verb is used for its own request only
    odata.deleteEntity();
    assertTrue(last(), last().startsWith("DELETE /svc/People(3) "));
    odata.executeOperation("MERGE", base + "/People(3)", "{}");
    assertTrue(last(), last().startsWith("MERGE /svc/People(3) "));
    odata.setResourcePath("People");
    odata.fetchEntitySet();
    assertTrue(last(), last().startsWith("GET /svc/People"));
  }

  @Test
  public void atomServiceGivesAssociationsEntriesPropertiesAndLinks() {
    TextUtils odata = new TextUtils(new Listener(), new Object());
    odata.setTimeout(10);
    odata.setServiceRootUri(base.replace("/svc", "/v2"));
    odata.fetchMetadata();
    // before OData 4 a navigation property takes its ends from the Association it names
    SchemaAssociation room = odata.getNavigation();
    assertEquals("Ward.PersonRoom", room.getRelationship());
    assertEquals("Person", room.getFromRoleEntity());
    assertEquals(2, room.getFromRoleMultiplicity());
    assertEquals("Room", room.getToRoleEntity());
    assertEquals(1, room.getToRoleMultiplicity());

    odata.setResourcePath("People");
    odata.fetchEntitySet();
    assertEquals(1, odata.getEntryCount());
    assertEquals("People(1)", odata.getResourcePathValue());
    assertEquals("W/\"1\"", odata.getEtag());
    EntryLink link = (EntryLink) odata.getEntryLinks().get(0);
    assertEquals("Room", link.getTitle());
    assertEquals("People(1)/Room", link.getResourcePath());
    EdmProperty id = (EdmProperty) odata.getEntryProperties().get(0);
    assertEquals("Id", id.getName());
    assertEquals("Edm.Int32", id.getType());
    assertEquals("1", id.getValue());
    assertEquals("Ann", odata.getXPathValue("/feed/entry[1]/content/properties/Name"));
    // patched in Atom while the version is negotiated: the schema is fetched first, the path is still the entry's
    odata.setMaxVersion(3);
    odata.patchEntity("/feed/entry[1]/content/m:properties/d:Name", "Bea");
    assertEquals("Bea", odata.getXPathValue("/feed/entry[1]/content/m:properties/d:Name"));
    odata.setMaxVersion(3);   // a create too: its Atom body keeps the entry's namespaces, not the schema's
    odata.createEntry();
  }

  @Test
  public void annotatedPropertyIsCollected() throws Exception {
    server.createContext("/ann", x -> reply(x, 200, "application/json", PEOPLE.replace("\"Name\":\"Ann\"", "\"Name@Core.Description\":\"full name\",\"Name\":\"Ann\"")));
    TextUtils odata = new TextUtils(new Listener(), new Object());
    odata.setTimeout(10);
    odata.setServiceRootUri(base.replace("/svc", "/ann"));
    odata.setResourcePath("People");
    odata.fetchEntitySet();
    EdmProperty name = (EdmProperty) odata.getEntryProperties().get(1);
    assertEquals("Name", name.getName());
    assertEquals("Ann", name.getValue());
  }

  @Test
  public void serverErrorsBecomeProtocolErrors() {
    TextUtils odata = new TextUtils(new Listener(), new Object());
    odata.setTimeout(10);
    odata.setServiceRootUri(base);
    odata.fetchMetadata();
    odata.setResourcePath("Nobody");
    try {
      odata.fetchEntitySet();
      fail("a 404 must fail");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("404"));
    }
    // a failed request with a body gives error 902 with the server's text
    odata.setResourcePath("Broken");
    try {
      odata.fetchEntitySet();
      fail("a 500 must fail");
    } catch (ProtocolException e) {
      assertEquals(902, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("Store offline"));
    }
  }
}
