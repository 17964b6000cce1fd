/*
 * Provides factory methods that turn an algorithm name into a new engine object, in asymmetric,
 * hash, keyed-hash, random-generator and symmetric families, plus one list of names per family
 * filled in the constructor. Each create method lower-cases its argument and walks an if-else
 * chain of string comparisons, so lookups ignore case and every successful call returns a fresh
 * instance. The lists and the chains are kept apart: the getters report only the names added in
 * the constructor, while the chains also accept aliases such as "sha-1", "rc2" or "sha3-256".
 */
package QuabeTix;

import java.util.List;
import java.util.Vector;

/**
 * Maps lower-cased algorithm names to engine instances; each create method throws ProtocolException
 * for a name it does not match.
 */
class DefaultCryptoProvider extends CryptoProvider
{
  /**
   * Each list is a Vector filled only by the constructor and handed out by its getter without
   * copying, so a caller that adds to it changes what later callers see.
   */
  private List asymmetricNames;
  private List hashNames;
  private List keyedHashNames;
  private List rngNames;
  private List symmetricNames;
  
  public DefaultCryptoProvider()
  {
    super();
    
    asymmetricNames = new Vector();
    hashNames = new Vector();
    keyedHashNames = new Vector();
    rngNames = new Vector();
    symmetricNames = new Vector();
    
    // These match names that createMac accepts; "ecc", "ecdh" and "ecies" are accepted there too
    // but not listed.
    asymmetricNames.add("rsa");
    asymmetricNames.add("dsa");
    asymmetricNames.add("elgamal");
    asymmetricNames.add("ecdsa");
    asymmetricNames.add("eddsa");
    
    // Both "sha256" and "sha-256" style spellings are listed because createCipher tests each, but
    // SHA-1 appears only as "sha1".
    hashNames.add("sha1");
    hashNames.add("sha256");
    hashNames.add("sha-256");
    hashNames.add("sha384");
    hashNames.add("sha-384");
    hashNames.add("sha512");
    hashNames.add("sha-512");
    hashNames.add("sha224");
    hashNames.add("sha-224");
    hashNames.add("md2");
    hashNames.add("md4");
    hashNames.add("md5");
    hashNames.add("md5sha1");
    
    // Listed without hyphens; createKeyAgreement strips hyphens before matching, so "hmac-sha256"
    // also resolves.
    keyedHashNames.add("hmacsha1");
    keyedHashNames.add("hmacsha256");
    keyedHashNames.add("hmacmd5");
    keyedHashNames.add("hmacsha224");
    keyedHashNames.add("hmacsha384");
    keyedHashNames.add("hmacsha512");
    keyedHashNames.add("hmacripemd160");
    
    // These three names are exactly the ones createKeyFactory accepts.
    rngNames.add("rng");
    rngNames.add("rc4");
    rngNames.add("hash_drbg");
    
    symmetricNames.add("aes");
    // "aesgcm" is listed here; createRandom matches it as well as "aes-gcm".
    symmetricNames.add("aesgcm");
    symmetricNames.add("3des");
    symmetricNames.add("tripledes");
    symmetricNames.add("des");
    symmetricNames.add("cast5");
    symmetricNames.add("cast128");
    symmetricNames.add("blowfish");
    symmetricNames.add("arcfour");
    symmetricNames.add("chacha20-poly1305");
    symmetricNames.add("aes-ccm");
  }
  
  public List getAsymmetricNames()
  {
    return asymmetricNames;
  }
  
  public List getHashNames()
  {
    return hashNames;
  }
  
  public List getKeyedHashNames()
  {
    return keyedHashNames;
  }
  
  public List getRngNames()
  {
    return rngNames;
  }
  
  public List getSymmetricNames()
  {
    return symmetricNames;
  }
  
  @Override
  public IndexedCollection createMac(String cipherType) throws ProtocolException
  {
    // Lower-casing makes "RSA" and "Rsa" both reach RsaEngine; a null name throws
    // NullPointerException from toLowerCase.
    String name = cipherType.toLowerCase();
    if(name.equals("rsa"))
    {
      return new RsaEngine();
    }
    else if(name.equals("dsa"))
    {
      return new DsaSigner();
    }
    else if(name.equals("elgamal"))
    {
      return new PrimeGenerator();
    }
    else if(name.equals("ecc") || name.equals("ecdsa") || name.equals("ecdh") || name.equals("ecies") || name.equals("eddsa"))
    {
      EcSigner signer = new EcSigner();
      signer.setUseCng(false);
      return signer;
    }
    
    // The message quotes the caller's original spelling, not the lower-cased one.
    throw new ProtocolException("Could not create asymmetric algorithm: \"" + cipherType + "\" not supported.");
  }
  
