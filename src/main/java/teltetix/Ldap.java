/*
 * Wraps an LdapClient engine in a bean-style component. Property getters and setters forward to
 * the engine, and each directory operation forwards after a license check. The instance passes
 * itself to the engine as both constructor arguments, so the engine reports progress through the
 * fire methods. These repackage values into event objects for the single registered
 * LdapEventListener, and any handler failure goes to the error event and to the engine. The
 * license key and Android Context given at construction feed validateLicense, which passes, throws
 * or shows an evaluation dialog. The shared evaluationShown flag means operations stop validating
 * once one validation returns normally.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.FirewallSettings;
import QuabeTix.ProtocolException;
import QuabeTix.LdapClient;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolEventListener3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Both eventListener and cachedLicense are transient, so after deserialization they are null and
 * every fire method does nothing until a listener is added again.
 */
public class Ldap implements ProtocolEventListener3, Serializable {

    /**
     * Values accepted by setAuthMechanism; the constructor starts the engine with lamSimple.
     */
    public static final int lamDigestMD5 = 1;
    public static final int lamKerberos = 6;
    public static final int lamNegotiate = 2;
    public static final int lamSimple = 0;
    /**
     * Alias dereferencing modes for setSearchDerefAliases; the constructor defaults to sdaNever.
     */
    public static final int sdaAlways = 3;
    public static final int sdaFindingBaseObject = 2;
    public static final int sdaInSearching = 1;
    public static final int sdaNever = 0;
    /**
     * Search scopes for setSearchScope; the constructor defaults to ssWholeSubtree.
     */
    public static final int ssBaseObject = 0;
    public static final int ssSingleLevel = 1;
    public static final int ssWholeSubtree = 2;
    /**
     * Start modes for setSSLStartMode; the constructor defaults to sslNone.
     */
    public static final int sslAutomatic = 0;
    public static final int sslExplicit = 2;
    public static final int sslImplicit = 1;
    public static final int sslNone = 3;

    /**
     * Returns fixed text from AboutPropertyEditor; setAbout does not change it.
     */
    public String getAbout() {
        return AboutPropertyEditor.getAboutText();
    }

    private transient String cachedLicense = null;
    /**
     * Created once in the constructor and used by every property and operation method, none of
     * which check it for null except dispose.
     */
    private LdapClient engine = null;
    /**
     * Only one listener is held at a time; a null value makes every fire method return without
     * building an event.
     */
    private transient LdapEventListener eventListener = null;
    /**
     * A null or empty value makes getRuntimeLicense query the machine key, and whatever is stored
     * here is what validateLicense checks.
     */
    private String license = null;
    /**
     * Shared gate for all operation methods: validateLicense is called only while this is false.
     */
    private boolean evaluationShown = false;
    /**
     * Used only to build the evaluation dialog; validateLicense clears it in its finally block, so
     * later validations run without a Context.
     */
    private Context context;
    /**
     * All other constructors delegate here, passing null for whatever they omit.
     */
    public Ldap(Context context, String licenseKey) 
    {
        this.license = licenseKey;
        this.context = context;
         
        // Defaults are applied while the engine is flagged as initializing.
        try {
            // Passing this twice registers the instance with the engine for its callbacks, so the
            // fire methods below are invoked by the engine.
            engine = new LdapClient(Ldap.this, Ldap.this);
            // The disabled flag is raised only around the default setters and lowered at the end
            // of the constructor.
            engine.disabled = true;
            // The argument is true only when the constructing thread already has a Looper, such as
            // an Android main thread; the call is skipped unless the engine reports itself
            // reusable.
            if(engine.isReusable()) engine.setFallbackMode(Looper.myLooper()!=null);
            engine.setAuthMechanism(lamSimple);
            engine.setBindName("");
            engine.setPageSize(0);
            engine.setDerefAliases(sdaNever);
            engine.setReturnValues(true);
            engine.setScope(ssWholeSubtree);
            engine.setSizeLimit(0);
            engine.setTimeLimit(0);
            engine.setHost("");
            engine.setSortKeys("");
            engine.setSslMode(sslNone);
            // A ProtocolException from any setter above jumps to the empty catch, so the defaults
            // after the failing one are not applied and the object is still returned.
            engine.setTimeout(60);
        } catch (ProtocolException ie) {
        }
        engine.disabled = false;
    }

    public Ldap(Context context) {
        this(context, null);
    }

