/*
 * Exposes an AtomPublisher engine through a public API made of properties, actions and listener
 * callbacks. Property getters and setters delegate to the engine. Object-valued properties are
 * wrapped in, or unwrapped from, public wrapper types, and setters rethrow the engine's
 * ProtocolException as TelteTixException. Action methods run a license check first, which can show
 * a blocking Android dialog while a Context is held, and then call the matching engine operation.
 * The engine calls back through the HttpEventListener fire methods, which build event objects for
 * the single AtomEventListener. Handler exceptions go to the listener's error callback and to
 * engine.setError.
 */
package teltetix;

import QuabeTix.LicenseManager;
import QuabeTix.AtomPublisher;
import QuabeTix.ProxySettings;
import QuabeTix.XmlEntry;
import QuabeTix.ProtocolException;
import QuabeTix.AtomFeed;
import QuabeTix.HttpEventListener;
import QuabeTix.FirewallSettings;
import QuabeTix.CertHandle;
import QuabeTix.StringUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

//
//	teltetix.Atom is the class that provides the public interface to AtomPublisher.
//

public class Atom  implements HttpEventListener, Serializable {
  /**
   * Use this to request Basic authentication.
   */
  public static final int authBasic = 0;
  /**
   * Use this to request Digest authentication.
   */
  public static final int authDigest = 1;
  /**
   * Use this to request a proprietary scheme.
   */
  public static final int authProprietary = 2;
  /**
   * Use this to specify that no authentication is necessary.
   */
  public static final int authNone = 3;
  /**
   * Use this to request NTLM authentication.
   */
  public static final int authNtlm = 4;
  /**
   * Use this to request Negotiate authentication.
   */
  public static final int authNegotiate = 5;
  /**
   * Use this to request OAuth authentication.
   */
  public static final int authOAuth = 6;

  /**
   * Never redirect the request.
   */
  public static final int frNever = 0;
  /**
   * Always redirect the request.
   */
  public static final int frAlways = 1;
  /**
   * Redirect the request as long as the scheme remains the same.
   */
  public static final int frSameScheme = 2;


/**
 * Transient, so serialization does not carry this value.
 */
private transient String sessionKey = null;
/**
 * Holds all property state and performs the requests; the constructor creates it and passes this
 * object as both of its first two arguments.
 */
private AtomPublisher engine = null;
  /**
   * The only event receiver. It is transient, so a deserialized instance has no listener until one
   * is added again, and every fire method does nothing while it is null.
   */
  private transient AtomEventListener listener = null;
  /**
   * Key checked by LicenseManager.checkRuntimeKey; while it is null or empty, getRuntimeLicense
   * asks LicenseManager.checkMachineKey for one.
   */
  private String runtimeLicense = null;
  /**
   * Once true, action methods skip checkLicense. It is set after checkLicense returns normally,
   * including the path that shows the evaluation dialog, and stays false when checkLicense throws,
   * so the check repeats on the next action.
   */
  private boolean evaluationShown = false;

  /**
   * Text comes from AboutPropertyEditor; setAbout has no effect on it.
   */
  public String getAbout() {
  return AboutPropertyEditor.getAboutText();
  }

  /**
   * Used only to build the evaluation dialog, and null makes a license failure reach the caller
   * instead. checkLicense clears it in its finally block, so the dialog can appear at most once
   * per instance.
   */
  private Context context = null;

  /**
   * Every constructor funnels into the two-argument one, with null for whichever of context and
   * license is not given.
   */
  public Atom() {
    this(null, null);
  }

  public Atom(Context context) {
    this(context, null);
  }

  public Atom(String runtimeLicense) {
    this(null, runtimeLicense);
  }

  

