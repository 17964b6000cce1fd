/*
 * Holds a process-wide default crypto provider and factory methods that choose an implementation.
 * Subclasses supply the creators for the MAC, cipher, signer, key factory, key agreement and
 * random generator. The default starts as DefaultCryptoProvider and can be replaced by an instance
 * or by a provider name.
 */
package QuabeTix;

abstract class CryptoProvider {
	public static Object newInstance(Class paramClass) throws Exception {
		return paramClass.newInstance();
	}

	/**
	 * Passing true selects FipsAlgorithmFactory through code 2; passing false selects the default
	 * provider through code 1.
	 */
	public static void selectProvider(boolean paramBoolean) {
		setDefaultProvider(createProvider(paramBoolean ? 2 : 1));
	}

	public static boolean isNativeProvider() {
		// Returns true only when the default is a FipsAlgorithmFactory.
		if (defaultProvider instanceof FipsAlgorithmFactory) {
			return true;
		}
		return false;
	}

	public static void setDefaultProvider(Object paramObject) {
		// An argument that is neither a provider nor a String leaves the default unchanged.
		if ((paramObject instanceof CryptoProvider)) {
			defaultProvider = (CryptoProvider)paramObject;
		} else if ((paramObject instanceof String)) {
			String str = (String)paramObject;
			// A null or empty name, or the built-in provider name, restores DefaultCryptoProvider.
			// Any other name is loaded as an external provider, and failures are rethrown with
			// code 202.
			if ((str == null) || (str.length() == 0) || (StringUtil.textEquals(str, "/n software Default Crypto Provider"))) {
				defaultProvider = new DefaultCryptoProvider();
			} else {
				try {
					defaultProvider = new ExternalCryptoProvider(str);
				} catch (Exception localException) {
					throw new ProtocolException(localException, 202, "Could not set default crypto provider: " + ProtocolException.describe(localException));
				}
			}
		}
	}

	public static CryptoProvider getDefaultProvider() {
		return defaultProvider;
	}

	/**
	 * Code 2 gives FipsAlgorithmFactory, code 3 gives JavaCryptoProvider, and any other value
	 * gives DefaultCryptoProvider.
	 */
	public static CryptoProvider createProvider(int paramInt) {
		if (2 == paramInt) {
			return new FipsAlgorithmFactory();
		}
		if (3 == paramInt) {
			return new JavaCryptoProvider();
		}
		return new DefaultCryptoProvider();
	}

	public abstract IndexedCollection createMac(String paramString) throws ProtocolException;

	public abstract DigestBase createCipher(String paramString) throws ProtocolException;

	public abstract DigestBase createSigner(String paramString) throws ProtocolException;

	public abstract String getName();

	public abstract ByteSink2 createKeyFactory(String paramString) throws ProtocolException;

	public abstract BinaryValue createKeyAgreement(String paramString) throws ProtocolException;

	public abstract SymmetricAlgorithm createRandom(String paramString) throws ProtocolException;

	private static CryptoProvider defaultProvider = new DefaultCryptoProvider();
}
