/*
 * Adapts a WebDAV client engine (DavClient) for Android callers. Property getters and setters read
 * or write engine values. Operation methods such as copy, lock, propfind and put call the matching
 * engine method after a license check that runs once per instance. The fire methods implement
 * DavListener and turn callback arguments into event objects for one listener. The constructor
 * passes this object to the engine and loads defaults. The shared evaluationShown flag gates the
 * license check, and context lives only until that first check, which may use it to show a
 * blocking evaluation dialog.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.DavClient;
import QuabeTix.DavListener;
import QuabeTix.FirewallSettings;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps DavClient. Property getters and setters pass straight through to the engine, and setters
 * convert ProtocolException into TelteTixException. Operation methods also run the license check
 * once before their first engine call. The class also receives the engine's callbacks and forwards
 * them to a single listener.
 */
public class Webdav implements DavListener, Serializable {
   private transient String reserved = null;
   /**
    * Assigned only in the constructor and never replaced; every property and operation in this
    * class delegates to it.
    */
   private DavClient engine = null;
   /**
    * Transient, so Java serialization skips it. A deserialized instance forwards no events until a
    * listener is added again.
    */
   private transient WebdavEventListener eventListener = null;
   /**
    * Key handed to checkLicense. It stays null or empty until the constructor, setRuntimeLicense
    * or a non-empty getRuntimeLicense lookup stores one.
    */
   private String runtimeLicense = null;
   /**
    * Becomes true after the first license check that returns normally, including the path where
    * checkLicense shows the dialog. Once true, no later call checks again. If the check throws it
    * stays false, so the next operation repeats the check.
    */
   private boolean evaluationShown = false;
   /**
    * Needed only to build the evaluation dialog. checkLicense nulls it on its first run whatever
    * the outcome, so a repeated check after a failure can no longer show the dialog.
    */
   private Context context;


   /**
    * Values for setAuthScheme; the constructor starts with authBasic.
    */
   public static final int authBasic = 0;
   public static final int authDigest = 1;
   public static final int authProprietary = 2;
   public static final int authNone = 3;
   public static final int authNtlm = 4;
   public static final int authNegotiate = 5;
   public static final int authOAuth = 6;
   /**
    * Values for setDepth; the constructor starts with dpUnspecified.
    */
   public static final int dpUnspecified = 0;
   public static final int dpResourceOnly = 1;
   public static final int dpImmediateChildren = 2;
   public static final int dpInfinity = 3;
   /**
    * Values for setFollowRedirects; the constructor starts with frNever.
    */
   public static final int frNever = 0;
   public static final int frAlways = 1;
   public static final int frSameScheme = 2;

  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  
  /**
   * Discards the value, so getAbout keeps returning the editor's text.
   */
  public void setAbout(String about) {
    
  }

  
  /**
   * Creates the engine and applies default values. A ProtocolException raised by any default
   * setter is swallowed, and the rest of the defaults after it are skipped. The key may be null
   * and is only stored here; it is checked on the first call to an operation method.
   */
  public Webdav(Context context, String key) {
    
    this.runtimeLicense = key;
    this.context = context;    
    try {
      
      // This object fills both constructor arguments, so as the DavListener it receives the
      // callbacks handled by the fire methods below.
      engine = new DavClient(this, this);
    	  // Raised while the defaults below are applied. It is cleared after the catch, so it is
    	  // reset even when a setter throws.
    	  engine.constructing = true;
          
      // Only for a reusable engine: reports whether construction ran on a thread with a Looper.
      // That is true on the Android main thread and false on a plain worker thread.
      if (engine.isReusable()) {
        engine.setMainThread((Looper.myLooper() == null) ? false : true);
      }  
  		 // Defaults are empty strings, basic auth, unspecified depth, no redirects, lock type
  		 // write, timeout 60 and transfer limit 0. For example, an exception from setLockScope
  		 // skips the seven setters from setLockTimeout through setUserName.
  		 engine.setAccept("");
  		 engine.setAuthorization("");
  		 engine.setAuthScheme(authBasic);
  		 engine.setDepth(dpUnspecified);
  		 engine.setFollowRedirects(frNever);
  		 engine.setLocalFile("");
  		 engine.setLockOwner("");
  		 engine.setLockScope("");
  		 engine.setLockTimeout(0);
  		 engine.setLockToken("");
  		 engine.setLockType("write");
  		 engine.setPassword("");
  		 engine.setTimeout(60);
  		 engine.setTransferLimit(0);
  		 engine.setUserName("");
  		
    } catch (ProtocolException e) { }
    engine.constructing = false;
  }

  
  /**
   * Without a context, checkLicense cannot show the evaluation dialog and rethrows instead.
   * Without a key, the check runs on a null runtimeLicense unless one is set first.
   */
  public Webdav() {
    this(null, null);
  }
  
