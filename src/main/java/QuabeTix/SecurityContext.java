package QuabeTix;

class SecurityContext {

	/**
	 * Every state field starts as null. defaultIv starts as a shared empty array.
	 */
	public KeyContainer cipherState = null;
	public MessageHolder hashState = null;
	public Pkcs12Store macState = null;
	public Pkcs7Container randomState = null;
	public Pkcs11Store keyState = null;
	public BcfksKeyStore paramState = null;
	public byte[] defaultIv = ProviderSettings.EMPTY_BYTES;

	/** An EdDSA key, which the platform key stores do not hold. */
	public boolean isUnsupportedKey() {
		return cipherState != null && cipherState.keyType == 4;
	}

	/** A PKCS#11 or BCFKS entry, which the platform key stores cannot open. */
	public boolean isUnsupportedCertificate() {
		return keyState != null || paramState != null;
	}
}
