package QuabeTix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import teltetix.Certmgr;

/** The Certmgr wrapper sets up its engine, and its jobs are refused by the licence check (no key; no Context, so it throws). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CertLicenceTest {

  @Test
  public void certmgrJobsAreRefusedWithoutALicence() throws Exception {
    Certmgr certmgr = new Certmgr();
    try {
      certmgr.createCertificate("CN=cert.test", 1);
      fail("the licence check must refuse");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("(Certmgr component)") && e.getMessage().contains("code: N"));
    }
    // The check runs again on the next call and refuses again.
    try {
      certmgr.listStoreCertificates();
      fail("the licence check must refuse");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }
}
