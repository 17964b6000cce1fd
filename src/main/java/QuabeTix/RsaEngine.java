/*
 * Performs RSA encryption, decryption, signing and verification on byte arrays. Encryption uses
 * PKCS1 v1.5 or OAEP padding, and signatures use PKCS1 v1.5 or PSS padding. Key material sits in
 * BigInteger fields that importParameters or generateKeys fill; public-key steps go through
 * applyPublicKey, and private-key steps go through applyPrivateKey, which prefers the CRT values.
 * The public encrypt, decrypt, sign, signHashed and verify methods only pick a padding routine
 * from a flag and delegate to it. The padding routines throw while the modulus is unset, so a key
 * must be imported first; exportParameters instead generates one of the current size.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.SecureRandom;

/*
 * RSA encryption engine implementation.
 * The engine implements PKCS1 v1.5, OAEP and PSS.
 */
public class RsaEngine extends BaseCodec {

    /**
     * OAEP label hashes used when no optionDigest is given, chosen by digest length in bytes; the
     * number in each name is the array's length, and any other length falls back to the 20-byte
     * array.
     */
    private static final byte[] defaultHash20 = { -38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9 };
    private static final byte[] defaultHash28 = { -47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47 };
    private static final byte[] defaultHash32 = { -29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85 };
    private static final byte[] defaultHash48 = { 56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91 };
    private static final byte[] defaultHash64 = { -49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38, 62 };

