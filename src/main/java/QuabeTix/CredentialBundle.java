package QuabeTix;

import java.util.Vector;

/**
 * A plain holder of a certificate's fields. Strings start empty, not null, and the
 * payload starts as ProviderSettings.EMPTY_BYTES.
 */
public class CredentialBundle
{
	private byte[] payload;
	
	private int keySize;
	
	private String notBefore;
	
	private String notAfter;
	
	private String issuer;
	
	private String entryAlias;
	
	private String keyAlgorithm;
	
	private String serialNumber;
	
	private String signatureAlgorithm;
	
	private String subject;
	
	private String md5Thumbprint;
	
	private String sha1Thumbprint;
	
	private String sha256Thumbprint;
	
	private String issuerDN;
	
	private String version;
	
	private boolean selfSigned;

	private String label;
	
	private String issuerRfc2253;
	
	private Vector extensions;
	
	CredentialBundle()
	{
		this.payload = ProviderSettings.EMPTY_BYTES;
		this.keySize = 0;
		
		this.notBefore = "";
		this.notAfter = "";
		this.issuer = "";
		this.entryAlias = "";
		this.keyAlgorithm = "";
		this.serialNumber = "";
		this.signatureAlgorithm = "";
		this.subject = "";
		this.md5Thumbprint = "";
		this.sha1Thumbprint = "";
		this.sha256Thumbprint = "";
		this.issuerDN = "";
		this.version = "";
		this.selfSigned = false;
		this.label = "";
		this.issuerRfc2253 = "";
		this.extensions = new Vector<>();			
	}	
	// ----------------------------------------------------------------------------------------------------
	// properties
	
	public String getLabel() { return this.label; }
	public void setLabel(String value) { this.label = value; }
	
	public String getIssuerRfc2253() { return this.issuerRfc2253; }
	public void setIssuerRfc2253(String value) { this.issuerRfc2253 = value; }
	
	public byte[] getPayload() { return this.payload; }
	/**
	 * Stores a copy made by StringUtil.copy, while getPayload hands out the stored array itself.
	 */
	public void setPayload(byte[] value) { this.payload = StringUtil.copyBytes(value); }
	
	public String getNotBefore() { return this.notBefore; }
	public void setNotBefore(String value) { this.notBefore = value; }
	
	public String getNotAfter() { return this.notAfter; }
	public void setNotAfter(String value) { this.notAfter = value; }

	public Vector getExtensions() { return this.extensions; }
	/**
	 * Stores the caller's Vector as it is, so later changes by the caller show up here.
	 */
	public void setExtensions(Vector value) { this.extensions = value; }
	
	public String getIssuer() { return this.issuer; }
	public void setIssuer(String value) { this.issuer = value; }
	
	public int getKeySize() { return this.keySize; }
	public void setKeySize(int value) { this.keySize = value; }
	
	public String getEntryAlias() { return this.entryAlias; }
	public void setEntryAlias(String value) { this.entryAlias = value; }
	
	public String getKeyAlgorithm() { return this.keyAlgorithm; }
	public void setKeyAlgorithm(String value) { this.keyAlgorithm = value; }
	
	public String getSerialNumber() { return this.serialNumber; }
	public void setSerialNumber(String value) { this.serialNumber = value; }
	
	public String getSignatureAlgorithm() { return this.signatureAlgorithm; }
	public void setSignatureAlgorithm(String value) { this.signatureAlgorithm = value; }
	
	public String getSubject() { return this.subject; }
	public void setSubject(String value) { this.subject = value; }
	
	public String getMd5Thumbprint() { return this.md5Thumbprint; }		
	public void setMd5Thumbprint(String value) { this.md5Thumbprint = value; }
	
	public String getSha1Thumbprint() { return this.sha1Thumbprint; }		
	public void setSha1Thumbprint(String value) { this.sha1Thumbprint = value; }		
	
	public String getSha256Thumbprint() { return this.sha256Thumbprint; }		
	public void setSha256Thumbprint(String value) { this.sha256Thumbprint = value; }	
	
	public String getIssuerDN() { return this.issuerDN; }		
	public void setIssuerDN(String value) { this.issuerDN = value; }	
	
	public String getVersion() { return this.version; }		
	public void setVersion(String value) { this.version = value; }	
	
	public boolean isSelfSigned() { return this.selfSigned; }
	public void setSelfSigned(boolean value) { this.selfSigned = value; }
}
