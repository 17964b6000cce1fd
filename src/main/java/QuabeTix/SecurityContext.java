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
}
