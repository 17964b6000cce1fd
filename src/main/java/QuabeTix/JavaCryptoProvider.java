/*
 * Maps algorithm names to this package's algorithm objects. Each factory method checks the name
 * against a list from DefaultCryptoProvider and throws ProtocolException when it is absent. Each
 * method's return type and error message, not its name, show which kind of algorithm it builds.
 * Most methods lower-case the name before checking it.
 */
package QuabeTix;

class JavaCryptoProvider extends DefaultCryptoProvider {

    public JavaCryptoProvider() {
    }

    /**
     * Creates a new asymmetric algorithm by name.
     *
     * @param pAlgorithm the name of the requested algorithm.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public IndexedCollection createMac(String pAlgorithm) throws ProtocolException {
        // The name is matched exactly as given, not lower-cased, and "ecdh" and "ecdsa" pass even
        // when getAsymmetricNames does not contain them.
        if (!getAsymmetricNames().contains(pAlgorithm) && !pAlgorithm.equals("ecdh") && !pAlgorithm.equals("ecdsa")) {
            throw new ProtocolException("Could not create asymmetric algorithm: \"" + pAlgorithm + "\" not supported.");
        }
        // The name is passed on unchanged, so its case reaches AsymmetricCrypto as the caller
        // wrote it.
        return new AsymmetricCrypto(pAlgorithm);
    }

    /**
     * Creates a hash algorithm object by name.
     *
     * @param pAlgorithm the name of the requested algorithm.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public DigestBase createCipher(String pAlgorithm) throws ProtocolException {
        String pName = pAlgorithm.toLowerCase();
        // The lookup uses the lower-cased name, so "SHA256" passes as "sha256", but the error
        // message quotes the original.
        if (!getHashNames().contains(pName)) {
            throw new ProtocolException("Could not create hash algorithm: \"" + pAlgorithm + "\" not supported.");
        }

        // Only these four names are rewritten into hyphenated form; for example, "SHA384" becomes
        // "sha384" and then "sha-384". Every other listed name passes through lower-cased.
        if ("sha224".equals(pName)) {
            pName = "sha-224";
        } else if ("sha256".equals(pName)) {
            pName = "sha-256";
        } else if ("sha384".equals(pName)) {
            pName = "sha-384";
        } else if ("sha512".equals(pName)) {
            pName = "sha-512";
        }

        return new DigestAlgorithm(pName, null);
    }

    /**
     * Creates a hash algorithm object by name, in the same way as createCipher.
     *
     * @param pAlgorithm the name of the requested algorithm.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public DigestBase createSigner(String pAlgorithm) throws ProtocolException {
        // Delegates to createCipher, so it applies the same name checks and returns the same kind
        // of object.
        return createCipher(pAlgorithm);
    }

    /**
     * Creates a keyed hash algorithm by name.
     *
     * @param pAlgorithm the name of the requested algorithm.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public BinaryValue createKeyAgreement(String pAlgorithm) throws ProtocolException {
        String pName = pAlgorithm.toLowerCase();
        if (!getKeyedHashNames().contains(pName)) {
            throw new ProtocolException("Could not create keyed hash algorithm: \"" + pAlgorithm + "\" not supported.");
        }
        // KeyedHashAlgorithm receives the lower-cased name.
        return new KeyedHashAlgorithm(pName);
    }

    /**
     * Creates a random number generator instance by name.
     *
     * @param pAlgorithm the name of the algorithm to create.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public ByteSink2 createKeyFactory(String pAlgorithm) throws ProtocolException {
        String pName = pAlgorithm.toLowerCase();
        // "rng" in any case is an alias resolved before the list check, so the list only needs to
        // contain "default".
        if (pName.equals("rng")) {
            pName = "default";
        }
        if (!getRngNames().contains(pName)) {
            throw new ProtocolException("Could not create random number generator: \"" + pAlgorithm + "\" not supported.");
        }
        return new SecureRandomSource2(pName);
    }

    /**
     * Creates a symmetric algorithm by name.
     *
     * @param pAlgorithm the name of the algorithm to create.
     * @return the created algorithm instance.
     * @throws ProtocolException the algorithm does not exist or is not supported by the underlying implementation.
     */
    @Override
    public SymmetricAlgorithm createRandom(String pAlgorithm) throws ProtocolException {
        String pName = pAlgorithm.toLowerCase();

        // "aes-gcm" and "aesgcm" skip the symmetric list entirely and build an AeadCipherEngine.
        if (pName.equals("aes-gcm") || pName.equals("aesgcm")) {
            return new AeadCipherEngine(pName, null);
        }

        // This check uses the name exactly as given, while the object is built with the
        // lower-cased name. A mixed-case name therefore passes only if the list holds it in that
        // case.
        if (!getSymmetricNames().contains(pAlgorithm)) {
            throw new ProtocolException("Could not create symmetric algorithm: \"" + pAlgorithm + "\" not supported.");
        }
        return new SymmetricCipherAlgorithm(pName, null);
    }

    /**
     * The name of the crypto provider.
     *
     * @return the crypto provider.
     */
    @Override
    public String getName() {
        return "Example Java Platform Crypto Provider";
    }
}
