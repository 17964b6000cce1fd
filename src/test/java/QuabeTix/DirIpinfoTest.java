package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The Ipinfo job behind the licence check: HostLookup with its own listener, on the local host. */
public class DirIpinfoTest {
  private final BlockingQueue<String> done = new ArrayBlockingQueue<String>(8);
  private final HostLookup lookup = new HostLookup(new ErrorAndCompleteListener() {
    public void fireError(int code, String description) { }
    public void fireRequestComplete(int id, int status, String description) { done.add(id + " " + status + " " + description); }
  }, new Object());

  @Test
  public void namesAndAddressesResolveEachWay() throws Exception {
    lookup.startAddressRequest("localhost");
    assertEquals("1 0 OK", done.poll(10, TimeUnit.SECONDS));
    assertEquals("localhost", lookup.getHostName());
    assertEquals(InetAddress.getAllByName("localhost")[0].getHostAddress(), lookup.getAddress());

    lookup.startHostNameRequest("127.0.0.1");
    assertEquals("2 0 OK", done.poll(10, TimeUnit.SECONDS));
    assertEquals("127.0.0.1", lookup.getAddress());
    assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), lookup.getHostName());

    assertEquals(InetAddress.getLocalHost().getHostName(), lookup.getLocalHostName());
    assertFalse(lookup.getLocalHostName().length() == 0);
  }

  @Test
  public void aFailedLookupCompletesWithItsError() throws Exception {
    lookup.startAddressRequest("no-such-host.invalid");
    String r = done.poll(30, TimeUnit.SECONDS);
    assertTrue(r, r.startsWith("1 ") && !r.equals("1 0 OK"));
    assertEquals("", lookup.getAddress());

  }
}
