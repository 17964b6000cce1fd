package QuabeTix;

import java.util.Vector;

/**
 * A plain holder of credential and certificate fields. Strings start empty, not null, and the
 * payload starts as ProviderSettings.EMPTY_BYTES.
 */
public class CredentialBundle
{
	private byte[] payload;
	
	private int mode;
	
	private String subject;
	
	private String issuer;
	
	private String serial;
	
	private String hostName;
	
	private String userName;
	
	private String password;
	
	private String domain;
	
	private String realm;
	
	private String proxyHost;
	
	private String proxyUser;
	
	private String proxyPassword;
	
	private String signature;
	
	private String algorithm;
	
	private boolean verified;

	private String label;
	
	private String alias;
	
	private Vector entries;
	
	CredentialBundle()
	{
		this.payload = ProviderSettings.EMPTY_BYTES;
		this.mode = 0;
		
		this.subject = "";
		this.issuer = "";
		this.serial = "";
		this.hostName = "";
		this.userName = "";
		this.password = "";
		this.domain = "";
		this.realm = "";
		this.proxyHost = "";
		this.proxyUser = "";
		this.proxyPassword = "";
		this.signature = "";
		this.algorithm = "";
		this.verified = false;
		this.label = "";
		this.alias = "";
		this.entries = new Vector<>();			
	}	
	// ----------------------------------------------------------------------------------------------------
	// properties
	
	public String getLabel() { return this.label; }
	public void setLabel(String value) { this.label = value; }
	
	public String getAlias() { return this.alias; }
	public void setAlias(String value) { this.alias = value; }
	
	public byte[] getPayload() { return this.payload; }
	/**
	 * Stores a copy made by StringUtil.copy, while getPayload hands out the stored array itself.
	 */
	public void setPayload(byte[] value) { this.payload = StringUtil.copyBytes(value); }
	
	public String getSubject() { return this.subject; }
	public void setSubject(String value) { this.subject = value; }
	
	public String getIssuer() { return this.issuer; }
	public void setIssuer(String value) { this.issuer = value; }

	public Vector getEntries() { return this.entries; }
	/**
	 * Stores the caller's Vector as it is, so later changes by the caller show up here.
	 */
	public void setEntries(Vector value) { this.entries = value; }
	
	public String getSerial() { return this.serial; }
	public void setSerial(String value) { this.serial = value; }
	
	public int getMode() { return this.mode; }
	public void setMode(int value) { this.mode = value; }
	
	public String getHostName() { return this.hostName; }
	public void setHostName(String value) { this.hostName = value; }
	
	public String getUserName() { return this.userName; }
	public void setUserName(String value) { this.userName = value; }
	
	public String getPassword() { return this.password; }
	public void setPassword(String value) { this.password = value; }
	
	public String getDomain() { return this.domain; }
	public void setDomain(String value) { this.domain = value; }
	
	public String getRealm() { return this.realm; }
	public void setRealm(String value) { this.realm = value; }
	
	public String getProxyHost() { return this.proxyHost; }		
	public void setProxyHost(String value) { this.proxyHost = value; }
	
	public String getProxyUser() { return this.proxyUser; }		
	public void setProxyUser(String value) { this.proxyUser = value; }		
	
	public String getProxyPassword() { return this.proxyPassword; }		
	public void setProxyPassword(String value) { this.proxyPassword = value; }	
	
	public String getSignature() { return this.signature; }		
	public void setSignature(String value) { this.signature = value; }	
	
	public String getAlgorithm() { return this.algorithm; }		
	public void setAlgorithm(String value) { this.algorithm = value; }	
	
	public boolean isVerified() { return this.verified; }
	public void setVerified(boolean value) { this.verified = value; }
}