    public Ldap(String licenseKey) {
        this(null, licenseKey);
    }

    public Ldap() {
        this(null, null);
    }

    public boolean isAcceptData(  ) 
    {
        return engine.isReadEnabled();
    }

    /**
     * Every setter in this class has the same shape. It delegates to the engine and rewraps the
     * engine's ProtocolException as TelteTixException. Getters pass the engine value through
     * unchanged.
     */
    public void setAcceptData( boolean bAcceptData ) throws TelteTixException {
        try {
          engine.setReadEnabled(bAcceptData);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public LDAPAttributeList getAttributes(  ) {
        // Builds a new LDAPAttributeList around the engine's attributes on every call, so callers
        // should not compare results by identity.
        return new LDAPAttributeList(engine.getAttributes(), false );
    }

    public int getAuthMechanism(  ) {
        return engine.getAuthMechanism();
    }

    public void setAuthMechanism( int iAuthMechanism ) throws TelteTixException {
        try {
          engine.setAuthMechanism(iAuthMechanism);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public boolean isConnected(  ) 
    {
        return engine.isConnected();
    }

    /**
     * True asks the engine to open the connection and false to close it, both through doConnect.
     */
    public void setConnected( boolean bConnected ) throws TelteTixException {
        try {
          engine.doConnect(bConnected);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public boolean isDeleteOldRDN(  ) 
    {
        return engine.isDeleteOldRdn();
    }

    public void setDeleteOldRDN( boolean bDeleteOldRDN ) throws TelteTixException {
        try {
          engine.setDeleteOldRdn(bDeleteOldRDN);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public String getDN(  ) 
    {
        return engine.getBindName();
    }

    /**
     * The DN property is the engine's bind name; the constructor sets it to an empty string.
     */
    public void setDN( String sDN ) throws TelteTixException {
        try {
          engine.setBindName(sDN);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public Firewall getFirewall(  ) {
        FirewallSettings ret = engine.getFirewallSettings();
        // A null engine value stays null instead of being wrapped, so callers must check before
        // use.
        return ret != null ? new Firewall(ret) : null;
    }
    public void setFirewall( Firewall objFirewall ) throws TelteTixException {
        try {
          // Unwraps to the core settings object; passing null hands null to the engine.
          engine.setFirewallSettings(objFirewall != null ? objFirewall.getCore() : null);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public boolean isIdle(  ) 
    {
        return engine.isIdle();
    }

    public int getLDAPVersion(  ) 
    {
        return engine.getProtocolVersion();
    }

    public void setLDAPVersion( int iLDAPVersion ) throws TelteTixException {
        try {
          engine.setProtocolVersion(iLDAPVersion);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public String getLocalHost(  ) {
        return engine.getLocalHost();
    }

    public void setLocalHost( String sLocalHost ) throws TelteTixException {
        try {
          engine.setLocalHost(sLocalHost);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getMessageId(  ) 
    {
        return engine.getMessageId();
    }

    public void setMessageId( int iMessageId ) throws TelteTixException {
        try {
          engine.setMessageId(iMessageId);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getPageSize(  ) {
        return engine.getPageSize();
    }

    public void setPageSize( int iPageSize ) throws TelteTixException {
        try {
          engine.setPageSize(iPageSize);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public String getPassword(  ) 
    {
        return engine.getPassword();
    }

    public void setPassword( String sPassword ) throws TelteTixException {
        try {
          engine.setPassword(sPassword);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public LDAPReferenceList getReferences(  ) {
        // Builds a new list wrapper on each call, like getAttributes, but with the flag set to
        // true.
        return new LDAPReferenceList(engine.getReferences(), true );
    }

    public int getResultCode(  ) 
    {
        return engine.getResultCode();
    }

    public String getResultDescription(  ) 
    {
        return engine.getResultDescription();
    }

    public String getResultDN(  ) 
    {
        // Reports the matched DN from the last result, not the DN set through setDN.
        return engine.getMatchedDn();
    }

    public int getSearchDerefAliases(  ) {
        return engine.getDerefAliases();
    }

    public void setSearchDerefAliases( int iSearchDerefAliases ) throws TelteTixException {
        try {
          engine.setDerefAliases(iSearchDerefAliases);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public boolean isSearchReturnValues(  ) 
    {
        return engine.getReturnValues();
    }

    public void setSearchReturnValues( boolean bSearchReturnValues ) throws TelteTixException {
        try {
          engine.setReturnValues(bSearchReturnValues);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getSearchScope(  ) {
        return engine.getScope();
    }

    public void setSearchScope( int iSearchScope ) throws TelteTixException {
        try {
          engine.setScope(iSearchScope);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getSearchSizeLimit(  ) {
        return engine.getSizeLimit();
    }

    public void setSearchSizeLimit( int iSearchSizeLimit ) throws TelteTixException {
        try {
          engine.setSizeLimit(iSearchSizeLimit);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getSearchTimeLimit(  ) {
        return engine.getTimeLimit();
    }

    public void setSearchTimeLimit( int iSearchTimeLimit ) throws TelteTixException {
        try {
          engine.setTimeLimit(iSearchTimeLimit);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public String getServerName(  ) {
        return engine.getHost();
    }

    public void setServerName( String sServerName ) throws TelteTixException {
        try {
          engine.setHost(sServerName);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getServerPort(  ) 
    {
        return engine.getPort();
    }

    public void setServerPort( int iServerPort ) throws TelteTixException {
        try {
          engine.setPort(iServerPort);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public String getSortAttributes(  ) 
    {
        return engine.getSortKeys();
    }

    public void setSortAttributes( String sSortAttributes ) throws TelteTixException {
        try {
          engine.setSortKeys(sSortAttributes);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public Certificate getSSLAcceptServerCert(  ) {
        CertHandle ret = engine.getAcceptServerCert();
        // As with the firewall, a null engine handle is returned as null instead of a wrapper.
        return ret != null ? new Certificate(ret) : null;
    }

    public void setSSLAcceptServerCert( Certificate objCert ) throws TelteTixException {
        try {
          // Unwraps to the delegate CertHandle; null passes straight through to the engine.
          engine.setAcceptServerCert(objCert != null ? objCert.getDelegate() : null);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public Certificate getSSLCert(  ) {
        CertHandle ret = engine.getSslCertificate();
        return ret != null ? new Certificate(ret) : null;
    }

    public void setSSLCert( Certificate objCert ) throws TelteTixException {
        try {
          engine.setSslCertificate(objCert != null ? objCert.getDelegate() : null);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public boolean isSSLEnabled(  ) 
    {
        return engine.isSslEnabled();
    }

    public void setSSLEnabled( boolean bSSLEnabled ) throws TelteTixException {
        try {
          engine.setSslEnabled(bSSLEnabled);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public Certificate getSSLServerCert(  ) {
        CertHandle ret = engine.getServerCertificate();
        return ret != null ? new Certificate(ret) : null;
    }

    public int getSSLStartMode(  ) {
        return engine.getSslMode();
    }

    public void setSSLStartMode( int iSSLStartMode ) throws TelteTixException {
        try {
          engine.setSslMode(iSSLStartMode);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    public int getTimeout(  ) 
    {
        return engine.getTimeout();
    }

    public void setTimeout( int iTimeout ) throws TelteTixException {
        try {
          engine.setTimeout(iTimeout);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }

    /**
     * Returns the stored key when it is non-empty. Otherwise it asks LicenseManager for a machine
     * key, stores that result in license so validateLicense uses it, and returns an empty string
     * when nothing was found.
     */
    public String getRuntimeLicense(  ) 
    {
        if (license != null && license.length() > 0)
            return license;
            
        try {
            // Any exception from the lookup is swallowed, leaving license as it was, which is null
            // or empty here.
            license = LicenseManager.checkMachineKey(33, Ldap.class, new int[1]);
        } catch (Exception e) {}

        return license == null ? "" : license;    
    }

    /**
     * Null and empty keys are ignored. The single string "-" is first stored and then cleared to
     * null, so the next getRuntimeLicense call looks up the machine key again.
     */
    public void setRuntimeLicense( String licensekey ) 
    {
        if (licensekey != null && licensekey.length() > 0)
            license = licensekey;
        if ("-".equals(licensekey))
            license = null;
    }
    /**
     * Either returns normally, rethrows the RuntimeException from checkRuntimeKey, or shows the
     * evaluation dialog and returns. A rethrown exception passes through the callers'
     * ProtocolException catch blocks unwrapped.
     */
    private void validateLicense() {
        try {
            LicenseManager.checkRuntimeKey(33, Ldap.class, license);
        } catch (RuntimeException e) {
            Log.e("TelteTix 2020", e.getMessage());
            // Without a Context no dialog can be built, so every check failure is rethrown.
            if (context == null) {
                throw e;
            }
            // Failures whose message contains either of these code substrings are always rethrown,
            // even when a Context is present.
            if ((e.getMessage().contains("code: N")) || e.getMessage().contains("code: O")) {
                throw e;
            } else {
                String message = "TelteTix 2020 (Ldap component).\r\n";
                message += "This application uses an evaluation version of the component. ";
                message += "You may test it for a period of 30 days as specified in the Licensing ";
                message += "Agreement.  Further use requires a license.  For more information, ";
                message += "please visit www.vendor.example.";
                
                // This runs before the finally block, so context is still set while the dialog is
                // built.
                showEvaluationDialog(message);
                // Also set by the calling operation after a normal return; both assignments set
                // the same flag.
                evaluationShown = true;
                return;
            }
        } finally {
            // Runs on success, on the dialog path and when an exception is rethrown, so the
            // Context is held only until the first validation attempt.
            context = null;
        }
    }
    /**
     * On a thread with no Looper, it prepares one, queues the dialog and blocks in Looper.loop
     * until OK is pressed. On a thread that already loops, it shows the dialog and returns at
     * once.
     */
    private void showEvaluationDialog(String message) {
        boolean quitLooper = false;
        
        if (Looper.myLooper() == null) {
            quitLooper = true;        
        }
    
        if (quitLooper) {
            Looper.prepare();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Created after Looper.prepare, so this Handler is bound to the calling thread's Looper,
        // whether it was just created or already existed.
        final Handler handler = new Handler();
        // The listener needs a final copy because quitLooper is not effectively final, as the
        // branch above reassigns it.
        final boolean quitLooperClosure = quitLooper;

        //If we created a looper, quit it once
        //the dialog is dismissed.
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                if (quitLooperClosure) {
                    handler.post(new Runnable() {
                        public void run() {
                            // Runs on the handler's thread, which is the one blocked in
                            // Looper.loop, so this quit lets that call return.
                            Looper.myLooper().quit();
                        }
                    });
                }
            }
        };

        // Not cancelable, so only the OK button closes the dialog, and on the prepared-Looper path
        // only that button can end the loop.
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", ocl);

        if (quitLooper) {
            handler.post(new Runnable() {
                public void run() {
                    // Shown once the looper below starts running.
                    builder.show();
                }
            });
            // Blocks until the dialog is dismissed and the looper quits.
            Looper.loop();

            Log.d("SSL", "Out of looper!");
        } else {
            // Don't call looper.quit() because the calling app is doing the looping.
            builder.show();
        }

    }
    /**
     * Every operation below has this shape: validate while evaluationShown is false, then forward
     * to one engine call and rewrap ProtocolException. The flag is set only if validateLicense
     * returns normally, so a thrown license error makes the next operation check again.
     */
    public void abandon( int iMessageId ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.abandon(iMessageId);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void add(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.add();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Returns the engine's value for the named attribute after the same one-time validation.
     */
    public String attr( String sName ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          return engine.attr(sName);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void bind(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.bind();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void changePassword( String sDN, String sCurrentPassword, String sNewPassword ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.changePassword(sDN, sCurrentPassword, sNewPassword);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void compare(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.compare();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Forwards the configuration string to getConfigProperty and returns whatever the engine
     * answers.
     */
    public String config( String sConfigurationString ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          return engine.getConfigProperty(sConfigurationString);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void delete(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.delete();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Maps to the engine's pause method.
     */
    public void doEvents(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.pause();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * The request name and byte payload go to extendedOperation unchanged; the reply arrives
     * through fireExtendedResponse.
     */
    public void extendedRequest( String sRequestName, byte[] baRequest ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.extendedOperation(sRequestName, baRequest);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void interrupt(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.interrupt();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void listComputers(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.listComputers();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void listGroupMembers( String sGroupName ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.listGroupMembers(sGroupName);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void listGroups(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.listGroups();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Forwards to listGroupsOfUser; each result arrives through fireGroupList.
     */
    public void listUserGroups( String sUserName ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.listGroupsOfUser(sUserName);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void modify(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.modify();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Maps to the engine's rename, which works on the DN the engine currently holds.
     */
    public void modifyRDN( String sNewRDN ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.rename(sNewRDN);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void moveToDN( String sNewDN ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.moveTo(sNewDN);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void reset(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.reset();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    public void search( String sFilter ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.search(sFilter);
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Like the other operations, it validates the license first if no validation has yet returned
     * normally.
     */
    public void unbind(  ) throws TelteTixException {
        try {
          if (!evaluationShown) {
              validateLicense();
              evaluationShown = true;
          }
          engine.unbind();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    /**
     * Skips license validation and tolerates a null engine. Any ProtocolException from closeOnce
     * is rewrapped as TelteTixException, which finalize lets propagate before calling
     * super.finalize.
     */
    public void dispose(  ) throws TelteTixException {
        try {
          if (engine != null) engine.closeOnce();
        } catch (ProtocolException e) {
          throw new TelteTixException(e);
        }
    }
    @Override
    protected void finalize(  ) throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }
    /**
     * Every fire method follows this pattern: do nothing without a listener, copy the engine's
     * values into a new event, and call the handler. A Throwable from the handler becomes a
     * ProtocolException with code -1, is raised again as an error event and is stored on the
     * engine through setError.
     */
    public void fireComputerList(  final String name, final String operatingSystem, final String lastLogon, final int logonCount, final String dn) {
    if (eventListener != null) {
        LdapComputerListEvent e = new LdapComputerListEvent(this);
        e.name = name;
        e.operatingSystem = operatingSystem;
        e.lastLogon = lastLogon;
        e.logonCount = logonCount;
        e.dn = dn;
        try {
            eventListener.computerList(e);
        } catch (Throwable t) {
            // The message carries the event name and the handler's own message, for example
            // "...ComputerList event handler: boom" for a handler that threw "boom".
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the ComputerList event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            // The error event is sent before setError, so the error handler runs while the engine
            // has not yet recorded the failure.
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireConnected(  final int statusCode, final String description) {
    if (eventListener != null) {
        LdapConnectedEvent e = new LdapConnectedEvent(this);
        e.statusCode = statusCode;
        e.description = description;
        try {
            eventListener.connected(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the Connected event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireConnectionStatus(  final String connectionEvent, final int statusCode, final String description) {
    if (eventListener != null) {
        LdapConnectionStatusEvent e = new LdapConnectionStatusEvent(this);
        e.connectionEvent = connectionEvent;
        e.statusCode = statusCode;
        e.description = description;
        try {
            eventListener.connectionStatus(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireDisconnected(  final int statusCode, final String description) {
    if (eventListener != null) {
        LdapDisconnectedEvent e = new LdapDisconnectedEvent(this);
        e.statusCode = statusCode;
        e.description = description;
        try {
            eventListener.disconnected(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the Disconnected event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireError(  final int errorCode, final String description) {
    if (eventListener != null) {
        LdapErrorEvent e = new LdapErrorEvent(this);
        e.errorCode = errorCode;
        e.description = description;
        try {
            // Errors from this handler are not sent back to the error event, since that is the
            // handler that just failed, and are only stored on the engine.
            eventListener.error(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
            engine.setError(ie);
        }
    }
  }
  public void fireExtendedResponse(  final int messageId, final String s, final int resultCode, final String resultDescription, final String responseName, final byte[] responseValue) {
    if (eventListener != null) {
        LdapExtendedResponseEvent e = new LdapExtendedResponseEvent(this);
        e.messageId = messageId;
        // The engine's string argument lands in the event's DN field; fireResult,
        // fireSearchComplete and fireSearchPage map it the same way.
        e.DN = s;
        e.resultCode = resultCode;
        e.resultDescription = resultDescription;
        e.responseName = responseName;
        e.responseValue = responseValue;
        try {
            eventListener.extendedResponse(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the ExtendedResponse event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireGroupList(  final String name, final String description, final String dn) {
    if (eventListener != null) {
        LdapGroupListEvent e = new LdapGroupListEvent(this);
        e.name = name;
        e.description = description;
        e.dn = dn;
        try {
            eventListener.groupList(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the GroupList event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void firePITrail(  final int direction, final String description, final String message) {
    if (eventListener != null) {
        LdapPITrailEvent e = new LdapPITrailEvent(this);
        e.direction = direction;
        e.description = description;
        e.message = message;
        try {
            eventListener.PITrail(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the PITrail event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireResult(  final int messageId, final String s, final int resultCode, final String resultDescription) {
    if (eventListener != null) {
        LdapResultEvent e = new LdapResultEvent(this);
        e.messageId = messageId;
        e.DN = s;
        e.resultCode = resultCode;
        e.resultDescription = resultDescription;
        try {
            eventListener.result(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the Result event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireSearchComplete(  final int messageId, final String s, final int resultCode, final String resultDescription) {
    if (eventListener != null) {
        LdapSearchCompleteEvent e = new LdapSearchCompleteEvent(this);
        e.messageId = messageId;
        e.DN = s;
        e.resultCode = resultCode;
        e.resultDescription = resultDescription;
        try {
            eventListener.searchComplete(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SearchComplete event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  /**
   * cancelSearch is a one-element in-out array: its value seeds the event, and whatever the
   * handler leaves in e.cancelSearch is written back for the engine.
   */
  public void fireSearchPage(  final int messageId, final String s, final int resultCode, final String resultDescription, final boolean[] cancelSearch) {
    if (eventListener != null) {
        LdapSearchPageEvent e = new LdapSearchPageEvent(this);
        e.messageId = messageId;
        e.DN = s;
        e.resultCode = resultCode;
        e.resultDescription = resultDescription;
        e.cancelSearch = cancelSearch[0];
        try {
            eventListener.searchPage(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SearchPage event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
        // Runs after the try/catch, so a handler that set cancelSearch to true and then threw
        // still cancels. With no listener the array is left untouched.
        cancelSearch[0] = e.cancelSearch;
    }
  }
  public void fireSearchResult(  final int messageId, final String s) {
    if (eventListener != null) {
        LdapSearchResultEvent e = new LdapSearchResultEvent(this);
        e.messageId = messageId;
        e.DN = s;
        try {
            eventListener.searchResult(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SearchResult event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireSearchResultReference(  final int messageId, final String ldapUrl) {
    if (eventListener != null) {
        LdapSearchResultReferenceEvent e = new LdapSearchResultReferenceEvent(this);
        e.messageId = messageId;
        e.ldapUrl = ldapUrl;
        try {
            eventListener.searchResultReference(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SearchResultReference event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  /**
   * accept is a one-element in-out array: for example, accept[0] false on entry and a handler
   * setting e.accept to true returns true to the engine.
   */
  public void fireSSLServerAuthentication(  final byte[] certEncoded, final String certSubject, final String certIssuer, final String status, final boolean[] accept) {
    if (eventListener != null) {
        LdapSSLServerAuthenticationEvent e = new LdapSSLServerAuthenticationEvent(this);
        e.certEncoded = certEncoded;
        e.certSubject = certSubject;
        e.certIssuer = certIssuer;
        e.status = status;
        e.accept = accept[0];
        try {
            eventListener.SSLServerAuthentication(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SSLServerAuthentication event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
        // Written back even when the handler threw, so the engine sees whatever accept value the
        // event held at that moment.
        accept[0] = e.accept;
    }
  }
  public void fireSSLStatus(  final String message) {
    if (eventListener != null) {
        LdapSSLStatusEvent e = new LdapSSLStatusEvent(this);
        e.message = message;
        try {
            eventListener.SSLStatus(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the SSLStatus event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }
  public void fireUserList(  final String name, final String description, final String lastLogon, final String memberOf, final String dn) {
    if (eventListener != null) {
        LdapUserListEvent e = new LdapUserListEvent(this);
        e.name = name;
        e.description = description;
        e.lastLogon = lastLogon;
        e.memberOf = memberOf;
        e.dn = dn;
        try {
            eventListener.userList(e);
        } catch (Throwable t) {
            ProtocolException ie = new ProtocolException(t, -1, "An unhandled error occurred in the UserList event handler: " + t.getMessage());
            LdapErrorEvent e1 = new LdapErrorEvent(this);
            e1.errorCode = ie.getErrorCode();
            e1.description = ie.getMessage();
            eventListener.error(e1);
            engine.setError(ie);
        }
    }
  }

  /**
   * Declares TooManyListenersException, but the body never throws it; a second call replaces the
   * earlier listener.
   */
  public synchronized void addLdapEventListener(LdapEventListener ldapEventListener) throws TooManyListenersException {
    this.eventListener = ldapEventListener;
  }
  public synchronized void removeLdapEventListener(LdapEventListener ldapEventListener) {
    // Clears the single slot whatever listener is passed, so any registered listener stops
    // receiving events.
    this.eventListener = null;
  }

  /**
   * Accepts and ignores the value, so getAbout keeps returning the fixed text.
   */
  public void setAbout(String value) {
    
  }
}
