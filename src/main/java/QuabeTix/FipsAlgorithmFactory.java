/*
 * Maps algorithm names to algorithm objects for a provider restricted to FIPS use. The constructor
 * fills the name lists. Each create method lower-cases the requested name, checks it against a
 * list or fixed names, and either builds the matching object or throws ProtocolException quoting
 * the rejected key. Each method yields one kind: createMac gives asymmetric algorithms,
 * createCipher and createSigner give hash algorithms, createKeyAgreement gives keyed hashes,
 * createKeyFactory gives random sources and createRandom gives symmetric ciphers.
 */
package QuabeTix;

import java.util.List;
import java.util.Vector;

/**
 * The FIPS algorithm factory vends algorithms from the BCFIPS crypto provider.
 */
class FipsAlgorithmFactory extends CryptoProvider {
    
    /**
     * Name lists read by the create methods. Entries are lowercase because every lookup
     * lower-cases the request first, so matching ignores case: "SHA-256" finds "sha-256".
     */
    private List signatureAlgorithms = new Vector();
    private List hashAlgorithms = new Vector();
    private List macAlgorithms = new Vector();
    private List rngAlgorithms = new Vector();
    private List cipherAlgorithms = new Vector();
    
    public FipsAlgorithmFactory() {
        
        
          //Signature algorithms
        signatureAlgorithms.add("dsa");
        signatureAlgorithms.add("ecdsa");
        signatureAlgorithms.add("rsa");
        
        //Hash algorithms
        hashAlgorithms.add("sha1");
        // Each SHA-2 size is listed with and without a dash, so both spellings are accepted.
        hashAlgorithms.add("sha224");
        hashAlgorithms.add("sha-224");
        hashAlgorithms.add("sha256");
        hashAlgorithms.add("sha-256");
        hashAlgorithms.add("sha384");
        hashAlgorithms.add("sha-384");
        hashAlgorithms.add("sha512");
        hashAlgorithms.add("sha-512");
       
        //Keyed hash algorithms
        macAlgorithms.add("hmacsha1");
        macAlgorithms.add("hmacsha224");
        macAlgorithms.add("hmacsha256");
        macAlgorithms.add("hmacsha384");
        macAlgorithms.add("hmacsha512");
        
        //Random algorithms
        rngAlgorithms.add("default");
        rngAlgorithms.add("nonceandiv");
        
        //Symmetric ciphers
        cipherAlgorithms.add("aes");
        cipherAlgorithms.add("aes-gcm");
        cipherAlgorithms.add("3des");
        cipherAlgorithms.add("tripledes");

    }

    @Override
    public IndexedCollection createMac(String key) throws ProtocolException {
        // key must be non-null, since toLowerCase on null throws NullPointerException. Besides the
        // signature list, "ecdh" is accepted here.
        String algType = key.toLowerCase();
        if(signatureAlgorithms.contains(algType) || algType.equals("ecdh"))
        {
            return new AsymmetricCrypto(algType);
        }
        
        // The message quotes key as the caller gave it, not the lowercased form.
        throw new ProtocolException("Could not create asymmetric algorithm: \"" + key + "\" not supported.");
    }

    @Override
    public DigestBase createCipher(String key) throws ProtocolException {
        String algType = key.toLowerCase();
        if(hashAlgorithms.contains(algType))
        {
            return new DigestAlgorithm(algType,"BCFIPS");
        }
        
        // md5 and md2 land here because they are absent from hashAlgorithms. They get a message
        // about FIPS compliance mode instead of the generic one below.
        if(algType.equals("md5") || algType.equals("md2")) {
            throw new ProtocolException("Hash algorithm \"" + key + "\" is not supported in FIPS compliance mode.");
        }
        
        throw new ProtocolException("Could not create hash algorithm: \"" + key + "\" not supported.");
    }

    @Override
    public DigestBase createSigner(String key) throws ProtocolException {
        // Signers come from the same hash lookup, so the accepted names and the errors are exactly
        // createCipher's.
        return createCipher(key);
    }

    @Override
    public BinaryValue createKeyAgreement(String key) throws ProtocolException {
        String algType = key.toLowerCase();
        if(macAlgorithms.contains(algType))
        {
            return new KeyedHashAlgorithm(algType);	
        }
        
        throw new ProtocolException("Could not create keyed hash algorithm: \"" + key + "\" not supported.");
    }

    @Override
    public ByteSink2 createKeyFactory(String key) throws ProtocolException {
        String algType = key.toLowerCase();
        // "rng" is an alias: it is rewritten to "default" before the list check, so "RNG" and
        // "default" yield the same kind of source.
        if(algType.equals("rng"))
        {
            algType = "default";
        }
        
        if(rngAlgorithms.contains(algType))
        {
            return new SecureRandomSource2(algType);
        }
        
        throw new ProtocolException("Could not create random number generator: \"" + key + "\" not supported.");
    }

    @Override
    public SymmetricAlgorithm createRandom(String key) throws ProtocolException {
        String algType = key.toLowerCase();
        // Fixed names are matched directly. Plain block ciphers and AEAD modes go to different
        // classes, and both receive the provider name "BCFIPS".
        if(algType.equals("aes")
                || algType.equals("3des")
                || algType.equals("tripledes")
                ) {
            return new SymmetricCipherAlgorithm(algType,"BCFIPS");
        }

        // Three spellings select the AEAD engine. For example, "AES-GCM" lowercases to "aes-gcm"
        // and lands here.
        if(algType.equals("aes-gcm") 
                || algType.equals("aesgcm") 
                || algType.equals("aes-ccm")) {
            return new AeadCipherEngine(algType, "BCFIPS");
        }
        
        throw new ProtocolException("Could not create symmetric algorithm: \"" + key + "\" not supported.");
    }

    @Override
    public String getName() {
        // Returns a fixed display name that does not depend on the lists.
        return "Example Corp FIPS-Complaint Crypto Provider";
    }

}