  public Webdav(Context context){
      this(context, null);
  }
  
  public Webdav(String key){
        this(null, key);
  }
  
  public String getAccept() {
    return engine.getAccept();
  }
  
  /**
   * Property setters skip the license check, so they work before any operation call. Only
   * ProtocolException is wrapped; any other exception passes through unchanged.
   */
  public void setAccept(String value) throws TelteTixException {
    try {
      engine.setAccept(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getAuthorization() {
    return engine.getAuthorization();
  }
  
  public void setAuthorization(String value) throws TelteTixException {
    try {
      engine.setAuthorization(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getAuthScheme() {
    return engine.getAuthScheme();
  }
  
  public void setAuthScheme(int value) throws TelteTixException {
    try {
      engine.setAuthScheme(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isConnected() {
      return engine.isConnected();
  }
  
  /**
   * Connecting or disconnecting here goes straight to the engine, without the license check the
   * operation methods run.
   */
  public void setConnected(boolean value) throws TelteTixException {
    try {      
      engine.setConnected(value);      
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Builds a new wrapper object around the engine's cookie collection on every call.
   */
  public HTTPCookieList getCookies() {
    return new HTTPCookieList(engine.getCookies(), false);
  }

  public int getDepth() {
    return engine.getDepth();
  }
  
  public void setDepth(int value) throws TelteTixException {
    try {
      engine.setDepth(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Each call makes a new Firewall around the engine's settings; null when the engine reports
   * none.
   */
  public Firewall getFirewall() {
    FirewallSettings tempObj = engine.getFirewallSettings();    
    return  tempObj != null ? new Firewall(tempObj)
                                                            : null;
  }
  
  public void setFirewall(Firewall value) throws TelteTixException {
    try {
      // A null Firewall is passed on as null; otherwise its core object is handed to the engine.
      engine.setFirewallSettings(value != null ? value.getCore() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getFollowRedirects() {
    return engine.getFollowRedirects();
  }
  
  public void setFollowRedirects(int value) throws TelteTixException {
    try {
      engine.setFollowRedirects(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }
  
   public String getLocalFile() {
    return engine.getLocalFile();
  }
  
  public void setLocalFile(String value) throws TelteTixException {
    try {
      engine.setLocalFile(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  
  public String getLocalHost() {
    return engine.getLocalHost();
  }
  
  public void setLocalHost(String value) throws TelteTixException {
    try {
      engine.setLocalHost(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLockOwner() {
    return engine.getLockOwner();
  }
  
  public void setLockOwner(String value) throws TelteTixException {
    try {
      engine.setLockOwner(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLockScope() {
    return engine.getLockScope();
  }
  
  public void setLockScope(String value) throws TelteTixException {
    try {
      engine.setLockScope(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getLockTimeout() {
    return engine.getLockTimeoutSeconds();
  }
  
  public void setLockTimeout(int value) throws TelteTixException {
    try {
      engine.setLockTimeout(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Maps to the engine's singular lock token value, which the constructor sets to an empty string.
   */
  public String getLockTokens() {
    return engine.getLockToken();
  }
  
  public void setLockTokens(String value) throws TelteTixException {
    try {
      engine.setLockToken(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLockType() {
    return engine.getLockType();
  }
  
  public void setLockType(String value) throws TelteTixException {
    try {
      engine.setLockType(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public XMLNamespaceList getNamespaces() {
    return new XMLNamespaceList(engine.getNamespaces(), false);
  }

  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }
  
  public void setOtherHeaders(String value) throws TelteTixException {
    try {
      engine.setOtherHeaders(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Like the other collection getters, this makes a fresh wrapper on each call rather than caching
   * one.
   */
  public HeaderList getParsedHeaders() {
    return new HeaderList(engine.getParsedHeaders(), true);
  }

  public String getPassword() {
    return engine.getPassword();
  }
  
  public void setPassword(String value) throws TelteTixException {
    try {
      engine.setPassword(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public DAVPropertyList getProperties() {
    return new DAVPropertyList(engine.getProperties(), false);
  }

  public Proxy getProxy() {
    // Same wrap-or-null pattern as getFirewall, except that setProxy unwraps with getDelegate
    // rather than getCore.
    ProxySettings tempObj = engine.getProxy();
    return tempObj != null ? new Proxy(tempObj)
                                                          : null;
  }
  
  public void setProxy(Proxy value) throws TelteTixException {
    try {
      engine.setProxy(value != null ? value.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getReferer() {
    return engine.getReferer();
  }
  
  public void setReferer(String value) throws TelteTixException {
    try {
      engine.setReferer(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public DAVResourceList getResources() {
     return new DAVResourceList(engine.getResources(), true);
  }

  public Certificate getSSLAcceptServerCert() {
    // Wraps the engine's accept-server certificate in a new Certificate each call, or returns null
    // if none is set.
    CertHandle tempObj = engine.getAcceptServerCert();
    return tempObj != null ? new Certificate(tempObj)
                                                          : null;
  }
  
  public void setSSLAcceptServerCert(Certificate value) throws TelteTixException {
    try {
      engine.setAcceptServerCert(value != null ? value.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public Certificate getSSLCert() {
    CertHandle tempObj = engine.getSslCertificate();
    return tempObj != null ? new Certificate(tempObj)
                                                          : null;
  }
  
  public void setSSLCert(Certificate value) throws TelteTixException {
    try {
      engine.setSslCertificate(value != null ? value.getDelegate() : null);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public Certificate getSSLServerCert() {
    // Read-only here: there is no matching setter, so the value comes only from the engine.
    CertHandle tempObj = engine.getServerCertificate();
    return tempObj != null ? new Certificate(tempObj)
                                                          : null;
  }

  public String getStatusLine() {
    return engine.getStatusLine();
  }

  public int getTimeout() {
    return engine.getTimeout();
  }
  
  public void setTimeout(int value) throws TelteTixException {
    try {
      engine.setTimeout(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Maps to the engine's response body; the bytes are not copied in this method.
   */
  public byte[] getTransferredData() {
    return engine.getResponseBody();
  }

  /**
   * Starts at 0 from the constructor.
   */
  public long getTransferredDataLimit() {
    return engine.getTransferLimit();
  }
  
  public void setTransferredDataLimit(long value) throws TelteTixException {
    try {
      engine.setTransferLimit(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getTransferredHeaders() {
    return engine.getResponseHeaders();
  }

  public String getUser() {
    return engine.getUserName();
  }
  
  public void setUser(String value) throws TelteTixException {
    try {
      engine.setUserName(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A non-empty stored key wins. Otherwise the machine-key lookup runs, any exception from it is
   * swallowed, and its result is stored. A non-empty result is therefore reused by later calls and
   * by checkLicense. Example: with a null key and a lookup that returns null, the method returns
   * "" and the field stays null.
   */
  public String getRuntimeLicense() {
    
    if (runtimeLicense != null && runtimeLicense.length() > 0)
    {
        return runtimeLicense;
    }
    try {
      // The one-element array is created fresh for each lookup and is not read afterwards.
      runtimeLicense = LicenseManager.checkMachineKey(61, Webdav.class, new int[1]);
    }catch(Exception ex) { }
    
    return (runtimeLicense == null) ? "" : runtimeLicense;
  }
  
  /**
   * A null or empty key leaves the current key in place. "-" is first stored by the first test and
   * then cleared to null by the second. Examples: "-" gives null, "" changes nothing, "abc" gives
   * "abc".
   */
  public void setRuntimeLicense(String key) {
    if (key != null && key.length() > 0)
      runtimeLicense = key;
	
    if ("-".equals(key)) {
      runtimeLicense = null;
    }
  }
  
  /**
   * Validates runtimeLicense and returns normally on success. On a RuntimeException it logs the
   * message. If a context is present and the message contains neither excluded code, it shows the
   * dialog and returns normally instead of throwing.
   */
  private void checkLicense() {
      try {
        LicenseManager.checkRuntimeKey(61, Webdav.class, runtimeLicense);
      }
      catch(RuntimeException ex) {
        Log.e("TelteTix 2020", ex.getMessage());
        if(context != null) {

          // Example: a message containing "code: N" skips the dialog and reaches the rethrow even
          // when a context is present.
          if (!ex.getMessage().contains("code: N") &&
                  !ex.getMessage().contains("code: O")) {
            String msg = "TelteTix 2020 (Webdav component).\r\n";
            msg += "This application uses an evaluation version of the component. ";
            msg += "You may test it for a period of 30 days as specified in the Licensing ";
            msg += "Agreement.  Further use requires a license.  For more information, ";
            msg += "please visit www.vendor.example.";
            showEvaluationDialog(msg);

            // Returning normally lets the calling operation continue to its engine call, even
            // though the key check failed.
            evaluationShown = true;
            return;
          }
        }
        // Reached with no context, or with one of the excluded codes; the same RuntimeException
        // leaves the public method unwrapped, since only ProtocolException is converted to
        // TelteTixException.
        throw ex;
      }
      finally {
        // The context is only needed for the evaluation dialog; drop the reference afterwards.
        context = null;
      }
  }
  
  /**
   * Blocks the calling thread until OK is pressed only when that thread has no Looper. On a thread
   * that already has one, it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(String msg) {

    boolean needsLooper = false;
    boolean quitOnClose = false;
    
    if(Looper.myLooper() == null) {
     
      needsLooper = true;
      quitOnClose = true;
    }
    
    if(needsLooper) {
      // Must run before new Handler(), which binds to the current thread's Looper and throws on a
      // thread without one.
      Looper.prepare();
    }
    
    // context is still set at this point; checkLicense clears it in its finally only after this
    // method returns.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    final boolean qoc = quitOnClose;
    final Handler handler = new Handler();
    
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {

            dialog.dismiss();

            // Only a Looper created by this method is quit. Quitting a Looper the thread already
            // had would stop that thread's own message loop.
            if(qoc) {

              // The quit is posted rather than called directly, so the click handling finishes
              // first. In run, Looper.myLooper() is the same Looper the handler is bound to.
              handler.post(new Runnable() {
                @Override
                public void run() {

                  Looper.myLooper().quit();
                }
              });
            }
        }
     };
    
    builder.setMessage(msg)
           .setCancelable(false)
           .setPositiveButton("OK", listener);
    
    if(needsLooper) {

      // show is posted so it runs inside the loop started next. Looper.loop returns only after the
      // quit posted by the OK click.
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });

      Looper.loop();

      Log.d("SSL", "Out of looper!");
    }
    else 
      builder.show();      
  }

  /**
   * The first operation call runs checkLicense; a normal return marks the check done for this
   * instance. A RuntimeException from the check leaves the flag false and skips the engine call.
   */
  public void addCookie(String name, String value) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.setCookie(name, value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void addNamespace(String name, String uri) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.addNamespace(name, uri);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  /**
   * Returns whatever the engine gives for the named configuration entry, after the one-time check.
   */
  public String config(String value) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      return engine.getConfigProperty(value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void copyResource(String srcRes, String destPath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.copy(srcRes, destPath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void deleteResource(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.deleteResource(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  /**
   * Maps to engine.pause, behind the same one-time license gate as the other operations.
   */
  public void doEvents() throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.pause();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  /**
   * Maps to engine.propfindProperties; findPropertyNames below maps to propfindPropertyNames.
   */
  public void findProperties(String resource) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.propfindProperties(resource);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void findPropertyNames(String resource) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.propfindPropertyNames(resource);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public String getProperty(String tag) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      return engine.getPropertyValue(tag);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void getResource(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.getResource(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  /**
   * Also gated by the license check. An interrupt issued before any other operation can therefore
   * run the check first, including the blocking dialog.
   */
  public void interrupt() throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.interrupt();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  /**
   * Maps to engine.propfindAll for the given resource.
   */
  public void listDirectory(String resource) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.propfindAll(resource);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  public void lockResource(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.lock(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  /**
   * Maps to engine.makeCollection.
   */
  public void makeDirectory(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.makeCollection(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void moveResource(String resourcePath, String destPath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.move(resourcePath, destPath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void patchProperties(String resource) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.proppatch(resource);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  /**
   * Hands the content array to the engine together with the path.
   */
  public void postToResource(String resourcePath, byte[] content) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.postToResource(resourcePath, content);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void putResource(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.putResource(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  /**
   * Calls engine.reset only. This wrapper's runtimeLicense, evaluationShown and listener keep
   * their values.
   */
  public void reset() throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.reset();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  /**
   * Unlike property setters, both stream setters pass through the license check before reaching
   * the engine.
   */
  public void setDownloadStream(OutputStream stream) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.downloadStream(stream);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void setProperty(String prop, String value) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.setProperty(prop, value);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void setUploadStream(InputStream stream) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
      engine.uploadStream(stream);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  
  public void unLockResource(String resourcePath) throws TelteTixException {
    try {
      if(!evaluationShown) {
        checkLicense();
        evaluationShown = true;
      }
        engine.unlock(resourcePath);
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }
  
  /**
   * Closes the engine but leaves the field set. An explicit dispose followed by finalize therefore
   * calls close twice.
   */
  public void dispose() throws TelteTixException {
    try {      
      if (engine != null) engine.close();
    } catch(ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * super.finalize runs in the finally block, so it still runs when dispose throws, and that
   * exception then propagates.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }
  
  /**
   * Each fire method does nothing when no listener is set. If a handler throws, the Throwable is
   * wrapped as a ProtocolException with code -1 and a prefixed message, reported to the listener's
   * error handler, then passed to engine.setError. Nothing is rethrown to the engine.
   */
  @Override
  public void fireConnected(int statusCode, String description) {
    WebdavConnectedEvent e;
    if (eventListener != null) {
      e = new WebdavConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connected(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Connected event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    WebdavConnectionStatusEvent e;
    if (eventListener != null) {
      e = new WebdavConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * All six values, content length and last-modified included, reach the event as unparsed
   * strings.
   */
  @Override
  public void fireDirList(String resourceURI, String displayName, String contentLanguage, String contentLength, String contentType, String lastModified) {
    WebdavDirListEvent e;
    if (eventListener != null) {
      e = new WebdavDirListEvent(this);
      e.resourceURI = resourceURI;
      e.displayName = displayName;
      e.contentLanguage = contentLanguage;
      e.contentLength = contentLength;
      e.contentType = contentType;
      e.lastModified = lastModified;
      try {
        eventListener.dirList(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the DirList event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireDisconnected(int statusCode, String description) {
    WebdavDisconnectedEvent e;
    if (eventListener != null) {
      e = new WebdavDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Disconnected event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireEndTransfer(int direction) {
    WebdavEndTransferEvent e;
    if (eventListener != null) {
      e = new WebdavEndTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the EndTransfer event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * A failure here is not sent back to error, because error is the handler that failed; it only
   * goes to engine.setError.
   */
  @Override
  public void fireError(int errorCode, String description) {
    WebdavErrorEvent e;
    if (eventListener != null) {
      e = new WebdavErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Error event handler: " + e1.getMessage());
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireHeader(String field, String value) {
    WebdavHeaderEvent e;
    if (eventListener != null) {
      e = new WebdavHeaderEvent(this);
      e.field = field;
      e.value = value;
      try {
        eventListener.header(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Header event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * logLevel, message and logType are copied unchanged into the event.
   */
  @Override
  public void fireLog(int logLevel, String message, String logType) {
    WebdavLogEvent e;
    if (eventListener != null) {
      e = new WebdavLogEvent(this);
      e.logLevel = logLevel;
      e.message = message;
      e.logType = logType;
      try {
        eventListener.log(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Log event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * accept is a one-element in/out array; its incoming value seeds e.accept. Example: {false}
   * comes in, the handler sets accept to true, and the array holds true on return. With no
   * listener the array is left as given.
   */
  @Override
  public void fireRedirect(String location, boolean[] accept) {
    WebdavRedirectEvent e;
    if (eventListener != null) {
      e = new WebdavRedirectEvent(this);
      e.location = location;
      e.accept = accept[0];
      try {
        eventListener.redirect(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Redirect event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
        // Written back after the try, so a handler that throws still leaves behind whatever it set
        // before failing.
        accept[0] = e.accept;

    }
  }      
  
  @Override
  public void fireResourceProperties(String resourceURI, String resourceProperties) {
    WebdavResourcePropertiesEvent e;
    if (eventListener != null) {
      e = new WebdavResourcePropertiesEvent(this);
      e.resourceURI = resourceURI;
      e.resourceProperties = resourceProperties;
      try {
        eventListener.resourceProperties(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the ResourceProperties event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * Only reports the cookie to the listener; nothing in this method adds it to the collection
   * returned by getCookies.
   */
  @Override
  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    WebdavSetCookieEvent e;
    if (eventListener != null) {
      e = new WebdavSetCookieEvent(this);
      e.name = name;
      e.value = value;
      e.expires = expires;
      e.domain = domain;
      e.path = path;
      e.secure = secure;
      try {
        eventListener.setCookie(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the SetCookie event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * Same in/out pattern as fireRedirect. Whatever the handler leaves in e.accept is copied to
   * accept[0] afterwards, and the certificate bytes are passed in without a copy.
   */
  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    WebdavSSLServerAuthenticationEvent e;
    if (eventListener != null) {
      e = new WebdavSSLServerAuthenticationEvent(this);
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
        accept[0] = e.accept;

    }
  }      
  
  @Override
  public void fireSSLStatus(String message) {
    WebdavSSLStatusEvent e;
    if (eventListener != null) {
      e = new WebdavSSLStatusEvent(this);
      e.message = message;
      try {
        eventListener.SSLStatus(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the SSLStatus event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireStartTransfer(int direction) {
    WebdavStartTransferEvent e;
    if (eventListener != null) {
      e = new WebdavStartTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the StartTransfer event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  @Override
  public void fireStatus(String httpVersion, int statusCode, String description) {
    WebdavStatusEvent e;
    if (eventListener != null) {
      e = new WebdavStatusEvent(this);
      e.HTTPVersion = httpVersion;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.status(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Status event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  /**
   * text is the engine's array, handed to the handler without copying; percentDone and
   * bytesTransferred pass through unchanged.
   */
  @Override
  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    WebdavTransferEvent e;
    if (eventListener != null) {
      e = new WebdavTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      e.text = text;
      try {
        eventListener.transfer(e);
      } catch(Throwable e1) {
        ProtocolException tmpException = new ProtocolException(e1, -1, "An unhandled error occurred in the Transfer event handler: " + e1.getMessage());
        WebdavErrorEvent err = new WebdavErrorEvent(this);
        err.errorCode = tmpException.getErrorCode();
        err.description = tmpException.getMessage();
        eventListener.error(err);
        engine.setError(tmpException);
      }
    }
  }      
  
  
  
  public synchronized void addWebdavEventListener (WebdavEventListener newListener) throws TooManyListenersException {
    // A new listener replaces any previous one.
    eventListener = newListener;
  }
  
  public synchronized void removeWebdavEventListener (WebdavEventListener newListener) {
    eventListener = null;
  }
}
