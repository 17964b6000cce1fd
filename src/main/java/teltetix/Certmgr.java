/*
 * Wraps a CertificateManager engine behind bean-style properties for the current certificate, the
 * store and the export options, plus operation methods that create, import, list, sign, export and
 * delete certificates and keys. Property accessors go straight to the engine with no license
 * check. The operation methods run checkLicense on their first call and then delegate. The
 * constructor hands this instance to the engine, whose callbacks land in the fire methods; these
 * package their arguments into events for the one registered CertmgrEventListener. The license,
 * licenseChecked and context fields are shared by the operation methods, checkLicense and the
 * evaluation dialog.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.CertificateManager;
import QuabeTix.StringUtil;
import QuabeTix.CertEventListener;
import QuabeTix.LicenseManager;
import QuabeTix.ProtocolException;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Facade over CertificateManager; every engine ProtocolException is rethrown as TelteTixException,
 * and the engine calls back into the fire methods below.
 */
public class Certmgr implements CertEventListener, Serializable {
  private transient String tag = null;
  
  /**
   * Created in the constructor, never replaced afterwards, and closed by dispose.
   */
  private CertificateManager engine = null;

  /**
   * Single listener slot read by every fire method; it is transient, so a deserialized instance
   * starts with no listener and fires nothing until one is added.
   */
  private transient CertmgrEventListener eventListener = null;
  /**
   * Key handed to checkRuntimeKey; it is filled by a constructor, by setRuntimeLicense, or by a
   * machine-key lookup in getRuntimeLicense.
   */
  private String license = null;
  /**
   * Becomes true once a license check returns without throwing; until then every operation method
   * calls checkLicense again.
   */
  private boolean licenseChecked = false;

public String getAbout() {
  return AboutPropertyEditor.getAboutText();
}

/**
 * The value is ignored, so the about text cannot be changed through this property.
 */
public void setAbout(String value) {
}

/**
 * Store type codes for setCertStoreType; the constructor starts with cstUser, and cstAuto stands
 * apart from the 0 to 22 run.
 */
public static final int cstUser = 0;
public static final int cstMachine = 1;
public static final int cstPFXFile = 2;
public static final int cstPFXBlob = 3;
public static final int cstJKSFile = 4;
public static final int cstJKSBlob = 5;
public static final int cstPEMKeyFile = 6;
public static final int cstPEMKeyBlob = 7;
public static final int cstPublicKeyFile = 8;
public static final int cstPublicKeyBlob = 9;
public static final int cstSSHPublicKeyBlob = 10;
public static final int cstP7BFile = 11;
public static final int cstP7BBlob = 12;
public static final int cstSSHPublicKeyFile = 13;
public static final int cstPPKFile = 14;
public static final int cstPPKBlob = 15;
public static final int cstXMLFile = 16;
public static final int cstXMLBlob = 17;
public static final int cstJWKFile = 18;
public static final int cstJWKBlob = 19;
public static final int cstSecurityKey = 20;
public static final int cstBCFKSFile = 21;
public static final int cstBCFKSBlob = 22;
public static final int cstAuto = 99;