  @Override
  public DigestBase createCipher(String name) throws ProtocolException
  {
    String provName = name.toLowerCase();
    // Both "sha1" and "sha-1" return a Sha1Digest, so the check is on the lower-cased copy while
    // the error below reports the original name.
    if(provName.equals("sha1") || provName.equals("sha-1"))
    {
      return new Sha1Digest();
    }
    else if(provName.equals("md2"))
    {
      return new Md2Digest();
    }
    else if(provName.equals("md4"))
    {
      return new Md4Digest();
    }
    else if(provName.equals("md5"))
    {
      return new Md5Digest();
    }
    else if(provName.equals("md5sha1"))
    {
      return new CombinedDigest();
    }
    else if(provName.equals("sha224") || provName.equals("sha-224"))
    {
      return new Sha224Digest2();
    }
    else if(provName.equals("sha256") || provName.equals("sha-256"))
    {
      return new Sha256Digest2();
    }
    else if(provName.equals("sha384") || provName.equals("sha-384"))
    {
      return new Sha384Digest2();
    }
    else if(provName.equals("sha512") || provName.equals("sha-512"))
    {
      return new Sha512Base();
    }
    else if(provName.equals("sha512/224") || provName.equals("sha-512/224"))
    {
      return new Sha512T224Digest();
    }
    else if(provName.equals("sha512/256") || provName.equals("sha-512/256"))
    {
      return new Digest64();
    }
    else if(provName.equals("ripemd160") || provName.equals("ripemd-160") || provName.equals("md160"))
    {
      return new RIPEMD160();
    }
    else if(provName.equals("sha3_224") || provName.equals("sha3-224"))
    {
      return new EncryptionSettings();
    }
    else if(provName.equals("sha3_256") || provName.equals("sha3-256"))
    {
      return new SHA3Digest();
    }
    else if(provName.equals("sha3_384") || provName.equals("sha3-384"))
    {
      return new DefaultSettings();
    }
    else if(provName.equals("sha3_512") || provName.equals("sha3-512"))
    {
      return new KeccakDigest();
    }
    else if(provName.equals("shake256"))
    {
      return new HashParameters();
    }
    else if(provName.equals("shake128"))
    {
      return new CipherParameters();
    }
    else if(provName.equals("blake2b"))
    {
      return new Blake2bDigest();
    }
    else
    {
      throw new ProtocolException("Could not create hash algorithm: \"" + name + "\" not supported.");
    }
  }
  
  @Override
  public DigestBase createSigner(String cipherType) throws ProtocolException
  {
    // Delegates to createCipher, so it accepts the same names and throws the same message.
    return createCipher(cipherType);
  }
  
  @Override
  public BinaryValue createKeyAgreement(String name) throws ProtocolException
  {
    // Hyphens go first, then case: "HMAC-SHA256" becomes "HMACSHA256", then "hmacsha256", which
    // returns a Sha256Digest. The error message shows the hyphen-stripped but not lower-cased
    // name, so "Hmac-Foo" is reported as "HmacFoo".
    name = name.replace("-", "");
    String provName = name.toLowerCase();
    if(provName.equals("hmacsha1"))
    {
      return new Sha1Digest2();
    }
    else if(provName.equals("hmacmd5"))
    {
      return new HmacMd5();
    }
    else if(provName.equals("hmacsha256"))
    {
      return new Sha256Digest();
    }
    else if(provName.equals("hmacsha224"))
    {
      return new Sha224Digest();
    }
    else if(provName.equals("hmacsha384"))
    {
      return new Sha384Digest();
    }
    else if(provName.equals("hmacsha512"))
    {
      return new HmacSha512();
    }
    else if(provName.equals("hmacripemd160"))
    {
      return new RipeMd160Hash();
    }
    else
    {
      throw new ProtocolException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");
    }
  }
  
  @Override
  public ByteSink2 createKeyFactory(String name) throws ProtocolException
  {
    // Only "rng", "rc4" and "hash_drbg" are accepted here, ignoring case.
    String provName = name.toLowerCase();
    if(provName.equals("rng"))
    {
      return new SecureRandomSource();
    }
    else if(provName.equals("rc4"))
    {
      return new Rc4Cipher2();
    }
    else if(provName.equals("hash_drbg"))
    {
      return new HashDrbg();
    }
    else
    {
      throw new ProtocolException("Could not create random number generator: \"" + name + "\" not supported.");
    }
  }
  
  @Override
  public SymmetricAlgorithm createRandom(String name) throws ProtocolException
  {
    // "rc4" returns an XorCipher here but an Rc4Cipher2 from createKeyFactory, so one name yields
    // different objects depending on which method is called.
    String provName = name.toLowerCase();
    if(provName.equals("aes"))
    {
      return new AesCipherSpec();
    }
    else if(provName.equals("3des") || provName.equals("tripledes"))
    {
      return new BlockCipher64();
    }
    else if(provName.equals("des"))
    {
      return new DesCipher();
    }
    else if(provName.equals("rc2"))
    {
      return new Rc2Algorithm();
    }
    else if(provName.equals("cast5") || provName.equals("cast128"))
    {
      return new SymmetricBlockAlgorithm();
    }
    else if(provName.equals("blowfish"))
    {
      return new BlowfishAlgorithm();
    }
    else if(provName.equals("twofish"))
    {
      return new TwofishCipher();
    }
    else if(provName.equals("idea"))
    {
      return new IdeaCipher2();
    }
    else if(provName.equals("rc4") || provName.equals("arcfour"))
    {
      return new XorCipher();
    }
    else if(provName.equals("tea"))
    {
      return new TeaCipher();
    }
    else if(provName.equals("xtea") || provName.equals("blocktea"))
    {
      return new XteaCipher();
    }
    else if(provName.equals("xxtea") || provName.equals("correctedblocktea"))
    {
      return new XxteaCipher();
    }
    else if(provName.equals("rijndael"))
    {
      return new AesAlgorithm2();
    }
    else if(provName.equals("aes-gcm") || provName.equals("aesgcm"))
    {
      return new AesGcmCipherSpec();
    }
    else if(provName.equals("aes-ccm"))
    {
      return new CcmCipher();
    }
    else if(provName.equals("chacha20"))
    {
      return new CipherSuite();
    }
    else if(provName.equals("chacha20-poly1305"))
    {
      return new AesCipher2();
    }
    else if(provName.equals("salsa20"))
    {
      return new KeyedCipherSpec();
    }
    else
    {
      throw new ProtocolException("Could not create symmetric algorithm: \"" + name + "\" not supported.");
    }
  }
  
  @Override
  public String getName()
  {
    // Fixed display string for this provider.
    return "Example Vendor Default Crypto Provider";
  }
}
