package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Ldap job behind the licence check: LdapClient with its own listener, against an in-memory LDAP server on 127.0.0.1. */
public class DirLdapTest {
  private InMemoryDirectoryServer server;
  private LdapClient ldap;
  private final List<String> entries = new ArrayList<String>();
  private final List<String> results = new ArrayList<String>();

  @Before
  public void setUp() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    server.add("dn: cn=John Doe,dc=example,dc=com", "objectClass: person", "cn: John Doe", "sn: Doe", "description: first");
    server.add("dn: cn=Ann Lee,dc=example,dc=com", "objectClass: person", "cn: Ann Lee", "sn: Lee");
    server.add("dn: ou=elsewhere,dc=example,dc=com", "objectClass: referral", "objectClass: extensibleObject",
        "ou: elsewhere", "ref: ldap://other.example/ou=elsewhere,dc=example,dc=com");
    server.startListening();

    ldap = new LdapClient(new DefaultListener(), new Object());
    ldap.setHost("127.0.0.1");
    ldap.setPort(server.getListenPort());
    ldap.setTimeout(10);
    ldap.setBindName("cn=admin,dc=example,dc=com");
    ldap.setPassword("secret");
  }

  @After
  public void tearDown() {
    try { ldap.unbind(); } catch (ProtocolException ignored) { }
    server.shutDown(true);
  }

  /** The engine's own listener, as the Ldap wrapper joins it. */
  private class DefaultListener implements ProtocolEventListener3 {
    public void fireComputerList(String n, String os, String ll, int c, String dn) { }
    public void fireConnected(int code, String d) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { }
    public void fireError(int code, String d) { }
    public void fireExtendedResponse(int id, String dn, int code, String d, String name, byte[] value) { }
    public void fireGroupList(String n, String d, String dn) { }
    public void firePITrail(int direction, String d, String m) { }
    public void fireResult(int id, String dn, int code, String d) { results.add(code + ""); }
    public void fireSearchComplete(int id, String dn, int code, String d) { results.add("complete " + code); }
    public void fireSearchPage(int id, String dn, int code, String d, boolean[] cancel) { }
    public void fireSearchResult(int id, String dn) { entries.add(dn + " sn=" + ldap.attr("sn")); }
    public void fireSearchResultReference(int id, String url) { entries.add("ref " + url); }
    public void fireUserList(String n, String d, String ll, String m, String dn) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
  }

  private void attributes(String... nameValueOp) {
    ldap.getAttributes().clear();
    for (int i = 0; i < nameValueOp.length; i += 3) {
      ldap.getAttributes().add(new LdapAttribute(nameValueOp[i], nameValueOp[i + 1], Integer.parseInt(nameValueOp[i + 2])));
    }
  }

  @Test
  public void bindSearchAddModifyRenameCompareDelete() throws Exception {
    ldap.bind(); // bind
    assertEquals(0, ldap.getResultCode());
    assertTrue(ldap.isConnected());

    ldap.setBindName("dc=example,dc=com");
    attributes("sn", "", "0");
    ldap.search("(|(objectClass=person)(ou=*))");
    Collections.sort(entries);
    assertEquals("[cn=Ann Lee,dc=example,dc=com sn=Lee, cn=John Doe,dc=example,dc=com sn=Doe, "
        + "ref ldap://other.example/ou=elsewhere,dc=example,dc=com]", entries.toString());
    assertEquals("complete 0", results.get(results.size() - 1));

    ldap.setBindName("cn=Max Moe,dc=example,dc=com");
    attributes("objectClass", "person", "0", "cn", "Max Moe", "0", "sn", "Moe", "0");
    ldap.add();
    assertEquals(0, ldap.getResultCode());
    assertEquals("Moe", server.getEntry("cn=Max Moe,dc=example,dc=com").getAttributeValue("sn"));

    attributes("description", "added", "0", "sn", "Moss", "2");
    ldap.modify(); // modify
    assertEquals("added", server.getEntry("cn=Max Moe,dc=example,dc=com").getAttributeValue("description"));
    assertEquals("Moss", server.getEntry("cn=Max Moe,dc=example,dc=com").getAttributeValue("sn"));

    attributes("sn", "Moss", "0");
    ldap.compare(); // compare
    assertEquals(6, ldap.getResultCode());
    attributes("sn", "Other", "0");
    ldap.compare();
    assertEquals(5, ldap.getResultCode());

    ldap.rename("cn=Max Moss");
    assertEquals(null, server.getEntry("cn=Max Moe,dc=example,dc=com"));
    ldap.setBindName("cn=Max Moss,dc=example,dc=com");
    ldap.delete(); // delete
    assertEquals(0, ldap.getResultCode());
    assertEquals(null, server.getEntry("cn=Max Moss,dc=example,dc=com"));
  }

  @Test
  public void aSearchWhileUnboundBindsFirstAndWaitsForItsEntries() throws Exception {
    server.modify("dc=example,dc=com", new Modification(ModificationType.ADD, "objectClass", "extensibleObject"),
        new Modification(ModificationType.ADD, "userPassword", "secret"));
    ldap.setBindName("dc=example,dc=com"); // bind name and search base at once
    ldap.search("(objectClass=person)");
    assertEquals("complete 0", results.get(results.size() - 1));
    assertEquals(entries.toString(), 3, entries.size()); // the two persons and the referral
  }

  @Test
  public void refusalsComeBackAsTheirResultCodes() throws Exception {
    ldap.setPassword("wrong");
    ldap.bind(); // bind
    // invalidCredentials comes back as the result, by the Result event as well
    assertEquals(49, ldap.getResultCode());
    assertEquals("[49]", results.toString());

    ldap.setPassword("secret");
    ldap.bind();
    assertEquals(0, ldap.getResultCode());
    ldap.setBindName("cn=Nobody,dc=example,dc=com");
    ldap.delete(); // delete
    assertEquals(32, ldap.getResultCode());
  }
}
