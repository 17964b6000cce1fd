package teltetix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Xml, Json and Netcode wrappers: their licence check refuses before the engine is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataLicenceTest {
  private static void assertNoLicence(TelteTixException e) {
    assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
  }

  @Test
  public void xmlJsonAndNetcodeAreRefused() throws Exception {
    Xml xml = new Xml();
    xml.setInputData("<a/>");
    try {
      xml.parse();
      fail("Xml: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    Json json = new Json("ANY_KEY");
    json.setInputData("{}");
    try {
      json.parse();
      fail("Json: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    Netcode netcode = new Netcode();
    netcode.setDecodedData("abc");
    try {
      netcode.encode();
      fail("Netcode: the licence check must refuse");
    } catch (TelteTixException e) {
      assertNoLicence(e);
    }
    assertTrue(netcode.getEncodedData() == null || netcode.getEncodedData().length == 0);
  }
}