  /**
   * Creates the engine, sets its defaults inside the constructing window, then closes that window.
   */
  public Atom(Context context, String runtimeLicense) {
    super();
    this.runtimeLicense = runtimeLicense;
    this.context = context;
    try {
      engine = new AtomPublisher(this, this);
        engine.constructing = true;
        // setMainThread gets true when the constructing thread already has a Looper, such as the
        // Android main thread, and false otherwise; this happens only for a reusable engine.
        if (engine.isReusable()) {
          engine.setMainThread((Looper.myLooper() == null) ? false : true);
        }


      // Defaults: empty strings for accept, authorization, local file, password, slug, update file
      // and user name, Basic authentication, no redirects, a timeout of 60 and a transfer limit of
      // 0.
      engine.setAccept("");
      engine.setAuthorization("");
      engine.setAuthScheme(Atom.authBasic);
      engine.setFollowRedirects(Atom.frNever);
      engine.setLocalFile("");
      engine.setPassword("");
      engine.setSlug("");
      engine.setTimeout(60);
      engine.setTransferLimit(0L);
      engine.setUpdateFile("");
      engine.setUserName("");
    

    } catch (ProtocolException pe) {
      
    }
    // Sits after the catch, so it runs even when a default assignment threw; a ProtocolException
    // from those assignments is dropped and construction completes.
    engine.constructing = false;
  }

   public String getAccept() { 
    return engine.getAccept();
 }


