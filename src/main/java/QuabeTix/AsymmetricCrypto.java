/*
 * Provides RSA, DSA and elliptic-curve public-key operations on the BCFIPS provider: key
 * generation, import and export through RsaKeyData, DsaKeyData2 and EcKeyData, hash-and-sign and
 * sign-a-precomputed-hash flows, RSA PKCS#1 or OAEP encryption, and static ECDH secret derivation.
 * One instance holds a key pair, a Signature and a Cipher. The Signature and Cipher are reused
 * across calls and rebuilt only when the requested algorithm string differs from the cached one.
 * Keys must exist before any signing or encryption: exportKey generates a pair lazily, while
 * importKey loads one from key data. Streaming signatures need initSignature, then any number of
 * update calls, then finishSign or finishVerify.
 */
package QuabeTix;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Extends IndexedCollection so the inherited entries and index fields carry the key-size setting
 * that generateKeyPair reads.
 */
class AsymmetricCrypto extends IndexedCollection
{
    /**
     * DER byte prefixes that are fed to the raw NONEwithRSA signature ahead of the hash in
     * signHash and verifyHashDetailed; hashPrefix picks one by hash name.
     */
    private static final byte[] sha1Prefix = new byte[] { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
    private static final byte[] sha256Prefix = new byte[] { 48, 49, 48, 13, 6, 9, 96, (byte) 134, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32 };
    private static final byte[] sha384Prefix = new byte[] { 48, 65, 48, 13, 6, 9, 96, (byte) 134, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48 };

    private static final byte[] sha512Prefix = new byte[] { 48, 81, 48, 13, 6, 9, 96, (byte) 134, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64 };
    private static final byte[] sha224Prefix = new byte[] { 48, 45, 48, 13, 6, 9, 96, (byte) 134, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28 };

    /**
     * Upper-cased in the constructor, compared against RSA, DSA, ECDSA and ECDH, and appended to
     * signature names, so hash SHA256 with ECDSA gives SHA256withECDSA.
     */
    private String algorithmName;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private Signature signature;
    /**
     * Curve identifier read by curveName for EC key generation, by EcKeyData for component widths
     * and by EcSigner for padding; it is set by setCurve or by importing EC key data.
     */
    private int curveId;

    /**
     * Only the value 0 makes finishSign and signHash pass ECDSA signatures through
     * EcSigner.padSignature.
     */
    private int signatureFormat = 1;

    /**
     * Shared by encrypt and decrypt. It is reused while its transformation string matches and
     * replaced otherwise, and it is re-initialised on every call because mode and key differ
     * between the two.
     */
    private Cipher cipher;                           //RSA encrypt / decrypt


    /**
     * Only RSA and DSA get a key-size setting, with index defaulting to 2048 bits. EC names leave
     * index and entries untouched; their curve comes from curveId instead.
     */
    public AsymmetricCrypto(String algorithmName)
    {
        // Upper-casing lets callers pass rsa or Rsa; a null name throws NullPointerException here.
        this.algorithmName = algorithmName.toUpperCase();
        if(this.algorithmName.equals("RSA"))
        {
            entries = new TagRange[] { new TagRange(384, 4096, 8) };
            index = 2048;
        }
        else if(this.algorithmName.equals("DSA"))
        {
            entries = new TagRange[] { new TagRange(512, 4096, 64) };
            index = 2048;
        }
    }

    /**
     * Returns an EcKeyData, RsaKeyData or DsaKeyData2 matching the key type, and includes the
     * private part only when exportPrivateKey is true. On a fresh instance this call creates the
     * pair that later signing uses.
     */
    public Object exportKey(boolean exportPrivateKey) throws ProtocolException
    {
        if(publicKey == null) //generating key only when not imported key before
            generateKeyPair();

        return toKeyData(exportPrivateKey ? privateKey : null, publicKey);
    }

    //Key gen and import/export
    private void generateKeyPair() throws ProtocolException
    {
        KeyPairGenerator keyPairGen = null;
        if (algorithmName.equals("ECDH") || algorithmName.equals("ECDSA"))
        {
            // curveId selects the named curve; for example, 1 gives secp384r1.
            ECGenParameterSpec ecParams = new ECGenParameterSpec(curveName(curveId));
            try
            {
                keyPairGen = KeyPairGenerator.getInstance(algorithmName, "BCFIPS");;
                keyPairGen.initialize(ecParams, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
            }
            catch (Exception e)
            {
                throw new ProtocolException(e.getMessage());
            }
        }
        else if (algorithmName.equals("RSA"))
        {
            // F4 is the public exponent 65537, and index supplies the modulus length, 2048 unless
            // changed.
            RSAKeyGenParameterSpec rsaParams = new RSAKeyGenParameterSpec(index, RSAKeyGenParameterSpec.F4);
            try
            {
                keyPairGen = KeyPairGenerator.getInstance(algorithmName, "BCFIPS");;
                keyPairGen.initialize(rsaParams, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
            }
            catch (Exception e)
            {
                throw new ProtocolException(e.getMessage());
            }
        }
        else if (algorithmName.equals("DSA"))
        {
            try
            {
                keyPairGen = KeyPairGenerator.getInstance(algorithmName, "BCFIPS");;
                // DSA takes only a bit length here, and the generator chooses domain parameters of
                // index bits.
                keyPairGen.initialize(index, SecureRandom.getInstance("DEFAULT", "BCFIPS"));
            }
            catch (Exception e)
            {
                throw new ProtocolException(e.getMessage());
            }
        }

        // Both key fields are replaced together, overwriting any key imported earlier.
        KeyPair keyPair = keyPairGen.generateKeyPair();
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
    }

    /*
     * Rsa/DSA/Ecc
     */
    public void importKey(Object keyData) throws ProtocolException
    {
        // Null key data is ignored and leaves the current keys in place. Every failure, including
        // checked JCA exceptions, becomes ProtocolException.
        try
        {
            loadKeyData(keyData);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
    }

    /**
     * Note: takes native native key formats.
     */
    private Object toKeyData(PrivateKey privateKey, PublicKey publicKey)
    {
        //Extract und pack key data
        if (privateKey == null && publicKey == null)
            return null;

        // The concrete type of publicKey picks the output class; a key of any other type yields
        // null.
        if (publicKey instanceof ECPublicKey)
        {
            EcKeyData keyData = new EcKeyData();

            // EC components are left-padded to the curve's fixed width, so a scalar whose
            // BigInteger encoding is short still fills componentLength bytes.
            if (privateKey != null)
                keyData.privateKey = EcKeyData.padLeft(((ECPrivateKey) privateKey).getS().toByteArray(), EcKeyData.componentLength(curveId));
            ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
            keyData.publicX = EcKeyData.padLeft(ecPublicKey.getW().getAffineX().toByteArray(), EcKeyData.componentLength(curveId));
            keyData.publicY = EcKeyData.padLeft(ecPublicKey.getW().getAffineY().toByteArray(), EcKeyData.componentLength(curveId));
            keyData.curveId = curveId;
            return keyData;
        }
        else if (publicKey instanceof RSAPublicKey)
        {
            RsaKeyData keyData = new RsaKeyData();
            // Export keeps only the modulus and the two exponents, not the CRT primes. toByteArray
            // is two's-complement and may add a leading zero byte; toBigInteger reads it back
            // unsigned, so the value survives a round trip.
            if (privateKey != null)
                keyData.privateExponent = ((RSAPrivateKey) privateKey).getPrivateExponent().toByteArray();
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            keyData.publicExponent = rsaPublicKey.getPublicExponent().toByteArray();
            keyData.modulus = rsaPublicKey.getModulus().toByteArray();
            return keyData;
        }
        else if(publicKey instanceof DSAPublicKey)
        {
            DsaKeyData2 keyData = new DsaKeyData2();
            DSAPublicKey dsaPublicKey = (DSAPublicKey)publicKey;
            // The domain parameters p, q and g are exported together with the public value y, so
            // an import can rebuild the key.
            DSAParams dsaParams = dsaPublicKey.getParams();
            keyData.prime = dsaParams.getP().toByteArray();
            keyData.subgroupOrder = dsaParams.getQ().toByteArray();
            keyData.generator = dsaParams.getG().toByteArray();
            keyData.publicKey = dsaPublicKey.getY().toByteArray();
            if (privateKey != null)
            {
                DSAPrivateKey dsaPrivateKey = (DSAPrivateKey)privateKey;
                keyData.privateKey = dsaPrivateKey.getX().toByteArray();
            }
            return keyData;
        }

        return null;
    }

    /**
     * Builds public and private KeySpecs from whichever fields are present, then turns them into
     * keys with a single KeyFactory.
     */
    private void loadKeyData(Object keyData) throws Exception
    {
        KeyFactory keyFactory = null;
        KeySpec pubKeySpec = null, privKeySpec = null;

        if(keyData == null)
            return;

        if (keyData instanceof RsaKeyData)
        {
            RsaKeyData rsaKeyData = (RsaKeyData) keyData;
            KeyFactory factory = KeyFactory.getInstance("RSA", "BCFIPS");

            // A public key is built only when a public exponent is present; the modulus is read
            // for both specs.
            if (!isEmpty(rsaKeyData.publicExponent))
                pubKeySpec = new RSAPublicKeySpec(toBigInteger(rsaKeyData.modulus), toBigInteger(rsaKeyData.publicExponent));

            if (!isEmpty(rsaKeyData.privateExponent))
            {
                // Without the public exponent or both primes, only the modulus-plus-exponent form
                // can be built; otherwise a CRT spec is used.
                if (isEmpty(rsaKeyData.publicExponent) || isEmpty(rsaKeyData.primeP) || isEmpty(rsaKeyData.primeQ))
                    privKeySpec = new RSAPrivateKeySpec(toBigInteger(rsaKeyData.modulus), toBigInteger(rsaKeyData.privateExponent));
                else
                {
                    BigInteger exp = toBigInteger(rsaKeyData.privateExponent);
                    BigInteger p = toBigInteger(rsaKeyData.primeP);
                    BigInteger q = toBigInteger(rsaKeyData.primeQ);

                    // Missing CRT values are derived as dP = d mod (p-1), dQ = d mod (q-1) and
                    // qInv = q^-1 mod p. For p = 11, q = 3, d = 7: dP = 7, dQ = 1, and qInv = 4
                    // because 3*4 = 12 ≡ 1 mod 11.
                    BigInteger dP = !isEmpty(rsaKeyData.primeExponentP) ?
                            toBigInteger(rsaKeyData.primeExponentP) :
                            exp.mod(p.subtract(BigInteger.ONE));
                    BigInteger dQ = !isEmpty(rsaKeyData.primeExponentQ) ?
                            toBigInteger(rsaKeyData.primeExponentQ) :
                            exp.mod(q.subtract(BigInteger.ONE));
                    BigInteger qInv = !isEmpty(rsaKeyData.crtCoefficient) ?
                            toBigInteger(rsaKeyData.crtCoefficient) :
                            q.modInverse(p);
                    privKeySpec = new RSAPrivateCrtKeySpec(
                            toBigInteger(rsaKeyData.modulus), toBigInteger(rsaKeyData.publicExponent), exp, p, q, dP, dQ, qInv);
                }
            }
            keyFactory = factory;
        }
        else if (keyData instanceof EcKeyData)
        {
            EcKeyData ecKeyData = (EcKeyData) keyData;
            // One ECDSA factory builds every EC key here, whatever algorithmName is.
            KeyFactory factory = KeyFactory.getInstance("ECDSA", "BCFIPS");

            BigInteger x = null, y = null, d = null;
            if (!isEmpty(ecKeyData.publicX) && !isEmpty(ecKeyData.publicY))
            {
                x = toBigInteger(ecKeyData.publicX);
                y = toBigInteger(ecKeyData.publicY);
            }
            if (!isEmpty(ecKeyData.privateKey))
                d = toBigInteger(ecKeyData.privateKey);
            // A full public point or a private scalar is required; a lone X or Y counts as absent.
            if ((x == null || y == null) && d == null)
                throw new ProtocolException("EC key data contained no public or private values.");

            ECParameterSpec ecParams = EcKeyData2.getCurveSpec(ecKeyData.curveId);

            if (x != null && y != null)
                pubKeySpec = new ECPublicKeySpec(new ECPoint(x, y), ecParams);
            if (d != null)
                privKeySpec = new ECPrivateKeySpec(d, ecParams);

            keyFactory = factory;
            // curveId is taken from the key data, so later export and signature padding use the
            // imported curve.
            curveId = ecKeyData.curveId;
        }
        else if(keyData instanceof DsaKeyData2)
        {
            DsaKeyData2 dsaKeyData = (DsaKeyData2)keyData;

            BigInteger p = null, q = null, g = null, y = null, x = null;
            if (!isEmpty(dsaKeyData.prime))
                p = toBigInteger(dsaKeyData.prime);
            if (!isEmpty(dsaKeyData.subgroupOrder))
                q = toBigInteger(dsaKeyData.subgroupOrder);
            if (!isEmpty(dsaKeyData.generator))
                g = toBigInteger(dsaKeyData.generator);
            if (!isEmpty(dsaKeyData.publicKey))
                y = toBigInteger(dsaKeyData.publicKey);
            if (!isEmpty(dsaKeyData.privateKey))
                x = toBigInteger(dsaKeyData.privateKey);

            if (p == null || q == null || g == null)
                throw new ProtocolException("DSA key data is missing one or more parameters.");
            if (y == null && x == null)
                throw new ProtocolException("DSA key data contained no public or private values.");

            // A missing public value is recomputed as y = g^x mod p. For example, p = 23, g = 5
            // and x = 6 give y = 15625 mod 23 = 8.
            if (y == null)
                y = g.modPow(x, p);

            keyFactory = KeyFactory.getInstance("DSA", "BCFIPS");

            pubKeySpec = new DSAPublicKeySpec(y, p, q, g);
            if (x != null)
                privKeySpec = new DSAPrivateKeySpec(x, p, q, g);
        }

        // Only the key whose spec was built is replaced, so importing a public-only key keeps any
        // earlier private key.
        if (pubKeySpec != null)
            publicKey = keyFactory.generatePublic(pubKeySpec);
        if (privKeySpec != null)
            privateKey = keyFactory.generatePrivate(privKeySpec);
    }

    /*
     * SignatureInit, update, sign, verify
     */
    public void initSignature(String hashAlgorithm, boolean sign, boolean usePss, int saltLength) throws ProtocolException
    {
        // The cached Signature is swapped only when its algorithm name changes. Repeated calls
        // with the same hash reuse one object but still re-initialise it with the current key.
        try
        {
            if (usePss)
            {
                // For example, SHA256 becomes SHA256withRSAandMGF1.
                String pssAlgorithm = hashAlgorithm + "withRSAandMGF1";
                if (signature == null || !pssAlgorithm.equals(signature.getAlgorithm()))
                    signature = Signature.getInstance(pssAlgorithm, "BCFIPS");

                // A negative saltLength makes the salt as long as the digest; if digestBits
                // reports 256, the salt is 256 / 8 = 32 bytes.
                if (saltLength < 0)
                    saltLength = CryptoFactory.digestBits(hashAlgorithm) / 8;

                //Set parameters
                signature.setParameter(new PSSParameterSpec(hashAlgorithm, "MGF1",
                        new MGF1ParameterSpec(hashAlgorithm),
                        saltLength, PSSParameterSpec.DEFAULT.getTrailerField()));
            }
            else
            {
                String baseAlgorithm = hashAlgorithm + "with" + algorithmName;
                if (signature == null || !baseAlgorithm.equals(signature.getAlgorithm()))
                    signature = Signature.getInstance(baseAlgorithm, "BCFIPS");
            }

            // Signing uses privateKey and verifying uses publicKey, so the matching key must
            // already be generated or imported.
            if (sign)
                signature.initSign(privateKey);
            else
                signature.initVerify(publicKey);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
    }
    
    /**
     * Feeds nDataLen bytes of pData starting at offset i into the Signature prepared by
     * initSignature, which must run first.
     */
    public void update(byte[] pData, int i, int nDataLen) throws ProtocolException
    {
    	try
        {
    		signature.update(pData, i, nDataLen);
        }
        catch (SignatureException e)
        {
            throw new ProtocolException(e.getMessage());
        }
    }
    
    /**
     * Completes the signature begun by initSignature and update. Per the JCA contract, sign resets
     * the object so it can sign again with the same key.
     */
    public byte[] finishSign() throws ProtocolException
    {
    	byte[] bytSig;
        try
        {
        	bytSig = signature.sign();
            if (algorithmName.equals("ECDSA") && signatureFormat == 0)
                bytSig = EcSigner.padSignature(bytSig, curveId);
        }
        catch (SignatureException e)
        {
            throw new ProtocolException(e.getMessage());
        }
        return bytSig;
    }
    
    public boolean finishVerify(byte[] bytSig) throws ProtocolException
    {
    	boolean bVerified = false;
        try
        {
            byte[] normedSigs = bytSig;
            // For DSA and ECDSA, input that CryptoFactory.parseIntegerPair does not accept is
            // converted by EcSigner.normalizeSignature first; RSA signatures pass unchanged.
            if (algorithmName.equals("ECDSA") || algorithmName.equals("DSA"))
            {
                // The parsed pair is discarded; the call only decides whether conversion is
                // needed.
                BytePair ipSigsAlreadyNormed = new BytePair();
                if (!CryptoFactory.parseIntegerPair(bytSig, ipSigsAlreadyNormed))
                    normedSigs = EcSigner.normalizeSignature(normedSigs);
            }

            bVerified = signature.verify(normedSigs);
        }
        catch (SignatureException e)
        {
            throw new ProtocolException(e.getMessage());
        }

        return bVerified;
    }

    /**
     * Reads the bytes as an unsigned big-endian magnitude, so a single 0xFF byte gives 255 rather
     * than -1; null or empty input gives null.
     */
    private static BigInteger toBigInteger(byte[] bytes)
    {
        if (isEmpty(bytes))
            return null;
        return new BigInteger(1, bytes);
    }

    private static boolean isEmpty(byte[] bytes)
    {
        return null == bytes || bytes.length == 0;
    }

    /**
     * Signs in one call: initSignature for signing, update over all of pData, then finishSign.
     */
    public byte[] signData(String hashAlgorithm, byte[] pData, boolean usePss, int saltLength) throws ProtocolException
    {
    	try
    	{
    		initSignature(hashAlgorithm, true, usePss, saltLength);
    		update(pData, 0, pData.length);
    		return finishSign();
    	}
    	catch (ProtocolException e)
    	{
    		throw new ProtocolException(e.getMessage());
    	}
    }

    public boolean verifyData(byte[] sigs, String hashAlgorithm, byte[] pData, boolean usePss, int saltLength) throws ProtocolException
    {
        byte[] derSigs;
        try
        {
        	initSignature(hashAlgorithm, false, usePss, saltLength);
        	update(sigs, 0, sigs.length);
        	
        	// ECDSA values go to finishVerify as given; other algorithms pass through
        	// CryptoFactory.stripSignByte first.
        	if (algorithmName.equals("ECDSA"))
        		return finishVerify(pData);
        	else
        	{
        		derSigs = CryptoFactory.stripSignByte(pData);
        		return finishVerify(derSigs);
        	}
        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
    }

    /*
     * Signs a precomputed hash; trustedHashValue and saltLength are not used.
     */
    public byte[] signHash(byte[] pHash, String hashAlgorithm, boolean usePss, String trustedHashValue, int saltLength) throws ProtocolException
    {
    	// Uses the raw NONEwith signature, so the caller's hash is not hashed again. For RSA, the
    	// prefix from hashPrefix is fed first, giving the PKCS#1 v1.5 layout prefix followed by
    	// hash.
    	byte[] bytSig = null;
        try
        {
        	// The NONEwith object is rebuilt when no Signature exists or the current one is a
        	// hash-with object set up by initSignature.
        	if(signature == null || !("NONEwith" + algorithmName).equals(signature.getAlgorithm()))
        		signature = Signature.getInstance("NONEwith" + algorithmName, "BCFIPS");
        	
        	// initSign resets the reused object, discarding any data left from earlier update
        	// calls.
        	signature.initSign(privateKey);
        	if (algorithmName.equals("RSA"))
        	{
        		// PSS is rejected before any data is added.
        		if (usePss)
        			throw new ProtocolException("RSA-PSS in signHash is not supported yet!");;
        		signature.update(hashPrefix(hashAlgorithm));
        	}
        	signature.update(pHash);
        	bytSig = signature.sign();
            if (algorithmName.equals("ECDSA") && signatureFormat == 0)
                bytSig = EcSigner.padSignature(bytSig, curveId);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
        
        return bytSig;
    }

    /**
     * Verifies a signature over a precomputed hash.
     */
    public boolean verifyHash(byte[] pHash, String hashAlgorithm, byte[] bytSig) throws ProtocolException
    {
    	// Delegates with PSS off; the remaining arguments are not read by verifyHashDetailed.
    	return verifyHashDetailed(pHash, hashAlgorithm, bytSig, false, hashAlgorithm, 0, true);
    }

    /**
     * @param mgfAlgorithm		not used
     * @param saltLength		not used
     * @param strictMode		not used
     * @throws ProtocolException
     */
    public boolean verifyHashDetailed(byte[] pHash, String hashAlgorithm, byte[] byteSig, boolean usePss, String mgfAlgorithm, int saltLength, boolean strictMode) throws ProtocolException
    {
    	// Mirrors signHash for verification: a NONEwith Signature, the RSA prefix fed first, then
    	// the hash.
    	boolean bVerified = false;
        try
        {
        	if(signature == null || !("NONEwith" + algorithmName).equals(signature.getAlgorithm()))
        		signature = Signature.getInstance("NONEwith" + algorithmName, "BCFIPS");
        	
        	signature.initVerify(publicKey);
        	if (algorithmName.equals("RSA"))
        	{
        		if (usePss)
        			throw new ProtocolException("RSA-PSS in verifyHash is not supported yet!");;
        		signature.update(hashPrefix(hashAlgorithm));
        	}
        	
            byte[] normedSigs = byteSig;
            if (algorithmName.equals("ECDSA") || algorithmName.equals("DSA"))
            {
                BytePair ipSigsAlreadyNormed = new BytePair();
                if (!CryptoFactory.parseIntegerPair(byteSig, ipSigsAlreadyNormed))
                    normedSigs = EcSigner.normalizeSignature(normedSigs);
            }

            // The hash must follow the prefix, because the raw RSA check covers the concatenation
            // in that order.
            signature.update(pHash);
            // Signatures for every algorithm, including RSA, pass through stripSignByte after any
            // DSA or ECDSA normalisation.
            byteSig = CryptoFactory.stripSignByte(normedSigs);
            bVerified = signature.verify(byteSig);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
        
        return bVerified;
    }

    /*
     * RSA with PKCS1 v1.5
     */
    private byte[] hashPrefix(String hashAlgorithm) throws ProtocolException
    {
        // Matching ignores case. Null selects the SHA-1 prefix, while hyphenated names such as
        // SHA-256 match nothing and throw.
        if(!StringUtil.isNullOrEmpty(hashAlgorithm))
            hashAlgorithm = hashAlgorithm.toUpperCase();
        if (null == hashAlgorithm || hashAlgorithm.equals("SHA1"))
            return sha1Prefix;
        else if (hashAlgorithm.equals("SHA256"))
            return sha256Prefix;
        else if (hashAlgorithm.equals("SHA384"))
            return sha384Prefix;
        else if (hashAlgorithm.equals("SHA512"))
            return sha512Prefix;
        else if (hashAlgorithm.equals("SHA224"))
            return sha224Prefix;

        throw new ProtocolException("Unsupported hash.");
    }

    /**
     * Call this before generating EC keys, since generateKeyPair reads curveId; the default 0
     * selects secp256r1.
     */
    public void setCurve(int curveName)
    {
        curveId = curveName;
    }

    /**
     * 	"SHA-1",
     *	"SHA-224",
     *	"SHA-256",
     *	"SHA-384",
     *	"SHA-512"
     *
     *	"SHA1",
     *	"SHA224",
     *	"SHA256",
     *	"SHA384",
     *	"SHA512"
     */
    public static String toJcaHashName(String hashAlgorithm)
    {
        // Maps compact names to hyphenated JCA names, so sha256 becomes SHA-256. Unknown names
        // come back upper-cased, so SHA-256 passes through unchanged; a null argument throws
        // NullPointerException.
        hashAlgorithm = hashAlgorithm.toUpperCase();
        if(hashAlgorithm.equals("SHA1"))
            return "SHA-1";
        else if(hashAlgorithm.equals("SHA224"))
            return "SHA-224";
        else if(hashAlgorithm.equals("SHA256"))
            return "SHA-256";
        else if(hashAlgorithm.equals("SHA384"))
            return "SHA-384";
        else if(hashAlgorithm.equals("SHA512"))
            return "SHA-512";
        return hashAlgorithm;
    }
    /*
     * RSA 
     */
	public byte[] encrypt (byte[] plaintext, boolean oaep, byte[] label, Object hashAlgorithm, String mgfAlgorithm) throws ProtocolException
	{
		// RSA only. The plaintext is wrapped as a SecretKeySpec, so the cipher's WRAP_MODE path
		// encrypts it with publicKey.
		byte[] cipherText = null;
		if (!algorithmName.equals("RSA"))
			throw new ProtocolException("Only support RSA encrypt.");
		
		if (oaep)
		{
			try
			{
				// For example, mgfAlgorithm SHA256 gives RSA/NONE/OAEPwithSHA256andMGF1Padding,
				// and the same name drives the MGF1 digest below.
				String algorithm = "RSA/NONE/OAEPwith" + mgfAlgorithm + "andMGF1Padding";
			    if (cipher == null || !algorithm.equals(cipher.getAlgorithm()))
			    	cipher = javax.crypto.Cipher.getInstance(algorithm, "BCFIPS");
			    
			    // With no hash and no label, the transformation's provider defaults apply.
			    // Otherwise an explicit spec is built, and the OAEP digest falls back to
			    // mgfAlgorithm when hashAlgorithm is null.
			    if(hashAlgorithm == null && (label == null || label.length == 0))
			    	cipher.init(Cipher.WRAP_MODE, publicKey);
			    else
			    {
			    	OAEPParameterSpec param = new OAEPParameterSpec(toJcaHashName(hashAlgorithm == null ? mgfAlgorithm : hashAlgorithm.toString()), 
			                "MGF1", new MGF1ParameterSpec(toJcaHashName(mgfAlgorithm)), new PSource.PSpecified(label));
			    	cipher.init(Cipher.WRAP_MODE, publicKey, param);
			    }
				// SecretKeySpec rejects an empty array, so empty plaintext fails here and surfaces
				// as ProtocolException.
				cipherText = cipher.wrap(new javax.crypto.spec.SecretKeySpec(plaintext, "RSA"));
			}
			catch(Exception e)
			{
				throw new ProtocolException(e.getMessage());
			}
		}
		else
		{
			try
			{
				// The PKCS#1 cipher is rebuilt when none exists or the current one uses another
				// transformation.
				if (cipher == null || !"RSA/NONE/PKCS1Padding".equals(cipher.getAlgorithm()))
			    	cipher = javax.crypto.Cipher.getInstance("RSA/NONE/PKCS1Padding", "BCFIPS");
	            cipher.init(Cipher.WRAP_MODE, publicKey);
	            cipherText = cipher.wrap(new javax.crypto.spec.SecretKeySpec(plaintext, "RSA"));
			}
			catch(Exception e)
			{
				throw new ProtocolException(e.getMessage());
			}
		}
		
		return cipherText;
	}
	
	public byte[] decrypt(byte[] ciperText, boolean oaep, byte[] label, Object hashAlgorithm, String mgfAlgorithm) throws ProtocolException
	{
		// Mirrors encrypt with privateKey and UNWRAP_MODE. Both sides must use the same oaep,
		// label, hash and MGF settings, or unwrapping fails.
		byte[] plaintext = null;
		if (!algorithmName.equals("RSA"))
			throw new ProtocolException("Only support RSA decrypt.");
		
		if (oaep)
		{
			try
			{
				String algorithm = "RSA/NONE/OAEPwith" + mgfAlgorithm + "andMGF1Padding";
			    if (cipher == null || !algorithm.equals(cipher.getAlgorithm()))
			    	cipher = javax.crypto.Cipher.getInstance(algorithm, "BCFIPS");
			    
			    if(hashAlgorithm == null && (label == null || label.length == 0))
			    	cipher.init(Cipher.UNWRAP_MODE, privateKey);
			    else
			    {
			    	OAEPParameterSpec param = new OAEPParameterSpec(toJcaHashName(hashAlgorithm == null ? mgfAlgorithm : hashAlgorithm.toString()), 
			                "MGF1", new MGF1ParameterSpec(toJcaHashName(mgfAlgorithm)), new PSource.PSpecified(label));
			    	cipher.init(Cipher.UNWRAP_MODE, privateKey, param);
			    }
			    // The recovered bytes are read back from the unwrapped key through getEncoded.
			    plaintext = cipher.unwrap(ciperText, "RSA", Cipher.SECRET_KEY).getEncoded();
			}
			catch(Exception e)
			{
				throw new ProtocolException(e.getMessage());
			}
		}
		else
		{
			try
			{
				if (cipher == null || !"RSA/NONE/PKCS1Padding".equals(cipher.getAlgorithm()))
			    	cipher = javax.crypto.Cipher.getInstance("RSA/NONE/PKCS1Padding", "BCFIPS");
	            cipher.init(Cipher.UNWRAP_MODE, privateKey);
	            plaintext = cipher.unwrap(ciperText, "RSA", Cipher.SECRET_KEY).getEncoded();
			}
			catch(Exception e)
			{
				throw new ProtocolException(e.getMessage());
			}
		}
		
		return plaintext;
	}


    /**
     * Computes a plain ECDH shared secret.
     */
    public static byte[] deriveSecret(EcKeyData localKeyData, EcKeyData remoteKeyData, boolean useCofactor) throws ProtocolException
    {
        // Plain agreement: no KDF is used, so the hash name and keying material are null.
        return deriveSecretKdf(localKeyData, remoteKeyData, null, useCofactor, false, null);
    }

    /**
     * Computes an ECDH shared secret, optionally through the concatenation KDF.
     */
    public static byte[] deriveSecretKdf(EcKeyData localKeyData, EcKeyData remoteKeyData, String hashAlgorithm,
                                         boolean useCofactor, boolean useConcatKdf, byte[] bytUserKeyingMaterials) throws ProtocolException
    {
        // Both keys are built on the local key's curve; remoteKeyData.curveId is not read.
        try
        {
            String curveName = EcKeyData.getCurveName(localKeyData.curveId);

            ECParameterSpec ecParams = EcKeyData2.getCurveSpec(localKeyData.curveId);

            // privateKey is used when non-empty; otherwise rawPrivateKey is used.
            EcPrivateKey localPrivateKey = new EcPrivateKey(
                            toBigInteger(localKeyData.privateKey != null && localKeyData.privateKey.length > 0 ? localKeyData.privateKey : localKeyData.rawPrivateKey),
                            toBigInteger(localKeyData.publicX), toBigInteger(localKeyData.publicY), ecParams, curveName);
            EcPublicKeyImpl remotePublicKey = new EcPublicKeyImpl(
                            toBigInteger(remoteKeyData.publicX), toBigInteger(remoteKeyData.publicY), ecParams, curveName);

            KeyAgreement keyAgreement;
            if (useConcatKdf)
            {
                // For example, SHA256 gives ECCDHwithSHA256CKDF, the cofactor agreement followed
                // by the concatenation KDF, whatever useCofactor says.
                keyAgreement = KeyAgreement.getInstance("ECCDHwith" + hashAlgorithm + "CKDF", "BCFIPS");

                AlgorithmParameterSpec parameterSpec = createUserKeyingSpec(bytUserKeyingMaterials);
                keyAgreement.init(localPrivateKey, parameterSpec);
            }
            else
            {
                keyAgreement = KeyAgreement.getInstance(useCofactor ? "ECCDH" : "ECDH", "BCFIPS");
                keyAgreement.init(localPrivateKey);
            }

            // Two-party agreement completes on one doPhase call with lastPhase true.
            keyAgreement.doPhase(remotePublicKey, true);
            return  keyAgreement.generateSecret();

        }
        catch (Exception e)
        {
            throw new ProtocolException(e.getMessage());
        }
    }

    /**
     * Creates BouncyCastle's UserKeyingMaterialSpec by reflection.
     */
    private static AlgorithmParameterSpec createUserKeyingSpec(byte[] bytUserKeyingMaterials) throws ClassNotFoundException,
        NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // Reflection keeps the class out of compile-time references. If it is absent,
        // ClassNotFoundException reaches deriveSecretKdf and becomes ProtocolException.
        Class userKeyingSpecClass = Class.forName("org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec");
        Constructor userKeyingSpecConstructor = userKeyingSpecClass.getConstructor(new Class[]{byte[].class});
        AlgorithmParameterSpec parameterSpec = (AlgorithmParameterSpec) userKeyingSpecConstructor.newInstance(new Object[]{bytUserKeyingMaterials});
        return  parameterSpec;
    }

    /**
     * Maps curveId to a named curve; ids 3 to 6 and any other unlisted value return an empty name.
     */
    private String curveName(int curveName)
    {
        if (0 == curveName)
            return "secp256r1";
        else if (1 == curveName)
            return "secp384r1";
        else if (2 == curveName)
            return "secp521r1";
        else if (10 == curveName)
            return "secp256k1";
        else if (9 == curveName)
            return "secp224k1";
        else if (8 == curveName)
            return "secp192k1";
        else if (7 == curveName)
            return "secp160k1";

        return "";
    }
}