    // Hash prefixes for PKCS1 signature.
    private static final byte[] md2Prefix = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D,
            0x02, 0x02, 0x05, 0x00, 0x04, 0x10 }; //$NON-NLS-1$
    /**
     * In each prefix the last byte is read by encodeDigestInfo and emsaPssVerifyDigestInfo as the
     * digest length the caller's hash must have.
     */
    private static final byte[] md5Prefix = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D,
            0x02, 0x05, 0x05, 0x00, 0x04, 0x10 }; //$NON-NLS-1$
    private static final byte[] sha1Prefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05,
            0x00, 0x04, 0x14 }; //$NON-NLS-1$
    private static final byte[] sha256Prefix = new byte[] { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 }; //$NON-NLS-1$
    private static final byte[] sha384Prefix = new byte[] { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 }; //$NON-NLS-1$
    private static final byte[] sha512Prefix = new byte[] { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 }; //$NON-NLS-1$
    private static final byte[] sha224Prefix = new byte[] { 0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C }; //$NON-NLS-1$
    private static final byte[] ripemd160Prefix = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 0x02, 0x01,
            0x05, 0x00, 0x04, 0x14 }; //$NON-NLS-1$
    /**
     * Marks the MD5SHA1 case; the padding routines test for it by reference and then write or
     * check no prefix, yet its single byte still serves as the required digest length.
     */
    private static final byte[] noHashPrefix = new byte[] { 0x24 };

    /**
     * Shared zero-length array, used as the salt when saltSize is zero and as the prefix in
     * signHashed; a zero-length prefix skips the digest-length check in encodeDigestInfo.
     */
    private static final byte[] emptyBytes = new byte[] {};

    /**
     * Upper-cases the name first, so "sha256" matches but "SHA-256" does not and throws; null
     * selects the SHA1 prefix, and both RIPEMD spellings return the same array.
     */
    private static byte[] getHashPrefix(String hash) throws ProtocolException {
        if(hash != null)
            hash = hash.toUpperCase();
        if(hash == null || hash.equals("SHA1")) //$NON-NLS-1$
            return sha1Prefix;
        else if(hash.equals("MD5")) //$NON-NLS-1$
            return md5Prefix;
        else if(hash.equals("MD2")) //$NON-NLS-1$
            return md2Prefix;
        else if(hash.equals("SHA256")) //$NON-NLS-1$
            return sha256Prefix;
        else if(hash.equals("SHA384")) //$NON-NLS-1$
            return sha384Prefix;
        else if(hash.equals("SHA512")) //$NON-NLS-1$
            return sha512Prefix;
        else if(hash.equals("SHA224")) //$NON-NLS-1$
            return sha224Prefix;
        else if(hash.equals("RIPEMD160") || hash.equals("RIPEMD-160")) //$NON-NLS-1$ //$NON-NLS-2$
            return ripemd160Prefix;
        else if(hash.equals("MD5SHA1")) //$NON-NLS-1$
            return noHashPrefix;
        else
            throw new ProtocolException("Unsupported hash."); //$NON-NLS-1$
    }

    /**
     * A String is turned into a new digest through CryptoFactory, while a DigestBase is used as
     * given, so its state is shared with the caller; null and any other type throw different
     * exceptions.
     */
    private static DigestBase resolveHash(Object hash) throws ProtocolException {
        if(hash == null) {
            throw new NullParameterException("halg"); //$NON-NLS-1$
        }
        else if(hash instanceof String) {
            return CryptoFactory.createHash((String)hash);
        }
        else if(hash instanceof DigestBase) {
            return (DigestBase)hash;
        }
        else {
            throw new IllegalArgumentException("RSA requires a hash."); //$NON-NLS-1$
        }
    }

    /**
     * All key fields start null, meaning no key; importParameters or generateKeys set them, and
     * every encode, decode, sign and verify path reads them.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;
    private BigInteger privateExponent = null;
    private BigInteger primeP = null;
    private BigInteger primeQ = null;
    private BigInteger crtCoefficient = null;
    private BigInteger primeExponentP = null;
    private BigInteger primeExponentQ = null;
    /**
     * When true, importParameters rejects modulus sizes outside the legal ranges held in entries.
     */
    private boolean strictMode = false;


    /** Initializes a new RSA engine, optionally enforcing the legal key sizes on import. */
    public RsaEngine(boolean strict) {
        strictMode = strict;
        // Legal key sizes consulted by the strict check in importParameters.
        entries = new TagRange[] { new TagRange(384, 4096, 8) };
        // Key size in bits: generateKeys builds keys of this size and applyPublicKey pads its
        // output to index / 8 bytes; importParameters overwrites it with the imported modulus
        // length.
        index = 1024;
    }

    /** Initializes a new RSA engine without strict key size checking. */
    public RsaEngine() {
        this(false);
    }

    /*
     * Applies the specified public key data on the input.
     */
    private byte[] applyPublicKey(byte[] input) throws ProtocolException {

        // Both n and e are required; a key imported with only a private exponent cannot encrypt or
        // verify.
        if(modulus == null || publicExponent == null)
            throw new ProtocolException("RSA parameters not set (public key data missing)."); //$NON-NLS-1$

        // The input is read as an unsigned big-endian number and raised to e mod n; a shorter
        // result is right-aligned in a zeroed buffer of index / 8 bytes, so with index 1024 a
        // 126-byte result gains two leading zero bytes.
        byte[] output = CryptoFactory.toBytes(new BigInteger(1, input).modPow(publicExponent, modulus));
        if(output.length < (index / 8)) {
            byte[] buffer = new byte[index / 8];
            NetworkUtils.copyBytes(output, 0, buffer, buffer.length - output.length, output.length);
            output = buffer;
        }
        return output;
    }

    /*
     * Applies the private key data on the input, using the CRT parameters when available.
     */
    private byte[] applyPrivateKey(byte[] input) throws ProtocolException {

        // Fails only when neither the pair (d, n) nor the triple (p, q, qInv) is present; the
        // branches below still need dP and dQ for the CRT path.
        if((privateExponent == null || modulus == null) && (primeP == null || primeQ == null || crtCoefficient == null))
            throw new ProtocolException("RSA parameters not set (private key data missing)."); //$NON-NLS-1$

        byte[] output = null;
        BigInteger number = new BigInteger(1, input);
        // CRT recombination: m1 = c^dP mod p, m2 = c^dQ mod q, h = (m1 - m2) * qInv mod p, m = m2
        // + h * q. Example with p = 11, q = 3, qInv = 4 and a plaintext of 7: m1 = 7 and m2 = 1, h
        // = 6 * 4 mod 11 = 2, m = 2 * 3 + 1 = 7.
        if(primeExponentP != null && primeExponentQ != null && primeP != null && primeQ != null && crtCoefficient != null) {
            BigInteger m1 = number.modPow(primeExponentP, primeP);
            BigInteger m2 = number.modPow(primeExponentQ, primeQ);
            // BigInteger.mod always returns a non-negative value, so a negative m1 - m2 still
            // gives h in the range 0 to p - 1.
            BigInteger h = m1.subtract(m2).multiply(crtCoefficient).mod(primeP);
            BigInteger m = h.multiply(primeQ).add(m2);
            output = m.toByteArray();
        }
        else if(privateExponent != null && modulus != null) {
            // Falls back to the plain c^d mod n when some CRT value is missing but d and n are
            // set.
            output = number.modPow(privateExponent, modulus).toByteArray();
        }
        else
            throw new ProtocolException("RSA parameters not set (private key data missing)."); //$NON-NLS-1$

        // toByteArray adds a zero sign byte when the top bit is set; dropping one zero byte leaves
        // the unsigned magnitude, which never keeps the value's own leading zero bytes, so callers
        // right-align or pad the result, and a zero result becomes an empty array.
        if(output[0] == 0) {
            byte[] buffer = new byte[output.length - 1];
            System.arraycopy(output, 1, buffer, 0, buffer.length);
            output = buffer;
        }

        return output;
    }

    /*
     * Decodes the input data using the OAEP padding scheme.
     */
    byte[] oaepDecode(byte[] rgb, byte[] optionDigest, Object halg, String mgf1HashAlg) throws ProtocolException {

        if(rgb == null) {
            throw new NullParameterException("rgb"); //$NON-NLS-1$
        }

        if(modulus == null) {
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$
        }

        DigestBase h = null;
        // Without halg, the digest length defaults to 20 bytes, and the label hash below uses
        // SHA1.
        int digestLength = 20;
        if(halg != null) {

            h = resolveHash(halg);
            digestLength = CryptoFactory.getDigestLength(h) / 8;
        }

        // cb is the modulus length in bytes; OAEP needs cb >= 2 * hLen + 2, for example at least
        // 42 bytes with a 20-byte digest.
        int cb = (modulus.bitLength() + 7) / 8;
        if(cb < (2 * digestLength) + 2) {
            throw new ProtocolException("RSA key too short."); //$NON-NLS-1$
        }

       byte[] em = applyPrivateKey(rgb);
        if(em.length > cb) {
            throw new ProtocolException("Invalid cipher text length."); //$NON-NLS-1$
        }

        // The decrypted value loses its leading zero bytes, so it is right-aligned into a zeroed
        // cb-byte buffer laid out as one zero byte, the masked seed of hLen bytes, then the masked
        // DB.
        byte[] eRGB = new byte[cb];
        System.arraycopy(em, 0, eRGB, eRGB.length - em.length, em.length);

        DigestKeyDeriver mgf1 = new DigestKeyDeriver();
        // An empty or null MGF1 name leaves DigestKeyDeriver with whatever hash it starts with; a
        // failing name is rethrown as ProtocolException.
        if(StringUtil.isNullOrEmpty(mgf1HashAlg) == false) {

            try {
                mgf1.setHashAlgorithm(mgf1HashAlg);
            }
            catch(Exception ex) {
                throw new ProtocolException(ex.getMessage());
            }
        }

        // maskedDB takes the last cb - hLen - 1 bytes; with cb 128 and hLen 20 it spans
        // eRGB[21..127], which is 107 bytes.
        byte[] rgbDatablock = new byte[cb - digestLength - 1];
        System.arraycopy(eRGB, digestLength + 1, rgbDatablock, 0, rgbDatablock.length);

        // Seed unmasking must come first because the seed mask is derived from the still-masked
        // DB; eRGB[x + 1] skips the leading zero byte.
        byte[] mgf1Result = mgf1.deriveBytes(rgbDatablock, digestLength);

        byte[] seed = new byte[digestLength];
        for(int x = 0; x < seed.length; x++)
            seed[x] = (byte)(mgf1Result[x] ^ eRGB[x + 1]);

        // The recovered seed then yields the DB mask, the reverse of the two masking steps in
        // oaepEncode.
        mgf1Result = mgf1.deriveBytes(seed, cb - digestLength - 1);

        for(int x = 0; x < rgbDatablock.length; x++)
            rgbDatablock[x] = (byte)(rgbDatablock[x] ^ mgf1Result[x]);

        // satisfied starts with the first byte, which must be zero, and each later check ORs its
        // mismatch in, so a single throw at the end covers every failure after all checks have
        // run.
        int satisfied = eRGB[0];
        byte[] hash = null;
        // A non-empty optionDigest is hashed with the same digest as halg, or with SHA1 when halg
        // was null; otherwise a fixed label hash of matching length is used.
        if(optionDigest != null && optionDigest.length > 0) {

            if(h != null)
                hash = h.digest(optionDigest);
            else
                hash = CryptoFactory.createHash("SHA1").digest(optionDigest); //$NON-NLS-1$
        }
        else {
            switch(digestLength) {
                case 20:
                    hash = defaultHash20;
                    break;
                case 28:
                    hash = defaultHash28;
                    break;
                case 32:
                    hash = defaultHash32;
                    break;
                case 48:
                    hash = defaultHash48;
                    break;
                case 64:
                    hash = defaultHash64;
                    break;
                default:
                    hash = defaultHash20;
                    break;
            }
        }

        // The first hLen bytes of the unmasked DB must equal the label hash.
        for(int x = 0; x < digestLength; x++) {
            satisfied |= rgbDatablock[x] ^ hash[x];
        }

        int zeroSearchPosition;
        // Skips the zero padding after the label hash; the bound stops at the last index, so the
        // byte read next is always in range even when every byte is zero.
        for(zeroSearchPosition = digestLength; (zeroSearchPosition < rgbDatablock.length - 1) &&
        (rgbDatablock[zeroSearchPosition] == 0); zeroSearchPosition++);

        // The byte ending the padding must be 0x01.
        satisfied |= rgbDatablock[zeroSearchPosition] ^ 1;

        if(satisfied != 0) {
            throw new ProtocolException("Invalid cipher text length."); //$NON-NLS-1$
        }

        // The message is everything after the 0x01; with a 107-byte DB and the 0x01 at index 96,
        // that leaves 10 bytes.
        byte[] output = new byte[rgbDatablock.length - zeroSearchPosition - 1];
        System.arraycopy(rgbDatablock, zeroSearchPosition + 1, output, 0, output.length);
        return output;
    }

    /*
     * Decodes the input data using the PKCS1 padding scheme.
     */
    byte[] pkcs1Decode(byte[] rgb) throws ProtocolException {

        if(rgb == null)
            throw new NullParameterException("rgb"); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        // PKCS1 v1.5 needs room for 00 02, at least eight padding bytes and a zero separator, so
        // keys under 11 bytes are refused.
        int modulusLength = (modulus.bitLength() + 7) / 8;
        if(modulusLength < 11)
            throw new ProtocolException("RSA key too short to decrypt message."); //$NON-NLS-1$

        byte[] em = applyPrivateKey(rgb);
        if(em.length > modulusLength)
            throw new ProtocolException("Invalid cipher text length."); //$NON-NLS-1$

        // applyPrivateKey drops leading zeros, so em[0] here is the block-type byte; values above
        // 2 are rejected.
        if((em[0] & 255) > 2)
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data."); //$NON-NLS-1$

        int i;
        // Finds the zero separator that ends the random padding, starting after the block-type
        // byte.
        for(i = 1; i < em.length; i++)
            if(em[i] == 0)
                break;

        // A separator before index 9 means fewer than eight padding bytes at indices 1 to 8.
        if(i < 9)
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data."); //$NON-NLS-1$

        // Reaching the end without a zero means there is no separator, hence no message.
        if(i == em.length)
            throw new ProtocolException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data."); //$NON-NLS-1$

        // The message is the bytes after the separator; an empty message is possible when the
        // separator is the last byte.
        byte[] output = new byte[em.length - i - 1]; //cut off
        System.arraycopy(em, i + 1, output, 0, output.length);
        return output;
    }

    /** Decrypts the data using either OAEP or PKCS1 v1.5 padding. */
    public byte[] decrypt(byte[] rgb, boolean oaep, byte[] optionDigest, Object halg, String mgf1HashAlg) throws ProtocolException {
        // optionDigest, halg and mgf1HashAlg are read only on the OAEP path; PKCS1 v1.5 ignores
        // them.
        if(oaep) {
            return oaepDecode(rgb, optionDigest, halg, mgf1HashAlg);
        }
        else {
            return pkcs1Decode(rgb);
        }
    }

    /*
     * Encodes the input data using the OAEP padding scheme.
     */
    byte[] oaepEncode(byte[] rgb, byte[] effectiveSeed, byte[] optionDigest, Object halg, String mgf1HashAlg) throws ProtocolException {

        if(rgb == null)
            throw new NullParameterException("rgb"); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        DigestBase h = null;
        // Same defaults as oaepDecode: 20 bytes and SHA1 when halg is null, so both sides agree on
        // the layout.
        int digestLength = 20;
        if(halg != null) {

            h = resolveHash(halg);
            digestLength = CryptoFactory.getDigestLength(h) / 8;
        }

        int cb = (modulus.bitLength() + 7) / 8;
        // The message may be at most cb - 2 * hLen - 2 bytes, for example 86 bytes for a 1024-bit
        // key with a 20-byte digest.
        if(rgb.length > cb - (2 * digestLength) - 2)
            throw new ProtocolException("Message too long."); //$NON-NLS-1$

        // DB is laid out as the label hash, the padding string, 0x01, then the message, filling cb
        // - hLen - 1 bytes.
        byte[] datablock = new byte[cb - digestLength - 1];
        byte[] hash = null;

        if(optionDigest != null && optionDigest.length > 0) {

            if(h != null)
                hash = h.digest(optionDigest);
            else
                hash = CryptoFactory.createHash("SHA1").digest(optionDigest); //$NON-NLS-1$
        }
        else {
            switch(digestLength) {
                case 20:
                    hash = defaultHash20;
                    break;
                case 28:
                    hash = defaultHash28;
                    break;
                case 32:
                    hash = defaultHash32;
                    break;
                case 48:
                    hash = defaultHash48;
                    break;
                case 64:
                    hash = defaultHash64;
                    break;
                default:
                    hash = defaultHash20;
                    break;
            }
        }
        System.arraycopy(hash, 0, datablock, 0, hash.length);
        int pointer = 0 + digestLength;
        // Example with cb 128, hLen 20 and a 10-byte message: pslength 76, the label hash at
        // 0..19, padding at 20..95, 0x01 at 96 and the message at 97..106.
        int pslength = cb - rgb.length - (2 * digestLength) - 2;
        if(pslength > 0) {
            // A given effectiveSeed fills the padding area from its start, cut to pslength;
            // without one the padding stays zero.
            if(effectiveSeed != null) {
                if(effectiveSeed.length <= pslength) {
                    System.arraycopy(effectiveSeed, 0, datablock, pointer, effectiveSeed.length);
                }
                else {
                    System.arraycopy(effectiveSeed, 0, datablock, pointer, pslength);
                }
            }
        }
        pointer += pslength;
        datablock[pointer++] = 0x01;
        System.arraycopy(rgb, 0, datablock, pointer, rgb.length);

        DigestKeyDeriver mgf1 = new DigestKeyDeriver();
        if(StringUtil.isNullOrEmpty(mgf1HashAlg) == false) {

            try {
                mgf1.setHashAlgorithm(mgf1HashAlg);
            }
            catch(Exception ex) {
                throw new ProtocolException(ex.getMessage());
            }
        }

        // The seed is fresh random bytes of the digest length, so encrypting the same message
        // twice gives different results.
        byte[] seed = CryptoFactory.randomBytes(digestLength);
        // DB is masked with MGF1 of the seed over its full length.
        byte[] mgf1Result = mgf1.deriveBytes(seed, cb - digestLength - 1);

        for(int x = 0; x < datablock.length; x++)
            datablock[x] = (byte)(datablock[x] ^ mgf1Result[x]);

        // The seed mask is derived from the already masked DB, the order oaepDecode relies on when
        // it unmasks the seed first.
        byte[] seedMask = mgf1.deriveBytes(datablock, digestLength);

        for(int x = 0; x < seed.length; x++)
            seed[x] = (byte)(seed[x] ^ seedMask[x]);

        // em[0] stays zero, keeping the encoded value below the modulus before the public key is
        // applied.
        byte[] em = new byte[cb];
        System.arraycopy(seed, 0, em, 1, digestLength);
        System.arraycopy(datablock, 0, em, 1 + digestLength, datablock.length);
        return applyPublicKey(em);
    }

    /*
     * Encodes the input data using the PKCS1 padding scheme.
     */
    byte[] pkcs1Encode(byte[] rgb) throws ProtocolException {

        if(rgb == null)
            throw new NullParameterException("rgb"); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        int modulusLength = (modulus.bitLength() + 7) / 8;

        // Leaves room for 00 02, at least eight padding bytes and the separator: 117 bytes is the
        // maximum with a 128-byte modulus.
        if(rgb.length > modulusLength - 11)
            throw new ProtocolException("Message too long."); //$NON-NLS-1$

        byte[] em = new byte[modulusLength];
        // em[0] stays zero and em[1] is the block-type byte that pkcs1Decode checks.
        em[1] = 2;

        CryptoFactory.fillRandom(em, 2, modulusLength - rgb.length - 3);
        // Replaces zero random bytes in indices 2 up to modulusLength - rgb.length - 2, so the
        // first zero pkcs1Decode finds is the separator left at modulusLength - rgb.length - 1;
        // with 128 and a 16-byte message, padding is 2..110, separator 111, message 112..127.
        for(int i = 2; i < modulusLength - rgb.length - 1; i++)
            if(em[i] == 0)
                em[i] = 1;

        System.arraycopy(rgb, 0, em, modulusLength - rgb.length, rgb.length);
        return applyPublicKey(em);
    }

    /** Encrypts the data using either OAEP or PKCS1 v1.5 padding. */
    public byte[] encrypt(byte[] rgb, boolean oaep, byte[] optionDigest, Object halg, String mgf1HashAlg) throws ProtocolException {
        if(oaep) {
            // Passing no effectiveSeed leaves the OAEP padding string all zeros.
            return oaepEncode(rgb, null, optionDigest, halg, mgf1HashAlg);
        }
        else {
            return pkcs1Encode(rgb);
        }
    }

    /** Exports the key parameters, generating a new key pair first if none is set. */
    public RsaKeyData exportParameters(boolean includePrivate) throws ProtocolException {

        // With no key set, a new pair of index bits (1024 unless changed by an import) is
        // generated and kept in this engine.
        if(modulus == null)
            generateKeys();

        RsaKeyData keyData = new RsaKeyData();
        keyData.modulus = modulus.toByteArray();
        keyData.publicExponent = CryptoFactory.toBytes(publicExponent);
        if(includePrivate) {
            keyData.primeP = CryptoFactory.toBytes(primeP);
            keyData.primeQ = CryptoFactory.toBytes(primeQ);
            keyData.primeExponentP = CryptoFactory.toBytes(primeExponentP);
            keyData.primeExponentQ = CryptoFactory.toBytes(primeExponentQ);
            keyData.crtCoefficient = CryptoFactory.toBytes(crtCoefficient);
            keyData.privateExponent = CryptoFactory.toBytes(privateExponent);
        }
        return keyData;
    }

    /** Imports the key parameters, deriving missing CRT values where possible. */
    public void importParameters(RsaKeyData data) throws ProtocolException {

        if(data.modulus == null)
            throw new ProtocolException("Missing RSA parameter: Modulus."); //$NON-NLS-1$

        // Read as unsigned, so a leading zero sign byte in the input does not change the value.
        BigInteger mod = new BigInteger(1, data.modulus);

        if(mod.equals(BigInteger.ZERO))
            throw new ProtocolException("Invalid RSA parameter: Modulus cannot be zero."); //$NON-NLS-1$

        // One exponent is enough: e alone allows only public operations, d alone only private
        // ones.
        if(data.publicExponent == null && data.privateExponent == null)
            throw new ProtocolException("Missing RSA parameters: Public or Private exponent must be present."); //$NON-NLS-1$

        BigInteger exp = null;
        if(data.publicExponent != null) {

            exp = new BigInteger(1, data.publicExponent);
            if(exp.equals(BigInteger.ZERO))
                throw new ProtocolException("Invalid RSA parameter: Exponent cannot be zero."); //$NON-NLS-1$
        }

        BigInteger priv = null;
        if(data.privateExponent != null) {

            priv = new BigInteger(1, data.privateExponent);
            if(priv.equals(BigInteger.ZERO))
                throw new ProtocolException("Invalid RSA paramete: D cannot be zero."); //$NON-NLS-1$
        }

        // The strict size check runs before any field is assigned.
        if(strictMode && CryptoFactory.isValidSize(entries, mod.bitLength()) == false)
            CryptoFactory.throwInvalidKeySize(entries);

        // index follows the imported modulus so that applyPublicKey pads to the new key's length.
        index = mod.bitLength();
        modulus = mod;
        publicExponent = exp;
        privateExponent = priv;
        // All CRT fields are cleared so values from an earlier key cannot mix with the new modulus
        // in applyPrivateKey.
        primeP = null;
        primeQ = null;
        primeExponentP = null;
        primeExponentQ = null;
        crtCoefficient = null;

        if(data.primeP != null && data.primeP.length > 0) {
            primeP = new BigInteger(1, data.primeP);
        }
        if(data.primeQ != null && data.primeQ.length > 0) {
            primeQ = new BigInteger(1, data.primeQ);
        }
        if(data.primeExponentP != null && data.primeExponentP.length > 0) {
            primeExponentP = new BigInteger(1, data.primeExponentP);
        }
        else if(privateExponent != null && primeP != null) {
            // A missing dP is derived as d mod (p - 1), for example d = 23 and p = 11 give 3; dQ
            // is derived the same way from q.
            primeExponentP = privateExponent.mod(primeP.subtract(BigInteger.ONE));
        }
        if(data.primeExponentQ != null && data.primeExponentQ.length > 0) {
            primeExponentQ = new BigInteger(1, data.primeExponentQ);
        }
        else if(privateExponent != null && primeQ != null) {
            primeExponentQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
        }
        if(data.crtCoefficient != null && data.crtCoefficient.length > 0) {
            crtCoefficient = new BigInteger(1, data.crtCoefficient);
        }
        else if(primeP != null && primeQ != null) {
            // A missing qInv is derived as q^-1 mod p, for example 4 for p = 11 and q = 3;
            // BigInteger.modInverse throws ArithmeticException when q has no inverse mod p.
            crtCoefficient = primeQ.modInverse(primeP);
        }
    }

    /*
     * Signs the digest using PKCS1 v1.5 padding with the specified DigestInfo prefix.
     */
    private byte[] encodeDigestInfo(byte[] digest, byte[] prefix) throws ProtocolException {

        if(digest == null)
            throw new NullParameterException("rgbHash"); //$NON-NLS-1$

        // An empty prefix skips the digest-length check, which lets signHashed sign a digest of
        // any size that fits.
        if(prefix.length > 0) {

            if(digest.length != prefix[prefix.length - 1])
                throw new ProtocolException("Hash size invalid."); //$NON-NLS-1$
        }

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        int modulusLength = (modulus.bitLength() + 7) / 8;

        // Needs room for 00 01, at least eight 0xFF bytes, the separator, the prefix and the
        // digest.
        if(modulusLength < (prefix.length + digest.length + 11))
            throw new ProtocolException("RSA key too short to sign message."); //$NON-NLS-1$

        byte[] em = new byte[modulusLength];
        em[1] = 1;
        // Reference comparison: only the exact noHashPrefix array from getHashPrefix selects the
        // branch without a prefix.
        if(prefix != RsaEngine.noHashPrefix) {

            // Example with a 128-byte modulus, a 15-byte prefix and a 20-byte digest: 0xFF at
            // 2..91, zero separator at 92, prefix at 93..107, digest at 108..127.
            for(int x = 2; x < (modulusLength - prefix.length - digest.length) - 1; x++)
                em[x] = (byte)0xFF;

            System.arraycopy(prefix, 0, em, modulusLength - prefix.length - digest.length, prefix.length);
            System.arraycopy(digest, 0, em, modulusLength - prefix.length - digest.length + prefix.length, digest.length);
        }
        else {
            // Without a prefix, 0xFF runs from index 2 to modulusLength - digest.length - 2, the
            // next byte stays zero, and the digest fills the end.
            for(int x = 2; x < (modulusLength - digest.length - 3) + 2; x++)
                em[x] = (byte)0xFF;

            System.arraycopy(digest, 0, em, (modulusLength - digest.length - 3) + 3, digest.length);
        }

        // The private-key result loses its leading zero bytes, so it is padded back to the modulus
        // length.
        return padLeft(applyPrivateKey(em), modulusLength);
    }

    /*
     * Determines the length of the specified block and pads with preceeding zeros if the length is smaller than
     * the specified length.
     */
    private byte[] padLeft(byte[] block, int length) {

        // Returns the block itself when it is already long enough, and never truncates a longer
        // one.
        if(block.length < length) {
            byte[] buffer = new byte[length];
            System.arraycopy(block, 0, buffer, buffer.length - block.length, block.length);
            return buffer;
        }
        else
            return block;
    }

    /*
     * Encodes the specified hash using the PSS scheme.
     */
    private byte[] pssEncode(byte[] rgbHash, Object halg, String mgf1HashAlg, int saltSize) throws ProtocolException {
        if(mgf1HashAlg == null || mgf1HashAlg.length() == 0)
            throw new NullParameterException("mgf1HashAlg"); //$NON-NLS-1$

        if(rgbHash == null)
            throw new NullParameterException("rgbHash"); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        // emBits is one less than the modulus bit length, so the encoded message stays below the
        // modulus; the signature is padded to the full modulus byte length.
        return padLeft(applyPrivateKey(emsaPssEncode(rgbHash, halg, mgf1HashAlg, modulus.bitLength() - 1, saltSize)),
                (modulus.bitLength() + 7) / 8);
    }

    /*
     * Builds the EMSA-PSS encoded message for the specified hash.
     */
    private byte[] emsaPssEncode(byte[] mHash, Object halg, String mgf1, int emBits, int saltSize) throws ProtocolException {

        DigestBase h = resolveHash(halg);

        int emLen = (emBits + 7) / 8;
        // A negative saltSize means a salt as long as the digest of h.
        if(saltSize < 0)
            saltSize = CryptoFactory.getDigestLength(h) / 8; // same as hash algorithm
        // Requires emLen >= hLen + sLen + 2, for example 66 bytes for a 32-byte digest and a
        // 32-byte salt.
        if(emLen < mHash.length + saltSize + 2)
            throw new ProtocolException("RSA key too short to sign message."); //$NON-NLS-1$

        byte[] salt = emptyBytes;
        if(saltSize > 0)
            salt = CryptoFactory.randomBytes(saltSize);

        byte[] mPrime = new byte[mHash.length];
        // Eight zero bytes, mHash and the salt go through h in that order; the digest read next is
        // H, which seeds the DB mask and precedes the trailer.
        h.transformInto(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 8, mPrime, 0);
        h.transformInto(mHash, 0, mHash.length, mPrime, 0);
        h.transform(salt, 0, salt.length);

        byte[] hashM = h.getDigest();
        // DB fills emLen - hLen - 1 bytes as zeros, 0x01, then the salt; with emLen 128, hLen 20
        // and a 20-byte salt, 0x01 sits at 86 and the salt at 87..106.
        int padSize = (emLen - mHash.length) - 1;

        DigestKeyDeriver mgf1Kdf = new DigestKeyDeriver();

        try {
            mgf1Kdf.setHashAlgorithm(mgf1);
        }
        catch(Exception ex) {
            throw new ProtocolException(ex.getMessage());
        }

        byte[] dbMask = mgf1Kdf.deriveBytes(hashM, padSize);
        byte[] db = new byte[padSize];
        db[db.length - saltSize - 1] = 1;
        System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);

        for(int x = 0; x < padSize; x++)
            db[x] = (byte)(db[x] ^ dbMask[x]);

        // Keeps only the low emBits mod 8 bits of the first byte; for a 1024-bit key emBits is
        // 1023, so the mask is 0x7F.
        if((emBits & 7) > 0) {

            int i = emBits & 7;
            db[0] = (byte)(((byte)(0xff >> (8 - i))) & db[0]);
        }

        // The result is maskedDB, H, then 0xBC, which is emLen bytes when H is as long as mHash.
        byte[] EM = new byte[(padSize + hashM.length) + 1];
        System.arraycopy(db, 0, EM, 0, padSize);
        System.arraycopy(hashM, 0, EM, padSize, hashM.length);
        EM[EM.length - 1] = (byte)0xBC;
        return EM;
    }

    /** Signs the hash using either PSS or PKCS1 v1.5 padding. */
    public byte[] sign(byte[] rgbHash, String halg, boolean pss, String mgf1HashAlg, int saltSize) throws ProtocolException {

        // halg names a hash for PSS but a prefix for PKCS1 v1.5, where null means SHA1; under PSS
        // a null halg makes resolveHash throw.
        if(pss) {
            return pssEncode(rgbHash, halg, mgf1HashAlg, saltSize);
        }
        else {
            return encodeDigestInfo(rgbHash, getHashPrefix(halg));
        }
    }

    /** Signs the hash without a DigestInfo prefix; PSS takes its hash from mgf1HashAlg. */
    public byte[] signHashed(byte[] rgbHash, boolean pss, String mgf1HashAlg, int saltSize) throws ProtocolException {

        if(pss) {
            // mgf1HashAlg serves both as the message hash and as the MGF1 hash.
            return pssEncode(rgbHash, mgf1HashAlg, mgf1HashAlg, saltSize);
        }
        else {
            // The raw digest goes after the padding with no prefix, and its size is not checked
            // against any hash.
            return encodeDigestInfo(rgbHash, emptyBytes);
        }
    }

    /*
     * PSS verification of the specified signature.
     */
    private boolean pssVerify(byte[] rgbHash, Object halg, String mgf1HashAlg, byte[] rgbSignature, int saltSize) throws ProtocolException {

        if(rgbHash == null)
            throw new NullParameterException("rgbHash"); //$NON-NLS-1$

        if(rgbSignature == null)
            throw new NullParameterException("rgbSignature"); //$NON-NLS-1$

        if(mgf1HashAlg == null || mgf1HashAlg.length() == 0)
            throw new NullParameterException("mgf1HashAlg"); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        int modulusLength = (modulus.bitLength() + 7) / 8;

        // The signature must be exactly the modulus length in bytes; shorter encodings are
        // rejected, not padded.
        if(rgbSignature.length != modulusLength)
            throw new ProtocolException("Invalid signature."); //$NON-NLS-1$

        // The recovered value is padded back to the modulus length before parsing, using the same
        // emBits as signing.
        return emsaPssVerify(rgbHash, padLeft(applyPublicKey(rgbSignature), modulusLength), halg,
                mgf1HashAlg, modulus.bitLength() - 1, saltSize);
    }

    /*
     * Verifies the signature hash using the PSS scheme.
     */
    private boolean emsaPssVerify(byte[] mHash, byte[] em, Object halg, String mgf1, int emBits, int saltSize)
            throws ProtocolException {

        DigestBase h = resolveHash(halg);

        int hLen = mHash.length;
        int emLen = (emBits + 7) / 8;
        // Uses the same salt-length default as emsaPssEncode, so signer and verifier agree.
        if(saltSize < 0)
            saltSize = CryptoFactory.getDigestLength(h) / 8; // same as hash algorithm
        if(emLen < mHash.length + saltSize + 2)
            return false;

        // The last byte must be the 0xBC trailer.
        if(em[em.length - 1] != (byte)0xBC)
            return false;

        // The top 8 - i bits of the first byte must be zero, mirroring the bits cleared when
        // signing; em[0] is sign-extended, so a set top bit also fails the test.
        int i = emBits & 7;
        if((em[0] & (0xff << i)) != 0)
            return false;

        // maskedDB is the first emLen - hLen - 1 bytes and H the next hLen bytes.
        int padLen = emLen - hLen - 1;
        byte[] maskedDB = new byte[padLen];
        byte[] m = new byte[hLen];

        System.arraycopy(em, 0, maskedDB, 0, padLen);
        System.arraycopy(em, padLen, m, 0, hLen);

        DigestKeyDeriver mgf1Kdf = new DigestKeyDeriver();

        try {
            mgf1Kdf.setHashAlgorithm(mgf1);
        }
        catch(Exception ex) {
            throw new ProtocolException(ex.getMessage());
        }

        byte[] dbMask = mgf1Kdf.deriveBytes(m, padLen);
        byte[] db = new byte[padLen];

        for(int x = 0; x < padLen; x++)
            db[x] = (byte)(maskedDB[x] ^ dbMask[x]);

        // Clears the same top bits as the signer before the padding is parsed.
        if(i > 0)
            db[0] &= (byte)(0xff >> (8 - i));

        // Skips DB's zero padding but stops at the last index so the read below stays in range.
        i = 0;
        while(db[i] == 0 && i < padLen - 1)
            i++;

        // The padding must end with 0x01; i then points at the first salt byte.
        if(db[i++] != 1)
            return false;

        // With a positive saltSize the bytes left after 0x01 must match it exactly; a zero
        // saltSize skips this check.
        if(saltSize > 0 && padLen - i != saltSize)
            return false;

        // The salt is taken from the end of DB, saltSize bytes long.
        byte[] salt = new byte[saltSize];
        System.arraycopy(db, db.length - salt.length, salt, 0, salt.length);

        byte[] chkSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] mPrime = new byte[hLen];
        // h is reset before H' is recomputed from eight zero bytes, mHash and the salt.
        h.reset();
        h.transformInto(chkSequence, 0, 8, mPrime, 0);
        h.transformInto(mHash, 0, mHash.length, mPrime, 0);
        h.transform(salt, 0, saltSize);
        byte[] H = h.getDigest();

        // The signature is valid only when H' matches H byte for byte.
        for(int k = 0; k < hLen; k++)
            if(m[k] != H[k])
                return false;

        return true;
    }


    /*
     * Verifies a signature hash from a Digest Info stucture using the PKCS1 v1.5 scheme.
     */
    private boolean emsaPssVerifyDigestInfo(byte[] digest, byte[] prefix, byte[] signedDigestInfo, boolean checkPrefix)
            throws ProtocolException {

        if(digest == null)
            throw new NullParameterException("rgbHash"); //$NON-NLS-1$

        if(signedDigestInfo == null)
            throw new NullParameterException("rgbSignature"); //$NON-NLS-1$

        // The last byte of the prefix fixes the digest size this hash must have.
        if(digest.length != prefix[prefix.length - 1])
            throw new ProtocolException("Invalid hash size."); //$NON-NLS-1$

        if(modulus == null)
            throw new ProtocolException("RSA parameters not set."); //$NON-NLS-1$

        int modulusLength = (modulus.bitLength() + 7) / 8;

        if(modulusLength < (prefix.length + digest.length + 11))
            throw new ProtocolException("RSA key too short to decrypt message."); //$NON-NLS-1$

        // The recovered block is padded to the modulus length so that leading 00 01 sits at
        // indices 0 and 1.
        byte[] em = padLeft(applyPublicKey(signedDigestInfo), modulusLength);

        if(em[0] != 0 || em[1] != 1)
            return false;

        int j;
        // Checks the 0xFF run over the same indices that encodeDigestInfo fills in its prefix
        // branch.
        for(j = 2; j < (modulusLength - prefix.length - digest.length) - 1; j++)
            if(em[j] != (byte)0xFF)
                return false;

        // With checkPrefix false, or for noHashPrefix, neither the separator nor the prefix is
        // compared; only the 0xFF run and the trailing digest decide.
        if(checkPrefix && (prefix != RsaEngine.noHashPrefix)) {

            if(em[(modulusLength - prefix.length - digest.length - 1)] != 0)
                return false;

            for(int i = 0; i < prefix.length; i++) {

                if(prefix[i] != em[i + (modulusLength - prefix.length - digest.length)])
                    return false;
            }
        }

        // The digest is compared against the last digest.length bytes of the block.
        int i = modulusLength - prefix.length - digest.length + prefix.length;
        for(int x = 0; x < digest.length; x++) {
            if(em[i++] != digest[x])
                return false;
        }

        return true;
    }

    /** Verifies the signature using either PSS or PKCS1 v1.5 padding. */
    public boolean verify(byte[] rgbHash, String halg, byte[] rgbSignature, boolean pss, String mgf1HashAlg, int saltSize, boolean checkPrefix)
            throws ProtocolException {

        if(pss) {
            return pssVerify(rgbHash, halg, mgf1HashAlg, rgbSignature, saltSize);
        }
        else {
            // A null halg checks against the SHA1 prefix, the same default sign uses.
            return emsaPssVerifyDigestInfo(rgbHash, getHashPrefix(halg), rgbSignature, checkPrefix);
        }
    }

    /*
     * Generates a new key pair of the current key size.
     */
    private void generateKeys() throws ProtocolException {

        // The public exponent is fixed; every generated key uses e = 65537.
        publicExponent = new BigInteger("65537");

        SecureRandom rnd = new SecureRandom();
        while(true) {
            // Each prime has index / 2 bits and is composite with probability at most 2^-100, as
            // BigInteger's constructor defines certainty.
            primeP = new BigInteger(index / 2, 100, rnd);
            primeQ = new BigInteger(index / 2, 100, rnd);

            // Swapping keeps p > q, the order in which qInv = q^-1 mod p is computed below.
            if(primeP.compareTo(primeQ) < 0) {
                BigInteger temp = primeP;
                primeP = primeQ;
                primeQ = temp;
            }

            modulus = primeP.multiply(primeQ);
            // Two index/2-bit primes give a product of index - 1 or index bits, for example 1023
            // or 1024 bits for index 1024, so the loop retries until the length is exact.
            if(modulus.bitLength() == index) {
                BigInteger p1q1 = primeP.subtract(BigInteger.ONE).multiply(primeQ.subtract(BigInteger.ONE));

                // Without gcd(e, phi) = 1, e has no inverse; when it holds, e is also coprime to p
                // - 1 and q - 1, so the modInverse calls below cannot fail.
                if(publicExponent.gcd(p1q1).equals(BigInteger.ONE)) {
                    privateExponent = publicExponent.modInverse(p1q1);
                    // e^-1 mod (p - 1) equals d mod (p - 1), because d * e is 1 mod phi and p - 1
                    // divides phi.
                    primeExponentP = publicExponent.modInverse(primeP.subtract(BigInteger.ONE));
                    primeExponentQ = publicExponent.modInverse(primeQ.subtract(BigInteger.ONE));
                    crtCoefficient = primeQ.modInverse(primeP);

                    // Keys are kept only when d fills index / 8 bytes; for index 1024, a d of 1016
                    // bits or fewer is 127 bytes, so new primes are drawn.
                    if((privateExponent.bitLength() + 7) / 8 == index / 8)
                        break;
                }
            }
        }
    }
}
