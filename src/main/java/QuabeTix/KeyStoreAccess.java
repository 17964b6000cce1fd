/*
 * Backend contract for a key store. Callers load a blob, enumerate entries into a
 * CertificateManager, create, set or delete entries by alias, and read certificates, chains,
 * attributes, friendly names and keys, either as PEM text or JCA objects. close ends use of the
 * backend.
 */
package QuabeTix;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

interface KeyStoreAccess {

	int getKeyType();
	CredentialBundle getEntryByAlias(String passphrase, byte[] keyBlob);
	void load(int blobKind, byte[] keyBlob, String bagAlias);
	/**
	 * The only method here that declares a checked Exception.
	 */
	void enumerate(CertificateManager certManager) throws Exception;
	void delete(String bagAlias);
	void createEntry(String bagAlias, int macAlgorithm, int saltLen, int iterations, CertHandle primaryCert, CredentialBundle bundle, Vector certEntries, String encryptAlgorithm, int streamCipher, String random2, String certId);
    public void setKeyEntry(String bagAlias, Certificate certificate, PrivateKey pkeyp, String secret0, Certificate[] paramCertArray);
    public void setCertificate(X509Certificate value);
    public String getPassword(String extraData);
	public String getPublicKeyPem(String alias, byte[] password);
	public X509Certificate getCertificate();
	public PublicKey getPublicKey(String pemPrivateKey, byte[] password);
	void close();
	boolean hasPrivateKey(String aliasName);
	String getPrivateKeyPem(String oidName);
	Hashtable getAttributes();
	public PrivateKey getPrivateKey(String password);
	public Certificate[] getCertificates(String password);
	public CredentialBundle findByThumbprint(String password);
	CertHandle[] getCertificateChain(String alias);
	String getFriendlyName(String alias);
}