   /**
    * Every property setter follows this shape: pass the value to the engine and rethrow its
    * ProtocolException wrapped in TelteTixException, so callers handle one checked type.
    */
   public void setAccept(String val) throws TelteTixException { 
    try {
 
        engine.setAccept(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Returns whatever engine.getBody returns; no copy is made here, unlike setAtomData, which
    * clones its input.
    */
   public byte[] getAtomData() { 
    return engine.getBody();
 }


   public void setAtomData(byte[] val) throws TelteTixException { 
    try {
 
        // A non-null array is cloned, so later writes to the caller's array do not reach the
        // engine; null is passed through as null.
        engine.setBody((val == null) ? val : val.clone());

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getAuthorization() { 
    return engine.getAuthorization();
 }


   public void setAuthorization(String val) throws TelteTixException { 
    try {
 
        engine.setAuthorization(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public int getAuthScheme() { 
    return engine.getAuthScheme();
 }


   public void setAuthScheme(int val) throws TelteTixException { 
    try {
 
        engine.setAuthScheme(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Builds a new AtomChannel on each call around the engine's feed document, and returns null
      * when the engine returns null.
      */
     public AtomChannel getChannel() { 
    AtomFeed field = engine.getFeedDocument();
    return (field != null) ? new AtomChannel(field) : null;
 }


   /**
    * Unwraps the AtomFeed from the channel; a null channel is passed to the engine as null.
    */
   public void setChannel(AtomChannel val) throws TelteTixException { 
    try {
    AtomFeed actualValue =  (val == null) ? null : val.getChannel();

    engine.setFeedDocument(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public boolean isConnected() { 
    return engine.isConnected();
 }


   public void setConnected(boolean val) throws TelteTixException { 
    try {
 
        engine.setConnected(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getContentType() { 
    return engine.getContentType();
 }


   public void setContentType(String val) throws TelteTixException { 
    try {
 
        engine.setContentType(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Each call builds a fresh list wrapper around the engine's cookie collection, passing false
      * as its second argument.
      */
     public HTTPCookieList getCookies() { 
    return new HTTPCookieList(engine.getCookies(), false);
 }


     public AtomEntryList getEntries() { 
    return new AtomEntryList(engine.getEntries(), false);
 }


     /**
      * Same wrapping rule as getChannel: a new Firewall per call, or null when the engine has no
      * settings.
      */
     public Firewall getFirewall() { 
    FirewallSettings field = engine.getFirewallSettings();
    return (field != null) ? new Firewall(field) : null;
 }


   public void setFirewall(Firewall val) throws TelteTixException { 
    try {
    // Unwraps through getCore; the proxy and certificate setters unwrap through getDelegate
    // instead.
    FirewallSettings actualValue =  (val == null) ? null : val.getCore();

    engine.setFirewallSettings(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public int getFollowRedirects() { 
    return engine.getFollowRedirects();
 }


   public void setFollowRedirects(int val) throws TelteTixException { 
    try {
 
        engine.setFollowRedirects(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public boolean isIdle() { 
    return engine.isIdle();
 }


   public String getIfModifiedSince() { 
    return engine.getIfModifiedSince();
 }


   public void setIfModifiedSince(String val) throws TelteTixException { 
    try {
 
        engine.setIfModifiedSince(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getLocalFile() { 
    return engine.getLocalFile();
 }


   public void setLocalFile(String val) throws TelteTixException { 
    try {
 
        engine.setLocalFile(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getLocalHost() { 
    return engine.getLocalHost();
 }


   public void setLocalHost(String val) throws TelteTixException { 
    try {
 
        engine.setLocalHost(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Fresh XMLNamespaceList per call, built with false as its second argument like the cookie
      * and entry lists.
      */
     public XMLNamespaceList getNamespaces() { 
    return new XMLNamespaceList(engine.getNamespaces(), false);
 }


   public String getOtherHeaders() { 
    return engine.getOtherHeaders();
 }


   public void setOtherHeaders(String val) throws TelteTixException { 
    try {
 
        engine.setOtherHeaders(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Unlike the cookie, entry and namespace lists, this one passes true as the second HeaderList
      * argument.
      */
     public HeaderList getParsedHeaders() { 
    return new HeaderList(engine.getParsedHeaders(), true);
 }


   public String getPassword() { 
    return engine.getPassword();
 }


   public void setPassword(String val) throws TelteTixException { 
    try {
 
        engine.setPassword(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * A new Proxy wrapper per call, or null when the engine returns no settings.
      */
     public Proxy getProxy() { 
    ProxySettings field = engine.getProxy();
    return (field != null) ? new Proxy(field) : null;
 }


   public void setProxy(Proxy val) throws TelteTixException { 
    try {
    ProxySettings actualValue =  (val == null) ? null : val.getDelegate();

    engine.setProxy(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getReferer() { 
    return engine.getReferer();
 }


   public void setReferer(String val) throws TelteTixException { 
    try {
 
        engine.setReferer(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getSlug() { 
    return engine.getSlug();
 }


   public void setSlug(String val) throws TelteTixException { 
    try {
 
        engine.setSlug(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Certificate wrappers are rebuilt on each call from the engine's CertHandle, so identity
      * comparisons between two calls are not meaningful.
      */
     public Certificate getSSLAcceptServerCert() { 
    CertHandle field = engine.getAcceptServerCert();
    return (field != null) ? new Certificate(field) : null;
 }


   public void setSSLAcceptServerCert(Certificate val) throws TelteTixException { 
    try {
    CertHandle actualValue =  (val == null) ? null : val.getDelegate();

    engine.setAcceptServerCert(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     public Certificate getSSLCert() { 
    CertHandle field = engine.getSslCertificate();
    return (field != null) ? new Certificate(field) : null;
 }


   public void setSSLCert(Certificate val) throws TelteTixException { 
    try {
    CertHandle actualValue =  (val == null) ? null : val.getDelegate();

    engine.setSslCertificate(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


     /**
      * Read-only: there is no matching setter, and the value reflects whatever certificate the
      * engine holds.
      */
     public Certificate getSSLServerCert() { 
    CertHandle field = engine.getServerCertificate();
    return (field != null) ? new Certificate(field) : null;
 }


   public int getTimeout() { 
    return engine.getTimeout();
 }


   public void setTimeout(int val) throws TelteTixException { 
    try {
 
        engine.setTimeout(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Response body from the engine, returned without a copy being made here.
    */
   public byte[] getTransferredData() { 
    return engine.getResponseBody();
 }


   public long getTransferredDataLimit() { 
    return engine.getTransferLimit();
 }


   /**
    * Stored through engine.setTransferLimit; the constructor's default for this value is 0.
    */
   public void setTransferredDataLimit(long val) throws TelteTixException { 
    try {
 
        engine.setTransferLimit(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getTransferredHeaders() { 
    return engine.getResponseHeaders();
 }


     /**
      * New AtomEntry per call around the engine's XmlEntry, or null when the engine has none.
      */
     public AtomEntry getUpdateEntry() { 
    XmlEntry field = engine.getEntry();
    return (field != null) ? new AtomEntry(field) : null;
 }


   public void setUpdateEntry(AtomEntry val) throws TelteTixException { 
    try {
    // Unwraps with getWrappedEntry; null is passed through to the engine.
    XmlEntry actualValue =  (val == null) ? null : val.getWrappedEntry();

    engine.setEntry(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getUpdateFile() { 
    return engine.getUpdateFile();
 }


   public void setUpdateFile(String val) throws TelteTixException { 
    try {
 
        engine.setUpdateFile(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Maps the User property onto the engine's UserName.
    */
   public String getUser() { 
    return engine.getUserName();
 }


   public void setUser(String val) throws TelteTixException { 
    try {
 
        engine.setUserName(val);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void setAtomData(byte[] val, int begin, int end) throws TelteTixException { 
    try {
    // The begin and end indexes are passed unchanged to StringUtil.copyRange, so that call decides
    // their range rules.
    byte[] actualValue =  StringUtil.copyRange(val, begin, end);

    engine.setBody(actualValue);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * String.getBytes() uses the platform default charset, and a null string throws
    * NullPointerException here rather than TelteTixException.
    */
   public void setAtomData(String strVal) throws TelteTixException { 
    try {
 
        engine.setBody(strVal.getBytes());

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * When no key is stored, asks LicenseManager.checkMachineKey and caches its result in
    * runtimeLicense; any exception from that call is ignored and leaves the field as it was. The
    * result is never null: a key that is still null comes back as the empty string.
    */
   public String getRuntimeLicense() {
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
      // A one-element array passed along to checkMachineKey; its contents are not read afterwards.
      int s[] = new int[1];
      try {
        runtimeLicense = LicenseManager.checkMachineKey(69, Atom.class, s);
      } catch (Exception e) {}
    }
    return (runtimeLicense == null) ? "" : runtimeLicense;
  }

  /**
   * A non-empty key replaces the stored one; an empty key leaves it unchanged. The key "-" is
   * stored and then cleared to null, so the next getRuntimeLicense looks a key up again.
   */
  public void setRuntimeLicense(String key) {
    if (key != null && key.length() > 0) runtimeLicense = key;
    if (key.equals("-")) runtimeLicense = null;
  }

  /**
   * Validates runtimeLicense with LicenseManager.checkRuntimeKey. On a RuntimeException it logs
   * the message and rethrows when there is no Context or when the message contains either of the
   * two code markers tested below. Otherwise it shows the evaluation dialog and returns normally.
   */
  private void checkLicense() {
    try {
      LicenseManager.checkRuntimeKey(69, Atom.class, runtimeLicense);
    } catch (RuntimeException e) {
      Log.e("TelteTix 2020", e.getMessage());
      
      // Without a Context no dialog can be built, so the failure goes straight to the caller.
      if (context == null) {
        throw e;
      } else {
        if (e.getMessage().contains("code: N")) {
          throw e;
        } else if (e.getMessage().contains("code: O")) {
          throw e;
        }

        String s = "TelteTix 2020 (Atom component).\r\n";
        s += "This application uses an evaluation version of the component. ";
        s += "You may test it for a period of 30 days as specified in the Licensing ";
        s += "Agreement.  Further use requires a license.  For more information, ";
        s += "please visit www.component-vendor.example.";
        showMessageDialog(s);
        // Also set here, although every caller sets it again once checkLicense returns.
        evaluationShown = true;
        return;
      }
    } finally {
      // Runs on every path. After the first check, a failing key always takes the context-null
      // branch and rethrows; for example, a second failing action throws instead of showing the
      // dialog again.
      context = null;
    }
  }
  
  /**
   * Shows a non-cancelable dialog with one OK button. On a thread with no Looper, it prepares one,
   * posts builder.show() to it and runs Looper.loop(), blocking until OK is pressed. On a thread
   * that already has a Looper, it shows the dialog and returns at once.
   */
  private void showMessageDialog(String s) {
  final boolean quitLooper = (Looper.myLooper() == null) ? true : false;

  if(quitLooper) {
    // Runs only when the thread has no Looper, because Looper.prepare throws on a thread that
    // already has one.
    Looper.prepare();
  }
  final AlertDialog.Builder builder = new AlertDialog.Builder(context);   
  // created after Looper.prepare() so the handler binds to this thread's looper
  final Handler handler = new Handler();           
  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();
        // The quit is posted through the handler bound to the looper prepared above, so
        // Looper.loop() in this method returns after the click.
        if (quitLooper) handler.post(new Runnable() {
            @Override
            public void run(){
              Looper.myLooper().quit();
            }
        });
      }
  };
  builder.setMessage(s)
      .setCancelable(false)
      .setPositiveButton("OK", listener);
    if (quitLooper) {
      // show is posted so that it runs inside the loop started next; loop() then blocks until the
      // OK handler posts the quit.
      handler.post(new Runnable(){
        @Override
        public void run(){
              builder.show();                                                                      
          }
      });
      Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      // This thread already has a Looper, so the dialog is queued on it and this method does not
      // wait for OK.
      builder.show();
    }
  }
    

   /**
    * Every action method shares this gate: the license is checked until one check returns
    * normally. A RuntimeException from checkLicense is not caught here, so it propagates unwrapped
    * and leaves the flag false.
    */
   public void addCookie(String name, String value) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.setCookie(name, value);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void addNamespace(String prefix, String name) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.addNamespace(prefix, name);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Returns the engine's result for the configuration string after the license gate.
    */
   public String config(String configurationString) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        return engine.getConfigProperty(configurationString);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void deleteResource(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.deleteResource(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Delegates to engine.pause once the license gate has passed.
    */
   public void doEvents() throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.pause();

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void getFeed(String feedURL) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.getFeed(feedURL);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public String getProperty(String propertyName) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        return engine.getProperty(propertyName);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void getResource(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.getResource(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void interrupt() throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.interrupt();

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void postResource(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.postResource(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Takes a full URL and calls engine.put, while putResource passes a resource to
    * engine.putResource.
    */
   public void put(String URL) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.put(URL);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void putResource(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.putResource(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void readFile(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.readFile(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void reset() throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.reset();

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   public void setProperty(String propertyName, String value) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.setProperty(propertyName, value);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }


   /**
    * Delegates to engine.saveToFile.
    */
   public void writeFile(String resource) throws TelteTixException { 
    try {
      if (!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }

        engine.saveToFile(resource);

    } catch (ProtocolException pe) {
      throw new TelteTixException(pe);
    }
 }




    /**
     * Closes the engine if one exists; engine is not cleared afterwards, so each later call
     * reaches engine.close again.
     */
    public void dispose() throws TelteTixException {
      try {
      if (engine != null) engine.close();
      } catch (ProtocolException pe) {
        throw new TelteTixException(pe);
      }
    }
    
    @Override
    protected void finalize() throws Throwable {
      try {
        // Finalization reuses dispose, so a ProtocolException raised while closing surfaces from
        // finalize as an TelteTixException.
        dispose();
      }
      finally {
        // Runs even when dispose throws.
        super.finalize();
      }
    }

    /**
     * Every fire method follows this shape. With no listener, nothing happens; otherwise the
     * arguments are copied into a new event and the handler is called. A Throwable from the
     * handler is wrapped in a ProtocolException with -1 as its code argument and a message naming
     * the handler, then reported to listener.error and stored with engine.setError.
     */
    @Override
    public void fireConnected(int statusCode, String description) {
      if (listener != null) {
        AtomConnectedEvent e = new AtomConnectedEvent(this);
        e.statusCode = statusCode;
        e.description = description;
      
        try {
          listener.connected(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          // listener.error is called outside any try, so if the error handler throws here, the
          // exception leaves this method and engine.setError is skipped.
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * Carries the connection event text along with the status code and description.
     */
    @Override
    public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
      if (listener != null) {
        AtomConnectionStatusEvent e = new AtomConnectionStatusEvent(this);
        e.connectionEvent = connectionEvent;
        e.statusCode = statusCode;
        e.description = description;
      
        try {
          listener.connectionStatus(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * Same shape as fireConnected.
     */
    @Override
    public void fireDisconnected(int statusCode, String description) {
      if (listener != null) {
        AtomDisconnectedEvent e = new AtomDisconnectedEvent(this);
        e.statusCode = statusCode;
        e.description = description;
      
        try {
          listener.disconnected(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * direction is passed through unchanged; fireStartTransfer and fireTransfer carry it the same
     * way.
     */
    @Override
    public void fireEndTransfer(int direction) {
      if (listener != null) {
        AtomEndTransferEvent e = new AtomEndTransferEvent(this);
        e.direction = direction;
      
        try {
          listener.endTransfer(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the EndTransfer event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * A failure in the error handler goes only to engine.setError, so a throwing error handler is
     * not called a second time.
     */
    @Override
    public void fireError(int errorCode, String description) {
      if (listener != null) {
        AtomErrorEvent e = new AtomErrorEvent(this);
        e.errorCode = errorCode;
        e.description = description;
      
        try {
          listener.error(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
          engine.setError(pe);
        }
      }
    }
    
    /**
     * Copies the header one way: changes the handler makes to the event do not reach the engine.
     */
    @Override
    public void fireHeader(String field, String value) {
      if (listener != null) {
        AtomHeaderEvent e = new AtomHeaderEvent(this);
        e.field = field;
        e.value = value;
      
        try {
          listener.header(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Header event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * logLevel, message and logType are copied as received.
     */
    @Override
    public void fireLog(int logLevel, String message, String logType) {
      if (listener != null) {
        AtomLogEvent e = new AtomLogEvent(this);
        e.logLevel = logLevel;
        e.message = message;
        e.logType = logType;
      
        try {
          listener.log(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Log event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * accept is a one-element in/out array. The engine's current choice goes into the event, and
     * whatever the handler leaves in e.accept is written back. For example, accept[0] false plus a
     * handler that sets e.accept to true means the engine sees true. With no listener, accept[0]
     * is left as it was.
     */
    @Override
    public void fireRedirect(String location, boolean[] accept) {
      if (listener != null) {
        AtomRedirectEvent e = new AtomRedirectEvent(this);
        e.location = location;
        e.accept = accept[0];
      
        try {
          listener.redirect(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Redirect event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
        // Placed after the catch, so a value the handler set before throwing still reaches the
        // engine.
        accept[0] = e.accept;
      }
    }
    
    /**
     * Cookie attributes are passed one way; only fireRedirect and fireSSLServerAuthentication
     * write a value back.
     */
    @Override
    public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
      if (listener != null) {
        AtomSetCookieEvent e = new AtomSetCookieEvent(this);
        e.name = name;
        e.value = value;
        e.expires = expires;
        e.domain = domain;
        e.path = path;
        e.secure = secure;
      
        try {
          listener.setCookie(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SetCookie event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * Same in/out accept handling as fireRedirect: the handler's e.accept is written back into
     * accept[0] even after a throw, and with no listener the engine's value stands.
     */
    @Override
    public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
      if (listener != null) {
        AtomSSLServerAuthenticationEvent e = new AtomSSLServerAuthenticationEvent(this);
        e.certEncoded = certEncoded;
        e.certSubject = certSubject;
        e.certIssuer = certIssuer;
        e.status = status;
        e.accept = accept[0];
      
        try {
          listener.SSLServerAuthentication(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
        accept[0] = e.accept;
      }
    }
    
    /**
     * Forwards the message as received.
     */
    @Override
    public void fireSSLStatus(String message) {
      if (listener != null) {
        AtomSSLStatusEvent e = new AtomSSLStatusEvent(this);
        e.message = message;
      
        try {
          listener.SSLStatus(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    @Override
    public void fireStartTransfer(int direction) {
      if (listener != null) {
        AtomStartTransferEvent e = new AtomStartTransferEvent(this);
        e.direction = direction;
      
        try {
          listener.startTransfer(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the StartTransfer event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * httpVersion lands in the event's HTTPVersion field.
     */
    @Override
    public void fireStatus(String httpVersion, int statusCode, String description) {
      if (listener != null) {
        AtomStatusEvent e = new AtomStatusEvent(this);
        e.HTTPVersion = httpVersion;
        e.statusCode = statusCode;
        e.description = description;
      
        try {
          listener.status(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Status event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    
    /**
     * The text array is handed to the event as-is, without a copy.
     */
    @Override
    public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
      if (listener != null) {
        AtomTransferEvent e = new AtomTransferEvent(this);
        e.direction = direction;
        e.bytesTransferred = bytesTransferred;
        e.percentDone = percentDone;
        e.text = text;
      
        try {
          listener.transfer(e);
        }
        catch (Throwable t) {
          ProtocolException pe = new ProtocolException(t, -1, "An unhandled error occurred in the Transfer event handler: " + t.getMessage());
          AtomErrorEvent err = new AtomErrorEvent(this);
          err.errorCode = pe.getErrorCode();
          err.description = pe.getMessage();
          listener.error(err);
          engine.setError(pe);
        }
      }
    }
    

  /**
   * A single listener slot: a new listener replaces the previous one. TooManyListenersException is
   * declared but not thrown here.
   */
  public synchronized void addAtomEventListener(AtomEventListener l) throws TooManyListenersException {
    listener = l;
  }

  /**
   * Clears the slot whatever listener is passed.
   */
  public synchronized void removeAtomEventListener(AtomEventListener l) {
    listener = null;
  }

  /**
   * Ignores its argument.
   */
  public void setAbout(String s) {}
}
