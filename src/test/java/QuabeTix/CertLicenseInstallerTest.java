package QuabeTix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.LicenseServerStub;
import teltetix.TelteTix2020LicenseInstaller;

/**
 * The licence installer, run as its users run it (main, answers typed at its prompts), refuses: a
 * product key fails the key check, and a trial request reaches only the licence-server stand-in
 * (as an HTTP proxy on 127.0.0.1), which refuses. No licence file is written.
 */
public class CertLicenseInstallerTest {

  static String run(String typed) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(typed.getBytes("US-ASCII")));
      System.setOut(new PrintStream(buf, true, "US-ASCII"));
      TelteTix2020LicenseInstaller.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return buf.toString("US-ASCII");
  }

  static File licenceFile() {
    return new File(new TelteTix2020LicenseInstaller().getLicenseFile());
  }

  @Test
  public void aTypedProductKeyIsRefused() throws Exception {
    String out = run("Ann Smith\nann@example.com\nABCD-EFGH-JKMN-PRST-UVWX\n\n");
    assertTrue(out, out.contains("Product Key: Error validating user input: Invalid product key [code: "));
    assertFalse(out, out.contains("Downloading license data"));
    // Too short to hold a key and its signature.
    out = run("Ann Smith\nann@example.com\nABC12\n\n");
    assertTrue(out, out.contains("Error validating user input: You must enter a valid Product Key in order to continue."));
    assertFalse(licenceFile().exists());
  }

  @Test
  public void aTrialRequestIsRefusedByTheLicenceServer() throws Exception {
    LicenseServerStub server = new LicenseServerStub(0);
    try {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
      String out = run("Ann Smith\nann@example.com\nTRIAL\n\n");
      assertTrue(out, out.contains("Downloading license data..."));
      assertTrue(out, out.contains("Error downloading license: "));
      assertFalse(out, out.contains("License installation succeeded."));
      String request = server.lastRequest;
      assertTrue(request, request.startsWith("GET http://lic.vendor.example/lic/?prod=IPGFV&nodeid="));
      assertTrue(request, request.contains("&bld=8161&name=Ann+Smith&email=ann%40example.com&a=itrial&setup=true "));
      assertFalse(licenceFile().exists());
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.close();
    }
  }
}
