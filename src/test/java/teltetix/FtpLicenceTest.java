package teltetix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Ftp wrapper: its licence check refuses before the engine is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FtpLicenceTest {
  @Test
  public void ftpIsRefused() throws Exception {
    Ftp ftp = new Ftp();
    ftp.setRemoteHost("127.0.0.1");
    try {
      ftp.logon();
      fail("Ftp: the licence check must refuse");
    } catch (TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
    assertTrue(!ftp.isConnected());
  }
}