  /**
   * Builds a new Certificate wrapper around the engine's handle on every call, and returns null
   * when the engine returns no handle.
   */
  public Certificate getCert() {
    CertHandle retval = engine.getCertificate();
    return (retval != null) ? new Certificate(retval) : null;
  }
  /**
   * A null value is passed to the engine as null instead of a delegate.
   */
  public void setCert(Certificate value) throws TelteTixException {
    try {
      engine.setCertificate((value != null) ? value.getDelegate() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A new CertExtensionList wrapper is built over the engine's extension list on every call.
   */
  public CertExtensionList getCertExtensions() {
    return new CertExtensionList(engine.getExtensions(), false);
  }

  public byte[] getCertStore() {
    return engine.getStoreContents();
  }

  /**
   * The array is cloned before it reaches the engine, so later edits to the caller's array do not
   * change the stored contents; null is passed through as null.
   */
  public void setCertStore(byte[] value) throws TelteTixException {
    try {
      engine.setStoreContents((value != null) ? value.clone() : null);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getCertStorePassword() {
    return engine.getStorePassword();
  }

  public void setCertStorePassword(String value) throws TelteTixException {
    try {
      engine.setStorePassword(value);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getCertStoreType() {
    return engine.getStoreType();
  }

  public void setCertStoreType(int value) throws TelteTixException {
    try {
      engine.setStoreType(value);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public byte[] getExportedCert() {
    return engine.getExportedData();
  }


  public String getExportFormat() {
    return engine.getExportFormat();
  }

  public void setExportFormat(String value) throws TelteTixException {
    try {
      engine.setExportFormat(value);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isExportPrivateKey() {
    return engine.getExportPrivateKey();
  }
  public void setExportPrivateKey(boolean value) throws TelteTixException {
    try {
      engine.setExportPrivateKey(value);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * StringUtil.copyRange copies only valueLength bytes starting at valueOffset and hands them to
   * the engine; for example, offset 4 and length 10 of a 20-byte array store bytes 4 to 13.
   */
  public void setCertStore(byte[] value, int valueOffset, int valueLength) throws TelteTixException {
    try {
      engine.setStoreContents(StringUtil.copyRange(value, valueOffset, valueLength));
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The string is encoded with the platform default charset through getBytes, the same encoding
   * the constructor uses for its default "MY" contents.
   */
  public void setCertStore(String value) throws TelteTixException {
    try {
      engine.setStoreContents(value.getBytes());
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

/**
 * A non-empty stored license is returned as is. Otherwise the machine key is queried, any
 * exception from that query is swallowed, and the result is cached in license. If the query yields
 * an empty string, "" is returned and the next call queries again; if it yields null or throws, ""
 * is returned as well.
 */
public String getRuntimeLicense() { 
  if(license != null && license.length() > 0) {
    return license;
  }

  try { 
    license = LicenseManager.checkMachineKey(57, Certmgr.class, new int[1]);
    } 
    catch (Exception e1) { 
    } 

  if (license != null) { 
    return license;
  } 

  return ""; 
} 

/**
 * A non-empty value replaces the stored license and an empty one leaves it unchanged; "-" is first
 * stored and then cleared to null, so the next getRuntimeLicense queries the machine key again.
 */
public void setRuntimeLicense(String runtimeLicense) { 
  if(runtimeLicense != null && runtimeLicense.length() > 0) {
    license = runtimeLicense;
  }
  if(runtimeLicense.equals("-")) {
    license = null;
  }
  
}

private Context context = null;

public Certmgr() {
  this(null, null);
}

public Certmgr(String pstrLicense) {
  this(null, pstrLicense);
}

public Certmgr(Context pContext) {
  this(pContext,null);
}

/**
 * The defaults are applied with engine.disabled set to true. disabled is reset to false after the
 * try, so it is cleared even when one default throws and the defaults after it are skipped.
 */
public Certmgr(Context pContext, String pstrLicense) {
  license = pstrLicense;
  context = pContext;
  
  try {
    engine = new CertificateManager(this, this);
    engine.disabled = true;

    // Fallback mode is only touched for a reusable engine: it is switched on when the constructing
    // thread has a Looper and off when it has none.
    if (engine.isReusable()) engine.setFallbackMode(Looper.myLooper() != null);
    engine.setStoreContents("MY".getBytes());
    engine.setStorePassword("");
    engine.setStoreType(cstUser);
    engine.setExportFormat("PFX");
    engine.setExportPrivateKey(true);
  } catch (ProtocolException e) { 
  }

  engine.disabled = false;
}

/**
 * A passing check returns quietly. A failure with no context, or with code N or O, is logged and
 * rethrown, which leaves licenseChecked false so the next operation checks again. Any other
 * failure shows the evaluation dialog and sets licenseChecked.
 */
private void checkLicense() {

  try {
    LicenseManager.checkRuntimeKey(57, Certmgr.class, license);
  }
  catch (RuntimeException e) {
    Log.e("TelteTix 2020",e.getMessage());

    if (context == null) throw e;

    // codes N and O are rethrown; otherwise show the evaluation notice and continue
    if (e.getMessage().

contains("code: N") || e.getMessage()

.contains("code: O")) {
      throw e;
    }
      String m =

"TelteTix 2020 (Certmgr component).\r\n" +

"This application uses an evaluation version of the component. " +

"You may test it for a period of 30 days as specified in the Licensing " +

"Agreement.  Further use requires a license.  For more information, " +

"please visit www.vendor.example.";

      showEvaluationDialog(m);

    licenseChecked = true;
  }
  finally {
    // Because context is cleared here, the dialog can appear at most once per instance: any later
    // failing check finds no context and rethrows.
    context = null;
  }

}
/**
 * On a thread without a Looper, this prepares one, posts the show call to it and blocks in
 * Looper.loop until OK posts a quit. On a thread that already has a Looper, it shows the dialog
 * and returns at once.
 */
private void showEvaluationDialog(String pstrMessage) {
  final String message = pstrMessage;

  final boolean quitLooper = (Looper.myLooper() == null);
  if (quitLooper) Looper.prepare();

  // This runs before checkLicense's finally block, so context is still set here.
  final AlertDialog.Builder builder = new AlertDialog.Builder(context);
  final Handler handler = new Handler();

  final Runnable showAlertRunnable = new Runnable() {
    public void run() {
      builder.show();
    }
  };

  final Runnable quitLooperRunnable = new Runnable() {
    public void run() {
      Looper.myLooper().quit();
    }
  };

  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      if (quitLooper) {
        handler.post(quitLooperRunnable);
      }
    }
  };
  // setCancelable(false) leaves OK as the only way to dismiss the dialog, and OK is what ends the
  // loop on a prepared Looper.
  builder.setMessage(message).setCancelable(false).setPositiveButton("OK", listener);

  if (quitLooper) {
    // The show is posted rather than called directly, so that it runs inside the loop started on
    // the next line.
    handler.post(showAlertRunnable);
    Looper.loop();
    Log.d("SSL","Out of looper!");
  }
  else
    builder.show();

}

/**
 * Every operation method from here to signCSR follows this pattern: the license check runs until
 * one passes, then the call is delegated and any ProtocolException becomes a TelteTixException. A
 * RuntimeException from checkLicense is not caught and reaches the caller.
 */
public String config(String configurationString) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.getConfigProperty(configurationString);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void createCertificate(String subject, int serialNumber) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.createCertificate(subject, serialNumber);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void createKey(String keyName) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.createKey(keyName);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void deleteCertificate() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.deleteCertificate();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void deleteKey(String keyId) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.deleteKey(keyId);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void exportCertificate(String fileName, String password) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.exportCertificate(fileName, password);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
/**
 * Returns the CSR string produced by engine.createCSR.
 */
public String generateCSR(String subject, String keyName) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.createCSR(subject, keyName);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
/**
 * Delegates to engine.addCertificate, not engine.importCertificate, which readCertificate uses.
 */
public void importCertificate(String fileName, String password, String subject) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.addCertificate(fileName, password, subject);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void importSignedCSR(byte[] signedCSR, String keyName) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.importSignedCSR(signedCSR, keyName);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void issueCertificate(String subject, int serialNumber) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.issueCertificate(subject, serialNumber);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public String listCertificateStores() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.listCertificateStores();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public String listKeys() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.listKeys();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public String listMachineStores() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.listMachineStores();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
/**
 * Maps to engine.listCertificates.
 */
public String listStoreCertificates() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.listCertificates();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
/**
 * Delegates to engine.importCertificate with only the file name; importCertificate above uses
 * addCertificate instead.
 */
public void readCertificate(String inputFile) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.importCertificate(inputFile);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
/**
 * Reads through engine.loadCertificate and returns its string result.
 */
public String readCSR(String inputFile) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.loadCertificate(inputFile);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void reset() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.reset();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public void saveCertificate(String filename) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    engine.saveCertificate(filename);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public String showCertificateChain() throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.getCertificateChain();
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}
public String signCSR(byte[] CSR, int hashAlgorithm) throws TelteTixException {
  try {
    if (!licenseChecked) {
      checkLicense();
      licenseChecked = true;
    }
    return engine.signCSR(CSR, hashAlgorithm);
  }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
}

/**
 * Safe to call more than once only as far as engine.closeOnce() allows; finalize also calls it.
 */
public void dispose() throws TelteTixException {
  try{
    // The null check lets dispose run on an instance whose engine was never assigned.
    if (engine != null) engine.closeOnce();
    }
  catch (ProtocolException e) {
    throw new TelteTixException(e);
  }
  
}

@Override
protected void finalize() throws Throwable {
  // dispose runs first, and super.finalize still runs if dispose throws TelteTixException.
  try { dispose(); } finally { super.finalize(); }
}

  /**
   * Each fire method does nothing when no listener is set. Otherwise it copies the engine's
   * arguments into a new event. Any Throwable from the handler is wrapped in a ProtocolException
   * with code -1, reported to the same listener's error method and recorded on the engine through
   * setError.
   */
  @Override
  public void fireCertChain(byte[] pCertEncoded, String pCertSubject, String pCertIssuer, String pCertSerialNumber, int pTrustStatus, int pTrustInfo) {
    if (eventListener != null) {
      CertmgrCertChainEvent event = new CertmgrCertChainEvent(this);
      event.certEncoded = pCertEncoded;
      event.certSubject = pCertSubject;
      event.certIssuer = pCertIssuer;
      event.certSerialNumber = pCertSerialNumber;
      event.trustStatus = pTrustStatus;
      event.trustInfo = pTrustInfo;
      try {
        eventListener.certChain(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the CertChain event handler: " + e.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = pe.getErrorCode();
        errorEvent.description = pe.getMessage();
        eventListener.error(errorEvent);
        engine.setError(pe);
      }
    }
  }
  @Override
  public void fireCertList(byte[] pCertEncoded, String pCertSubject, String pCertIssuer, String pCertSerialNumber, boolean pHasPrivateKey) {
    if (eventListener != null) {
      CertmgrCertListEvent event = new CertmgrCertListEvent(this);
      event.certEncoded = pCertEncoded;
      event.certSubject = pCertSubject;
      event.certIssuer = pCertIssuer;
      event.certSerialNumber = pCertSerialNumber;
      event.hasPrivateKey = pHasPrivateKey;
      try {
        eventListener.certList(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the CertList event handler: " + e.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = pe.getErrorCode();
        errorEvent.description = pe.getMessage();
        eventListener.error(errorEvent);
        engine.setError(pe);
      }
    }
  }
  /**
   * A failing error handler is only recorded through engine.setError and is not reported to error
   * again, so a throwing handler is not called a second time.
   */
  public void fireError(int pErrorCode, String pDescription) {
    if (eventListener != null) {
      CertmgrErrorEvent event = new CertmgrErrorEvent(this);
      event.errorCode = pErrorCode;
      event.description = pDescription;
      try {
        eventListener.error(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Error event handler: " + e.getMessage());
        engine.setError(pe);
      }
    }
  }
  public void fireKeyList(String pKeyContainer, int pKeyType, String pAlgId, int pKeyLen) {
    if (eventListener != null) {
      CertmgrKeyListEvent event = new CertmgrKeyListEvent(this);
      event.keyContainer = pKeyContainer;
      event.keyType = pKeyType;
      event.algId = pAlgId;
      event.keyLen = pKeyLen;
      try {
        eventListener.keyList(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the KeyList event handler: " + e.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = pe.getErrorCode();
        errorEvent.description = pe.getMessage();
        eventListener.error(errorEvent);
        engine.setError(pe);
      }
    }
  }
  @Override
  public void fireLog(int pLogLevel, String pMessage, String pLogType) {
    if (eventListener != null) {
      CertmgrLogEvent event = new CertmgrLogEvent(this);
      event.logLevel = pLogLevel;
      event.message = pMessage;
      event.logType = pLogType;
      try {
        eventListener.log(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the Log event handler: " + e.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = pe.getErrorCode();
        errorEvent.description = pe.getMessage();
        eventListener.error(errorEvent);
        engine.setError(pe);
      }
    }
  }
  public void fireStoreList(String pCertStore) {
    if (eventListener != null) {
      CertmgrStoreListEvent event = new CertmgrStoreListEvent(this);
      event.certStore = pCertStore;
      try {
        eventListener.storeList(event);
      }
      catch (Throwable e) {
        ProtocolException pe = new ProtocolException(e, -1, "An unhandled error occurred in the StoreList event handler: " + e.getMessage());
        CertmgrErrorEvent errorEvent = new CertmgrErrorEvent(this);
        errorEvent.errorCode = pe.getErrorCode();
        errorEvent.description = pe.getMessage();
        eventListener.error(errorEvent);
        engine.setError(pe);
      }
    }
  }

  /**
   * Only one listener is held, so adding one replaces any previous listener;
   * TooManyListenersException is declared but never thrown here.
   */
  public synchronized void addCertmgrEventListener(CertmgrEventListener listener) throws TooManyListenersException {
    eventListener = listener;
  }
  /**
   * Clears the slot whatever listener is passed, even one that is not the current listener.
   */
  public synchronized void removeCertmgrEventListener(CertmgrEventListener listener) {
    eventListener = null;
  }

}
