package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.ProtocolException;

/**
 * Public certificate wrapper that forwards every property to a CertHandle and rethrows its
 * ProtocolException as TelteTixException.
 */
public class Certificate implements Cloneable {

	/* STORE_TYPES */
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
	/**
	 * Kept apart from the sequential codes 0 to 22, so new store types can be appended without
	 * reaching it.
	 */
	public static final int cstAuto = 99;
	

	private CertHandle delegate = null;

	/**
	 * Creates a new Certificate object with default values.
	 */
	public Certificate() {
		delegate = new CertHandle();
	}
	
	/**
	 * Wraps an existing handle without copying it, so changes made through this object are seen by
	 * whoever else holds the handle, such as a CertificateList.
	 */
	Certificate(CertHandle core) {
		delegate = core;
	}

    /**
	 * Initializes a new certificate using the value provided.
	 * @param issuer The value the certificate is created from.
	 */
	public Certificate(String issuer)
	throws TelteTixException {
		try {
			delegate = new CertHandle(issuer);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the data provided. A copy of the
	 * array is used.
	 * @param store The data the certificate is created from.
	 */
	public Certificate(byte[] store)
	throws TelteTixException {
		try {
			delegate = new CertHandle(store == null ? null : store.clone());
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeFile The name of the store or file.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param subject The subject of the certificate.
	 */
	public Certificate(int storeType, String storeFile, String storePassword, String subject)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeFile, storePassword, subject);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeFile The name of the store or file.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param subject The subject of the certificate.
	 * @param keyPassword The password for the key.
	 */
	public Certificate(int storeType, String storeFile, String storePassword, String subject, String keyPassword)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeFile, storePassword, subject, keyPassword);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeFile The name of the store or file.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param storeBlob Provides the contents of the store as a blob.
	 */
	public Certificate(int storeType, String storeFile, String storePassword, byte[] storeBlob)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeFile, storePassword, storeBlob == null ? null : storeBlob.clone());
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeBlob Provides the contents of the store as a blob.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param subject The subject of the certificate.
	 */
	public Certificate(int storeType, byte[] storeBlob, String storePassword, String subject)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeBlob == null ? null : storeBlob.clone(), storePassword, subject);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeBlob Provides the contents of the store as a blob.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param subject The subject of the certificate.
	 * @param keyPassword The password for the key.
	 */
	public Certificate(int storeType, byte[] storeBlob, String storePassword, String subject, String keyPassword)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeBlob == null ? null : storeBlob.clone(), storePassword, subject, keyPassword);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Initializes a new certificate using the information provided.
	 * @param storeType The store type.
	 * @param storeBlob Provides the contents of the store as a blob.
	 * @param storePassword The password for the store, key, or certificate.
	 * @param privateKey The private key of the certificate as a blob.
	 */
	public Certificate(int storeType, byte[] storeBlob, String storePassword, byte[] privateKey)
	throws TelteTixException {
		try {
			delegate = new CertHandle(storeType, storeBlob == null ? null : storeBlob.clone(), storePassword, privateKey == null ? null : privateKey.clone());
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Package-private so that CertificateList can unwrap to the handle it stores.
	 */
	CertHandle getDelegate() {
		return delegate;
	}

	/**
	 * Returns the effective date of the certificate.
	 * @return The effective date of the certificate.
	 */
	public String getEffectiveDate() {
		return delegate.getNotBefore();
	}

	/**
	 * Returns whatever array the handle gives back; unlike the setters, no copy is made here.
	 */
	public byte[] getEncoded() {
		return delegate.getCertificateBytes();
	}

	public void setEncoded(byte[] encoded)
	throws TelteTixException {
		try {
			delegate.setCertBytes(encoded == null ? null : encoded.clone());
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * The range overload passes the caller's array straight through without cloning, so the array
	 * must not change while the call is running; offset and count select the bytes taken.
	 */
	public void setEncoded(byte[] encoded, int offset, int count)
	throws TelteTixException {
		try {
			delegate.setCertBytesRange(encoded, offset, count);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Converts with the platform default charset, so non-ASCII text may give different bytes on
	 * different machines; a null string throws NullPointerException instead of TelteTixException.
	 */
	public void setEncoded(String encoded)
	throws TelteTixException {
		try {
			delegate.setCertBytes(encoded.getBytes());
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the expiration date of the certificate.
	 * @return The expiration date of the certificate.
	 */
	public String getExpirationDate() {
		return delegate.getNotAfter();
	}

	/**
	 * The Extended Key Usage extension.
	 * @return The Extended Key Usage extension.
	 */
	public String getExtendedKeyUsage() {
		return delegate.getExtendedKeyUsage();
	}

	/**
	 * Sets the extended key usage.
	 * @param extusage The extended key usage.
	 */
	public void setExtendedKeyUsage(String extusage)
	throws TelteTixException {
		try {
			delegate.setExtendedKeyUsage(extusage);
		}
		catch (ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the fingerprint of the certificate.
	 * @return The fingerprint of the certificate.
	 */
	public String getFingerprint() {
		return delegate.getMd5Fingerprint();
	}

	/**
	 * Returns the issuer of the certificate.
	 * @return The issuer of the certificate.
	 */
	public String getIssuer() {
		return delegate.getIssuerName();
	}

	/**
	 * The password protecting the key.
	 * @return The password protecting the key.
	 */
	public String getKeyPassword() {
		return delegate.getAlias();
	}
	/**
	 * Every setter translates the handle's ProtocolException into TelteTixException, so callers
	 * only ever see the public exception type.
	 */
	public void setKeyPassword(String value)
	throws TelteTixException {			
		try {
			delegate.setAlias(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the private key of the certificate.
	 * @return The private key of the certificate.
	 */	
	public String getPrivateKey() {
		return delegate.getPrivateKeyText();
	}

	/**
	 * True if the certificate contains a private key. False otherwise.
	 * @return True if the certificate contains a private key. False otherwise.
	 */
	public boolean getPrivateKeyAvailable() {
		return delegate.hasPrivateKey();
	}

	/**
	 * Returns the PrivateKeyContainer of the certificate.
	 * @return The PrivateKeyContainer of the certificate.
	 */
	public String getPrivateKeyContainer() {
		return delegate.getKeyInfo();
	}

	/**
	 * Returns the public key of the certificate.
	 * @return The public key of the certificate.
	 */
	public String getPublicKey() {
		return delegate.getKeyText();
	}		

	/**
	 * Returns the public key algorithm.
	 * @return The public key algorithm.
	 */
	public String getPublicKeyAlgorithm() {
		return delegate.getKeyAlgorithm();
	}

	/**
	 * Sets the public key algorithm.
	 * @param value The public key algorithm.
	 */
	public void setPublicKeyAlgorithm(String value)
	throws TelteTixException {			
		try {
			delegate.setKeyAlgorithm(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the length of the public key.
	 * @return The length of the public key.
	 */
	public int getPublicKeyLength() {
		return delegate.getKeySize();
	}

	/**
	 * Returns the serial number of the certificate.
	 * @return The serial number of the certificate.
	 */
	public String getSerialNumber() {
		return delegate.getSerialNumber();
	}

	/**
	 * Returns the signature algorithm of the certificate.
	 * @return The signature algorithm of the certificate.
	 */
	public String getSignatureAlgorithm() {
		return delegate.getSignatureAlgorithm();
	}

	/**
	 * The certificate store.
	 * @return The certificate store.
	 */
	public byte[] getStore() {
		return delegate.getStoreData();
	}
	/**
	 * The whole-array setter clones its input, as the constructors do; the range and String
	 * overloads below do not.
	 */
	public void setStore(byte[] value)
	throws TelteTixException {			
		try {
			delegate.setStoreData(value == null ? null : value.clone());
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}
	public void setStore(byte[] value, int offset, int count)
	throws TelteTixException {
		try {
			delegate.setStoreDataRange(value, offset, count);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}
	/**
	 * Same encoding rules as setEncoded(String): default charset, and null fails with
	 * NullPointerException.
	 */
	public void setStore(String value)
	throws TelteTixException {
		try {
			delegate.setStoreData(value.getBytes());
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * The password for the certificate store.
	 * @return The password for the certificate store.
	 */
	public String getStorePassword() {
		return delegate.getStorePassword();
	}
	public void setStorePassword(String value)
	throws TelteTixException {			
		try {
			delegate.setStorePassword(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * The type of certificate store for this certificate, one of the
	 * <code>cst</code> constants of this class.
	 * @return The type of certificate store for this certificate.
	 */
	public int getStoreType() {
		// Returns one of the cst constants above.
		return delegate.getStoreType();
	}
	public void setStoreType(int value)
	throws TelteTixException {			
		try {
			delegate.setStoreType(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the subject of the certificate.
	 * @return The subject of the certificate.
	 */
	public String getSubject() {
		return delegate.getSubjectName();
	}
	public void setSubject(String value)
	throws TelteTixException {			
		try {
			delegate.setSubject(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

    /**
     * An alternative name for the subject of the certificate.
     * @return An alternative name for the subject of the certificate.
     */		
	public String getSubjectAltNames() {
		return delegate.getSubjectAltNames();
	}

	/**
	 * Returns the thumbprint of the certificate using MD5.
	 * @return The thumbprint of the certificate using MD5.
	 */
	public String getThumbprintMD5() {
		return delegate.getMd5Thumbprint();
	}

	/**
	 * Returns the thumbprint of the certificate using SHA1.
	 * @return The thumbprint of the certificate using SHA1.
	 */
	public String getThumbprintSHA1() {
		return delegate.getSha1Thumbprint();
	}

	/**
	 * Returns the thumbprint of the certificate using SHA256.
	 * @return The thumbprint of the certificate using SHA256.
	 */
	public String getThumbprintSHA256() {
		return delegate.getSha256Thumbprint();
	}

	/**
	 * The Key Usage extension.
	 * @return The Key Usage extension.
	 */
	public String getUsage() {
		return delegate.getKeyUsage();
	}
	public void setUsage(String value)
	throws TelteTixException {			
		try {
			delegate.setKeyUsage(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * The Key Usage extension as flags.
	 * @return The Key Usage extension as flags.
	 */
	public int getUsageFlags() {
		return delegate.getKeyUsageBits();
	}
	/**
	 * Flag form of the same Key Usage extension that getUsage returns as text.
	 */
	public void setUsageFlags(int value)
	throws TelteTixException {			
		try {
			delegate.setKeyUsageBits(value);
		}
		catch(ProtocolException exception) {
			throw new TelteTixException(exception);
		}
	}

	/**
	 * Returns the version of the certificate.
	 * @return The version of the certificate.
	 */
	public String getVersion() {
		return delegate.getVersion();
	}

	/**
	 * Clones this Certificate to a new object
	 * @return A clone of this Certificate
	 * @throws CloneNotSupportedException If an object cannot be cloned.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new Certificate((CertHandle) delegate.clone());
	}

}
