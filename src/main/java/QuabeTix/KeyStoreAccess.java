package QuabeTix;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Access to one key store: entry count, reading and writing of entries and bags, and lookup of
 * keys, chains and attributes by alias or password.
 */
interface KeyStoreAccess {

	int getEntryCount();
	CredentialBundle readBundle(String passphrase, byte[] keyBlob);
	void storeEntry(int blobKind, byte[] keyBlob, String bagAlias);
	void apply(CertificateManager certManager) throws Exception;
	void remove(String bagAlias);
	/**
	 * Writes one entry with its MAC, salt, iteration and encryption settings together with its
	 * certificates.
	 */
	void writeEntry(String bagAlias, int macAlgorithm, int saltLen, int iterations, CertHandle primaryCert, CredentialBundle bundle, Vector certEntries, String encryptAlgorithm, int streamCipher, String random2, String certId);
    public void addEntry(String bagAlias, Certificate certificate, PrivateKey pkeyp, String secret0, Certificate[] paramCertArray);
    public void addTrusted(X509Certificate value);
    public String getPassword(String extraData);
	public String encodeEntry(String alias, byte[] password);
	public X509Certificate getCertificate();
	public PublicKey getPublicKey(String pemPrivateKey, byte[] password);
	void reset();
	boolean containsAlias(String aliasName);
	String getAttribute(String oidName);
	Hashtable getAttributes();
	public PrivateKey getPrivateKey(String password);
	public Certificate[] getChain(String password);
	public CredentialBundle getBundle(String password);
	CertHandle[] getCertHandles(String alias);
}
