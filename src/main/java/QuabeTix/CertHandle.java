package QuabeTix;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
* A certificate held in a certificate store, with access to its properties, keys and chain.
*/
public class CertHandle extends BaseRecord2  {

    // Key usage bit masks.
    protected static final int keyUsageBits[] = {

        0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01,

    };

    // Key usage names for text values.
    protected static final String keyUsageNames[] = {

        "Digital Signatures",
        "Key Authentication",
        "Key Encryption",
        "Data Encryption",
        "Key Agreement",
        "Certificate Signing",
        "Key Signing",
        "Encryption Only",

    };

    private byte[] certBytes;

    private byte[] storeData;

    private String alias;

    private String password;

    private String storePassword;

    private String subject;

    private int keyType;

    private int storeType;

    private CredentialBundle certData;

    private Vector extensions;

    private KeyStoreAccess store;

    private CertificateSelector pkcs12Handle;

    private boolean isNew;

    private boolean isLoaded;

    private int dnFormat;

    private boolean useInternalApi;

    private boolean persistPfxKey;

    private boolean loadAnyPfxKey;

    private String thumbprint;

    private String configText;

    private boolean initMyCertStore;

    /**
    * Creates a new, empty certificate.
    */
    public CertHandle() {
        certBytes = EMPTY_BYTES;
        storeData = StringUtil.toBytes("MY");
        alias = "";
        password = "";
        storePassword = "";
        subject = "";
        keyType = -1;
        storeType = 0;
        certData = null;
        extensions = null;
        store = null;
        pkcs12Handle = null;
        isNew = false;
        isLoaded = false;
        dnFormat = 0;
        useInternalApi = !ProviderSettings.usePlatformSecurityApi;
        persistPfxKey = true;
        loadAnyPfxKey = false;
        thumbprint = "";
        configText = "";
        initMyCertStore = true;
        isNew = true;
        certData = new CredentialBundle();
    }

    public CertHandle(int i, byte[] data, String password, String subject, byte[] certData) {
        this(i, data, password, subject, certData, "");
    }

    /**
    * Loads a certificate from the given store after applying the configuration settings.
    * A store type of 99 is replaced by the type detected from the data.
    */
    public CertHandle(int i, byte[] data, String password, String subject, byte[] certData, String config) {
        this();
        this.isNew = false;
        if (i == 99) {
            try {
                CertificateSelector pkcs = new CertificateSelector();
                pkcs.setDataWithPassword(data, password);
                // The selector's error code is read as the detected store type.
                i = pkcs.getErrorCode();
                if (pkcs.getCertificate() != null) {
                    if (pkcs.getSelectedEntry().isUnsupportedKey() || pkcs.getSelectedEntry().isUnsupportedCertificate()) {
                        this.useInternalApi = true;
                    }
                }

            }
            catch (Exception e) {
            }

        }
        this.parseConfig(config, false);
        this.initialize(i, data, password, subject, certData);
    }

    public CertHandle(int i, byte[] data, String password, String subject) {
        this(i, data, password, subject, EMPTY_BYTES);
    }

    public CertHandle(int i, byte[] data, String password, String subject, String config) {
        this(i, data, password, subject, EMPTY_BYTES, config);
    }

    public CertHandle(int i, String data, String password, String subject) {
        this(i, StringUtil.toBytes(data), password, subject, EMPTY_BYTES);
    }

    public CertHandle(int i, String data, String password, String subject, String config) {
        this(i, StringUtil.toBytes(data), password, subject, EMPTY_BYTES, config);
    }

    public CertHandle(int i, String ipp, String store, byte[] certData) {
        this(i, StringUtil.toBytes(ipp), store, "", certData);
    }

    public CertHandle(int i, byte[] data, String store, byte[] certData) {
        this(i, data, store, "", certData);
    }

    /**
    * Loads a certificate from encoded bytes.
    */
    public CertHandle(byte[] data) {
        // Type 9 with subject "*" loads the certificate from the given bytes without a store
        // password.
        this(9, data, "", "*", EMPTY_BYTES);
    }

    /**
    * Loads a certificate from an encoded string.
    */
    public CertHandle(String data) {
        // Type 8 is the string form of the constructor that takes bytes.
        this(8, StringUtil.toBytes(data), "", "*", EMPTY_BYTES);
    }

