/*
 * Console tool that activates a license. It finds the license file path next to the jar and builds
 * an activation URL from the node id, build number, user details and product key. Non-trial keys
 * are first checked locally with LicenseManager signature, version and build-date routines. It
 * then downloads the license into the file or a supplied Writer and verifies it again. Every
 * prompt and every exit pause reads from responseReader, so setResponseReader must run before
 * install; main does this with System.in. Most failures print a message, wait for a key and return
 * instead of throwing.
 */
package teltetix;

import QuabeTix.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class TelteTix2020LicenseInstaller extends LicenseManager {

  /**
   * Source of every user answer and of the final key press; while it is still null, the first
   * prompt throws a NullPointerException.
   */
  private BufferedReader responseReader = null;
  /**
   * When set, the downloaded license goes to this writer instead of the computed file path.
   */
  private Writer licenseWriter = null;

	/**
	 * Method used to install license files.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

    TelteTix2020LicenseInstaller installer = new TelteTix2020LicenseInstaller();
    installer.setResponseReader(new InputStreamReader(System.in));
    installer.install();

	}

  public void setResponseReader(Reader reader) {
    responseReader = new BufferedReader(reader);
  }

  public void setLicenseWriter(Writer writer) {
    licenseWriter = writer;
  }

  /**
   * Derives the license path from where this class was loaded. Inside a jar, the part of the path
   * before '!' is kept and teltetix.jar is replaced. From a class directory, the class's own
   * relative path is replaced instead. For example,
   * file:/opt/lib/teltetix.jar!/teltetix/TelteTix2020LicenseInstaller.class gives
   * /opt/lib/IPGFV.lic.
   */
  public String getLicenseFile() {
    String classname = TelteTix2020LicenseInstaller.class.getName().replace('.', '/');
    String locpath = TelteTix2020LicenseInstaller.class.getResource("/" + classname + ".class").getFile();
    int offset = 0;
    // Jar resource paths keep the file: scheme, and these five characters are skipped.
    if (locpath.startsWith("file:"))
      offset = 5;
    int pos = locpath.indexOf("!");
    String licensefile;
    if (pos > -1)
      licensefile = locpath.substring(offset,pos).replaceAll("teltetix.jar","IPGFV.lic");
    else
      licensefile = locpath.substring(offset).replaceAll("/" + classname + ".class","/IPGFV.lic");
    // Undoes URL encoding, for example %20 for spaces in directory names.
    licensefile = URLDecoder.decode(licensefile);
    return licensefile;
  }

	/**
	 * Installs a license into the "IPGFV.lic" file, which is located in
	 * the same directory as the teltetix.jar file.
	 */
	public void install() {
    String licensefile;
    String licensedata;
    String productkey;
    File keyFile;
    BufferedReader in;
    PrintWriter out;
    try {
      // A failure here, such as the class resource not being found, ends the install before any
      // question is asked.
      licensefile = getLicenseFile();
      keyFile = new File(licensefile);
    }
    catch (Exception ex) {
      System.out.println("Could not find teltetix.jar.");
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        responseReader.read();
      }
      catch (IOException ex2) { }
      return;
    }
    try {
      String nodeid = LicenseManager.LIC_GETNODEID();
      // The URL grows by appending &field=value pairs through trimChars.
      licensedata="http://lic.vendor.example/lic/?prod=IPGFV";

      //first, the hardware id
      licensedata=licensedata+trimChars("nodeid", nodeid);

      //second, the build
      licensedata=licensedata+trimChars("bld", "8161");

      //ask questions
      System.out.println("Please enter your name and email address:");
      String name=prompt("Name");
      String email=prompt("Email Address");

      System.out.println();
      System.out.println("Please enter your Product Key:");
      System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
      productkey=prompt("Product Key");

      licensedata=licensedata+trimChars("name",name);
      licensedata=licensedata+trimChars("email",email);

      // TRIAL, in any letter case, skips all local key validation.
      if (productkey.equalsIgnoreCase("TRIAL")) {
        licensedata=licensedata+trimChars("a","itrial");
      }
      else {	
        //add the serial no
        licensedata=licensedata+trimChars("sno",productkey);

        //validate the key before continuing
        byte[] cskey = new byte[1];
        cskey[0] = 0;
        byte[] rt = new String("").getBytes();	
        int[] error_code = new int[1];
        // Both keys are null-terminated byte arrays, and mixDigits changes them in place.
        byte[] key = new String("xDj9QbwIL0vHXMEa" + "\0").getBytes();
        byte[] skey = new String("IPGFV").getBytes();
      	// mixDigits rewrites key in place, using the third and fifth bytes of the product code
      	// string.
      	mixDigits(key, skey[2], skey[4]);

        byte[] pkey = new String(productkey + "\0").getBytes();
        // pkey is cleaned in place from index 0, and the trimmed length below is measured after
        // that.
        stripInvalid(pkey, 0);
        String skeystring = new String(pkey);
        int skeystringlength = skeystring.trim().length();
        // At least 7 trimmed characters are required for every key, which is enough for a leading
        // marker plus a 6-byte signature.
        if (skeystringlength < 1 + 6)
          throw new Exception("You must enter a valid Product Key in order to continue.");

        // A key starting with 'X' carries a signature in its last 6 bytes; split it off.
        if (cskey[0] == (byte) 0 && pkey[0] == 88) {
          // Example: for the 10-character key X123ABCDEF, bytes 4 to 9 (ABCDEF) become the
          // signature in a 7-byte array. The body 123 goes into a 4-byte array whose last byte
          // stays zero as a terminator.
          byte[] sigkey = new byte[1 + 6];
          System.arraycopy(pkey, skeystringlength - 6, sigkey, 0, 6);
          byte[] tempkey = new byte[skeystringlength - 6];
          tempkey[skeystringlength - 7] = 0;
          System.arraycopy(pkey, 1, tempkey, 0, skeystringlength - 7);
          pkey = tempkey;
          skeystring = skeystring.length() < 1 ? skeystring : skeystring.substring(1);
          cskey = sigkey;
        }	  
  		
        // Check if this is a subscription key
        boolean subscription = (skeystring.indexOf("1SUBR") > -1) || (skeystring.indexOf("SSUBR") > -1) || (skeystring.indexOf("CSUBR") > -1);

        // Check/get customer signature
        boolean has_cs_signature = false;
        if (subscription) {	
          // The access code is asked for only when the key carried no signature, and it is used
          // both in the URL and as the signature.
          if ((int) cskey[0] == 0) {
            System.out.println("Please enter the Subscription Access Code you received when you purchased the product:");
            String accesscode = prompt("Access Code");
            licensedata = licensedata + trimChars("key",accesscode);
            cskey = new String(accesscode + "\0").getBytes();
            stripInvalid(cskey, 0);
          }
          byte[] subscriptionKey = new String("Aredcarpetsub045" + "\0").getBytes();
          // Subscription signatures are checked against a second key, scrambled with fixed bytes.
          // A LIC_VERSIG result of zero means the signature is valid.
          mixDigits(subscriptionKey, (byte) 85, (byte) 82);
          // Validate customer signature - always validate even if not user entered.
          if (LIC_VERSIG(pkey, rt, cskey, subscriptionKey) == 0)
            has_cs_signature = true;
        }

        // validate if not customer signed
        if (! has_cs_signature) {
          // Keys without a valid subscription signature must pass the signature, version and
          // build-date checks in turn, and each check runs only while the code is still zero.
          error_code[0] = LIC_VERSIG(pkey, rt, cskey, key);

          if (error_code[0] == 0) {        
            error_code[0] = LIC_CHECK_DTKEY_VERSION(pkey, 'F');
          }

          if (error_code[0] == 0) {
            // Check build number/date
            error_code[0] = LIC_CHECK_DTKEY_BLDDATE(pkey, 8161);

            // Error codes are shown as letters, 65 plus the code, so code 1 prints B.
            if (error_code[0] != 0) {
              throw new Exception("Product key is only valid for use with builds "
                + LIC_DATE_TO_BUILD_NUM(pkey) + " and earlier, but the current build is 8161 [code: "
                + (char) (65 + error_code[0]) + " nodeid: " + nodeid + "].");
            }
          }
          
          if (error_code[0] != 0) {
            throw new Exception("Invalid product key [code: "+(char)(65+error_code[0])+" nodeid: " + nodeid + "].");
          }
        }

        //done verifying key
        licensedata=licensedata+trimChars("a","xset");
        licensedata=licensedata+trimChars("rtk", "true");
      }
    }
    catch (Exception ex) {
      // Input and validation failures end here, before anything is downloaded or written.
      System.out.println("Error validating user input: "+ex.getMessage());
      System.out.println("Contact support@vendor.example for further help.");
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        responseReader.read();
      }
      catch (IOException ex2) { }
      return;
    }

    in = null;
    out = null;
    try {
      System.out.println();
      System.out.println("Downloading license data...");
      // setup=true goes only into the fetched URL; licensedata, which is printed for manual
      // activation on failure, does not include it.
      String activationurl=licensedata+trimChars("setup","true");
      URL url=new URL(activationurl);
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      if (licenseWriter == null) {
        // Opening the FileWriter creates or truncates the license file before the response is
        // checked.
        out = new PrintWriter(new FileWriter(licensefile));
      }
      else
        out = new PrintWriter(licenseWriter);
      StringBuffer sb = new StringBuffer();
      String line;
      // Each line is written out as soon as it arrives and is also collected into sb, each
      // preceded by CRLF, for the check below.
      while ((line = in.readLine()) != null) {
        out.println(line);
        sb.append("\r\n");
        sb.append(line);
      }
      System.out.println("Verifying license data...");
      int sblen = sb.length();
      // A response without REGEDIT4 counts as an error: its first non-blank line goes into
      // licensedata and the rest becomes the exception message. For example, \r\nERR\r\nBad key
      // gives licensedata ERR and the message Bad key.
      if (sblen > 0 && sb.indexOf("REGEDIT4")==-1) { //not a regedit...returned an error
        int i = 0;
        char ch = sb.charAt(0);
        //skip ws
        while (ch=='\r' || ch=='\n' || ch=='\t' || ch == ' ')
          ch = sb.charAt(++i);
        int j = i;
        while (ch !='\r' && ch !='\n')
          ch = sb.charAt(++j);
        licensedata=sb.substring(i,j);
        while (ch =='\r' || ch =='\n')
          ch = sb.charAt(++j);
        String error=sb.substring(j);
        throw new Exception(error);
      }
      try {
        in.close();
      }
      catch (IOException ex) { }
      // Flushing and closing here leaves the written license complete before it is verified.
      out.flush();
      out.close();
      
      //make sure the installed license verifies
      int[] errcode = new int[1];
      try {
        // Verification failure arrives as an exception with errcode[0] set; the file at keyFile is
        // then deleted.
        LicenseManager.checkMachineKey(-1, null, errcode, new String[1], false);  
        System.out.println("License installation succeeded.");
      }
      catch (Exception e) {
        errcode[0] += 65;
        System.out.println("License verification failed [code: "+((char)errcode[0])+"]. Please try again."); 
        System.out.println("Contact support@vendor.example for further help.");
        if (keyFile.exists())
          keyFile.delete();
      }
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        responseReader.read();
      }
      catch (IOException ex) { }
      return;
    }
    catch (Exception ex) {
      System.out.println("Error downloading license: "+ex.getMessage());
      System.out.println("\r\nPlease try to activate manually by going to: ");
      // This holds the activation URL, or the server's first response line when the failure came
      // from the response check.
      System.out.println(licensedata);
      System.out.println("Contact support@vendor.example for further help.");
      // in and out are checked for null because the failure may come before either is opened.
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ex2) { }
      }
      if (out != null) {
        out.flush();
        out.close();
      }
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        responseReader.read();
      }
      catch (IOException ex2) { }
      return;
    }
	}

  private String prompt(String message) throws IOException {
    System.out.print(message+": ");
    // Returns readLine's result, which is null once the input ends.
    return responseReader.readLine();
  }

  private String trimChars(String field, String value) throws IOException {
    // The value is form-encoded as UTF-8, so "Ann Lee" becomes &name=Ann+Lee; the field name is
    // used as given.
    return "&"+field+"="+URLEncoder.encode(value, "UTF-8");
  }
}
