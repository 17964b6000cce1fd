package QuabeTix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class CertificateManager extends ProviderSettings {
    
    private int pendingAction = 0;
    private CertHandle currentCertificate ;     //a non-null value means there is a current certificate
    protected String keyAlias = "";
    protected int storeType = 4;
    protected byte[] storeContents = EMPTY_BYTES;
    protected String storePassword = "";
    protected String keyPassword = "";
    //cert list/chain.
    private StringBuffer listOutput = null;
    //cert creation
    private int validityDays = 365;
    private int validityOffset = 0;
    private String signatureAlgorithm = "SHA256";
    private String publicKeyAlgorithm = "RSA";
    private Vector extensions = new Vector();
    private int keyLength = 2048;
    private String comment = "";
    //cert import/export
    private byte[] exportedData = EMPTY_BYTES;
    private boolean encodeExported = false;

    private String requestSubjectAltNames = "";
    private int requestUsageFlags = 0;
    private String requestExtendedKeyUsage = "";
    private String exportFormat = "PFX";
    private String certificateOutputFormat = "PEM";
    private boolean exportPrivateKey = true;
    private boolean exportX5C = false;
    private CertificateSelector keyManager = new CertificateSelector();

    private int logLevel = 1;
    private CertEventListener listener = null;


    /**
     * Creates a new CertificateManager object.
     */
    public CertificateManager(Object listener, Object caller) {
        super(caller);
        if (listener instanceof CertEventListener) {
            this.listener = (CertEventListener) listener;
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    // Private methods.
    //////////////////////////////////////////////////////////////////////



    void interrupt() {
        
        // Interrupting only records an error while an action is pending; with no pending action
        // the call does nothing.
        synchronized (syncObject) {
            if (pendingAction != 0) {
                setError(new ProtocolException(301, "Interrupted."));
            }
        }
        
    }

    private void checkIdle() {
        
        synchronized (syncObject) {
            if (pendingAction != 0) {
                throw new ProtocolException(143, "Busy performing other action.");
            }
            // Surfaces an error recorded earlier, such as one set by interrupt, before a new
            // action is allowed to start.
            throwPendingError();
        }
        
    }
    
    private KeyStoreAccess openCertificateStore(){
        logInfo("Opening certificate store: " + 
                "\nStore Type: " + KeyStoreUtil.storeTypeName(storeType) + "" + 
                "\nPassword: " + (storePassword == null || storePassword.length() == 0 ? "" : "********"));
        logCertificateContent(storeContents, "Store contents");

        KeyStoreAccess store;
        // The order of the tests matters: types 11 and 12 go to the PKCS7 store even when the
        // platform security API is in use, and the platform API takes every other type before the
        // numeric tests below.
        if (storeType == 11 || storeType == 12) {
            store = new PKCS7CertificateStore();
        } else if (usePlatformSecurityApi || storeType == 5 || storeType == 4) {
            store = new CertificateStore();
        } else if (storeType == 3 || storeType == 2) {
            store = new Pkcs12Store2();
        } else if (storeType >= 6) {
            store = new CertificateStore2();
        } else {
            throw new ProtocolException(271, "Store type not supported.");
        }
        // Loading may fail here; the store is returned only after a successful load, so callers
        // never see a half-opened store.
        store.load(storeType, storeContents, storePassword);
        logInfo("Successfully opened certificate store");
        return store;
    }

    //////////////////////////////////////////////////////////////////////
    // Public methods.
    //////////////////////////////////////////////////////////////////////

    /**
     * Runs an action: 0 interrupts, 2 lists the certificates of the store,
     * 3 collects the chain of the current certificate, 1 and 4 are not available.
     *
     * @param    action      int The action to run.
     */
    public void performAction (  int action ){
        if (action == 0) {
            interrupt();
            return;
        }
        // Checking for idleness and claiming the action happen under one lock, so two callers
        // cannot both pass checkIdle and run actions at the same time.
        synchronized (syncObject) {
            checkIdle();
            pendingAction = action;
        }
        // The certificate is read once before the action and written back in the finally block, so
        // a setCertificate call made while the action runs is overwritten when it ends.
        CertHandle localCertificate = this.currentCertificate;
        try {
            switch (action) {
                case 1:
                case 4:
                    throw new ProtocolException(702,
                                                 "Functionality not available");

                case 2:
                    KeyStoreAccess store = openCertificateStore();
                    try {
                        store.enumerate(this);
                    } catch ( Exception x ) {
                        String s = "Cannot get certificate list: " +
                                ProtocolException.describe(x);
                        throw new ProtocolException(
                            274, s );
                    }
                    break;

                case 3:
                    if (localCertificate == null) {
                        throw new ProtocolException(274,
                                                     "Cannot get certificate chain: " +
                                                     "a certificate has not be selected.");
                    }
                    Certificate[] chain;
                    try {
                        chain = localCertificate.getChain();
                    } catch ( Exception x ) {
                        String s = "Cannot get certificate chain: " +  ProtocolException.describe(x);
                        throw new ProtocolException(
                            274, s );
                    }
                    // Entries that are not X509 certificates are skipped silently, and each
                    // reported entry gets an error status and depth of 0.
                    for (int ii = 0; ii < chain.length; ii++) {
                        if (chain[ii] instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate)chain[ii];
                            String subject = cert.getSubjectDN().getName();
                            String issuer = cert.getIssuerDN().getName();
                            String serial = cert.getSerialNumber().toString(16);
                            byte[] certData;
                            certData = cert.getEncoded();
                            notifyCertChain(certData, subject, issuer,
                                            serial, 0, 0);
                        }
                    }
                    break;

            } //switch
        } catch ( Exception x ) {
            // Errors are stored rather than thrown here, so the finally block can reset state
            // first and throwPendingError can raise them afterwards.
            setError(x);
        } finally {
            // Clears the pending action before rethrowing any recorded error, so an action that
            // failed leaves the object idle for the next call.
            synchronized (syncObject) {
                currentCertificate = localCertificate;
                pendingAction = 0;
                throwPendingError();
            }
        }
    }

    ////

    /**
     * Gets the format in which a certificate is exported.
     *
     * @return   String The export format.
     */
    public String getExportFormat(  ){
        return exportFormat;
    }

    /**
     * Sets the format in which a certificate is exported.
     *
     * @param    format      String The export format.
     */
    public void setExportFormat( String format  ){
        exportFormat = format;
    }

    /**
     * Gets the ExportPrivateKey property.
     *
     * @return   boolean Whether an associated private key is exported.
     */
    public boolean getExportPrivateKey(  ){
        return exportPrivateKey;
    }

    /**
     * Sets the ExportPrivateKey property.
     *
     * @param    exportPrivateKey  boolean Whether an associated private key is exported.
     */
    public void setExportPrivateKey( boolean exportPrivateKey  ){
        this.exportPrivateKey = exportPrivateKey;
    }

    /**
     * Gets the ExportedCert property.
     *
     * @return   byte[] The data of the last exported or saved certificate.
     */
    public byte[] getExportedData(  ){
        return exportedData;
    }

    /**
     * Gets the CertificateOutputFormat property.
     *
     * @return   String The format used when saving the certificate; "OpenSSHPublicKey" is reported as "OpenSSH".
     */
    public String getCertificateOutputFormat(  ){
        if (certificateOutputFormat.equalsIgnoreCase("OpenSSHPublicKey")) {
            return "OpenSSH";
        } else {
            return certificateOutputFormat;
        }
    }

    /**
     * Gets the StoreContents property.
     *
     * @return   byte[] The contents of the certificate store.
     */
    public byte[] getStoreContents(  ){
        return storeContents;
    }

    /**
     * Gets the StorePassword property.
     *
     * @return   String The password used to open the certificate store.
     */
    public String getStorePassword(  ){
        return storePassword;
    }

    /**
     * Gets the StoreType property.
     *
     * @return   int The type of the certificate store.
     */
    public int getStoreType(  ){
        return storeType;
    }

    /**
     * Gets the Certificate property.
     *
     * @return   CertHandle The certificate to be operated upon.
     */
    public CertHandle getCertificate(  ){
        return currentCertificate;
    }

    /**
     * Gets the Extensions property.
     *
     * @return   Vector The extensions of the current certificate, or the last known list if there is none.
     */
    public Vector getExtensions(  ){
        // A current certificate always wins: its extensions replace the stored list, and that list
        // is kept and returned later if the certificate is cleared.
        if (currentCertificate != null) {

            extensions = currentCertificate.loadExtensions();

        }
        return extensions;
    }

    /**
     * Sets the Certificate property.
     *
     * @param    certificate CertHandle The certificate to be operated upon.
     */
    public void setCertificate( CertHandle certificate  ){
        currentCertificate = certificate;
    }

    /**
     * Sets the StoreContents property.
     *
     * @param    storeContents byte[] The contents of the certificate store.
     */
    public void setStoreContents( byte[] storeContents  ){
        // Throws a NullPointerException on a null array because its length is read before copying.
        this.setStoreContents(storeContents, 0, storeContents.length);
    }

    /**
     * Sets the StoreContents property from a part of an array.
     *
     * @param    storeContents byte[] The array holding the contents of the certificate store.
     * @param    storeContentsOffset        int The start position of the data in the storeContents array.
     * @param    storeContentsCount int The number of bytes to take from the storeContents array.
     */
    public void setStoreContents( byte[] storeContents,
                                  int storeContentsOffset,
                                  int storeContentsCount  ){
        // The store keeps its own copy of the given range, so later changes to the caller's array
        // do not reach the store.
        this.storeContents = StringUtil.copyRange(storeContents, storeContentsOffset, storeContentsCount);
    }

    /**
     * Sets the StorePassword property.
     *
     * @param    password    String The password used to open the certificate store.
     */
    public void setStorePassword( String password  ){
        this.storePassword = password;
    }

    /**
     * Sets the StoreType property.
     *
     * @param    storeType   int The type of the certificate store; 22 (SecurityKey) is not supported.
     */
    public void setStoreType( int storeType  ){
        // Rejected before assignment, so the previous store type stays in effect after the
        // exception.
        if (storeType == 22) {
            throw new ProtocolException(702, "The SecurityKey store type is not supported on this platform.");
        }
        this.storeType = storeType;
    }
    
    ////

    
    public void notifyCertList( byte[] caCert,
                                String subject, 
                                String issuer, 
                                String serial, 
                                boolean privateKeyExists ){

        // The listener is told first, so a listener that throws stops the line from being added to
        // the text result.
        if (listener!=null) {
            listener.fireCertList( caCert,  subject,  issuer,  serial, privateKeyExists   );
        }
        // listOutput must be set before an enumeration runs; listCertificates and
        // getCertificateChain create it, and a call reaching here without one throws a
        // NullPointerException.
        listOutput.append(subject + "\t" + issuer + "\t" + serial + "\t" + privateKeyExists + EnvironmentConstants.lineSeparator());
     
    }
    public void notifyCertChain( byte[] caCert, String subject, String issuer,
                                 String serial, int errStatus, int depth ){
               
        // Unlike notifyCertList, this appends under the lock, which performAction does not hold
        // while it walks the chain.
        synchronized (syncObject) {
            if (listener!=null) { 
                listener.fireCertChain( caCert,  subject,  issuer,
                            serial,  errStatus,  depth );
            }
            // Error status and depth are written in hexadecimal, so a depth of 10 shows as "a".
            listOutput.append( subject + "\t" + issuer + "\t" + serial + "\t" +
                    Integer.toHexString( errStatus ) + "\t" +
                    Integer.toHexString( depth ) +EnvironmentConstants.lineSeparator());
        }
    }
   
    
    public void notifyLog( int logLevel, String msg, String logType ){
      if ( listener!=null )   {
          listener.fireLog(  logLevel,   msg,   logType );
      }
      
    }
    
    public void logCertificateContent( byte[] content, String prefix ){
        // Certificate content is only logged at log level 3 or higher; below that even the file
        // lookup is skipped.
        if ( logLevel < 3 ) {
            return;
        }

        // the content may name a file holding the data
        if (new File(StringUtil.bytesToString(content)).exists()) {
            byte[] contentFromFile = null;
            contentFromFile = KeyStoreUtil.readFile(StringUtil.bytesToString(content));
            content = contentFromFile;
        }
        // Binary data is encoded as text first so the log message stays printable.
        if (StringUtil.isBinary(content)) {
            content = StringUtil.encode(1, content);
        }

        log(3, prefix + ": \n" + StringUtil.bytesToString(content),
                "Certificate Store");
    }
   
    public void logInfo( String msg ){
        log( 1, msg, "Info" );
    }
   
    public void log( int logLevel, String msg, String logType ){
        // Messages more detailed than the configured level are dropped; with the default level of
        // 1 only level 1 messages pass.
        if (logLevel > this.logLevel) 
            return;
        
        // One trailing CRLF is trimmed so listeners do not receive an empty line at the end.
        if (msg.endsWith("\r\n")){
                msg = msg.substring(0, msg.length() - 2);
        }        

        // Both branches yield the same parameter value, so the level passed on is always the
        // message's own level.
        notifyLog((logLevel < logLevel) ? logLevel : logLevel, msg, logType);
    }

    /**
     * Gets the validity time of a created certificate.
     *
     * @return   int The number of days for which the generated certificate is valid.
     */
    public int getValidityDays(  ){
        return validityDays;

        
    }
    
    /**
     * Sets the validity time of a created certificate.
     *
     * @param    days        int number of days for which the generated certificate is valid.
     */
    public void setValidityDays( int days  ){
        this.validityDays = days;
        
    }
    
    ////
    
    /**
     * Gets the SignatureAlgorithm property.
     *
     * @return   String The signature algorithm used when creating or signing certificates.
     */
    public String getSignatureAlgorithm(  ){
        return signatureAlgorithm;

        
    }
    
    /**
     * Sets the SignatureAlgorithm property; null is stored as an empty string.
     *
     * @param    algorithm   String The signature algorithm used when creating or signing certificates.
     */
    public void setSignatureAlgorithm( String algorithm  ){
        this.signatureAlgorithm = algorithm == null ? "" : algorithm;
    }

    /**
     * Gets the PublicKeyAlgorithm property.
     *
     * @return   String The algorithm of created keys.
     */
    public String getPublicKeyAlgorithm(  ){
        return publicKeyAlgorithm;

        
    }
    
    
    /**
     * Sets the PublicKeyAlgorithm property; null is stored as an empty string.
     *
     * @param    algorithm   String The algorithm of created keys.
     */
    public void setPublicKeyAlgorithm( String algorithm  ){
        this.publicKeyAlgorithm = algorithm == null ? "" : algorithm;
    }

    /**
     * Gets the KeyLength property.
     *
     * @return   int The length of created keys in bits.
     */
    public int getKeyLength(  ){
        return keyLength;

        
    }
    
    /**
     * Sets the KeyLength property.
     *
     * @param    length      int The length of created keys in bits.
     */
    public void setKeyLength( int length  ){
        this.keyLength = length;
    }

    ////
    
    public String listCertificateStores(  ){
        throw new ProtocolException(702, "ListCertificateStores is not available in Java.");

    }
    
    /**
     * Not available in Java; always throws.
     *
     * @return   String Never returns.
     */
    public String listMachineStores(  ){
        throw new ProtocolException(702, "ListMachineStores is not available in Java.");

    }

    /**
     * Fetches a list of the certificates in the current certificate store.
     *
     * @return   String One line per certificate with subject, issuer, serial number and whether a private key exists, separated by tabs.
     */
    public String listCertificates(  ){
        // A fresh buffer per call means each result holds only the lines produced by this call,
        // not by an earlier listing.
        listOutput = new StringBuffer();
        this.performAction(2);
        return listOutput.toString();
    }
    
  /**
 * Fetches the chain of the current certificate.
 *
 * @return   String One line per chain certificate with subject, issuer, serial number, error status and depth, separated by tabs.
 */
  public String getCertificateChain(  ){  
           // Same as listCertificates: the buffer must exist before performAction(3) calls
           // notifyCertChain.
           listOutput = new StringBuffer();
        performAction(3);

      return listOutput.toString();  
  }

    /**
     * Clears the pending action.
     *
     */
    public void reset(  ){
        // Clears the flag without taking the lock, unlike the other writers of pendingAction.
        pendingAction = 0;
    }
    
    /**
     * Generates a Certificate Signing Request in PEM format.
     *
     * @param    subjectDN   String The subject of the request.
     * @param    keyName     String The name of a key created by createKey to use for the request.
     * @return   String The CSR request (in PEM format) to be signed.
     */
    public String createCSR( String subjectDN, String keyName  ){
 
        // Extension requests from the extension list, subject alternative names, key usage and
        // extended key usage are gathered into one extensions attribute; none of them present
        // means the request has no attributes.
        Vector attributes = new Vector();

        DerEncoder userExtensions = null;
        for (int i = 0; i < extensions.size(); i++) {
            NamedBytes extension = (NamedBytes)extensions.get(i);
            DerEncoder ext = new DerEncoder();
            ext.setSequenceTag();
            ext.writeOid(extension.getName());
            ext.writeOctetString(extension.getData());
            // The outer sequence is created lazily so that a request with no extensions carries no
            // empty extensions attribute.
            if (userExtensions==null) {
                userExtensions = new DerEncoder();
                userExtensions.setSequenceTag();
            }
            userExtensions.writeChild(ext);
        }
        if (!StringUtil.isNullOrEmpty(requestSubjectAltNames)) {
            ExtensionsType san = KeyStoreUtil.parseSubjectAltNames(requestSubjectAltNames);
            DerEncoder ext = new DerEncoder();
            ext.setSequenceTag();
            ext.writeOid("2.5.29.17");
            ext.writeOctetString(san.toBytes());
            if (userExtensions==null) {
                userExtensions = new DerEncoder();
                userExtensions.setSequenceTag();
            }
            userExtensions.writeChild(ext);
        }
        // Only positive flags add a key usage extension; zero or negative values add nothing.
        if (requestUsageFlags > 0) {
            OctetStringValue bsr = new OctetStringValue();
            // The flags are written as two bytes, so only the low 16 bits reach the bit string.
            bsr.contents = StringUtil.intToBytes(requestUsageFlags, 2);
            DerEncoder ext = new DerEncoder();
            ext.setSequenceTag();
            ext.writeOid("2.5.29.15");
            ext.writeOctetString(bsr.toBytes());
            if (userExtensions==null) {
                userExtensions = new DerEncoder();
                userExtensions.setSequenceTag();
            }
            userExtensions.writeChild(ext);
        }
        if (!StringUtil.isNullOrEmpty(requestExtendedKeyUsage)) {
            DerEncoder ext = new DerEncoder();
            ext.setSequenceTag();
            ext.writeOid("2.5.29.37");
            ext.writeOctetString(KeyStoreUtil.encodeExtendedKeyUsage(requestExtendedKeyUsage));
            if (userExtensions==null) {
                userExtensions = new DerEncoder();
                userExtensions.setSequenceTag();
            }
            userExtensions.writeChild(ext);
        }
        if (userExtensions!=null) {
            TransportSession attr = new TransportSession();
            SequenceStructure value = new SequenceStructure();
            value.encodedBytes = userExtensions.toBytes();
            // 1.2.840.113549.1.9.14 is the PKCS#9 extensionRequest attribute that carries
            // extensions in a certification request.
            attr.purposeId.oid = "1.2.840.113549.1.9.14";
            attr.attributeSet.addItem(value);
            attributes.add(attr);
        }
        
        // Key choice runs in this order: the CSRKey setting, then the key named by keyName, then
        // the last created key, and only when none of these exists is a new key generated.
        KeyContainer csrKey = keyManager.findKeyEntry("CSRKey");
        if (csrKey!=null) {
            logInfo("Using private key specified by the CSRKey setting.");
        }
        if (csrKey==null && !StringUtil.isNullOrEmpty(keyName)) {
            // A keyName that matches no entry leaves csrKey null, so the next steps fall back to
            // the created key or a new one even though the log names keyName.
            csrKey = keyManager.findKeyEntry(keyName);
            logInfo("Using key created by CreateKey with key name: " + keyName + ".");
        }
        if (csrKey==null && keyManager.getKeyHolder()!=null) {
            csrKey = keyManager.getKeyHolder();
            logInfo("Using key created by CreateKey with key name: " + csrKey.getKeyName() + ".");
        }
        // A new key is generated only when there is no created key; it is used for this request
        // alone and is not added to the key manager.
        if (csrKey==null && keyManager.getKeyHolder()==null) {
            try {
                csrKey = KeyStoreUtil.generateKey(publicKeyAlgorithm, keyLength);
            } catch (Exception ex) {
                throw new ProtocolException(202, "Generate key fails. "
                                             + ProtocolException.describe(ex));
            }
            logInfo("Using key created by CreateKey with public key algorithm : "
                    + publicKeyAlgorithm + " and key length: " + keyLength);
        }
        try {
            // The DER request is wrapped as PEM with the "CERTIFICATE REQUEST" label and returned
            // as text.
            return StringUtil.bytesToString(StringUtil.toPem(
                KeyStoreUtil.createCertificateRequest(csrKey, subjectDN, signatureAlgorithm, 
                               attributes),
                "CERTIFICATE REQUEST"));
        } catch (Exception ex) {
            throw new ProtocolException(202, 
                                         ProtocolException.describe(ex)); 
        }
    }

    
    /**
     * Signs a certificate signing request with the current certificate.
     *
     * @param    certToSign  byte[] The certificate signing request to sign.   
     * @param    hashAlg     int The hashing algorithm to use in signing.
     * @return   String The signed certificate.
     */
    public String signCSR( byte[] certToSign, int hashAlg  ){
        try {
            // The current certificate acts as the issuer and may be null here; the validity offset
            // and days come from the config settings.
            return KeyStoreUtil.signCertificateRequest(certToSign, hashAlg, validityOffset, 
                    validityDays, currentCertificate, signatureAlgorithm);
        } catch (Exception ex) {
            throw new ProtocolException(202, "Sign CSR fialed. " 
                                         + ProtocolException.describe(ex));
        }
    }
    
    /**
     * Loads a certificate into the Certificate property.
     *
     * @param    file        String The certificate to load.   
     * @return   String A second value produced while loading.
     */
    public String loadCertificate( String file  ){
        // A one-element array serves as an out parameter so the load can give back a second string
        // alongside the certificate.
        String[] retRes = new String[1];
        currentCertificate = KeyStoreUtil.loadCertificate(file, retRes);
        return retRes[0];
    }

    /**
     * Sets the Certificate property from a signing request signed by a certificate authority (CA).
     *
     * @param    certToImport byte[] The signed certificate, raw or in PKCS7 or X509 PEM form.   
     * @param    keyName     String Optional: the name of a created key whose public key must match the certificate.
     */
    public void importSignedCSR( byte[] certToImport, String keyName  ){
        // A PKCS7 PEM bundle is unwrapped first and its last certificate is taken, which then
        // replaces the input for the steps below.
        if (ByteBuilder.indexOf(certToImport, StringUtil.toBytes("-----BEGIN PKCS7-----")) >= 0) {
            logInfo("Decoding signed CSR from PKCS#7 format.");
            byte[] b = StringUtil.fromPem(certToImport, "PKCS7");
            Pkcs7Container container = new Pkcs7Container();
            container.loadPkcs7(b);
            // lastElement throws if the PKCS7 bundle holds no certificates.
            TrustedCertEntry cert = (TrustedCertEntry) container.certificates.lastElement();
            certToImport = cert.getEncoded();
        }
        // Plain X509 PEM is decoded to DER here; input with neither marker is used as it is.
        if (ByteBuilder.indexOf(certToImport, StringUtil.toBytes("-----BEGIN CERTIFICATE-----")) >= 0) {
            logInfo("Decoding signed CSR from X509 format.");
            certToImport = StringUtil.fromPem(certToImport, "CERTIFICATE");
        }
        // The public key is checked only when keyName names an existing key; an unknown name is
        // logged and the certificate is still accepted.
        if (!StringUtil.isNullOrEmpty(keyName)) {
            KeyContainer key = keyManager.findKeyEntry(keyName);
            if (key!=null) {
                TrustedCertEntry newCert = new TrustedCertEntry();
                newCert.load(certToImport);
                // Both keys are compared as strings, so any difference in the subject public key
                // info fails the import.
                if (!KeyStoreUtil.publicKeyInfoToString(newCert.certificate.tbsCertificate.subjectPublicKeyInfo).equals(KeyStoreUtil.publicKeyToString(key))) {
                    throw new ProtocolException(282,
                                                 "The public key doesn't match!");
                }
            } else {
                logInfo("Key (name= \"" + keyName + "\") doesn't exist."); 
            }
        }
        // The imported certificate is held by itself with store type 7 and subject "*", without a
        // private key being attached here.
        currentCertificate = new CertHandle(7, certToImport, "", "*");
        logInfo("Successfully set Certificate property to signed CSR.");
    }

    /**
     * Creates a new key, replacing any previously created keys.
     *
     * @param    requestID   String The key name for the requested key.
     */
    public void createKey( String requestID  ){
        // Existing keys, including one set by the CSRKey setting, are removed before generating,
        // and they stay removed even if generation fails.
        keyManager.clear();
        try {
            KeyContainer key =KeyStoreUtil.generateKey(publicKeyAlgorithm, keyLength);
            key.setKeyName(requestID);
            keyManager.addKeyEntry(key);
        } catch (Exception ex) {
            throw new ProtocolException(202, 
                    "Create key fails. " + ProtocolException.describe(ex));
        }
    }

    /**
     * Not available in Java; always throws.
     *
     * @param    keyName     String The key name for the key suggested for deletion.
     */
    public void deleteKey( String keyName  ){
        throw new ProtocolException(
            702, "DeleteKey is not available in Java.");
    }

    /**
     * Not available in Java; always throws.
     *
     * @return   String Never returns.
     */
    public String listKeys(  ){
        throw new ProtocolException(
            702, "ListKeys is not available in Java.");
    }

    /**
     * Creates a certificate in the current store and sets the Certificate property to it.
     *
     * @param    subjectDN   String The subject of the certificate.  
     * @param    serialNumber        int The serial number of the certificate.
     */
    public void createCertificate( String subjectDN, int serialNumber  ){

        // With the platform security API, creating certificates is refused before any store is
        // opened.
        if (usePlatformSecurityApi) {
            throw new ProtocolException(702,
                                         "CreateCertificate is not available in Java.");
        }
        KeyStoreAccess store = openCertificateStore();
        try {
            logInfo("Creating certificate:" +
                "\n\tSubject: " + subjectDN + "" + "\n\tSerial Number: " +
                serialNumber + "" + "\n\tValidity Offset: " +
                validityOffset + "" + "\n\tValidity Time: " +
                validityDays + "" + "\n\tIssuer: " + null +
                "\n\tKey Length: " + keyLength + "" +
                "\n\tSignature Algorithm: " + signatureAlgorithm + "" +
                "\n\tPublic Key Algorithm: " + publicKeyAlgorithm); //"null" issuer
            // The current certificate, if any, is passed as the signing entry; with none the call
            // gets null.
            store.createEntry(subjectDN, serialNumber, validityOffset, 
                    validityDays, null, (currentCertificate == null ? null : 
                    currentCertificate.getCertData()), getExtensions(),
                    "", keyLength, signatureAlgorithm, publicKeyAlgorithm);
        } finally {
            // The store is closed even when creation throws, and the success steps below are then
            // skipped.
            store.close();
        }
        logInfo("Successfully created certificate, setting the Certificate property." );
        logCertificateContent(storeContents, "Created certificate content");
        // The new Certificate property points at the store by subject, so it sees the store as it
        // stands after creation.
        currentCertificate = new CertHandle(storeType, storeContents, 
                                            storePassword, subjectDN);
    }
   
    /**
     * Not available in Java; always throws.
     *
     * @param    subjectDN   String
     * @param    serialNumber        int 
     */
    public void issueCertificate( String subjectDN, int serialNumber  ){
        throw new ProtocolException(702,
                               "IssueCertificate is not available in Java.");
    }
 
    /**
     * Deletes the current certificate and clears the Certificate property.
     *
     */
    public void deleteCertificate(  ){
        // Both the store and the certificate are checked before anything is deleted, so a failed
        // check leaves the Certificate property unchanged.
        if (storeContents == null) {
            throw new ProtocolException(271, 
                    "A certificate store must be selected prior to this operation.");
        }
        CertHandle certificate = currentCertificate;
        if (certificate == null) {
            throw new ProtocolException(272,
                        "A certificate must be specified prior to this operation.");
        }
        certificate.removeFromStore();
        // Cleared only after delete returns; if delete throws, the property still holds the
        // certificate.
        currentCertificate = null;
    }
  
    /**
     * Sets the Certificate property from a string.
     *
     * @param    certificate String The certificate to import into the Certificate property.
     */
    public void importCertificate( String certificate  ){
        this.currentCertificate = new CertHandle(certificate);
    }
       
    ////
  
    /**
     * Saves the certificate from Certificate in the CertificateOutputFormat, to ExportedCert and, if a path is given, to a file.
     *
     * @param    filePath    String The filename of the certificate file 
     */
    public void saveCertificate( String filePath  ){
        if (currentCertificate == null) {
            throw new ProtocolException(272,
                "A certificate must be specified prior to this operation.");
        }
        // The getter maps "OpenSSHPublicKey" to "OpenSSH", so the exporter never receives the long
        // name.
        String format = getCertificateOutputFormat();
        Hashtable moreProps = new Hashtable();
        if (format.equalsIgnoreCase("JWK")) {
            // pass the certificate's attributes along
            NetworkUtils.mapPut(moreProps, "CertAttrs", currentCertificate.getStoreAttributes());
        }
        if (comment.length() > 0) {
            NetworkUtils.mapPut(moreProps, "Comment", comment);
        }
        try {
            // P7B is built from the certificate itself; every other format goes through the
            // generic exporter without a private key.
            if (format.equalsIgnoreCase("P7B")) {
                exportedData = currentCertificate.getPkcs7();
            } else {
                exportedData = KeyStoreUtil.exportCertificate(
                    currentCertificate.exportCertificate(), format, false, "", moreProps);
            } 
        } catch ( ProtocolException ex ) {
            // Error 292 means the exporter does not know the format; it is reported again using
            // the raw setting so the message shows the name the user set.
            if (ex.getErrorCode() == 292) {
                String s = "CertificateOutputFormat \"" +
                        certificateOutputFormat +
                        "\" not supported.";
                throw new ProtocolException(202, s);
            } else {
                throw ex;
            }
        }
        // exportedData is already updated when no path is given, so callers can read it without
        // writing a file.
        if (StringUtil.isNullOrEmpty(filePath))
            return;

        OutputStream out = null;
        try {
            // The file is overwritten, and a write failure leaves exportedData holding the new
            // data.
            out = new FileOutputStream(filePath);
            out.write(exportedData, 0, exportedData.length);   
        } catch (IOException x) {
            String s = "Cannot write to file: " + ProtocolException.describe(x);
            throw new ProtocolException(304, s); 
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Exports the current certificate to the ExportedCert config setting and, if a path is given, to a file.
     *
     * @param    fileName    String The file to write the exported data to; nothing is written if empty
     * @param    password    String The Password if a PFX is exported with private key
     */
    public void exportCertificate( String fileName, String password  ){
        CertHandle certificate = currentCertificate;
        if (certificate == null) {
            throw new ProtocolException(272, 
                        "A certificate must be specified prior to this operation.");
        }
        String format = exportFormat;
        boolean includePrivate = exportPrivateKey;

        CertificateSelector keyFactory = certificate.exportCertificate();
        logInfo("Exporting certificate: " +
                "\n\tExport Format: " + format +
                "\n\tExport Private Key: " + includePrivate +
                "\n\tPFXFile: " + fileName +
                "\n\tPassword: " + (password == null || password.length() == 0 ? "" : "********") +
                "\n\tCurrent Certificate Type: " +
                KeyStoreUtil.storeTypeName(keyFactory.getErrorCode()));
        // The PKCS12 path is taken only if a private key exists, private export is on and the
        // format is PFX or PKCS12; anything else goes to the generic exporter.
        if ((keyFactory.hasPrivateKey()) && 
               (includePrivate) && (
                  (format.equalsIgnoreCase("PFX")) || 
                  (format.equalsIgnoreCase("PKCS12")))) {
                        exportedData = exportPkcs12(password);
        } else {
            Hashtable moreProps = new Hashtable();
            if (format.equalsIgnoreCase("JWK")) {
                if (exportX5C) {
                    try {
                        // A chain failure is logged and does not stop the export; the JWK is then
                        // written without x5c.
                        Certificate[] chain = currentCertificate.getChain();
                        if (chain != null && chain.length > 0) {
                            String chainStr = "[";
                            // Builds a JSON array of base64 DER strings, for example ["MIIB...",
                            // "MIIC..."] for a chain of two.
                            for (int j = 0; j < chain.length; j++) {
                                if (j > 0) {
                                    chainStr += ", ";
                                }
                                chainStr += "\"" + StringUtil.toBase64(chain[j].getEncoded()) + "\"";
                            }
                            chainStr += "]";
                            // The x5c value is stored in the certificate's own attributes, so it
                            // stays there for later exports.
                            NetworkUtils.mapPut(currentCertificate.getStoreAttributes(), 
                                "JWK_6_x5c", chainStr);
                        }
                    } catch ( Exception x ) {
                        logInfo("Cannot get certificate chain: "
                                + ProtocolException.describe(x));
                    }
                }
                Awaitable keys = NetworkUtils.enumerateKeys(
                        currentCertificate.getStoreAttributes());
                String certAttributes = "";
                while (keys.isReady()) {
                    Object current = keys.getResult();
                    // The first six characters of each attribute key are dropped for the log, so
                    // "JWK_2_alg" is logged as "alg".
                    certAttributes += "\n\t" + ((String)current).substring(6)
                            + ": " + NetworkUtils.mapGet(currentCertificate.getStoreAttributes(), 
                            current);
                }
                if (certAttributes.length() > 0) {
                    logInfo(certAttributes);
                }
                // pass the certificate's attributes along
                NetworkUtils.mapPut(moreProps, "CertAttrs", 
                                    currentCertificate.getStoreAttributes());
            }
            if (comment.length() > 0) {
                logInfo("\n\tComment: " + comment);
                NetworkUtils.mapPut(moreProps, "Comment", comment);
            }
            // A PFX without private key export still gets the certificate alias to use as its
            // subject.
            if (format.equalsIgnoreCase("PFX") || 
                format.equalsIgnoreCase("PKCS12")) {
                NetworkUtils.mapPut(moreProps, "FakeCertSubject", 
                                    currentCertificate.getAlias());
            }
            exportedData = KeyStoreUtil.exportCertificate(keyFactory, format, 
                                includePrivate, password, moreProps);
        }
        logInfo("Successfully exported certificate.");
        logCertificateContent(exportedData, "Exported certificate content");

        // Only P7B, PFX and PKCS12 output is changed; text formats are left as they are.
        if (encodeExported ) {
            if (format.equalsIgnoreCase("P7B") || 
                    format.equalsIgnoreCase("PKCS12") || 
                    format.equalsIgnoreCase("PFX")) {
                logInfo("Encode the exported certificate data in Base64 format.");
            }
            if (format.equalsIgnoreCase("P7B")) {
               // P7B output becomes PEM with the "PKCS7" label, while PFX and PKCS12 output
               // becomes bare base64.
               exportedData = StringUtil.toPem(exportedData, "PKCS7");  
            } else if (format.equalsIgnoreCase("PFX") || 
                format.equalsIgnoreCase("PKCS12")) {
               exportedData = StringUtil.base64Encode(exportedData);
            }
        }
        if (StringUtil.isNullOrEmpty(fileName)) { 
            return; 
        }

        OutputStream out = null;
        try {
            logInfo("Writing exported certificate data to file: " + 
                fileName + ".");
            // Opening with append false replaces any existing file.
            out = new FileOutputStream(fileName, false);
            out.write(exportedData); 
            out.flush();
        } catch ( Exception ex ) {
            String s = "Cannot export certificate: " +
                                ProtocolException.describe(ex);
            throw new ProtocolException(288, s); 
        } finally {
            if (out!=null) {
                try { 
                    out.close(); 
                } catch(IOException ignored) {}
            }            
        }
    }

    /**
     * Adds a certificate and its private key to the current certificate store.
     *
     * @param    fileName    String The certificate source passed to the certificate handle.
     * @param    password    String The password; replaced by the key password when one is set.   
     * @param    subject     String The subject passed to the certificate handle.   
     */
    public void addCertificate( String fileName, String password, String subject  ){
        CertHandle intermediate = new CertHandle(2, fileName, password, subject);   
        String pass;
        // A set key password takes priority over the password passed in; null falls back to an
        // empty string.
        if (keyPassword!=null&&keyPassword.length()>0) {
            pass = keyPassword;
        } else if (password!=null) {
            pass = password;
        } else {
            pass = "";
        }
        String alias = intermediate.getAlias();
        X509Certificate mainCertificate = intermediate.getX509Certificate();
        PrivateKey privateKey = intermediate.getPrivateKey();
        Certificate[] chains = intermediate.getChain();
 
        KeyStoreAccess store = openCertificateStore();
        // The store is closed even when adding the entry throws.
        try {
            store.setKeyEntry(alias, mainCertificate, privateKey, pass, chains);      
        } finally {
            store.close();
        }
    }
     
    ////
    
    private byte[] exportPkcs12(String password){
                
        byte[] p12Data = EMPTY_BYTES;
        OutputStream bos = null; 
        char[] keyPass;
        // The key password falls back to the file password, and both empty means the private key
        // entry is stored with a null password.
        if (keyPassword!=null&&keyPassword.length()>0) {
            keyPass = keyPassword.toCharArray();
        } else if (password!=null&&password.length()>0) {
            keyPass = password.toCharArray();
        } else {
            keyPass = null;                           
        }
        // An empty file password is passed as null rather than an empty array.
        char[] filePass = (password!=null&&password.length()>0) ? password.toCharArray() : null;
        try {
            KeyStore ks = null;                          
            ks = KeyStoreUtil.createKeyStore(2, keyAlias);
            // Loading with null input starts an empty keystore, so the result holds only the
            // current certificate.
            ks.load(null, null);
            ks.setKeyEntry(currentCertificate.getAlias(),
                           currentCertificate.getPrivateKey(),
                           keyPass,
                           currentCertificate.getChain());
            bos = new ByteArrayOutputStream();
            ks.store(bos, filePass);
            p12Data = ((ByteArrayOutputStream)bos).toByteArray(); 
            return p12Data;
        } catch ( Exception e ) {
            String s = "Cannot export certificate: " +
                                ProtocolException.describe(e);
            throw new ProtocolException(288, s);
        } finally {
            if (bos!=null) {
                try { bos.close(); } 
                catch(IOException ignored) {}
            }
        }
    }
    
    /////////////////////////////////////////////////////////////////////
    // ProviderSettings methods.
    /////////////////////////////////////////////////////////////////////
    
    /**
     * Reads or sets a configuration setting.
     *
     * @param    entry       ConfigEntry The config entry to process.
     * @return   String Any return value required by the configuration setting.
 * @throws ProtocolException
     */
    @Override
    protected String processConfigProperty( ConfigEntry entry ) throws ProtocolException{

        if (entry.matchesName("CertFriendlyName")) {
            // Only readable, and with no current certificate the method falls through to return an
            // empty string.
            if (entry.isNameOnly() && currentCertificate != null)	{
                return currentCertificate.getFriendlyName();
            }
        } else if (entry.matchesName("CertValidityTime")) {
            if (entry.isNameOnly())        
                return "" + getValidityDays();
            setValidityDays(entry.getInteger());
        } else if (entry.matchesName("CertValidityOffset")) {
            if (entry.isNameOnly())
                return "" + validityOffset;
            validityOffset = entry.getInteger();
        } else if (entry.matchesName("CertKeyLength")) {
            if (entry.isNameOnly())
                return "" + getKeyLength();
            setKeyLength(entry.getInteger());
        } else if (entry.matchesName("CertSignatureAlgorithm")) {
            if (entry.isNameOnly())
                return getSignatureAlgorithm();
            setSignatureAlgorithm(entry.getValue());
        } else if (entry.matchesName("CertPublicKeyAlgorithm")) {
            if (entry.isNameOnly())
                return getPublicKeyAlgorithm();
            setPublicKeyAlgorithm(entry.getValue());
        } else if (entry.matchesName("KeyFormat")) {
            if (entry.isNameOnly())
                return "" + KeyStoreUtil.keyFormat;
            // keyFormat is a static field, so setting it affects every instance in the process.
            KeyStoreUtil.keyFormat = entry.getInteger();
        } else if (entry.matchesName("CertUsageFlags")) {
            if (entry.isNameOnly())
                return "" + (currentCertificate == null 
                             ? "0" : currentCertificate.getKeyUsageBits());
            // Usage changes need a writable certificate; the previous write mode comes back
            // afterwards even if the change throws.
            if (currentCertificate != null) {
                boolean writeMode = currentCertificate.isNew();
                try {
                    currentCertificate.setNew(true);
                    currentCertificate.setKeyUsageBits(entry.getInteger());
                } finally {
                    currentCertificate.setNew(writeMode);
                }
            }
        } else if (entry.matchesName("CertUsage")) {
            if (entry.isNameOnly()) {
                return currentCertificate == null ? "" :
                        currentCertificate.getKeyUsage();
            }
            if (currentCertificate != null) {
                boolean writeMode = currentCertificate.isNew();
                try {
                    currentCertificate.setNew(true);
                    currentCertificate.setKeyUsage(entry.getValue());
                } finally {
                    currentCertificate.setNew(writeMode);
                }
            }
        } else if (entry.matchesName("SubjectAltNames")) {
            if (entry.isNameOnly()) {
               return currentCertificate == null ? "" : 
                       currentCertificate.getSubjectAltNames();
            }
            if (currentCertificate != null) {
                boolean writeMode = currentCertificate.isNew();
                try {
                    currentCertificate.setNew(true);
                    currentCertificate.setSubjectAltName(entry.getValue());
                } finally {
                    currentCertificate.setNew(writeMode);
                }
            }
        } else if (entry.matchesName("SubjectKeyIdentifier") && entry.isNameOnly()) {
            return currentCertificate == null ? "" : StringUtil.bytesToHex(currentCertificate.getSubjectKeyId());
        } else if (entry.matchesName("CertIsGenerated") && entry.isNameOnly()) {
            return "" + (currentCertificate != null && currentCertificate.isSelfSigned()); 
        } else if (entry.matchesName("CertificateOutputFormat")) {
            if (entry.isNameOnly())
                return certificateOutputFormat;
            certificateOutputFormat = entry.getRawValue();
        } else if (entry.matchesName("ExportFormat")) {
            if (entry.isNameOnly())
                return exportFormat;
            exportFormat = entry.getRawValue();
            // Setting an export format turns private key export back on every time.
            exportPrivateKey = true;
        } else if (entry.matchesName("CertComment")) {
            if (entry.isNameOnly())
                return comment;
            comment = entry.getValue();
        } else if (entry.matchesName("ExportedCert") && entry.isNameOnly()) {
            // Binary data is returned in text encoding 8 so it can be handed back as a string;
            // SavedCert returns the same bytes.
            String s = StringUtil.bytesToString(
                StringUtil.isBinary(exportedData) ? 
                StringUtil.encode(8, exportedData) : exportedData);
            return s;
        } else if (entry.matchesName("SavedCert") && entry.isNameOnly()) {
            String s = StringUtil.bytesToString(
                StringUtil.isBinary(exportedData) ? 
                StringUtil.encode(8, exportedData) : exportedData);
            return s;
        } else if (entry.matchesName("JWKAlgorithm")) {
            if (entry.isNameOnly()) {
                return currentCertificate == null ? "" : 
                    (String)NetworkUtils.mapGet(currentCertificate.getStoreAttributes(), "JWK_2_alg");
            } else {
                // The JWK settings are stored on the certificate, so setting one without a
                // certificate fails instead of being kept for later.
                if (currentCertificate == null) {
                    throw new ProtocolException(202, 
                        "Cert must be set before attempting to set this configuration setting.");
                }
                NetworkUtils.mapPut(currentCertificate.getStoreAttributes(), "JWK_2_alg", 
                                    entry.getRawValue());
            }
        } else if (entry.matchesName("JWKKeyId")) {
            if (entry.isNameOnly()) {
                return currentCertificate == null ? "" : 
                    (String)NetworkUtils.mapGet(currentCertificate.getStoreAttributes(), "JWK_2_kid");
            } else {
                if (currentCertificate == null) {
                    throw new ProtocolException(202, 
                        "Cert must be set before attempting to set this configuration setting.");
                }
                NetworkUtils.mapPut(currentCertificate.getStoreAttributes(), "JWK_2_kid", 
                                    entry.getRawValue());                
            }
        } else if (entry.matchesName("JWKKeyOps")) {
            if (entry.isNameOnly()) {
                return currentCertificate == null ? "" : 
                    (String)NetworkUtils.mapGet(currentCertificate.getStoreAttributes(), "JWK_1_key_ops");
            } else {
                if (currentCertificate == null) {
                    throw new ProtocolException(202, 
                        "Cert must be set before attempting to set this configuration setting.");
                }
                NetworkUtils.mapPut(currentCertificate.getStoreAttributes(), "JWK_1_key_ops", 
                                    entry.getRawValue());                
            }
        } else if (entry.matchesName("JWKUse")) {
            if (entry.isNameOnly()) {
                return currentCertificate == null ? "" : 
                    (String)NetworkUtils.mapGet(currentCertificate.getStoreAttributes(), "JWK_2_use");
            } else {
                if (currentCertificate == null) {
                    throw new ProtocolException(202, 
                        "Cert must be set before attempting to set this configuration setting.");
                }
                NetworkUtils.mapPut(currentCertificate.getStoreAttributes(), "JWK_2_use", 
                                    entry.getRawValue());
            }
        } else if (entry.matchesName("JWKExportX5C")) {
            if (entry.isNameOnly()) {
                return "" + exportX5C; 
            }
            exportX5C = entry.getBoolean();
        } else if (entry.matchesName("ImportCertFormat") && entry.isNameOnly()) {
            return ""; 
        } else if (entry.matchesName("CSRKey")) {
            if (entry.isNameOnly()) {
                KeyContainer csrKey = keyManager.findKeyEntry("CSRKey");
                return csrKey==null ? "" : KeyStoreUtil.keyToString(csrKey);
            } else {
                KeyContainer csrKey = new KeyContainer();
                try {
                    KeyStoreUtil.parseKey(csrKey, entry.getRawValue());
                } catch ( Exception x ) {
                    throw new ProtocolException(202, "Invalid CSR Key." + 
                            ProtocolException.describe(x));
                }
                // The key is checked before it is stored, so an invalid key leaves the previous
                // CSRKey entry in place.
                if (!csrKey.hasPrivateKey()) {
                    throw new ProtocolException(202, "Invalid CSR Key. Private key is required.");
                }
                // Removing before adding keeps at most one CSRKey entry.
                keyManager.removeKeyEntry("CSRKey");
                csrKey.setKeyName("CSRKey");
                keyManager.addKeyEntry(csrKey);
            }
        } else if (entry.matchesName("CreatedKey") && entry.isNameOnly()) {
            if (!keyManager.isKeyEntry()) {
                return "";
            }
            return KeyStoreUtil.privateKeyToString(keyManager.getKeyHolder(), "") + "\r\n" + 
                    KeyStoreUtil.publicKeyToString(keyManager.getKeyHolder());
        } else if (entry.matchesName("RequestSubjectAltNames")) {
            if (entry.isNameOnly()) {
                return requestSubjectAltNames;
            }
            requestSubjectAltNames = entry.getRawValue();
        } else if (entry.matchesName("RequestUsageFlags")) {
            if (entry.isNameOnly()) {
                return "" + requestUsageFlags;
            }
            requestUsageFlags = entry.getInteger();
        } else if (entry.matchesName("RequestExtendedKeyUsage")) {
            if (entry.isNameOnly()) {
                return requestExtendedKeyUsage;
            }
            requestExtendedKeyUsage = entry.getRawValue();
        } else if (entry.matchesName("LogLevel")) {
            if (entry.isNameOnly()) {
                return "" + logLevel;
            }
            logLevel = entry.getInteger();
        } else if (entry.matchesName("EncodeExportedCert")) {
            if (entry.isNameOnly()) {
                return "" + this.encodeExported;
            }
            this.encodeExported = entry.getBoolean();
        } else if (entry.matchesName("X509Algorithm") && entry.isNameOnly()) {
            if (currentCertificate != null) {
                return currentCertificate.getKeyAlgorithm();
            }
        } else if (entry.matchesName("X509SignatureAlgorithm") && entry.isNameOnly()) {
            if (currentCertificate != null) {
               return currentCertificate.getSignatureAlgorithm();
            }
        } else
    
            return super.processConfigProperty(entry);
    
        // Settings that were handled but return no value, including writes, give an empty string.
        return "";
    }
}