    /**
     * Applies the newline-separated config settings, stripping a trailing carriage return from
     * each line, and rejects any name not listed with error 202. When initialize is true the
     * stored data is reloaded so the new settings take effect at once.
     */
    private void parseConfig(String config, boolean initialize) {
        this.configText = config;
        if (StringUtil.isNullOrEmpty(config)) {
            return;
        }
        // An empty or null config leaves every setting at its constructor default and only records
        // the text.
        String lines[] = StringUtil.split(config, "\n", true);
        for (int i = 0; 
        i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, (line.length() - 1));
            }
            ConfigEntry entry = new ConfigEntry(line);
            if (entry.matchesName("PersistPFXKey")) {
                this.persistPfxKey = entry.getBoolean();
            }
            else if (entry.matchesName("UseInternalSecurityAPI")) {
                this.useInternalApi = entry.getBoolean();
            }
            else if (entry.matchesName("DNFormat")) {
                this.dnFormat = entry.getInteger();
            }
            else if (entry.matchesName("InitMyCertStore")) {
                this.initMyCertStore = entry.getBoolean();
            }
            else if (entry.matchesName("Thumbprint")) {
                this.thumbprint = entry.getRawValue();
            }
            else if (entry.matchesName("LoadAnyPFXKey")) {
                this.loadAnyPfxKey = entry.getBoolean();
            }
            else {
                // An unknown name stops parsing at that line, so settings on earlier lines remain
                // applied and later ones are ignored.
                throw new ProtocolException(202, "Unknown config property name \"" + entry.getName() + "\".");
            }

        }

        if (initialize) {
            // Reprocess the data with any new configuration settings.
            this.initialize(this.storeType, this.storeData, this.storePassword, this.subject, this.certBytes);
        }

    }

    /**
     * Records the store parameters, opens the store and loads the certificate. The password is
     * kept as the store password and alias, and the subject is kept both as subject and as the
     * password field.
     */
    private void initialize(int i, byte[] data, String password, String subject, byte[] certData) {
        this.storeType = i;
        // The arrays are copied so later changes to the caller's arrays do not alter this record.
        this.storeData = StringUtil.copyBytes(data);
        this.storePassword = password;
        this.subject = subject;
        this.certBytes = StringUtil.copyBytes(certData);
        this.alias = password;
        selectStoreImpl();
        // A configured thumbprint takes precedence over the subject, so the certificate is found
        // by thumbprint even when a subject is given.
        if (this.thumbprint != null && this.thumbprint.length() > 0) {
            this.certData = store.findByThumbprint(this.thumbprint);
        } else {
            this.certData = store.getEntryByAlias(subject, certData);
        }
        // Store types 0, 1, 4 and 5 get no selector; every other type also parses the data into a
        // selector picked by subject, which exportCertificate then returns directly.
        if (this.initMyCertStore && i != 0 && i != 1 && i != 4 && i != 5) {
            this.pkcs12Handle = new CertificateSelector();
            this.pkcs12Handle.setDataWithPassword(data, password);

            this.pkcs12Handle.selectBySubject(subject);

            if (this.loadAnyPfxKey) {
                this.pkcs12Handle.loadFirstKey();

            }

        }

        this.password = subject;
        // From here on every store setter throws error 290.
        this.isLoaded = true;
    }

    /**
     * Picks the store implementation from the store type, then opens it. Types 11 and 12 always
     * use the PKCS7 store. Types 4 and 5, and any type when the internal API is off, use the
     * platform store. Otherwise types 6 and above use CertificateStore2, types 2 and 3 use
     * Pkcs12Store2, and the rest are rejected.
     */
    private void selectStoreImpl() {
        if (this.storeType == 11 || this.storeType == 12) {
            this.store = new PKCS7CertificateStore();
        }
        else {
            if (this.useInternalApi() && this.storeType != 5 && this.storeType != 4) {
                if (this.storeType >= 6) {
                    this.store = new CertificateStore2();
                    byte[] d = this.storeData;
                    // For types 7, 9, 10 and others outside this list, the store data doubles as
                    // the certificate bytes, so non-empty store data replaces certBytes.
                    if (d.length > 0 && (this.storeType != 6 && this.storeType != 8 && this.storeType != 13 && this.storeType != 14 && this.storeType != 16 && this.storeType != 18 && this.storeType != 20)) {
                        this.certBytes = StringUtil.copyBytes(d);
                    }
                }
                else {
                    if (this.storeType != 3 && this.storeType != 2) {
                        throw new ProtocolException(271, "Store type not supported.");
                    }
                    this.store = new Pkcs12Store2(this.loadAnyPfxKey);
                }
            }
            else {
                this.store = new CertificateStore();
            }
        }

        this.store.load(this.storeType, this.storeData, this.storePassword);
    }

    /**
    * Returns filled-out certificate data for this record.
    */
    public CredentialBundle getCertData() {
        return this.certData;
    }

    /**
    * Removes this certificate from the store.
    */
    public void removeFromStore() {
        if (this.certData != null) {
            store.delete(this.certData.getEntryAlias());
        }
    }

    /**
    * The attributes from the keystore.
    */
    public Hashtable getStoreAttributes() {
        if (this.store == null) {
            return new Hashtable();
        }
        return store.getAttributes();
    }

    /**
    * Indicates whether this is a new certificate whose properties may be set.
    */
    public boolean isNew() {
        return this.isNew;
    }

    /**
    * Indicates whether this is a new certificate whose properties may be set.
    */
    public void setNew(boolean value) {
        this.isNew = value;
    }

    /**
    * The data identifying the certificate store.
    */
    public byte[] getStoreData() {
        return this.storeData;
    }

    /**
    * The password of the certificate store.
    */
    public String getStorePassword() {
        return this.storePassword;
    }

    /**
    * The type of certificate store in use.
    */
    public int getStoreType() {
        return this.storeType;
    }

    /**
    * The type of certificate store in use.
    */
    public void setStoreType(int v) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        this.storeType = v;
    }

    /**
    * The data identifying the certificate store.
    */
    public void setStoreData(byte[] v) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        this.storeData = StringUtil.copyBytes(v);
    }

    /**
    * Sets the data identifying the certificate store from part of an array.
    */
    public void setStoreDataRange(byte[] v, int start, int count) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        this.storeData = StringUtil.copyRange(v, start, count);
    }

    /**
    * Sets the store password and selects the matching store implementation.
    */
    public void setStorePassword(String v) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        this.storePassword = v;
        this.alias = v;
        this.selectStoreImpl();
    }

    /**
    * Sets the subject and loads the matching certificate.
    */
    public void setSubject(String v) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        this.subject = v;
        // The store is created lazily so a record built with the default constructor can still be
        // loaded here.
        if (this.store == null) {
            this.selectStoreImpl();
        }

        this.certData = store.getEntryByAlias(v, this.certBytes);
        this.isLoaded = true;
    }

    /**
    * Sets the encoded certificate and loads it from the store.
    */
    public void setCertBytes(byte[] v) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        // The store is created lazily so a record built with the default constructor can still be
        // loaded here.
        if (this.store == null) {
            this.selectStoreImpl();
        }

        this.certBytes = StringUtil.copyBytes(v);
        this.certData = store.getEntryByAlias(this.subject, v);
        this.isLoaded = true;
    }

    /**
    * Sets the encoded certificate from part of an array and loads it from the store.
    */
    public void setCertBytesRange(byte[] v, int start, int count) {
        if (this.isLoaded) {
            throw new ProtocolException(290, "This field cannot be set if a certificate is already loaded.");
        }

        if (this.store == null) {
            this.selectStoreImpl();
        }

        this.certBytes = StringUtil.copyRange(v, start, count);
        this.certData = store.getEntryByAlias(this.subject, this.certBytes);
        this.isLoaded = true;
    }

    /**
    * Returns the certificate chain from the store.
    */
    public Certificate[] getChain() {
        if (this.store == null) {
            return null;
        }
        // Chain lookup is keyed by the host name of the certificate data, as are remove, key info
        // and private key access.
        return store.getCertificates(this.certData.getEntryAlias());
    }

    /**
    * Exports the certificate from the loaded store.
    */
    public CertificateSelector exportCertificate() {
        if (this.pkcs12Handle == null) {
            this.pkcs12Handle = new CertificateSelector();
            if (store instanceof CertificateStore) {
                CertificateStore store = (CertificateStore)this.store;
                String certPem;
                try {
                    // The alias acts as the key password for the platform store, here and in
                    // getPrivateKey and getPrivateKeyText.
                    store.setKeyPassword(this.alias);
                    byte[] certData = store.exportPfx(this.storePassword);
                    this.pkcs12Handle.setDataWithPassword(certData, this.storePassword);
                    this.pkcs12Handle.selectBySubject(this.subject);
                    return this.pkcs12Handle;
                }
                catch (Exception e) {
                }

                try {
                    String certPEM = store.exportCertificatePem();
                    this.pkcs12Handle.setDataFromString(certPEM);
                    this.pkcs12Handle.selectBySubject(this.subject);
                    return this.pkcs12Handle;
                }
                catch (Exception e) {
                }

                try {
                    certPem = store.exportKey();
                    this.pkcs12Handle.setDataFromString(certPem);
                    return this.pkcs12Handle;
                }
                catch (Exception e) {
                }

            }

            this.pkcs12Handle = null;
            throw new ProtocolException(288, "Cannot export certificate.");
        }

        return this.pkcs12Handle;
    }

    /**
    * Returns the Certificate chain from the currently loaded PFX, together with any certificates in the given text.
    */
    public CertHandle[] getChainFromText(String privateKeyString) {
        if (this.pkcs12Handle == null) {
            return getChainFromStore();
        }
        try {
            String pem = "";
            Vector certs = new Vector();
            Vector privateKeys = this.pkcs12Handle.getAllCertificates();
            for (int i = 0; i < privateKeys.size(); i++) {
                pem += StringUtil.bytesToString(StringUtil.toPem(((MessageHolder)privateKeys.get(i)).message.getEncoded(), "CERTIFICATE"));
            }
            if (!StringUtil.isNullOrEmpty(privateKeyString)) {
                CertificateSelector pkcs = new CertificateSelector();
                pkcs.setDataFromString(privateKeyString);
                Vector extraCerts = pkcs.getAllCertificates();
                for (int i = 0; i < extraCerts.size(); i++) {
                    pem += StringUtil.bytesToString(StringUtil.toPem(((MessageHolder)extraCerts.get(i)).message.getEncoded(), "CERTIFICATE"));
                }

            }
            KeyStoreUtil.buildChain(this, pem, certs);

            return (CertHandle[])certs.toArray(new CertHandle[0]);
        }
        catch (Exception e) {
            throw new ProtocolException(274, "Unable to retrieve certificate chain: " + ProtocolException.describe(e));
        }
    }

    /**
    * Returns the Certificate chain from the certificate store.
    */
    public CertHandle[] getChainFromStore() {
        if (this.store == null) {
            return null;
        }

        try {
            return store.getCertificateChain(this.certData.getEntryAlias());
        }
        catch (Exception e) {
            throw new ProtocolException(274, "Unable to retrieve certificate chain: " + ProtocolException.describe(e));
        }
    }

    /**
    * Sets the alias of the certificate.
    */
    public void setAlias(String e) {
        this.alias = e;
    }

    /**
    * The alias of the certificate, or an empty string.
    */
    public String getAlias() {
        if (alias == null) {
            return "";
        }
        return alias;
    }

    /**
    * Returns the encoded data of the certificate.
    */
    public byte[] getCertificateBytes() {
        if (KeyStoreUtil.outputFormat == 1) {
            return getEncodedBytes();
        }
        else {
            return getEncoded();
        }
    }

    /**
    * Returns the encoded byte data of the certificate.
    */
    public byte[] getEncoded() {
        if (this.certBytes == null || this.certBytes.length == 0) {
            byte[] der = this.getRawCertBytes();
            if (this.storeType != 13 && this.storeType != 10) {
                if (der.length > 0) {
                    this.certBytes = StringUtil.toPem(der, "CERTIFICATE");
                }

            }
            else {
                this.certBytes = der;
            }

        }
        return this.certBytes;
    }

    /**
    * Returns the encoded PKCS7 data associated with this certificate. This data includes the public certificate and all issuing certificates in encoded form.
    */
    public byte[] getPkcs7() {
        // Throws a NullPointerException when no store is open, because getChainFromStore then
        // returns null.
        CertHandle[] chain = this.getChainFromStore();
        ContentInfoCodec pkcs7 = PKCS7CertificateStore.createEmptySignedData();
        for (int i = 0; i < chain.length; i++) {
            PKCS7CertificateStore.addCertificate(pkcs7, chain[i].getRawCertBytes());
        }

        return pkcs7.toBytes();
    }

    /**
    * Returns the certificate as XML key info, including the chain where available.
    */
    public byte[] getEncodedBytes() {
        return this.encodeWithChain(true);
    }

    /**
    * Returns the certificate as XML key info, optionally including the chain.
    */
    public byte[] encodeWithChain(boolean includeChain) {
        if (this.certData == null) {
            return EMPTY_BYTES;
        }
        String pem = "";
        byte[] der = this.getRawCertBytes();
        if (!certData.isSelfSigned() && der != null && der.length > 0) {
            pem += "<X509Data>";
            pem += "<X509Certificate>";
            pem += StringUtil.bytesToString(java.util.Base64.getMimeEncoder(72, new byte[] {13, 10}).encode(der));
            pem += "</X509Certificate>";
            pem += "</X509Data>";
        }
        else {
            if (includeChain) {
                pem = this.getPemChain();
            }

            if (StringUtil.isNullOrEmpty(pem)) {
                pem = this.getPemCert();
            }

        }
        return StringUtil.toBytes(pem);
    }

    /**
    * Returns the encoded DER data of the certificate.
    */
    public byte[] getRawCertBytes() {
        if (this.certData == null) {
            return EMPTY_BYTES;
        }

        return this.certData.getPayload();
    }

    /**
    * Returns a comma-separated list of Subject Alternate Names for the certificate.
    */
    public String getSubjectAltNames() {
        byte[] certExtensionsBytes = getExtension("2.5.29.17");
        String names = "";
        if (certExtensionsBytes == null || certExtensionsBytes.length <= 0) {
            return names;
        }

        ExtensionsType certExtensions = new ExtensionsType();
        certExtensions.decode(certExtensionsBytes);
        for (int index = 0; index < certExtensions.elements.size(); index++) {
            AltNameExtension altName = (AltNameExtension)certExtensions.elements.get(index);
            if (altName.altName != null) {
                if (names.length() > 0) {
                    names += ", ";
                }

                names += altName.altName;
            }

        }
        return names;
    }

    /**
    * Returns the bytes of the subject key identifier extension of the certificate.
    */
    public byte[] getSubjectKeyId() {
        byte[] data = this.getExtension("2.5.29.14");
        if (data == null || data.length <= 0) {
            return data;
        }

        if (data.length <= 1) {
            throw new ProtocolException("Unrecognized subject key identifier");
        }

        AsnOctetStringDecoder skid = new AsnOctetStringDecoder();
        skid.decode(data);
        return skid.contents;
    }

    /**
    * Returns the raw string of the subject alt name extension in the certificate.
    */
    public String getSubjectAltNameString() {
        byte[] b = getExtension("2.5.29.17");
        if (b != null && b.length > 0) {
            return KeyStoreUtil.formatAltNames(b);
        }

        return "";
    }

    /**
    * Sets the subject alt name extension from a string.
    */
    public void setSubjectAltName(String value) {
        setExtension("2.5.29.17", KeyStoreUtil.parseAltNames(value).toBytes());
    }

    /**
    * Returns the raw bytes of the extension with the given OID, or an empty array.
    */
    public byte[] getExtension(String oid) {
        byte[] bytes = EMPTY_BYTES;
        if (extensions == null) {
            loadExtensions();
        }

        if (extensions != null) {
            for (int eindex = 0; eindex < extensions.size(); eindex++) {
                NamedBytes namedBytes = (NamedBytes)extensions.elementAt(eindex);
                if (oid.equals(namedBytes.getName())) {
                    return namedBytes.getData();
                }

            }

        } else {
            return bytes;
        }

        return bytes;
    }

    /**
    * Adds or replaces the extension with the given OID.
    */
    public void setExtension(String oid, byte[] optional) {
        // Only a new record can change extensions. An existing OID has its value replaced in place
        // with the given array, not a copy; a new OID is appended with a copy. If there is no
        // certificate data the extension list stays null and the call does nothing.
        if (!isNew) {
            throw new ProtocolException(202, "This property may not be set when a certificate is loaded.");
        }

        if (extensions == null) {
            loadExtensions();
        }

        if (extensions != null) {
            for (int eindex = 0; eindex < extensions.size(); eindex++) {
                NamedBytes namedBytes = (NamedBytes)extensions.elementAt(eindex);
                if (oid.equals(namedBytes.getName())) {
                    namedBytes.setData(optional);
                    return;
                }

            }

            NamedBytes rawBytes = new NamedBytes(oid, StringUtil.copyBytes(optional), false);
            extensions.add(rawBytes);
        }

    }

    /**
    * Loads any extensions into the extensions vector.
    */
    public Vector loadExtensions() {
        if (extensions == null && certData != null) {
            extensions = certData.getExtensions();
        }

        return extensions;
    }

    /**
    * Returns the defined CRL distribution points of the certificate.
    */
    public Vector getCrlDistributionPoints() {
        Vector crlUrls = new Vector();
        byte[] crlDistributionPoints = getExtension("2.5.29.31");
        if (crlDistributionPoints.length == 0) {
            return crlUrls;
        }
        DerEncoder container;
        DerEncoder containerChild;
        DerEncoder containerGrandChild;
        DerEncoder derChild;
        container = new DerEncoder(crlDistributionPoints);
        container.parseAll();
        // Level 0 = CRLDistributionPoints [Sequence].
        // Level 1 = DistributionPoint [Sequence].
        // Level 2 = DistributionPointName [0].
        // Level 3 = full name [0].
        for (int childPos = 0; childPos < container.childCount(); childPos++) {
            containerChild = container.getChild(childPos);
            for (int childChildPos = 0; childChildPos < containerChild.childCount(); childChildPos++) {
                containerGrandChild = containerChild.getChild(childChildPos);
                // 160 is the context tag [0] in constructed form. Only a distribution point name
                // of [0] holding a full name of [0] yields URLs; other forms such as [1] are
                // skipped.
                if (containerGrandChild.getIdentifier() == 160) {
                    derChild = containerGrandChild.getChild(0);
                    if (derChild.getIdentifier() == 160) {
                        for (int derPos = 0; derPos < derChild.childCount(); derPos++) {
                            crlUrls.add(StringUtil.bytesToString(derChild.getChild(derPos).readBytesAt(0)));
                        }

                    }
                    else {
                        derChild.getIdentifier();
                    }

                }
                else if (containerGrandChild.getIdentifier() != 161) {
                    containerGrandChild.getIdentifier();
                }

            }

        }

        return crlUrls;
    }

    /**
    * Returns the extended key usage of this certificate as text.
    */
    public String getExtendedKeyUsage() {
        return KeyStoreUtil.formatExtendedKeyUsage(getExtension("2.5.29.37"));
    }

    /**
    * Sets the extended key usage of this certificate from text.
    */
    public void setExtendedKeyUsage(String value) {
        if (!isNew) {
            throw new ProtocolException(202, "This property may not be set when a certificate is loaded.");
        }

        setExtension("2.5.29.37", KeyStoreUtil.parseExtendedKeyUsage(value));
    }

    /**
    * The name of the issuer.
    */
    public String getIssuerDN() {
        if (certData == null) {
            return "";
        }
        return certData.getIssuerDN();
    }

    /**
    * The date from which the certificate is valid.
    */
    public String getNotBefore() {
        if (certData == null) {
            return "";
        }
        return certData.getNotBefore();
    }

    /**
    * The date after which the certificate is no longer valid.
    */
    public String getNotAfter() {
        if (certData == null) {
            return "";
        }
        return certData.getNotAfter();
    }

    /**
    * Returns -1 if the certificate is not yet valid, 1 if it has expired, otherwise 0.
    */
    public int getValidity() {
        Date currentDate = DateTime.parseDate(DateTime.formatCurrent("dd-MMM-yyyy HH:mm:ss"));
        Date beginDate = DateTime.parseDate(this.getNotBefore());
        Date endDate = DateTime.parseDate(this.getNotAfter());
        if (currentDate.compareTo(beginDate) < 0) {
            return -1;
        }

        if (currentDate.compareTo(endDate) > 0) {
            return 1;
        }

        return 0;
    }

    /**
    * Returns the subject of the certificate in the configured DN format.
    */
    public String getSubjectName() {
        if (certData == null) {
            // Before any certificate is loaded, the subject as given is returned.
            return subject;
        }
        else if (this.dnFormat == 1) {
            return certData.getLabel();
        }
        else {
            return certData.getSubject();
        }

    }

    /**
    * Returns the issuer of the certificate in the configured DN format.
    */
    public String getIssuerName() {
        if (certData == null) {
            return "";
        }
        else if (this.dnFormat == 1) {
            return certData.getIssuerRfc2253();
        }
        else {
            return certData.getIssuer();
        }

    }

    /**
    * Returns the key information from the store.
    */
    public String getKeyInfo() {
        if (store == null) {
            return "";
        }

        return store.getPassword(this.certData.getEntryAlias());
    }

    /**
    * True if this certificate contains a private key, otherwise false.
    */
    public boolean hasPrivateKey() {
        if (store == null) {
            return false;
        }
        return store.hasPrivateKey(this.certData.getEntryAlias());
    }

    /**
    * Returns the private key text in the configured output format.
    */
    public String getCertificateText() {
        if (KeyStoreUtil.outputFormat == 1) {
            return getPemChain();
        }
        else {
            return getPrivateKeyText();
        }

    }

    /**
    * Returns the public key text in the configured output format.
    */
    public String getEncodedText() {
        if (KeyStoreUtil.outputFormat == 1) {
            return getPemCert();
        }
        else {
            return getKeyText();
        }

    }

    /**
    * Returns the private key of the certificate.
    */
    public String getPrivateKeyText() {
        if (store == null) {
            return "";
        }

        if (store instanceof CertificateStore) {
            ((CertificateStore)store).setKeyPassword(alias);
        }

        return store.getPrivateKeyPem(certData.getEntryAlias());
    }

    /**
    * Returns the public key text from the store.
    */
    public String getKeyText() {
        if (store == null) {
            return "";
        }

        return store.getPublicKeyPem(this.subject, this.certBytes);
    }

    /**
    * Returns the key info text including private data, if the certificate has a private key.
    */
    public String getPemChain() {
        if (this.store == null || !this.hasPrivateKey()) {
            return "";
        }
        return KeyStoreUtil.buildKeyInfo(this, true);
    }

    /**
    * Returns the public key info text.
    */
    public String getPemCert() {
        if (store == null) {
            return "";
        }
        return KeyStoreUtil.buildKeyInfo(this, false);
    }

    /**
    * The key algorithm as TLS key managers name it ("RSA", "EC", "DSA"), from the certificate's public key.
    */
    public String getClientKeyType() {
        X509Certificate cert = getX509Certificate();
        return cert == null ? "" : cert.getPublicKey().getAlgorithm();
    }

    public String getServerKeyType() {
        return getClientKeyType();
    }

    /**
    * The type of key in use by this certificate.
    */
    public int getKeyType() {
        if (store == null) {
            return 0;
        }

        if (keyType == -1) {
            keyType = store.getKeyType();
            if (keyType == -1) {
                String value = getKeyAlgorithm();
                if (value == null || value.length() == 0) {
                    keyType = 0;
                }
                else if (value.equals("RSA")) {
                    keyType = 1;
                }
                else if (value.equals("DSA")) {
                    keyType = 2;
                }
                else if (value.equals("ECC")) {
                    keyType = 3;
                }
                else if (value.equals("EdDSA")) {
                    keyType = 4;
                }
                else {
                    keyType = 255;
                }

            }

        }

        return keyType;
    }

    /**
    * The friendly name of the certificate in its store.
    */
    public String getFriendlyName() {
        if (store == null || certData == null) {
            return "";
        }
        return store.getFriendlyName(certData.getEntryAlias());
    }

    /**
    * The key algorithm used.
    */
    public String getKeyAlgorithm() {
        if (certData == null) {
            return "";
        }

        return certData.getKeyAlgorithm();
    }

    /**
    * The key algorithm used.
    */
    public void setKeyAlgorithm(String value) {
        if (!isNew) {
            throw new ProtocolException(202, "This property may not be set when a certificate is loaded.");
        }

        if (certData != null) {
            certData.setKeyAlgorithm(value);
        }

    }

    /**
    * Returns the size in bits of this certificate's key.
    */
    public int getKeySize() {
        if (certData == null) {
            return 0;
        }

        return certData.getKeySize();
    }

    /**
    * The signature algorithm used.
    */
    public String getSignatureAlgorithm() {
        if (certData == null) {
            return "";
        }

        return certData.getSignatureAlgorithm();
    }

    /**
    * Returns the domain of the entity for whom the certificate was issued.
    */
    public String getDomain() {
        if (this.certData == null) {
            return "";
        }
        return this.certData.getSignatureAlgorithm();
    }

    /**
    * The MD5 thumbprint of the certificate.
    */
    public String getMd5Thumbprint() {
        return this.certData.getMd5Thumbprint();
    }

    /**
    * The SHA1 thumbprint of the certificate.
    */
    public String getSha1Thumbprint() {
        return this.certData.getSha1Thumbprint();
    }

    /**
    * The SHA256 thumbprint of the certificate.
    */
    public String getSha256Thumbprint() {
        return this.certData.getSha256Thumbprint();
    }

    /**
    * Returns the key usages as text.
    */
    public String getKeyUsage() {
        return KeyStoreUtil.formatKeyUsage(this.getKeyUsageBits());
    }

    /**
    * Sets the key usages from text.
    */
    public void setKeyUsage(String value) {
        if (!isNew) {
            throw new ProtocolException(202, "This property may not be set when a certificate is loaded.");
        }

        setKeyUsageBits(KeyStoreUtil.parseKeyUsage(value));
    }

    /**
    * Returns the numeric key usage of the certificate.
    */
    public int getKeyUsageBits() {
        byte[] kid = this.getExtension("2.5.29.15");
        OctetStringValue oid;
        if (kid != null && kid.length != 0) {
            oid = new OctetStringValue();
            oid.decode(kid);
            return StringUtil.readBigEndian(oid.contents, 0, oid.contents.length) & 0xff;
        }
        return 0;
    }

    /**
    * Sets the numeric key usage of the certificate; a value of zero or less removes the extension.
    */
    public void setKeyUsageBits(int value) {
        if (!isNew) {
            throw new ProtocolException(202, "This property may not be set when a certificate is loaded.");
        }

        if (value > 0) {
            OctetStringValue usage = new OctetStringValue();
            usage.contents = StringUtil.intToBytes(value, 2);
            setExtension("2.5.29.15", usage.toBytes());
        }
        else {
            // Removes only the first key usage entry; if there is none, nothing changes.
            if (extensions == null) {
                loadExtensions();
            }

            if (extensions != null) {
                for (int eindex = 0; eindex < extensions.size(); eindex++) {
                    if ("2.5.29.15".equals(((NamedBytes)extensions.elementAt(eindex)).getName())) {
                        extensions.removeElementAt(eindex);
                        return;
                    }

                }
                return;
            }

        }

    }

    /**
    * The certificate's serial number.
    */
    public String getSerialNumber() {
        if (certData == null) {
            return "";
        }

        return certData.getSerialNumber();
    }

    /**
    * The certificate's version.
    */
    public String getVersion() {
        if (certData == null) {
            return "";
        }

        return certData.getVersion();
    }

    /**
    * Returns the private key of the certificate.
    */
    public PrivateKey getPrivateKey() {
        if (store == null) {
            return null;
        }

        if (store instanceof CertificateStore) {
            ((CertificateStore)store).setKeyPassword(alias);
        }

        return store.getPrivateKey(certData.getEntryAlias());
    }

    /**
    * Returns the public key of the certificate.
    */
    public PublicKey getPublicKey() {
        if (store == null) {
            return null;
        }

        return store.getPublicKey(subject, certBytes);
    }

    /**
    * Exposes the X509 certificate object used with this.
    */
    public X509Certificate getX509Certificate() {
        if (store == null) {
            return null;
        }
        return store.getCertificate();
    }

    /**
    * Exposes the X509 certificate object used with this.
    */
    public void setX509Certificate(X509Certificate value) {
        if (store == null) {
            store = new CertificateStore();
        }

        store.setCertificate(value);
        this.certData = store.getEntryByAlias(value.getSubjectDN().getName(), EMPTY_BYTES);
    }

    /**
    * Returns the MD5 fingerprint of the public key.
    */
    public String getMd5Fingerprint() {
        return getFingerprint("MD5");
    }

    /**
    * Returns the colon-separated fingerprint of the public key in SSH wire format, using the given hash algorithm.
    */
    public String getFingerprint(String hashAlgorithm) {
        String fingerprint = "";
        int i = 0;
        try {
            BinaryBuffer data = new BinaryBuffer();
            PublicKey key = getPublicKey();
            // When the store gives no key object, the public key is parsed from the decoded key
            // text instead.
            if (key == null && getKeyText().length() > 0) {
                key = (new CertHandle(StringUtil.toBytes(this.getKeyText()))).getPublicKey();
            }

            if (key != null) {
                if (getKeyType() == 1) {
                    RSAPublicKey publicKey = (RSAPublicKey)key;
                    if (publicKey == null && getKeyText().length() > 0) {
                        publicKey = (RSAPublicKey)(new CertHandle(StringUtil.toBytes(this.getKeyText()))).getPublicKey();
                    }

                    if (publicKey != null) {
                        data.putString("ssh-rsa");
                        data.putBytes(publicKey.getPublicExponent().toByteArray());
                        data.putBytes(publicKey.getModulus().toByteArray());
                    }

                }
                else if (getKeyType() == 2) {
                    DSAPublicKey publicKey = (DSAPublicKey)key;
                    if (publicKey != null) {
                        data.putString("ssh-dss");
                        data.putBytes(publicKey.getParams().getP().toByteArray());
                        data.putBytes(publicKey.getParams().getQ().toByteArray());
                        data.putBytes(publicKey.getParams().getG().toByteArray());
                        data.putBytes(publicKey.getY().toByteArray());
                    }

                }
                else if (getKeyType() == 3) {
                    ECPublicKey publicKey = (ECPublicKey)key;
                    if (publicKey != null) {
                        EcKeyData pubKey = new EcKeyData();
                        pubKey.curveId = EcKeyData2.curveIdOf(publicKey.getParams());
                        // Coordinates are left-padded to the curve field size so the encoded point
                        // always has a fixed length.
                        pubKey.publicX = EcKeyData.padLeft(EcKeyData2.toBytes(publicKey.getW().getAffineX()), pubKey.getFieldSize());
                        pubKey.publicY = EcKeyData.padLeft(EcKeyData2.toBytes(publicKey.getW().getAffineY()), pubKey.getFieldSize());
                        String curveName = EcKeyData2.curveNameOf(pubKey.curveId);
                        data.putString("ecdsa-sha2-" + curveName);
                        data.putString(curveName);
                        data.putBytes(pubKey.encodePoint(false));
                    }

                }
                else if (getKeyType() == 4) {
                    EdPublicKey publicKey = (EdPublicKey)key;
                    if (publicKey != null) {
                        EcKeyData pubKey = new EcKeyData();
                        pubKey.curveId = publicKey.getParams().getAlgorithm();
                        pubKey.rawPublicKey = publicKey.getKeyBytes();
                        // Curve id 3 gives the ed25519 name; every other Ed curve is written as
                        // ed448.
                        if (pubKey.curveId == 3) {
                            data.putString("ssh-ed25519");
                        }
                        else {
                            data.putString("ssh-ed448");
                        }

                        data.putBytes(pubKey.rawPublicKey);
                    }

                }

            }

            if (data.length() > 0) {
                byte[] blob = data.toBytes();
                byte[] hash = StringUtil.encode(8, StringUtil.encode(hashAlgorithm.equalsIgnoreCase("SHA1") ? 7 : hashAlgorithm.equalsIgnoreCase("SHA256") ? 15 : 6, blob));
                // Two characters per byte, separated by colons.
                while (i < hash.length) {
                    fingerprint += (char)hash[i++];
                    fingerprint += (char)hash[i++];
                    if (i < hash.length) {
                        fingerprint += ":";
                    }

                }

            }

        }
        catch (ProtocolException e) {
        }

        return fingerprint;
    }

    /**
    * Indicates whether the loaded certificate is self-signed.
    */
    public boolean isSelfSigned() {
        return this.certData != null && this.certData.isSelfSigned();
    }

    /**
    * Returns the commonName parameter of the Subject's distinguished name.
    */
    public String getCommonName() {
        // Parses the store data again on each call instead of using the loaded certificate data.
        CertificateSelector selector = new CertificateSelector();
        selector.setDataWithPassword(storeData, storePassword);
        selector.selectBySubject(subject);
        if (selector.getCertificate() != null) {
            return KeyStoreUtil.findRdn(selector.getCertificate().message.certificate.tbsCertificate.subject.dn, "2.5.4.3");
        }

        return "";
    }

    /**
    * Returns the organization parameter of the Subject's distinguished name.
    */
    public String getOrganization() {
        CertificateSelector selector = new CertificateSelector();
        selector.setDataWithPassword(storeData, storePassword);
        selector.selectBySubject(subject);
        if (selector.getCertificate() != null) {
            return KeyStoreUtil.findRdn(selector.getCertificate().message.certificate.tbsCertificate.subject.dn, "2.5.4.10");
        }

        return "";
    }

    /**
     * The internal API is also used whenever the platform security API is turned off globally,
     * whatever the per-record setting.
     */
    public boolean useInternalApi() {
        // Return true in these cases:
        // 1) If they set the value.
        // 2) If the platform security API is not in use.
        return this.useInternalApi || !ProviderSettings.usePlatformSecurityApi;
    }

    public boolean isSpecialStoreType() {
        return this.storeType == 22;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
