/*
 * Provides static entry points for cryptographic work: symmetric-algorithm setup, hashing, random
 * bytes, signing and verification, RSA encryption, PBKDF2 key derivation, ECDH, key-data padding,
 * prime search and DER signature encoding. Most operations ask CryptoProvider.getDefaultProvider()
 * for an engine by name and then branch on CryptoProvider.isNativeProvider(). The native branch
 * drives an AsymmetricCrypto through importKey. The other branch casts to RsaEngine, DsaSigner or
 * EcSigner and imports typed key data, with the key's class (RsaKeyData, DsaKeyData2, EcKeyData)
 * choosing the engine. The only static field is the algorithm pattern; ProviderSettings flags are
 * read afresh on each call.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptoFactory {
	
	/**
	 * Group 1 captures the base cipher name, and getSymmetricAlgorithm reads only that group, so
	 * optional suffixes such as a key size, an -ede suffix or a -cbc/-ecb mode are accepted but
	 * discarded.
	 */
	private static PatternWrapper algorithmPattern	= new PatternWrapper("((?:3|triple)?des|aes-gcm$|aes-ccm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|salsa20|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);
	

	public static void setFeedbackSize(SymmetricAlgorithm algorithm, int feedbackSize) {
		algorithm.setFeedbackSize(feedbackSize);
	}
	
	
	public static void setRounds(SymmetricAlgorithm algorithm, int rounds) {
		algorithm.setRounds(rounds);
	}
	
	
	/**
	 * Both branches pass the same key array; the cast only changes which declared setKey is bound
	 * when the object is a SymmetricAlgorithmBase.
	 */
	public static void setKey(SymmetricAlgorithm algorithm, byte[] key) throws ProtocolException {
		if (algorithm instanceof SymmetricAlgorithmBase) {
			((SymmetricAlgorithmBase)algorithm).setKey(key);
		}
		else {
			algorithm.setKey(key);
		}
	}


	public static void setIV(SymmetricAlgorithm algorithm, byte[] iv) throws ProtocolException {
		if (algorithm instanceof SymmetricAlgorithmBase) {
			((SymmetricAlgorithmBase)algorithm).setIV(iv);
		}
		else {
			algorithm.setIV(iv);
		}
	}


	public static byte[] getIV(SymmetricAlgorithm algorithm) throws ProtocolException {
		return algorithm.getIV();
	}


	public static void setKeySize(SymmetricAlgorithm algorithm, int keySize) throws ProtocolException {
		algorithm.setKeySize(keySize);
	}


	public static void setIndex(IndexedCollection indexedCollection, int index) throws ProtocolException {
		indexedCollection.setIndex(index);
	}
	
	
	/**
	 * Dispatch follows the runtime type in the order written, so an object matching several of
	 * these types is handled by the first match, AsymmetricCrypto first. The flag is forwarded
	 * unchanged, and any other type raises ProtocolException.
	 */
	public static Object exportOrGenerateKey(IndexedCollection indexedCollection, boolean exportKeys) throws ProtocolException {
		if (indexedCollection instanceof AsymmetricCrypto) {
			return ((AsymmetricCrypto)indexedCollection).exportKey(exportKeys);
		}
		else if (indexedCollection instanceof RsaEngine) {
			return ((RsaEngine)indexedCollection).exportParameters(exportKeys);
		}
		else if (indexedCollection instanceof DsaSigner) {
			return ((DsaSigner)indexedCollection).getKeyData(exportKeys);
		}
		else if (indexedCollection instanceof PrimeGenerator) {
			return ((PrimeGenerator)indexedCollection).generateKeyPair(exportKeys);
		}
		else if (indexedCollection instanceof EcSigner) {
			return ((EcSigner)indexedCollection).generateKey(exportKeys);
		}
		else {
			throw new ProtocolException("Invalid asymmetric algorithm");
		}
	}


	public static int getDigestLength(DigestBase hash) {
		return hash.getDigestLength();
	}
	
	
	/**
	 * Compares through StringUtil.isSameName; sha1 and md5 are checked only in their undashed
	 * spelling, while the SHA-2 names are checked both with and without a dash, e.g. "sha-384"
	 * gives 384. Unmatched names return -1, so callers must test for a negative result.
	 */
	public static int digestBits(String hashName) {
		if (StringUtil.isSameName(hashName, "sha1")) {
			return 160;
		}
		else if (StringUtil.isSameName(hashName, "sha256") || StringUtil.isSameName(hashName, "sha-256")) {
			return 256;
		}
		else if (StringUtil.isSameName(hashName, "sha224") || StringUtil.isSameName(hashName, "sha-224")) {
			return 224;
		}
		else if (StringUtil.isSameName(hashName, "sha384") || StringUtil.isSameName(hashName, "sha-384")) {
			return 384;
		}
		else if (StringUtil.isSameName(hashName, "sha512") || StringUtil.isSameName(hashName, "sha-512")) {
			return 512;
		}
		else if (StringUtil.isSameName(hashName, "md5")) {
			return 128;
		}
		return -1;
	}
	
	
	public static byte[] getDigest(DigestBase hash) {
		return hash.getDigest();
	}


	public static void setData(BinaryValue binaryValue, byte[] data) throws ProtocolException {
		binaryValue.setData(data);
	}

	
	/**
	 * A non-matching name raises ProtocolException that quotes the input; otherwise only group 1
	 * is handed to the provider's createRandom to build the engine.
	 */
	public static SymmetricAlgorithm getSymmetricAlgorithm(String algorithmName) throws ProtocolException {
		RegexMatcher m = algorithmPattern.matcher(algorithmName);
		if (m.hasMatch() == false) {
			throw new ProtocolException("Symmetric algorithm \"" + algorithmName + "\" is not supported.");
		}
		return (CryptoProvider.getDefaultProvider().createRandom(m.group(1)));
	}
	
	
	@SuppressWarnings("resource")
	public static ByteSink2 getRng() throws ProtocolException {
		// ProviderSettings.rngAlgorithm equal to 2 selects "hash_drbg"; any other value selects
		// "RNG". The result is the ByteSink2 that the fillRandom overloads draw bytes from.
		return (CryptoProvider.getDefaultProvider().createKeyFactory(ProviderSettings.rngAlgorithm == 2 ? "hash_drbg" : "RNG"));
	}


	/**
	 * Attempts to get an RNG object. If no RNG can be created, null is returned.
	 * 
	 * @return RNG
	 */
	public static ByteSink2 tryGetRng() {
		// A ProtocolException from getRng is swallowed, and null is returned in its place.
		ByteSink2 rng = null;
		try {
			// Returning null instead of throwing lets a caller test whether an RNG is available.
			rng = getRng();
		}
		catch (ProtocolException ex) {
		}
		return (rng);
	}


	public static SecureRandom getSecureRandom(String algorithm) {
		// A null algorithm selects a fallback name: "DEFAULT" from the BCFIPS provider when
		// ProviderSettings.useFipsApi is set, otherwise "SHA1PRNG" from the default JCA lookup.
		try {
			//Create SecureRandom object using the appropriate provider (default or FIPS)
			return ProviderSettings.useFipsApi ? SecureRandom.getInstance(algorithm == null ? "DEFAULT" : algorithm, "BCFIPS") : SecureRandom.getInstance(algorithm == null ? "SHA1PRNG" : algorithm);
		}
		catch (Exception ex) {
			// Lookup failures such as NoSuchAlgorithmException keep only their message. This
			// method has no throws clause, so ProtocolException must be an unchecked exception for
			// this to compile.
			throw new ProtocolException(ex.getMessage());
		}
	}
	

	public static DigestBase createHash(String hashName) throws ProtocolException {
		// The digest engine comes from the provider's createCipher; hashRange builds a fresh
		// engine on every call, so no digest state carries over between calls.
		return CryptoProvider.getDefaultProvider().createCipher(hashName);
	}
	
	
	public static DigestBase createSigningHash(String hashName) throws ProtocolException {
		return CryptoProvider.getDefaultProvider().createSigner(hashName);
	}
	
	
	public static byte[] hashRange(String hashAlgorithm, byte[] data, int offset, int length) throws ProtocolException {
		// Digests only data from offset for length bytes.
		return createHash(hashAlgorithm).digestRange(data, offset, length);
	}
	
	
	public static byte[] hash(String hashAlgorithm, byte[] data) throws ProtocolException {
		// data.length is evaluated before hashRange runs, so a null array throws
		// NullPointerException before any engine is created.
		return hashRange(hashAlgorithm, data, 0, data.length);
	}


	public static BinaryValue createKeyAgreement(String algorithm) throws ProtocolException {
		return CryptoProvider.getDefaultProvider().createKeyAgreement(algorithm);
	}
	
	
	public static IndexedCollection createAsymmetric(String algorithm) throws ProtocolException {
		// The engine comes from the provider's createMac. Callers cast the returned
		// IndexedCollection to AsymmetricCrypto, RsaEngine, DsaSigner or EcSigner by provider mode
		// and key type, so the provider must return the matching class for each name.
		return CryptoProvider.getDefaultProvider().createMac(algorithm);
	}

	
	public static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		// A length of zero yields an empty array; a negative length fails at allocation with
		// NegativeArraySizeException.
		fillRandom(data, 0, length);
		return (data);
	}


	public static void fillRandom(byte[] values) {
		fillRandom(values, 0, values.length);
	}


	public static void fillRandom(ByteSink2 rng, byte[] values) {
		fillRandom(rng, values, 0, values.length);
	}


	/**
	 * Populates values array starting at startIndex with random values for length bytes.
	 * 
	 * @param values Array of values to populate.
	 * @param startIndex Index at which to start populating values with random bytes.
	 * @param length Number of bytes to populate.
	 */
	public static void fillRandom(byte[] values, int startIndex, int length) {
		// Fetches a new RNG on every call through tryGetRng, whose result may be null when getRng
		// fails.
		fillRandom(tryGetRng(), values, startIndex, length);
	}


	public static void fillRandom(ByteSink2 rng, byte[] values, int startIndex, int length) {
		// The count is clamped to the space left after startIndex: with values.length 10,
		// startIndex 6 and length 8, count is 4 and only indexes 6 to 9 are filled. A startIndex
		// past the end makes count negative and fails at allocation.
		int count = Math.min(length, values.length - startIndex);
		byte[] data = new byte[count];
		// consume takes a whole array, so the bytes are drawn into a temporary buffer and then
		// copied to the requested offset.
		rng.consume(data);
		System.arraycopy(data, 0, values, startIndex, count);
	}
	

	public static byte[] sign(Object privateKey, byte[] data, String hashAlgorithm) throws ProtocolException {
		return (sign(privateKey, data, hashAlgorithm, false));
	}


	public static byte[] sign(Object privateKey, byte[] data, String hashAlgorithm, boolean usePss) throws ProtocolException {
		byte[] sig;
		// The native provider receives the whole message and the hash name through signData. The
		// key class picks the engine: RSA by default, DSA for DsaKeyData2, ECDSA for any EcKeyData
		// including Edwards keys.
		if (CryptoProvider.isNativeProvider()) {
			String algorithm = "RSA";
			if (privateKey instanceof DsaKeyData2) {
				algorithm = "DSA";
			}
			else if (privateKey instanceof EcKeyData) {
				algorithm = "ECDSA";
			}
			AsymmetricCrypto asymmetric = (AsymmetricCrypto)CryptoFactory.createAsymmetric(algorithm);
			asymmetric.importKey(privateKey);
			sig = asymmetric.signData(hashAlgorithm, data, usePss, -1);
		}
		else {
			//EdDSA algorithm relies on full message instead of hash, so no digesting beforehand
			if (privateKey instanceof EcKeyData && ((EcKeyData)privateKey).isEdwards() && StringUtil.isNullOrEmpty(hashAlgorithm)) {
				// Applies only when no hash name is given; setUseCng(false) is called before the
				// key is imported, and sign receives the raw data.
				EcSigner ec = (EcSigner)CryptoFactory.createAsymmetric("EdDSA");
				ec.setUseCng(false);
				ec.importKeyParams((EcKeyData)privateKey);
				sig = ec.sign(data);
			}
			else {
				// Every other case, including an Edwards key with a hash name, hashes here with
				// createHash and signs the digest through signDigest, which passes true for
				// applySha1Workaround.
				sig = signDigest(privateKey, createHash(hashAlgorithm).digest(data), hashAlgorithm, usePss);
			}

		}
		return sig;
	}
	

	/**
	 * Signs the hash/digest of some data using the specified hash algorithm.
	 * @param privateKey Private key.
	 * @param digest Digest of data to sign.
	 * @param hashAlgorithm Algorithm of the hash/digest
	 * @return Signed digest.
	 * @throws ProtocolException if an error occurs
	 */
	public static byte[] signDigest(Object privateKey, byte[] digest, String hashAlgorithm) throws ProtocolException {
		return (signDigest(privateKey, digest, hashAlgorithm, false));
	}
	

	/**
	 * Signs the hash/digest of some data using the specified hash algorithm.
	 * @param privateKey Private key.
	 * @param digest Digest of data to sign.
	 * @param hashAlgorithm Algorithm of the hash/digest
	 * @param usePss Whether to use PSS advanced encoding.
	 * @return Signed digest.
	 * @throws ProtocolException if an error occurs
	 */
	public static byte[] signDigest(Object privateKey, byte[] digest, String hashAlgorithm, boolean usePss) throws ProtocolException {
		// Reuses hashAlgorithm as the MGF hash, with salt length -1 and plaintext false.
		return (signInternal(privateKey, digest, hashAlgorithm, usePss, hashAlgorithm, -1, false, true));
	}
	
	
	public static byte[] signWithOptions(Object privateKey, byte[] digest, String hashAlgorithm, boolean usePss, String mgfHash, int saltLength, boolean plaintext) throws ProtocolException {
		// Forwards every option as given; only applySha1Workaround is fixed to true.
		return (signInternal(privateKey, digest, hashAlgorithm, usePss, mgfHash, saltLength, plaintext, true));
	}
	

	/**
	 * Both public callers pass applySha1Workaround = true, so RSA always goes through signHash.
	 * Passing false switches RSA to signHashed and leaves the hash name unused. The plaintext
	 * flag selects signature format 1, and only for DSA and EC.
	 */
	public static byte[] signInternal(Object privateKey, byte[] digest, String hashAlgorithm, boolean usePss, String mgfHash, int saltLength, boolean plaintext, boolean applySha1Workaround) throws ProtocolException {
		byte[] sig;
		if (CryptoProvider.isNativeProvider()) {
			// ECDSA is the starting value: DsaKeyData2 switches to DSA and any key that is not
			// EcKeyData switches to RSA, giving the same mapping as sign.
			String algorithm = "ECDSA";
			if (privateKey instanceof DsaKeyData2) {
				algorithm = "DSA";
			}
			else if (!(privateKey instanceof EcKeyData)) {
				algorithm = "RSA";
			}
			AsymmetricCrypto asymmetric = (AsymmetricCrypto)CryptoFactory.createAsymmetric(algorithm);
			asymmetric.importKey(privateKey);
			// signHash receives the digest, hash name, PSS flag, MGF hash and salt length;
			// plaintext and applySha1Workaround do not reach the native path.
			sig = asymmetric.signHash(digest, hashAlgorithm, usePss, mgfHash, saltLength);
		}
		else {
			if (privateKey instanceof RsaKeyData) {
				RsaEngine rsa = (RsaEngine)CryptoFactory.createAsymmetric("RSA");
				rsa.importParameters((RsaKeyData)privateKey);
				sig = applySha1Workaround ? rsa.sign(digest, hashAlgorithm, usePss, mgfHash, saltLength) : rsa.signHashed(digest, usePss, mgfHash, saltLength);
			}
			else if (privateKey instanceof DsaKeyData2) {
				DsaSigner dsa = (DsaSigner)CryptoFactory.createAsymmetric("DSA");
				dsa.importKeyParams((DsaKeyData2)privateKey);
				if (plaintext) {
					dsa.setSignatureFormat(1);
				}
				sig = dsa.signHash(digest, hashAlgorithm);
			}
			else if (privateKey instanceof EcKeyData) {
				EcSigner ec;
				// Edwards curves use the EdDSA engine and other curves ECDSA; both then sign the
				// supplied digest with signHash.
				if (((EcKeyData)privateKey).isEdwards()) {
					ec = (EcSigner)CryptoFactory.createAsymmetric("EdDSA");
				}
				else {
					ec = (EcSigner)CryptoFactory.createAsymmetric("ECDSA");
				}
				ec.importKeyParams((EcKeyData)privateKey);
				if (plaintext) {
					ec.setEncodingMode(1);
				}
				sig = ec.signHash(digest);
			}
			else {
				// The message is built from the key object's toString.
				throw new ProtocolException("Cannot use \"" + privateKey.toString() + "\" algorithm for data signing.");
			}
		}
		return sig;
	}

	
	public static boolean verify(Object publicKey, byte[] signature, byte[] data, String hashAlgorithm) {
		return (verify(publicKey, signature, data, hashAlgorithm, false));
	}


	/**
	 * A ProtocolException anywhere in verification yields false rather than propagating, so callers
	 * cannot tell a bad signature from a setup failure.
	 */
	public static boolean verify(Object publicKey, byte[] signature, byte[] data, String hashAlgorithm, boolean usePss) {
		boolean valid = false;
		try {
			// Uses the same key-to-engine mapping as sign: RSA by default, DSA for DsaKeyData2,
			// ECDSA for EcKeyData.
			if (CryptoProvider.isNativeProvider()) {
				String algorithm = "RSA";
				if (publicKey instanceof DsaKeyData2) {
					algorithm = "DSA";
				}
				else if (publicKey instanceof EcKeyData) {
					algorithm = "ECDSA";
				}
				AsymmetricCrypto asymmetric = (AsymmetricCrypto)CryptoFactory.createAsymmetric(algorithm);
				asymmetric.importKey(publicKey);
				// verifyData hashes the full data itself and receives salt length -1.
				valid = asymmetric.verifyData(data, hashAlgorithm, signature, usePss, -1);
			}
			else {
				// With an Edwards key and no hash name, the full message is verified without
				// hashing, mirroring the EdDSA path in sign.
				if (publicKey instanceof EcKeyData && ((EcKeyData)publicKey).isEdwards() && StringUtil.isNullOrEmpty(hashAlgorithm)) {
					EcSigner ec = (EcSigner)CryptoFactory.createAsymmetric("EdDSA");
					ec.setUseCng(false);
					ec.importKeyParams((EcKeyData)publicKey);
					valid = ec.verify(data, signature);
				}
				else {
					// Otherwise the data is hashed here and verified with hashAlgorithm also
					// serving as the MGF hash and salt length -1.
					valid = verifyWithOptions(publicKey, signature, CryptoFactory.createHash(hashAlgorithm).digest(data), hashAlgorithm, usePss, hashAlgorithm, -1);
				}
			}
		}
		catch (ProtocolException ex) {
		}
		return valid;
	}

	
	/**
	 * Verifies the signature of some data digested with the specified hash algorithm.
	 * @param publicKey Public key.
	 * @param signature Signature of the digest.
	 * @param digest Digest of data to sign.
	 * @param hashAlgorithm Algorithm of the hash/digest
	 * @return Whether the signature is valid.
	 */
	public static boolean verifyDigest(Object publicKey, byte[] signature, byte[] digest, String hashAlgorithm) {
		// Passes usePss false, the hash name again as the MGF hash, salt length -1, and true as
		// the last argument.
		return (verifyInternal(publicKey, signature, digest, hashAlgorithm, false, hashAlgorithm, -1, true));
	}
	
	
	public static boolean verifyWithOptions(Object publicKey, byte[] signature, byte[] digest, String hashAlgorithm, boolean usePss, String mgfHash, int saltLength) {
		// The last argument is fixed at true; the other options pass through unchanged.
		return (verifyInternal(publicKey, signature, digest, hashAlgorithm, usePss, mgfHash, saltLength, true));
	}
	

	public static boolean verifyInternal(Object publicKey, byte[] signature, byte[] digest, String hashAlgorithm, boolean usePss, String mgfHash, int saltLength, boolean plaintext) {
		boolean valid = false;
		try {
			if (CryptoProvider.isNativeProvider()) {
				// Mapping differs from signInternal's: RsaKeyData selects RSA, EcKeyData keeps
				// ECDSA, and any other type, DSA or not, is tried as DSA.
				String algorithm = "ECDSA";
				if (publicKey instanceof RsaKeyData) {
					algorithm = "RSA";
				}
				else if (!(publicKey instanceof EcKeyData)) {
					algorithm = "DSA";
				}
				AsymmetricCrypto asymmetric = (AsymmetricCrypto)CryptoFactory.createAsymmetric(algorithm);
				asymmetric.importKey(publicKey);
				// verifyHash receives only the digest, hash name and signature; usePss, mgfHash,
				// saltLength and the final flag are not passed on this path.
				valid = asymmetric.verifyHash(digest, hashAlgorithm, signature);
			}
			else {
				if (publicKey instanceof RsaKeyData) {
					RsaEngine rsa = (RsaEngine)CryptoFactory.createAsymmetric("RSA");
					rsa.importParameters((RsaKeyData)publicKey);
					// The last parameter, named plaintext, is handed straight to rsa.verify
					// together with the PSS options.
					valid = rsa.verify(digest, hashAlgorithm, signature, usePss, mgfHash, saltLength, plaintext);
				}
				else if (publicKey instanceof EcKeyData) {
					EcSigner ec = (EcSigner)CryptoFactory.createAsymmetric(((EcKeyData)publicKey).isEdwards() ? "EdDSA" : "ECDSA");
					ec.importKeyParams((EcKeyData)publicKey);
					valid = ec.verifyHash(digest, signature);
				}
				else {
					DsaSigner dsa = (DsaSigner)CryptoFactory.createAsymmetric("DSA");
					// Any key that is neither RsaKeyData nor EcKeyData reaches this cast; a
					// ClassCastException is not a ProtocolException, so it is not caught by the
					// handler below.
					dsa.importKeyParams((DsaKeyData2)publicKey);
					valid = dsa.verifyHash(digest, hashAlgorithm, signature);
				}
			}
		}
		catch (ProtocolException ex) {
		}
		return valid;
	}
	
	
	public static byte[] encrypt(Object publicKey, byte[] data, boolean useOaep) throws ProtocolException {
		IndexedCollection asymmetric;
		byte[] resBuf;
		// Only RsaKeyData can encrypt; the error names DSA for DsaKeyData2 and UNKNOWN for
		// everything else, EC keys included.
		if (!(publicKey instanceof RsaKeyData)) {
			throw new ProtocolException("Algorithm \"" + (publicKey instanceof DsaKeyData2 ? "DSA" : "UNKNOWN") + "\" cannot be used to for public-key data encryption.");
		}
		asymmetric = CryptoFactory.createAsymmetric("RSA");
		if (CryptoProvider.isNativeProvider()) {
			((AsymmetricCrypto)asymmetric).importKey(publicKey);
			// Null label, hash name and MGF hash are passed, leaving those OAEP choices to the
			// engine.
			resBuf = ((AsymmetricCrypto)asymmetric).encrypt(data, useOaep, null, null, null);
		}
		else {
			((RsaEngine)asymmetric).importParameters((RsaKeyData)publicKey);
			resBuf = ((RsaEngine)asymmetric).encrypt(data, useOaep, null, null, null);
		}
		return resBuf;
	}
	
	
	public static byte[] encrypt(Object publicKey, byte[] data, boolean useOaep, byte[] label, Object hashName, String mgfHashName) throws ProtocolException {
		IndexedCollection asymmetric;
		byte[] resBuf;
		if (!(publicKey instanceof RsaKeyData)) {
			throw new ProtocolException("Algorithm \"" + (publicKey instanceof DsaKeyData2 ? "DSA" : "UNKNOWN") + "\" cannot be used to for public-key data encryption.");
		}
		asymmetric = CryptoFactory.createAsymmetric("RSA");
		if (CryptoProvider.isNativeProvider()) {
			((AsymmetricCrypto)asymmetric).importKey(publicKey);
			// Label, hash name and MGF hash are passed through unchanged, as on the non-native
			// branch below.
			resBuf = ((AsymmetricCrypto)asymmetric).encrypt(data, useOaep, label, hashName, mgfHashName);
		}
		else {
			((RsaEngine)asymmetric).importParameters((RsaKeyData)publicKey);
			resBuf = ((RsaEngine)asymmetric).encrypt(data, useOaep, label, hashName, mgfHashName);
		}
		return resBuf;
	}
	
	
	public static byte[] decrypt(Object privateKey, byte[] data, boolean useOaep) throws ProtocolException {
		IndexedCollection asymmetric;
		if (!(privateKey instanceof RsaKeyData)) {
			throw new ProtocolException("Algorithm \"" + (privateKey instanceof DsaKeyData2 ? "DSA" : "UNKNOWN") + "\" cannot be used to for public-key data decryption.");
		}
		asymmetric = CryptoFactory.createAsymmetric("RSA");
		// The branch is chosen by the engine's runtime type rather than isNativeProvider; either
		// way the key is imported before decrypt is called.
		if (asymmetric instanceof AsymmetricCrypto) {
			((AsymmetricCrypto)asymmetric).importKey(privateKey);
			return ((AsymmetricCrypto)asymmetric).decrypt(data, useOaep, null, null, null);
		}
		else {
			((RsaEngine)asymmetric).importParameters((RsaKeyData)privateKey);
			return ((RsaEngine)asymmetric).decrypt(data, useOaep, null, null, null);
			
		}
	}
	
	
	public static byte[] decrypt(Object privateKey, byte[] data, boolean useOaep, byte[] label, Object hashName, String mgfHashName) throws ProtocolException {
		IndexedCollection asymmetric;
		if (!(privateKey instanceof RsaKeyData)) {
			throw new ProtocolException("Algorithm \"" + (privateKey instanceof DsaKeyData2 ? "DSA" : "UNKNOWN") + "\" cannot be used to for public-key data decryption.");
		}
		asymmetric = CryptoFactory.createAsymmetric("RSA");
		if (asymmetric instanceof AsymmetricCrypto) {
			((AsymmetricCrypto)asymmetric).importKey(privateKey);
			return ((AsymmetricCrypto)asymmetric).decrypt(data, useOaep, label, hashName, mgfHashName);
		}
		else {
			((RsaEngine)asymmetric).importParameters((RsaKeyData)privateKey);
			return ((RsaEngine)asymmetric).decrypt(data, useOaep, label, hashName, mgfHashName);
			
		}
	}
	
	
	public static byte[] pbkdf2(int iterations, String hashName, byte[] password, byte[] salt, int keyBytes) throws ProtocolException {
		byte[] key;
		if (CryptoProvider.isNativeProvider()) {
			// The native path needs a char password for PBEKeySpec, so the bytes must be valid
			// UTF-8 before decoding; the software path uses the raw bytes unchanged.
			if (StringUtil.isUtf8(password)) {
				key = pbkdf2Fips(iterations, hashName, StringUtil.decodeUtf8(password).toCharArray(), salt, keyBytes);
			}
			else {
				throw new ProtocolException("PBKDF2 requires a UTF8 password string.");
			}
		}
		else {
			key = pbkdf2Software(iterations, hashName, password, salt, keyBytes);
		}
		return key;
	}
	
	
	private static byte[] pbkdf2Fips(int iterations, String hashName, char[] password, byte[] salt, int keyBytes) throws ProtocolException {
		// The limit applies to the decoded char count: a 14-character password passes and a
		// 13-character one is rejected.
		if (password.length < 14) {
			throw new ProtocolException("Password too short. FIPS mode requires that passwords must be at least 14 bytes (112 bits), but the password is only " + password.length + " bytes.");
		}
		try {
			// The JCA name is formed by concatenation, e.g. hashName "SHA256" gives
			// "PBKDF2withSHA256", looked up in the BCFIPS provider.
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2with" + hashName, "BCFIPS");
			// PBEKeySpec takes its key length in bits, so 32 key bytes become 256.
			SecretKey key = skf.generateSecret(new PBEKeySpec(password, salt, iterations, keyBytes * 8));
			return key.getEncoded();
		}
		catch (Exception ex) {
			// Any failure from the lookup or derivation becomes a ProtocolException carrying only
			// the original message.
			throw new ProtocolException(ex.getMessage());
		}
	}
	
	
	private static byte[] pbkdf2Software(int iterations, String hashName, byte[] password, byte[] salt, int keyBytes) throws ProtocolException {
		Pbkdf2KeyDerivation key = new Pbkdf2KeyDerivation();
		key.setPrfAlgorithm(hashName);
		// The length is set in bits; deriveDefaultKey is called only after all parameters are in
		// place.
		key.setKeyLength(keyBytes * 8);
		key.setPassword(password);
		key.setIterationCount(iterations);
		key.setSalt(salt);
		return key.deriveDefaultKey();
	}
	
	
	public static byte[] deriveSharedSecret(EcKeyData privkey, EcKeyData pubkey) throws ProtocolException {
		// useHash stays false and is passed unchanged to both derivation paths.
		boolean useHash = false;
		byte[] secretKey;

		//Validate that private key indeed exists and is on the same curve
		if (privkey != null) {
			// Curves match by curveId equality; pubkey is dereferenced here, so a null pubkey
			// throws NullPointerException.
			if (privkey.curveId == pubkey.curveId) {
				if (CryptoProvider.isNativeProvider()) {
					secretKey = AsymmetricCrypto.deriveSecret(privkey, pubkey, useHash);
				}
				else {
					// The software path passes rawPrivateKey when the key reports raw encoding,
					// otherwise privateKey, together with the peer's key data.
					secretKey = EcSigner.derivePublicKey(privkey.isRawEncoding() ? privkey.rawPrivateKey : privkey.privateKey, pubkey, useHash);
				}
				return secretKey;
			}
			else {
				throw new ProtocolException("Not on the same curve. Should not happen.");
			}
		}
		else {
			throw new ProtocolException("Private key is missing. Should not happen.");
		}
	}
	
	
	public static Object generateEcdhKey(int curveType) throws ProtocolException {
		IndexedCollection ecc = CryptoFactory.createAsymmetric("ecdh");
		Object keyData;
		// The curve must be set on the engine before the key is exported or generated; the
		// software branch also disables CNG first.
		if (CryptoProvider.isNativeProvider()) {
			((AsymmetricCrypto)ecc).setCurve(curveType);
			keyData = ((AsymmetricCrypto)ecc).exportKey(true);
		}
		else {
			((EcSigner)ecc).setUseCng(false);
			((EcSigner)ecc).setKeyFlags(curveType);
			keyData = ((EcSigner)ecc).generateKey(true);
		}
		return keyData;
	}


	public static byte[] toBytes(BigInteger b) {
		// BigInteger.toByteArray is two's complement and adds a 0x00 byte when a positive value's
		// top bit is set, e.g. 255 gives {0x00, 0xFF}, which is stripped to {0xFF}.
		return CryptoFactory.stripSignByte(b.toByteArray());
	}
	

	@SuppressWarnings("boxing")
	public static byte[] stripSignByte(byte[] magnitude) {
		// Removes at most one leading zero byte; {0x00} becomes empty, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (magnitude[0] == 0) {
			byte[] newMagnitude = new byte[magnitude.length - 1];
			System.arraycopy(magnitude, 1, newMagnitude, 0, newMagnitude.length);
			magnitude = newMagnitude;
		}
		return magnitude;
	}


	/**
	 * Pads the DSA key values to the byte sizes expected for the size of the prime. It does not parse or do endianness
	 * considerations; the key data is copied into a new array of the expected size with right alignment.
	 * 
	 * @param privateKey DSA key data to pad in place.
	 */
	public static void padDsaKeyData(DsaKeyData2 privateKey) {
		// Adds one byte and rounds down to a multiple of 64 bits, so a sign byte is absorbed: 128
		// bytes give (1024+8)/64*64 = 1024 bits, 129 bytes give (1032+8)/64*64 = 1024, and 127 to
		// 134 bytes all map to 1024.
		int bitsize = (privateKey.prime.length * 8 + 8) / 64 * 64;
		int byteSize = bitsize / 8;
		// Each field is replaced by a right-aligned array of byteSize; padLeft returns the same
		// array when the length already matches and trims leading bytes when it is longer.
		privateKey.publicKey = CryptoFactory.padLeft(byteSize, privateKey.publicKey);
		privateKey.generator = CryptoFactory.padLeft(byteSize, privateKey.generator);
		privateKey.prime = CryptoFactory.padLeft(byteSize, privateKey.prime);

		// Subgroup size: 20 bytes below 2048 bits; from 2048 to 3071 bits, 32 bytes if the current
		// order is 31 to 33 bytes long and 28 otherwise; 32 bytes from 3072 bits up.
		int qByteSize = 32;
		if (bitsize < 2048) {
			qByteSize = 20;
		}
		else {
			if (bitsize < 3072) {
				if ((privateKey.subgroupOrder.length > 33) || (privateKey.subgroupOrder.length < 31)) {
					qByteSize = 28;
				}
			}
		}
		privateKey.subgroupOrder = CryptoFactory.padLeft(qByteSize, privateKey.subgroupOrder);
		// The private key shares the subgroup size because it lies below the subgroup order.
		privateKey.privateKey = CryptoFactory.padLeft(qByteSize, privateKey.privateKey);
	}


	/**
	 * Pads the RSA key values to the byte sizes expected for the size of the modulus. It does not parse or do endianness
	 * considerations; the key data is copied into a new array of the expected size with right alignment.
	 * 
	 * @param privateKey RSA key data to pad in place.
	 */
	public static void padRsaKeyData(RsaKeyData privateKey) {
		// A null modulus leaves every field untouched; other null fields pass through padLeft as
		// null.
		if (privateKey.modulus == null) return;

		// modulus length rounded to the nearest multiple of 8 bytes, in bits
		int modSize = privateKey.modulus.length - (privateKey.modulus.length % 8);
		// For example, a 257-byte modulus with a sign byte has remainder 1 and rounds to 256 bytes
		// (2048 bits); a 255-byte modulus has remainder 7, so 248 + 8 = 256 bytes.
		if (privateKey.modulus.length % 8 >= 4) modSize += 8;
		modSize *= 8;

		int byteSize = modSize / 8;
		privateKey.modulus = CryptoFactory.padLeft(byteSize, privateKey.modulus);
		privateKey.privateExponent = CryptoFactory.padLeft(byteSize, privateKey.privateExponent);

		// CRT values get half the modulus size: a 2048-bit modulus gives 128 bytes each.
		byteSize = modSize / 16;
		privateKey.primeP = CryptoFactory.padLeft(byteSize, privateKey.primeP);
		privateKey.primeQ = CryptoFactory.padLeft(byteSize, privateKey.primeQ);
		privateKey.primeExponentP = CryptoFactory.padLeft(byteSize, privateKey.primeExponentP);
		privateKey.primeExponentQ = CryptoFactory.padLeft(byteSize, privateKey.primeExponentQ);
		privateKey.crtCoefficient = CryptoFactory.padLeft(byteSize, privateKey.crtCoefficient);
	}


	/**
	 * Left pads or left truncates values array to a length of leftBytes.
	 * 
	 * @param leftBytes Length to pad.
	 * @param values Array of values to pad.
	 * @return Array of leftBytes length, or the original array if it already has that length.
	 */
	public static byte[] padLeft(int leftBytes, byte[] values) {
		if (values == null) {
			return (null);
		}
		// A positive difference right-aligns into a zero-filled array, {0x01, 0x02} to 4 giving
		// {0, 0, 0x01, 0x02}; a negative one drops leading bytes, {0, 0, 0x01, 0x02} to 2 giving
		// {0x01, 0x02}, without checking that the dropped bytes are zero.
		int paddingLength = leftBytes - values.length;
		if (paddingLength != 0) {
			byte[] paddedValues = new byte[paddingLength + values.length];
			if (paddingLength > 0) {
				System.arraycopy(values, 0, paddedValues, paddingLength, values.length);
			}
			else {
				System.arraycopy(values, -paddingLength, paddedValues, 0, paddedValues.length);
			}
			return (paddedValues);
		}
		else {
			return values;
		}
	}


	public static int minValue(TagRange tagRange) {
		return tagRange.getMin();
	}


	public static int maxValue(TagRange tagRange) {
		return tagRange.getMax();
	}


	public static int stepValue(TagRange tagRange) {
		return tagRange.getStep();
	}


	/**
	 * Determines whether a size is valid.
	 * 
	 * @param tagRanges TagRanges describing valid sizes.
	 * @param size Size in question.
	 * @return Whether size is verified to be a valid size.
	 */
	public static boolean isValidSize(TagRange[] tagRanges, int size) {
		for (int i = 0; i < tagRanges.length; i++) {
			TagRange tr = tagRanges[i];
			// For a range with min 512, max 1024 and step 64, a size of 576 is valid and 600 is
			// not. An empty array returns false, and a step of zero throws ArithmeticException.
			if (size >= CryptoFactory.minValue(tr) && size <= CryptoFactory.maxValue(tr)) {
				if ((size - CryptoFactory.minValue(tr)) % CryptoFactory.stepValue(tr) == 0) {
					return (true);
				}
			}
		}
		return (false);
	}


	public static void throwInvalidKeySize(TagRange[] tagRanges) throws ProtocolException {
		// Zero means unset, so min and max become the lowest minimum and highest maximum over all
		// ranges, while step comes from the first range with a nonzero step. The method always
		// throws; with an empty array all three report 0.
		int min = 0, max = 0, step = 0;
		for (int i = 0; i < tagRanges.length; i++) {
			TagRange tr = tagRanges[i];
			if (min == 0 || CryptoFactory.minValue(tr) < min) {
				min = CryptoFactory.minValue(tr);
			}
			if (max == 0 || CryptoFactory.maxValue(tr) > max) {
				max = CryptoFactory.maxValue(tr);
			}
			if (step == 0) {
				step = CryptoFactory.stepValue(tr);
			}
		}
		throw new ProtocolException("Invalid key size: must be a multiple of " + step + " bits between " + min + " and " + max + ".");
	}


	private static BigInteger searchPrime(BigInteger lowerBounds, BigInteger upperBounds, BigInteger residue, BigInteger modulus) throws ProtocolException {
		// When residue and modulus share a factor, the gcd itself is returned if it lies within
		// the bounds, with no primality test.
		BigInteger gcd = residue.gcd(modulus);
		BigInteger two = BigInteger.valueOf(2);
		if (gcd.equals(BigInteger.ONE)) {
			if (modulus.testBit(0) == true) {
				// An odd modulus is doubled; the residue gains (1 - residue) * modulus mod 2,
				// which is 0 or 1, before the recursive call. For example, residue 2 and modulus 3
				// give 2 + 1 = 3, and the search continues with residue 3 and modulus 6.
				gcd = BigInteger.ONE.subtract(residue).multiply(modulus).mod(two);
				return (searchPrime(lowerBounds, upperBounds, residue.add(gcd), modulus.multiply(two)));
			}
			else {
				// Moves to the first value at or above lowerBounds that is congruent to residue:
				// lowerBounds 100, residue 1 and modulus 6 give (1 - 100) mod 6 = 3, so start is
				// 103.
				gcd = residue.subtract(lowerBounds).mod(modulus);
				BigInteger start = gcd.add(lowerBounds);
				// BigInteger.compareTo returns exactly -1, 0 or 1, so this means start is greater
				// than upperBounds.
				if (start.compareTo(upperBounds) == 1) {
					return (null);
				}
				PrimeStepIterator psi = new PrimeStepIterator(start, upperBounds, modulus);
				gcd = psi.next();
				while (gcd != null) {
					// isProbablePrime(20) lets a composite pass with probability at most 2^-20;
					// the iterator's next returning null ends the search.
					if (gcd.isProbablePrime(20) == true) {
						return (gcd);
					}
					else {
						gcd = psi.next();
					}
				}
				return (null);
			}
		}
		else if (lowerBounds.compareTo(gcd) <= 0 && gcd.compareTo(upperBounds) <= 0) {
			return (gcd);
		}
		else {
			return (null);
		}
	}
	

	/**
	 * Searches for a prime between lowerBounds and upperBounds matching residue modulo modulus, starting the search
	 * at random points of the range until one is found.
	 */
	public static BigInteger randomPrime(BigInteger lowerBounds, BigInteger upperBounds, BigInteger residue, BigInteger modulus, Random random) throws ProtocolException {
		int attempts = 0;
		BigInteger retval = null;
		BigInteger tmp = null;
		do {
			attempts++;
			// Only on the 16th attempt is a deterministic search run over the whole range. It
			// returns null when that search finds nothing; when a prime is found and the second
			// search from it finds none, that prime is returned. Otherwise this attempt also makes
			// a random draw.
			if (attempts == 16) {
				retval = searchPrime(lowerBounds, upperBounds, residue, modulus);
				if (retval == null) {
					return (retval);
				}
				else {
					tmp = searchPrime(retval, upperBounds, residue, modulus);
					if (tmp == null) {
						return (retval);
					}
				}
			}

			BigInteger range = upperBounds.subtract(lowerBounds);
	        BigInteger r;
	        // Rejection sampling: draws of range.bitLength() bits repeat until the value is no
	        // more than range, giving a uniform offset from 0 to range inclusive.
	        do {
	            r = new BigInteger(range.bitLength(), random);
	        } while (r.compareTo(range) > 0);
			BigInteger start = r.add(lowerBounds);
			// The window spans modulus times upperBounds.bitLength() above start, e.g. 3072 for
			// modulus 6 and a 512-bit bound, and is clipped to upperBounds.
			BigInteger stop = start.add(modulus.multiply(BigInteger.valueOf(upperBounds.bitLength())));
			stop = (stop.compareTo(upperBounds) > 0) ? upperBounds : stop;
			
			// The loop repeats until a window yields a value; attempts is compared only for
			// equality with 16, so later attempts keep drawing random windows.
			retval = searchPrime(start, stop, residue, modulus);
		}
		while (retval == null);
		return (retval);
	}
	

	public static boolean parseIntegerPair(byte[] bytes, BytePair pair) {
		// Expects a DER SEQUENCE (tag 0x30) of two INTEGERs; a null array or one shorter than 6
		// bytes is rejected.
		int actualLength = bytes == null ? 0 : bytes.length;
		if (actualLength < 6) {
			return (false);
		}

		if (bytes[0] != 0x30) {
			return (false);
		}

		int expectedLength = 0;
		int nextIndex = 2;
		int i, b = bytes[1] & 0xFF;
		// A set high bit in the length byte means long form: the low seven bits count the length
		// bytes that follow, at most 4. For example, 0x81 0x88 gives length 136 with nextIndex 3.
		boolean multiByteLength = (b & 0x80) > 0;

		if (multiByteLength) {
			int fieldLength = b & ~0x80;
			if (fieldLength > 4) {
				return (false);
			}

			for (i = 0; i < fieldLength; i++) {
				if (nextIndex >= actualLength) {
					return (false);
				}
				b = bytes[nextIndex++] & 0xFF;
				expectedLength = (expectedLength << 8) | b;
			}
		}
		else {
			expectedLength = b;
		}

		// The declared sequence length must fit within the array; bytes after it are not examined.
		if (expectedLength + nextIndex > actualLength) {
			return (false);
		}

		if (bytes[nextIndex++] != 0x02) {
			return (false);
		}

		// Each INTEGER length is read as one byte, 0 to 255, with no long-form decoding.
		int R_fieldLength = bytes[nextIndex++] & 0xFF;
		if (nextIndex + R_fieldLength > actualLength) {
			return (false);
		}
		pair.first = new byte[R_fieldLength];
		// The integer bytes are copied exactly as stored, including any leading 0x00 sign byte.
		System.arraycopy(bytes, nextIndex, pair.first, 0, pair.first.length);
		nextIndex += R_fieldLength;

		// This check ensures the second INTEGER's tag and length bytes exist before they are read.
		if (nextIndex + 1 >= actualLength) {
			return (false);
		}

		if (bytes[nextIndex++] != 0x02) {
			return (false);
		}

		int S_fieldLength = bytes[nextIndex++] & 0xFF;
		// The second integer is bounded by the array length, not by the sequence length read
		// above.
		if (nextIndex + S_fieldLength > actualLength) {
			return (false);
		}
		pair.second = new byte[S_fieldLength];
		System.arraycopy(bytes, nextIndex, pair.second, 0, pair.second.length);

		return (true);
	}


	public static byte[] normalizeDerInteger(byte[] value) {
		// According to BER and DER specs, an integer's sign is encoded in its first bit. A negative value will have
		// a 0b1 in the left-most bit of its encoded integer value. Since our value is never negative, that left-most
		// bit should always be 0b0. If it is set, a leading zero byte is prepended.
		boolean needToEncodeAsPositive = value.length > 1 && (value[0] & 0xFF) >= 0x80;
		if (needToEncodeAsPositive) {
			// For example, {0x80, 0x01} becomes {0x00, 0x80, 0x01}. The length > 1 test means a
			// single-byte value is never changed.
			byte[] encodedValue = new byte[value.length + 1];
			System.arraycopy(value, 0, encodedValue, 1, value.length);
			value = encodedValue;
		}
		else {
			// Remove a leading zero byte if it isn't needed.
			boolean leadingZeroIsUnneeded = value.length > 2 && value[0] == 0x00 && (value[1] & 0xFF) < 0x80;
			// For example, {0x00, 0x7F, 0x01} becomes {0x7F, 0x01}; only one byte is removed, and
			// two-byte values keep their leading zero because of the length > 2 test.
			if (leadingZeroIsUnneeded) {
				byte[] encodedValue = new byte[value.length - 1];
				System.arraycopy(value, 1, encodedValue, 0, encodedValue.length);
				value = encodedValue;
			}
		}

		return (value);
	}


	public static byte[] encodeDerSignature(byte[] r, byte[] s) {
		byte[] normalizedR = normalizeDerInteger(r);
		byte[] normalizedS = normalizeDerInteger(s);

		// Content length is each INTEGER's tag and one-byte length plus its bytes: 32-byte r and a
		// 33-byte s with sign byte give 2 + 32 + 2 + 33 = 69.
		int messageSize = 2 + normalizedR.length + 2 + normalizedS.length;
		int destIndex = 0;
		byte[] msg;
		// Content with bit 7 set needs the 0x81 long-form prefix and one more byte: two 65-byte
		// integers give 134, so the header is 0x30 0x81 0x86.
		if ((messageSize & 0x80) > 0) {
			msg = new byte[2 + messageSize + 1];
			msg[destIndex++] = 0x30;
			msg[destIndex++] = (byte)0x81;
		}
		else {
			msg = new byte[2 + messageSize];
			msg[destIndex++] = 0x30;
		}
		msg[destIndex++] = (byte)(messageSize & 0xFF);
		msg[destIndex++] = 0x02; // AsnType.INTEGER
		msg[destIndex++] = (byte)(normalizedR.length & 0xFF);
		System.arraycopy(normalizedR, 0, msg, destIndex, normalizedR.length);
		destIndex += normalizedR.length;
		msg[destIndex++] = 0x02; // AsnType.INTEGER
		msg[destIndex++] = (byte)(normalizedS.length & 0xFF);
		System.arraycopy(normalizedS, 0, msg, destIndex, normalizedS.length);

		return (msg);
	}

}
