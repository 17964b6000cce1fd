package teltetix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each tcp wrapper sets up its engine, and its first job call is refused by the licence check (no key; no Context, so it throws). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TcpLicenceTest {
  private interface Job {
    void run() throws Exception;
  }

  private static void assertRefused(String name, Job job) {
    try {
      job.run();
      fail(name + ": the licence check must refuse");
    } catch (Exception e) {
      assertTrue(name + ": " + e.getMessage(), String.valueOf(e.getMessage()).contains("code: N"));
    }
  }

  @Test
  public void everyTcpComponentIsRefusedWithoutALicence() {
    assertRefused("Ipport", new Job() { public void run() throws Exception { new Ipport().connect("127.0.0.1", 9); } });
    assertRefused("Ipdaemon", new Job() { public void run() throws Exception { new Ipdaemon().disconnect("1"); } });
    assertRefused("Mcast", new Job() { public void run() throws Exception { new Mcast().send(new byte[] { 1 }); } });
    assertRefused("Tftp", new Job() { public void run() throws Exception { new Tftp().getFile(); } });
    assertRefused("Telnet", new Job() { public void run() throws Exception { new Telnet().connect("127.0.0.1"); } });
    assertRefused("Rexec", new Job() { public void run() throws Exception { new Rexec().execute("id"); } });
    assertRefused("Rshell", new Job() { public void run() throws Exception { new Rshell().execute("id"); } });
    assertRefused("Rcp", new Job() { public void run() throws Exception { new Rcp().getFile(); } });
    assertRefused("Syslog", new Job() { public void run() throws Exception { new Syslog().sendPacket(1, 6, "x"); } });
  }
}
