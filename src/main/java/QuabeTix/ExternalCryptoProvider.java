package QuabeTix;

/**
 * A crypto provider given by its class name: the named class is loaded and every call is passed
 * to it.
 */
class ExternalCryptoProvider extends CryptoProvider {
	private CryptoProvider provider;

	ExternalCryptoProvider(String className) throws Exception {
		this.provider = (CryptoProvider) newInstance(Class.forName(className));
	}

	@Override
	public IndexedCollection createMac(String name) throws ProtocolException {
		return provider.createMac(name);
	}

	@Override
	public DigestBase createCipher(String name) throws ProtocolException {
		return provider.createCipher(name);
	}

	@Override
	public DigestBase createSigner(String name) throws ProtocolException {
		return provider.createSigner(name);
	}

	@Override
	public String getName() {
		return provider.getName();
	}

	@Override
	public ByteSink2 createKeyFactory(String name) throws ProtocolException {
		return provider.createKeyFactory(name);
	}

	@Override
	public BinaryValue createKeyAgreement(String name) throws ProtocolException {
		return provider.createKeyAgreement(name);
	}

	@Override
	public SymmetricAlgorithm createRandom(String name) throws ProtocolException {
		return provider.createRandom(name);
	}
}
