package teltetix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Snpp, Smpp and Xmpp wrappers: their licence check refuses before the engine is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MsgLicenceTest {
  private static void assertNoLicence(TelteTixException e) {
    assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
  }

  @Test
  public void snppSmppAndXmppAreRefused() throws Exception {
    Snpp snpp = new Snpp();
    snpp.setServerName("127.0.0.1");
    snpp.setPagerId("1");
    try {
      snpp.send();
      fail("Snpp: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    Smpp smpp = new Smpp("ANY_KEY");
    smpp.setSMPPServer("127.0.0.1");
    try {
      smpp.connect("esme", "secret");
      fail("Smpp: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    Xmpp xmpp = new Xmpp();
    xmpp.setIMServer("127.0.0.1");
    try {
      xmpp.connect("alice", "secret");
      fail("Xmpp: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    assertTrue(!snpp.isConnected() && !smpp.isConnected() && !xmpp.isConnected());
  }
}
