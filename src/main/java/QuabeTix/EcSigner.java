/*
 * Creates and holds one elliptic-curve key (in keyParams) and uses it to sign and verify. Signing
 * and verification follow one of two paths. Short-Weierstrass keys take the ECDSA path, built on
 * BigNumber arithmetic and PointOps point multiplication. Edwards keys take the Ed25519 or Ed448
 * path, built on EdFieldOps. The public sign and verify methods check the key and the settings,
 * then pick a private routine by key type, by hasContext and by contextBytes; those routines build
 * every hash input in a fixed order. A key must be generated or imported before any signing, since
 * every path reads keyParams.
 */
package QuabeTix;

public class EcSigner extends IndexedCollection
{
    private static String cngProviderName = "Microsoft Software Key Storage Provider";
    private static int encoding = 2;
    private static byte[] emptyBytes = new byte[0];

    // Domain separation prefixes for Ed25519ctx/Ed25519ph and Ed448/Ed448ph
    private static final byte[] domainPrefix0
        = {83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 0};
    /**
     * Used only by the Ed25519ph sign and verify paths, while domainPrefix0 is used by the ctx
     * paths. The two arrays differ only in their final byte, so the two variants never hash the
     * same prefix.
     */
    private static final byte[] domainPrefixPh
        = {83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 1};
    /**
     * Fed into every Ed448 sign and verify hash, even when the context is empty, so plain Ed448
     * always starts its hash input with this prefix.
     */
    private static final byte[] dom4Prefix0
        = {83, 105, 103, 69, 100, 52, 52, 56, 0};
    /**
     * The prehash counterpart of dom4Prefix0. It differs from it only in the last byte and is used
     * by ed448phSign and ed448phVerify.
     */
    private static final byte[] dom4PrefixPh
        = {83, 105, 103, 69, 100, 52, 52, 56, 1};
    private static final byte[] derivePkLabel
        = {100, 101, 114, 105, 118, 101, 112, 107};
    private static final byte[] signNonceLabel
        = {115, 105, 103, 110, 111, 110, 99, 101};

    /**
     * The single key that every sign, verify and export call reads. generateKey replaces it when
     * it holds no key, and importKeyParams overwrites it in place.
     */
    private EcKeyData keyParams = new EcKeyData();

    /**
     * 0 makes signEcdsa emit raw fixed-width r || s; any other value makes it emit DER. The value
     * 1 also enables modular reduction of the hash when reduceInput is set.
     */
    private int encodingMode = 0;

    /**
     * Passed to EcKeyData.isValid by importKeyParams and validateCurve, so it decides how strictly
     * imported and in-use keys are checked.
     */
    private boolean strictChecks = false;

    private boolean reduceInput = false;

    private int unusedCounter = 0;

    private int unusedOffset = 0;

    private int maxBits = 256;

    private int pendingLength = 0;

    private int versionCode = 2;

    private int pendingState = 0;

    private boolean legacyMode = false;

    private boolean pointCompression = true;

    private boolean useNoncePrefix = false;

    /**
     * Starts as the shared empty array. signEddsa and verifyEddsa use it to choose between pure
     * Ed25519 (empty or null) and Ed25519ctx (non-empty), and they pass it as the context to every
     * Ed448 routine.
     */
    private byte[] contextBytes = emptyBytes;

    /**
     * When true, signEddsa and verifyEddsa take the prehash (ph) variants and treat their input as
     * a 64-byte digest. signHash and verifyHash accept Edwards keys only in this mode.
     */
    private boolean hasContext = false;

    /**
     * When true, key generation and Weierstrass sign and verify go through the Cng routines, and
     * both EdDSA entry points throw at once.
     */
    private boolean useCng = false;

    public void setUseCng(boolean newValue)
    {
        useCng = newValue;
    }

    public void setEncodingMode(int newValue)
    {
        encodingMode = newValue;
    }

    /**
     * Stores the curve identifier that generateKey uses when it creates a key; verifyWithCng also
     * passes it to padSignature.
     */
    public void setKeyFlags(int newValue)
    {
        keyParams.curveId = newValue;
    }

    public boolean getHasContext()
    {
        return hasContext;
    }

    /**
     * Creates a key only when keyParams holds none; otherwise it reuses the current key. It always
     * returns a new EcKeyData filled by copyFrom, with params passed as copyFrom's flag, so
     * callers never receive the instance held in keyParams.
     */
    public EcKeyData generateKey(boolean params) throws ProtocolException
    {
        if (!keyParams.hasKey())
        {
            if (useCng)
            {
                // This check runs before generateCngKey, so a curve that canUseCng rejects fails
                // with its own message.
                if (!keyParams.canUseCng())
                {
                    throw new ProtocolException("Cannot create key with CNG.");
                }

                generateCngKey();
            }
            else
            {
                // Replaces keyParams outright. Only curveId is carried over from the old object,
                // as the argument to generate.
                keyParams = EcKeyData.generate(keyParams.curveId);
            }
        }

        EcKeyData retval = new EcKeyData();
        // The caller's flag decides what copyFrom carries into the returned copy, which is
        // separate from the stored key.
        retval.copyFrom(keyParams, params);
        return retval;
    }

    /**
     * Rejects invalid parameters before anything is copied, so a failed import leaves the existing
     * key untouched. A valid value is copied in with the flag set to true.
     */
    public void importKeyParams(EcKeyData value) throws ProtocolException
    {
        if (!value.isValid(strictChecks))
        {
            throw new ProtocolException("Specified ECC parameters are invalid.");
        }

        keyParams.copyFrom(value, true);
    }

    /**
     * Edwards keys sign the raw message through signEddsa. Every other key first hashes the
     * message with Sha1Digest and signs that digest through signHash.
     */
    public byte[] sign(byte[] value) throws ProtocolException
    {
        if (keyParams.isEdwards())
        {
            return signEddsa(value);
        }
        else
        {
            Sha1Digest dg = new Sha1Digest();
            return signHash(dg.digest(value));
        }
    }

    /**
     * Mirrors sign: for non-Edwards keys the data is hashed with Sha1Digest before verifyHash, so
     * the signer and the verifier must both use this class's hashing step.
     */
    public boolean verify(byte[] data, byte[] signature) throws ProtocolException
    {
        if (keyParams.isEdwards())
        {
            return verifyEddsa(data, signature);
        }
        else
        {
            Sha1Digest dg = new Sha1Digest();
            return verifyHash(dg.digest(data), signature);
        }
    }

    /**
     * Edwards keys are accepted only when hasContext is set, because signEddsa then treats rgbHash
     * as a 64-byte prehash; pure EdDSA needs the whole message. For other keys the checks run in
     * order: hash present, public point present, private key present. Only then is the work handed
     * to the CNG routine or to signEcdsa.
     */
    public byte[] signHash(byte[] rgbHash) throws ProtocolException
    {
        if (keyParams.isEdwards())
        {
            if (getHasContext())
            {
                return signEddsa(rgbHash);
            }
            else
            {
                throw new ProtocolException("PureEdDSA is not supported by signHash.");
            }
        }

        // This null check comes after the Edwards branch, so it covers only the ECDSA route.
        if (rgbHash == null)
        {
            throw new NullParameterException("rgbHash");
        }

        if (keyParams.publicX == null || keyParams.publicY == null)
        {
            throw new ProtocolException("Specified ECC parameters are invalid.");
        }

        if (keyParams.privateKey == null)
        {
            throw new ProtocolException("Cannot sign without a private key.");
        }

        if (useCng)
        {
            return signWithCng(rgbHash);
        }

        return signEcdsa(rgbHash);
    }

    /**
     * Runs the same checks as signHash, except that it needs no private key but does require a
     * non-null signature. Edwards keys again need hasContext.
     */
    public boolean verifyHash(byte[] rgbHash, byte[] rgbSignature) throws ProtocolException
    {
        if (keyParams.isEdwards())
        {
            if (getHasContext())
            {
                return verifyEddsa(rgbHash, rgbSignature);
            }
            else
            {
                throw new ProtocolException("PureEdDSA is not supported by signHash.");
            }
        }

        if (rgbHash == null)
        {
            throw new NullParameterException("rgbHash");
        }

        if (rgbSignature == null)
        {
            throw new NullParameterException("rgbSignature");
        }

        if (keyParams.publicX == null || keyParams.publicY == null)
        {
            throw new ProtocolException("Specified ECC parameters are invalid.");
        }

        if (useCng)
        {
            return verifyWithCng(rgbHash, rgbSignature);
        }

        return verifyEcdsa(rgbHash, rgbSignature);
    }

    private byte[] signWithCng(byte[] rgbHash)
    {
        throw new ProtocolException(702, "Not implemented.");
    }

    private boolean verifyWithCng(byte[] rgbHash, byte[] rgbSignature)
    {
        padSignature(rgbSignature, keyParams.curveId);
        throw new ProtocolException(702, "Not implemented.");
    }

    private void generateCngKey() throws ProtocolException
    {
        throw new ProtocolException(702, "Not implemented.");
    }

    /**
     * Checks the curve object first and the key second, so a missing or malformed curve is
     * reported before any key-level problem.
     */
    private void validateCurve() throws ProtocolException
    {
        if (keyParams.getCurve() == null ||
            !keyParams.getCurve().isValid())
        {
            throw new ProtocolException("Invalid curve parameters");
        }

        if (!keyParams.isValid(strictChecks))
        {
            throw new ProtocolException("The key is invalid");
        }
    }

    /**
     * Builds an ECDSA signature by hand. It loads the curve and the private scalar into
     * BigNumbers, fits the hash to the size of the group order, and draws nonces until r is
     * non-zero. It then computes s = (d·r + h)·k⁻¹ mod n. The result is r and s, each padded to
     * the byte length of the order, joined raw or DER-encoded according to encodingMode.
     */
    private byte[] signEcdsa(byte[] rgbHash) throws ProtocolException
    {
        CurveParams pe = keyParams.getCurve();
        byte[] rgbP = pe.order;
        byte[] rgbA = pe.modulus;
        byte[] rgbD = keyParams.privateKey;
        byte[] rgbB = pe.coeffA;
        byte[] rgbX = pe.baseX;
        byte[] rgbY = pe.baseY;
        byte[] rgbQ = pe.coeffB;
        int wmpFlag = pe.wmpFlag;
        int fieldKind = pe.fieldType;

        // Every curve component and the private scalar must be present and non-empty; an empty
        // array would make the BigNumber conversions below meaningless.
        if (rgbP == null || rgbP.length == 0 ||
            rgbA == null || rgbA.length == 0 ||
            rgbD == null || rgbD.length == 0 ||
            rgbB == null || rgbB.length == 0 ||
            rgbX == null || rgbX.length == 0 ||
            rgbY == null || rgbY.length == 0 ||
            rgbQ == null || rgbQ.length == 0)
        {
            throw new ProtocolException("Bad key material.");
        }

        validateCurve();

        BigNumber pHash = new BigNumber();
        BigNumber pA = new BigNumber();
        BigNumber pB = new BigNumber();
        BigNumber pC = new BigNumber();
        BigNumber pCoeff = new BigNumber();
        BigNumber pMod = new BigNumber();
        BigNumber pModP = new BigNumber();
        BigNumber pX = new BigNumber();
        BigNumber pR = new BigNumber();
        BigNumber pS = new BigNumber();
        BigNumber pK = new BigNumber();
        BigNumber pn1 = new BigNumber();
        BigNumber pK1 = new BigNumber();
        BigNumber pn2 = new BigNumber();
        BigNumber pn3 = new BigNumber();

        // pModP holds the field modulus and pMod holds the group order. Coordinates and
        // coefficients are decoded relative to the field modulus, while the nonce, r and s are
        // reduced by the order.
        BigNumber.fromBytes(rgbA, 0, rgbA.length, pModP);
        BigNumber.fromBytes(rgbP, 0, rgbP.length, pMod);
        CurveParams.decodeElement(rgbX, pModP, pA);
        CurveParams.decodeElement(rgbY, pModP, pB);
        CurveParams.decodeElement(rgbB, pModP, pC);
        CurveParams.decodeElement(rgbQ, pModP, pCoeff);
        int nBits = BigNumber.bitLength(pMod);
        // This is the byte width of the order. For example, a 521-bit order gives (521 + 7) >> 3 =
        // 66 bytes, so r and s are each padded to 66 bytes and the raw signature is 132 bytes.
        int nGroupSize = (nBits + 7) >> 3;

        BigNumber.fromBytes(rgbHash, 0, rgbHash.length, pHash);
        BigNumber.fromBytes(rgbD, 0, rgbD.length, pX);

        // The hash is reduced mod n only when encodingMode is 1, reduceInput is set and the hash
        // exceeds the order. Otherwise it is cut to the order's bit length.
        if (encodingMode == 1 && reduceInput)
        {
            if (BigNumber.isGreaterThan(pHash, pMod))
            {
                BigNumber.divide(pHash, pMod, pn3);
                BigNumber.copyFrom(pHash, pn3);
            }
        }
        else
        {
            // Keeps the leftmost bits of the hash. A 32-byte hash on a 233-bit order gives 256 -
            // 233 = 23, so the hash is shifted right by 23 bits. A 20-byte hash on a 256-bit order
            // gives a negative value and no shift.
            int nShift = (rgbHash.length << 3) - BigNumber.bitLength(pMod);
            if (nShift > 0)
            {
                BigNumber.shiftRight(pHash, nShift);
            }
        }

        // Pick a random nonce until r is non-zero
        do
        {
            // A fresh random value is reduced mod n. A remainder of zero is replaced by 1, so the
            // nonce is never zero. The loop repeats only while the resulting r is zero.
            BigNumber.randomize(pK, (nGroupSize + 3) >> 2);
            BigNumber.divide(pK, pMod, pn3);
            if (BigNumber.isZero(pn3))
            {
                BigNumber.addSmall(pn3, 1, pK);
            }
            else
            {
                BigNumber.copyFrom(pK, pn3);
            }

            // fieldKind chooses the point-multiplication routine: 24577 selects multiplyPrime,
            // 24578 selects multiplyBinary, and any other value aborts the signature. The nonce
            // multiplies the base point (pA, pB), and the x-coordinate comes back in pK1.
            if (fieldKind == 24577)
            {
                PointOps.multiplyPrime(pA, pB, pModP, pC, pK, wmpFlag, pK1, pn1);
            }
            else if (fieldKind == 24578)
            {
                PointOps.multiplyBinary(pA, pB, pC, pCoeff, pModP, pK, wmpFlag, pK1, pn1);
            }
            else
            {
                throw new ProtocolException("Unsupported field");
            }

            // r is the x-coordinate of k·G reduced mod n.
            BigNumber.divide(pK1, pMod, pR);
        }
        while (BigNumber.isZero(pR));

        // Its last output, pn2, is used below as the inverse of the nonce mod n.
        BigNumber.gcdExtended(pK, pMod, pn3, pn2);

        // Computes d·r + h, multiplies that by the inverse nonce, and reduces mod n to get s.
        BigNumber.multiply(pX, pR, pn1);
        BigNumber.add(pn1, pHash, pK1);
        BigNumber.multiply(pK1, pn2, pn1);
        BigNumber.divide(pn1, pMod, pS);

        // Both halves are padded to nGroupSize bytes, so a small r or s keeps its fixed position
        // in the raw form.
        byte[] rgbRB = PointOps.toBytes(pR, nGroupSize);
        byte[] rgbSB = PointOps.toBytes(pS, nGroupSize);
        byte[] retval;

        if (encodingMode == 0)
        {
            retval = new byte[rgbRB.length + rgbSB.length];
            System.arraycopy(rgbRB, 0, retval, 0, rgbRB.length);
            System.arraycopy(rgbSB, 0, retval, rgbRB.length, rgbSB.length);
        }
        else
        {
            // Any encodingMode other than 0 gives a DER signature, including values other than 1.
            retval = CryptoFactory.encodeDerSignature(rgbRB, rgbSB);
        }

        return retval;
    }

    /**
     * Accepts DER or raw r || s. It loads the curve and the public point, fits the hash to the
     * order, and rejects r or s that are zero or larger than the order. It then computes u1 =
     * h·s⁻¹ and u2 = r·s⁻¹ mod n and forms u1·G + u2·Q. The signature is valid when that point's
     * x-coordinate, reduced mod n, equals r.
     */
    private boolean verifyEcdsa(byte[] rgbHash, byte[] rgbSignature) throws ProtocolException
    {
        CurveParams pe = keyParams.getCurve();

        validateCurve();

        BytePair ss = new BytePair();
        // The return value says whether the input parsed as a DER integer pair. It also decides
        // how the hash is fitted further down.
        boolean compatMode = CryptoFactory.parseIntegerPair(rgbSignature, ss);
        byte[] rgbR;
        byte[] rgbS;

        if (compatMode)
        {
            rgbR = ss.first;
            rgbS = ss.second;
        }
        else
        {
            // Not DER encoded: treat the signature as raw r || s
            int sigHalf = (rgbSignature.length >> 1);
            int sigOther = rgbSignature.length - sigHalf;
            // An empty signature gives 0 for both halves and is rejected here. Odd lengths give
            // the extra byte to s: 65 bytes split into a 32-byte r and a 33-byte s.
            if (sigOther <= 0)
            {
                return false;
            }

            rgbR = new byte[sigHalf];
            rgbS = new byte[sigOther];
            System.arraycopy(rgbSignature, 0, rgbR, 0, sigHalf);
            System.arraycopy(rgbSignature, sigHalf, rgbS, 0, sigOther);
        }

        byte[] rgbP = pe.order;
        byte[] rgbA = pe.modulus;
        byte[] rgbB = pe.coeffA;
        byte[] rgbX = pe.baseX;
        byte[] rgbY = pe.baseY;
        byte[] rgbQ = pe.coeffB;
        byte[] rgbQX = keyParams.publicX;
        byte[] rgbQY = keyParams.publicY;
        int wmpFlag = pe.wmpFlag;
        int fieldKind = pe.fieldType;

        if (rgbP == null || rgbP.length == 0 ||
            rgbA == null || rgbA.length == 0 ||
            rgbB == null || rgbB.length == 0 ||
            rgbX == null || rgbX.length == 0 ||
            rgbY == null || rgbY.length == 0 ||
            rgbQ == null || rgbQ.length == 0 ||
            rgbQX == null || rgbQX.length == 0 ||
            rgbQY == null || rgbQY.length == 0)
        {
            throw new ProtocolException("Bad key material.");
        }

        BigNumber pHash = new BigNumber();
        BigNumber pA = new BigNumber();
        BigNumber pB = new BigNumber();
        BigNumber pC = new BigNumber();
        BigNumber pCoeff = new BigNumber();
        BigNumber pMod = new BigNumber();
        BigNumber pModP = new BigNumber();
        BigNumber pQX = new BigNumber();
        BigNumber pQY = new BigNumber();
        BigNumber pR = new BigNumber();
        BigNumber pS = new BigNumber();
        BigNumber pn1 = new BigNumber();
        BigNumber pn2 = new BigNumber();
        BigNumber pn3 = new BigNumber();
        BigNumber pn4 = new BigNumber();
        BigNumber pn5 = new BigNumber();
        BigNumber pn6 = new BigNumber();
        BigNumber pn7 = new BigNumber();
        BigNumber pn9 = new BigNumber();

        BigNumber.fromBytes(rgbA, 0, rgbA.length, pModP);
        BigNumber.fromBytes(rgbP, 0, rgbP.length, pMod);
        CurveParams.decodeElement(rgbX, pModP, pA);
        CurveParams.decodeElement(rgbY, pModP, pB);
        CurveParams.decodeElement(rgbB, pModP, pC);
        CurveParams.decodeElement(rgbQ, pModP, pCoeff);
        // Unlike signEcdsa, this width comes from the field modulus, because it bounds the public
        // coordinates checked next.
        int nGroupSize = (BigNumber.bitLength(pModP) + 7) >> 3;

        // A coordinate longer than the field width cannot be valid, so the method returns false
        // rather than decoding it.
        if (rgbQX.length > nGroupSize || rgbQY.length > nGroupSize)
        {
            return false;
        }

        CurveParams.decodeElement(rgbQX, pModP, pQX);
        CurveParams.decodeElement(rgbQY, pModP, pQY);
        BigNumber.fromBytes(rgbHash, 0, rgbHash.length, pHash);
        BigNumber.fromBytes(rgbR, 0, rgbR.length, pR);
        BigNumber.fromBytes(rgbS, 0, rgbS.length, pS);

        // DER signatures, and any case with reduceInput unset, use the same bit-truncation as
        // signing. Only a raw signature with reduceInput set reduces the hash mod n.
        if (compatMode || !reduceInput)
        {
            int hashShift = (rgbHash.length << 3) - BigNumber.bitLength(pMod);
            if (hashShift > 0)
            {
                BigNumber.shiftRight(pHash, hashShift);
            }
        }
        else
        {
            if (BigNumber.isGreaterThan(pHash, pMod))
            {
                BigNumber.divide(pHash, pMod, pn9);
                BigNumber.copyFrom(pHash, pn9);
            }
        }

        // Rejects zero r or s, and any value greater than the order, before the inversion below.
        if (BigNumber.isGreaterThan(pR, pMod) ||
            BigNumber.isGreaterThan(pS, pMod) ||
            BigNumber.isZero(pR) ||
            BigNumber.isZero(pS))
        {
            return false;
        }

        // pn1 receives the value used as s⁻¹ mod n.
        BigNumber.gcdExtended(pS, pMod, pn9, pn1);

        // pn5 = s⁻¹·h mod n multiplies the base point and pn6 = s⁻¹·r mod n multiplies the public
        // point.
        BigNumber.multiply(pn1, pHash, pn9);
        BigNumber.divide(pn9, pMod, pn5);
        BigNumber.multiply(pn1, pR, pn9);
        BigNumber.divide(pn9, pMod, pn6);

        // Each branch multiplies G by pn5 and Q by pn6, then adds the two points. The sum
        // overwrites pA and pB, which held the base point until now.
        if (fieldKind == 24577)
        {
            PointOps.multiplyPrime(pA, pB, pModP, pC, pn5, wmpFlag, pn2, pn3);
            PointOps.multiplyPrime(pQX, pQY, pModP, pC, pn6, wmpFlag, pn4, pn7);
            PointOps.addPrime(pn2, pn3, pn4, pn7, pModP, pC, wmpFlag, pA, pB);
        }
        else if (fieldKind == 24578)
        {
            PointOps.multiplyBinary(pA, pB, pC, pCoeff, pModP, pn5, wmpFlag, pn2, pn3);
            PointOps.multiplyBinary(pQX, pQY, pC, pCoeff, pModP, pn6, wmpFlag, pn4, pn7);
            PointOps.addBinary(pn2, pn3, pn4, pn7, pC, pModP, wmpFlag, pA, pB);
        }
        else
        {
            throw new ProtocolException("Unsupported field");
        }

        // An empty x-coordinate (zero words) ends verification with false before the comparison.
        if (pA.wordCount == 0)
        {
            return false;
        }

        // Reduces the x-coordinate mod n and compares it with r taken from the signature.
        BigNumber.divide(pA, pMod, pn9);

        return BigNumber.valueEquals(pn9, pR);
    }

    /**
     * Multiplies the point held in ecc by the scalar k and returns the resulting x-coordinate as
     * big-endian bytes. For X25519 and X448 it instead hands k and ecc.rawPublicKey to EdFieldOps,
     * getting 32 or 56 bytes. For other curves it reads publicX and publicY, can multiply the
     * scalar by the cofactor first, and trims the output to the curve's byte length.
     */
    public static byte[] derivePublicKey(byte[] k, EcKeyData ecc, boolean cofactorMode) throws ProtocolException
    {
        if (ecc.isX25519())
        {
            byte[] pk = new byte[32];
            EdFieldOps.x25519(k, ecc.rawPublicKey, pk);
            return pk;
        }
        else if (ecc.isX448())
        {
            byte[] pk = new byte[56];
            EdFieldOps.x448(k, ecc.rawPublicKey, pk);
            return pk;
        }

        // Unlike the ECDSA routines, this path loads the coordinates and coefficients with
        // fromBytes rather than CurveParams.decodeElement.
        CurveParams pe = ecc.getCurve();
        byte[] pbX = ecc.publicX;
        byte[] pbY = ecc.publicY;
        byte[] rgbP = pe.order;
        byte[] rgbA = pe.modulus;
        byte[] rgbB = pe.coeffA;
        byte[] rgbQ = pe.coeffB;
        int wmpFlag = pe.wmpFlag;
        int fieldKind = pe.fieldType;

        BigNumber piX = new BigNumber();
        BigNumber piY = new BigNumber();
        BigNumber pB = new BigNumber();
        BigNumber pQ = new BigNumber();
        BigNumber pMod = new BigNumber();
        BigNumber pModP = new BigNumber();
        BigNumber pco = new BigNumber();
        BigNumber pqx = new BigNumber();
        BigNumber pqy = new BigNumber();

        BigNumber.fromBytes(pbX, 0, pbX.length, piX);
        BigNumber.fromBytes(pbY, 0, pbY.length, piY);
        BigNumber.fromBytes(rgbP, 0, rgbP.length, pMod);
        BigNumber.fromBytes(k, 0, k.length, pco);
        BigNumber.fromBytes(rgbA, 0, rgbA.length, pModP);
        BigNumber.fromBytes(rgbB, 0, rgbB.length, pB);
        BigNumber.fromBytes(rgbQ, 0, rgbQ.length, pQ);

        // Multiply the scalar by the cofactor
        if (cofactorMode && pe.cofactor > 1)
        {
            // The scalar is copied, then added back cofactor - 1 times. With cofactor 4, pco goes
            // k → 2k → 3k → 4k. Cofactor 1, or cofactorMode false, leaves it unchanged.
            BigNumber pc = new BigNumber();
            BigNumber.copyFrom(pc, pco);
            for (int i = 1; i < pe.cofactor; i++)
            {
                BigNumber.add(pco, pc, pco);
            }
        }

        // The same fieldKind values as in signing choose the multiplication routine; any other
        // value throws.
        if (fieldKind == 24577)
        {
            PointOps.multiplyPrime(piX, piY, pModP, pB, pco, wmpFlag, pqx, pqy);
        }
        else if (fieldKind == 24578)
        {
            PointOps.multiplyBinary(piX, piY, pB, pQ, pModP, pco, wmpFlag, pqx, pqy);
        }
        else
        {
            throw new ProtocolException("Unsupported field");
        }

        // Converts the x-coordinate using four bytes per word, so the array can be longer than the
        // curve needs.
        byte[] rgbEcc = PointOps.toBytes(pqx, pqx.wordCount * 4);

        // Drops the extra leading bytes. A 521-bit curve needs 66 bytes, so a 17-word value (68
        // bytes) loses its first 2 bytes.
        int nEccLength = (pe.bitLength() + 7) >>> 3;
        if (rgbEcc.length > nEccLength)
        {
            byte[] trimmed = new byte[nEccLength];
            System.arraycopy(rgbEcc, rgbEcc.length - nEccLength, trimmed, 0, nEccLength);
            return trimmed;
        }
        else
        {
            return rgbEcc;
        }
    }

    /**
     * Requires raw private and public keys of equal length, then picks the variant. For Ed25519 it
     * uses ph when hasContext is set, pure when the context is empty or null, and ctx otherwise.
     * For Ed448 it uses ph when hasContext is set and plain Ed448 with the current context
     * otherwise. The routine writes into a 64- or 114-byte array, which is returned.
     */
    public byte[] signEddsa(byte[] data) throws ProtocolException
    {
        if (useCng)
        {
            throw new ProtocolException("EdDSA is not available in CNG.");
        }

        // The routines below also check exact lengths (32 for Ed25519, 57 for Ed448), so a pair
        // that is equal but wrongly sized still throws there.
        if (keyParams.rawPrivateKey == null || keyParams.rawPublicKey == null ||
            keyParams.rawPrivateKey.length != keyParams.rawPublicKey.length)
        {
            throw new ProtocolException("Bad key material.");
        }

        byte[] rgbSig;

        if (keyParams.isEd25519())
        {
            rgbSig = new byte[64];

            // The prehashed flag is always true here, so data must be exactly 64 bytes or
            // ed25519phSign throws.
            if (hasContext)
            {
                ed25519phSign(data, 0, data.length, true, contextBytes, keyParams.rawPublicKey, keyParams.rawPrivateKey, rgbSig);
            }
            else if (contextBytes == null || contextBytes.length == 0)
            {
                ed25519Sign(data, 0, data.length, keyParams.rawPublicKey, keyParams.rawPrivateKey, rgbSig);
            }
            else
            {
                ed25519ctxSign(data, 0, data.length, contextBytes, keyParams.rawPublicKey, keyParams.rawPrivateKey, rgbSig);
            }
        }
        else if (keyParams.isEd448())
        {
            rgbSig = new byte[114];

            if (hasContext)
            {
                ed448phSign(data, 0, data.length, true, contextBytes, keyParams.rawPublicKey, keyParams.rawPrivateKey, rgbSig);
            }
            else
            {
                // Ed448 has no separate ctx routine: the context, even an empty one, always goes
                // into the dom4 prefix.
                ed448Sign(data, 0, data.length, contextBytes, keyParams.rawPublicKey, keyParams.rawPrivateKey, rgbSig);
            }
        }
        else
        {
            throw new ProtocolException("Bad key material.");
        }

        return rgbSig;
    }

    /**
     * Checks the public key's length and the exact signature size, returning false on a mismatch,
     * then routes by the same rules as signEddsa. A key that is neither Ed25519 nor Ed448 yields
     * false instead of an exception.
     */
    public boolean verifyEddsa(byte[] data, byte[] rgbSignature) throws ProtocolException
    {
        if (useCng)
        {
            throw new ProtocolException("EdDSA is not available in CNG.");
        }

        if (keyParams.rawPublicKey == null || keyParams.rawPublicKey.length != keyParams.publicKeyLength())
        {
            return false;
        }

        if (keyParams.isEd25519())
        {
            // This length check makes ed25519Verify's own check on the signature size unreachable
            // from this method, so a wrong-sized signature gives false rather than an exception.
            if (rgbSignature.length != 64)
            {
                return false;
            }

            if (hasContext)
            {
                return ed25519phVerify(data, 0, data.length, true, contextBytes, keyParams.rawPublicKey, rgbSignature);
            }
            else if (contextBytes == null || contextBytes.length == 0)
            {
                return ed25519Verify(data, 0, data.length, keyParams.rawPublicKey, rgbSignature);
            }
            else
            {
                return ed25519ctxVerify(data, 0, data.length, contextBytes, keyParams.rawPublicKey, rgbSignature);
            }
        }
        else if (keyParams.isEd448())
        {
            if (rgbSignature.length != 114)
            {
                return false;
            }

            if (getHasContext())
            {
                return ed448phVerify(data, 0, data.length, true, contextBytes, keyParams.rawPublicKey, rgbSignature);
            }
            else
            {
                return ed448Verify(data, 0, data.length, contextBytes, keyParams.rawPublicKey, rgbSignature);
            }
        }

        return false;
    }

    // Converts a DER signature to fixed-width r || s; other input is returned unchanged
    protected static byte[] padSignature(byte[] value, int flags)
    {
        BytePair ss = new BytePair();
        // Input that does not parse as DER passes through unchanged.
        boolean compatMode = CryptoFactory.parseIntegerPair(value, ss);
        if (!compatMode)
        {
            return value;
        }

        // Each integer is padded on the left to the component width for the curve flags, so r and
        // s keep fixed positions in the concatenation.
        int h = EcKeyData.componentLength(flags);
        ss.first = EcKeyData.padLeft(ss.first, h);
        ss.second = EcKeyData.padLeft(ss.second, h);

        byte[] pl = new byte[ss.first.length + ss.second.length];
        System.arraycopy(ss.first, 0, pl, 0, ss.first.length);
        System.arraycopy(ss.second, 0, pl, ss.first.length, ss.second.length);

        return pl;
    }

    // Converts a raw r || s signature to DER
    protected static byte[] normalizeSignature(byte[] value)
    {
        // The input is split at half its length. For odd lengths the last byte falls in neither
        // half: 65 bytes become two 32-byte integers and byte 64 is ignored.
        int pad = (value.length / 2);

        byte[] pl = new byte[pad];
        byte[] pr = new byte[pad];

        System.arraycopy(value, 0, pl, 0, pad);
        System.arraycopy(value, pad, pr, 0, pad);

        return CryptoFactory.encodeDerSignature(pl, pr);
    }

    /**
     * Pure Ed25519 signing. The secret expands to 64 hash bytes: the clamped lower half is the
     * scalar, the upper half seeds the nonce. R = r·B fills sig[0..31]. The challenge hash covers
     * R, then pk, then the message. computeSignatureScalar then writes S into sig[32..63] from the
     * challenge, the scalar and r.
     */
    private static void ed25519Sign(byte[] msg, int off, int len, byte[] pk, byte[] sk, byte[] sig) throws ProtocolException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new ProtocolException("Bad key parameter length");
        }

        if (sig.length < 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        DigestBase dg = CryptoFactory.createHash("SHA512");

        // The hash input is the whole 32-byte secret; the bound checks above guarantee that
        // length.
        byte[] d = dg.digestRange(sk, 0, sk.length);
        // Clamping clears the low 3 bits of the first byte, clears the top bit of byte 31 and sets
        // the bit below it, which fixes the scalar's form before use.
        d[0] &= 0xf8;
        d[31] = (byte)((d[31] & 0x3f) | 0x40);

        // reset is needed because digestRange has already consumed sk; without it the nonce hash
        // would include stale state.
        dg.reset();
        dg.transformInto(d, 32, 32, d, 32);
        dg.transform(msg, off, len);

        // The 64-byte nonce digest is reduced in place before being used as the scalar for R.
        byte[] r = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(r);

        EdFieldOps.scalarMultBase(a, r);
        EdFieldOps.encodePoint(sig, a);

        // The order R, pk, message must match the verifiers, or every signature fails to verify.
        dg.reset();
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msg, off, len);

        // The challenge scalar t is reduced like the nonce before being combined with d and r.
        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        EdFieldOps.computeSignatureScalar(sig, 32, t, d, r);
    }

    /**
     * Ed25519ctx signing. It follows the steps of ed25519Sign, but both hashes begin with
     * domainPrefix0, a one-byte context length and the context itself. Both hashes must carry that
     * same prefix.
     */
    private static void ed25519ctxSign(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws ProtocolException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new ProtocolException("Bad key parameter length");
        }

        // A context must be 1 to 255 bytes: zero would coincide with pure Ed25519, and the length
        // has to fit in the single byte t0.
        if (ctx.length == 0 || ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        if (sig.length < 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        DigestBase dg = CryptoFactory.createHash("SHA512");

        // The whole secret is hashed here with digest, while the other routines use digestRange
        // over the same 32 bytes.
        byte[] d = dg.digest(sk);
        d[0] &= 0xf8;
        d[31] = (byte)((d[31] & 0x3f) | 0x40);

        dg.reset();
        dg.transformInto(domainPrefix0, 0, domainPrefix0.length, domainPrefix0, 0);

        // Encodes the context length as one byte; a 12-byte context gives the single byte 12.
        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);

        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(d, 32, 32, d, 32);
        dg.transform(msg, off, len);

        byte[] r = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(r);

        EdFieldOps.scalarMultBase(a, r);
        EdFieldOps.encodePoint(sig, a);

        // The challenge repeats the domain prefix, the length byte and the context before R, pk
        // and the message.
        dg.reset();
        dg.transformInto(domainPrefix0, 0, domainPrefix0.length, domainPrefix0, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msg, off, len);

        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        EdFieldOps.computeSignatureScalar(sig, 32, t, d, r);
    }

    /**
     * Ed25519ph signing. The message is a 64-byte digest, either supplied directly (prehashed) or
     * produced here with SHA-512. That digest replaces the message in both hashes, and
     * domainPrefixPh replaces domainPrefix0.
     */
    private static void ed25519phSign(byte[] msg, int off, int len, Boolean prehashed, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws ProtocolException
    {
        if (sk.length != 32 || pk.length != 32)
        {
            throw new ProtocolException("Bad key parameter length");
        }

        // Unlike ctx, an empty context is allowed here, so only the upper bound is checked.
        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        if (sig.length < 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        byte[] msgBytes;
        DigestBase dg = CryptoFactory.createHash("SHA512");

        // When prehashed, the input must already be a 64-byte digest. It is copied out so that
        // both hashes read the same bytes.
        if (prehashed)
        {
            if (len != 64)
            {
                throw new ProtocolException("Bad message hash length");
            }

            msgBytes = new byte[len];
            System.arraycopy(msg, off, msgBytes, 0, len);
        }
        else
        {
            // Otherwise the message range is hashed first. reset clears the digest so it can be
            // reused for the key expansion.
            msgBytes = dg.digestRange(msg, off, len);
            dg.reset();
        }

        // The key expansion and clamping match ed25519Sign.
        byte[] d = dg.digestRange(sk, 0, sk.length);
        d[0] &= 0xf8;
        d[31] = (byte)((d[31] & 0x3f) | 0x40);

        dg.reset();
        // The nonce hash is the ph prefix, the length byte, the context, the upper half of d, then
        // the 64-byte message digest.
        dg.transformInto(domainPrefixPh, 0, domainPrefixPh.length, domainPrefixPh, 0);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(d, 32, 32, d, 32);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] r = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(r);

        EdFieldOps.scalarMultBase(a, r);
        EdFieldOps.encodePoint(sig, a);

        dg.reset();
        dg.transformInto(domainPrefixPh, 0, domainPrefixPh.length, domainPrefixPh, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        EdFieldOps.computeSignatureScalar(sig, 32, t, d, r);
    }

    /**
     * Pure Ed25519 verification. It rejects S values with any of the top three bits of byte 63 set
     * and public keys that do not decode. It then computes the challenge t from R, A and the
     * message. A point is derived from t, A and S, and its 32-byte encoding must equal R, the
     * first half of the signature.
     */
    private static Boolean ed25519Verify(byte[] msg, int off, int len, byte[] pk, byte[] sig) throws ProtocolException
    {
        if (pk.length != 32)
        {
            throw new ProtocolException("Bad public key parameter length");
        }

        if (sig.length != 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        MessageParts parts = new MessageParts();
        DigestBase dg = CryptoFactory.createHash("SHA512");

        // The top-bit test runs before decodePoint, and the || stops at the first true test, so a
        // signature with high bits set fails without the key being decoded.
        if ((sig[63] & 0xe0) != 0 ||
            !EdFieldOps.decodePoint(a, pk))
        {
            return false;
        }

        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);

        // A freshly created digest needs no reset, and the challenge input order matches
        // ed25519Sign.
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msg, off, len);

        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        // The recomputed point is written into parts and encoded below for a byte-wise comparison.
        EdFieldOps.doubleScalarMult(parts, t, a, s);

        byte[] point = new byte[32];
        EdFieldOps.encodeResultPoint(point, parts);

        // A single differing byte in the encoded R makes the signature invalid.
        for (int i = 0; i < 32; i++)
        {
            if (point[i] != sig[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Ed25519ctx verification. It checks as ed25519Verify does, but the challenge hash starts with
     * domainPrefix0, the context length byte and the context, matching ed25519ctxSign.
     */
    private static Boolean ed25519ctxVerify(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sig) throws ProtocolException
    {
        if (pk.length != 32)
        {
            throw new ProtocolException("Bad public key parameter length");
        }

        if (sig.length != 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        // The same 1-to-255 rule as signing, so an empty context throws here rather than returning
        // false.
        if (ctx.length == 0 || ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        MessageParts parts = new MessageParts();
        DigestBase dg = CryptoFactory.createHash("SHA512");

        if ((sig[63] & 0xe0) != 0 ||
            !EdFieldOps.decodePoint(a, pk))
        {
            return false;
        }

        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);

        // The length byte is built before hashing but is hashed after the domain prefix, in the
        // same order the signer uses.
        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(domainPrefix0, 0, domainPrefix0.length, domainPrefix0, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msg, off, len);

        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        EdFieldOps.doubleScalarMult(parts, t, a, s);

        byte[] point = new byte[32];
        EdFieldOps.encodeResultPoint(point, parts);

        for (int i = 0; i < 32; i++)
        {
            if (point[i] != sig[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Ed25519ph verification. Point and S checks come first, then the message is taken as a
     * 64-byte digest or hashed here, and the challenge is built from domainPrefixPh, the context,
     * R, pk and that digest.
     */
    private static Boolean ed25519phVerify(byte[] msg, int off, int len, Boolean prehashed, byte[] ctx, byte[] pk, byte[] sig) throws ProtocolException
    {
        if (pk.length != 32)
        {
            throw new ProtocolException("Bad public key parameter length");
        }

        if (sig.length != 64)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        Ed25519Point a = new Ed25519Point();
        MessageParts parts = new MessageParts();

        // The signature and key checks run before the message is hashed, so a bad signature never
        // costs a hash of the full message.
        if ((sig[63] & 0xe0) != 0 ||
            !EdFieldOps.decodePoint(a, pk))
        {
            return false;
        }

        DigestBase dg = CryptoFactory.createHash("SHA512");
        byte[] msgBytes;

        // A prehashed input that is not 64 bytes throws instead of returning false.
        if (prehashed)
        {
            if (len != 64)
            {
                throw new ProtocolException("Bad message hash length");
            }

            msgBytes = new byte[len];
            System.arraycopy(msg, off, msgBytes, 0, len);
        }
        else
        {
            msgBytes = dg.digestRange(msg, off, len);
            dg.reset();
        }

        byte[] s = new byte[32];
        System.arraycopy(sig, 32, s, 0, 32);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(domainPrefixPh, 0, domainPrefixPh.length, domainPrefixPh, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 32, sig, 0);
        dg.transformInto(pk, 0, 32, pk, 0);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] t = CryptoFactory.getDigest(dg);
        EdFieldOps.reduceScalar(t);
        EdFieldOps.doubleScalarMult(parts, t, a, s);

        byte[] point = new byte[32];
        EdFieldOps.encodeResultPoint(point, parts);

        for (int i = 0; i < 32; i++)
        {
            if (point[i] != sig[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Ed448 signing. A 114-byte hash of the 57-byte secret gives a clamped scalar from the first
     * half and a nonce seed from the second half. R = r·B fills sig[0..56]. A challenge over the
     * dom4 prefix, the context, R, pk and the message is combined with r and the scalar into S,
     * which goes in sig[57..112]. Byte 113 is zeroed.
     */
    private static void ed448Sign(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws ProtocolException
    {
        if (sk.length != 57 || pk.length != 57)
        {
            throw new ProtocolException("Bad key parameter length");
        }

        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        if (sig.length != 114)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        CurvePoint a = new CurvePoint();

        HashParameters dg = new HashParameters();
        // 912 bits is 114 bytes, which is exactly two 57-byte halves of the expanded key.
        dg.setBitLength(912);

        // Only the first 57 bytes are hashed; the length check above ensures sk has exactly that
        // many.
        byte[] d = dg.digestRange(sk, 0, 57);
        // Clears the low two bits of byte 0 and sets the top bit of byte 55, fixing the scalar's
        // form before decodeScalar448 reads it.
        d[0] &= 0xfc;
        d[55] |= 0x80;

        // Fourteen 32-bit words hold the 448-bit scalar.
        int[] els = new int[14];
        EdFieldOps.decodeScalar448(els, d);

        dg.reset();
        dg.setBitLength(912);
        // The digest is reset and set back to a 114-byte output before every hash, because reset
        // is not relied on to keep the output length.
        dg.transformInto(dom4Prefix0, 0, dom4Prefix0.length, dom4Prefix0, 0);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        // Feeds d[57..113], the second half of the expansion, as the nonce seed.
        dg.transformInto(d, 57, 57, d, 57);
        dg.transform(msg, off, len);

        // The 114-byte nonce digest is reduced into the 14-word scalar r, which then multiplies
        // the base point to give R in sig[0..56].
        byte[] pr = CryptoFactory.getDigest(dg);
        int[] r = new int[14];
        EdFieldOps.reduceScalar448(r, pr, pr.length);
        EdFieldOps.scalarMultBase448(a, r);
        EdFieldOps.encodePoint448(sig, a);

        // The challenge input order, prefix, length, context, R, pk, message, must match
        // ed448Verify.
        dg.reset();
        dg.setBitLength(912);
        dg.transformInto(dom4Prefix0, 0, dom4Prefix0.length, dom4Prefix0, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 57, sig, 0);
        dg.transformInto(pk, 0, 57, pk, 0);
        dg.transform(msg, off, len);

        byte[] pt = CryptoFactory.getDigest(dg);
        int[] t = new int[14];
        EdFieldOps.reduceScalar448(t, pt, pt.length);
        // Combines r with the challenge t and the secret scalar els; the result stays in r, which
        // becomes S.
        EdFieldOps.mulAddScalar448(r, 14, t, 14, els, 14, -1);

        // S is encoded in 56 bytes at sig[57]. The final byte is set to 0 because the verifiers
        // reject any other value.
        byte[] pk2 = new byte[56];
        EdFieldOps.encodeScalar448(pk2, r, 56);
        System.arraycopy(pk2, 0, sig, 57, 56);
        sig[113] = 0;
    }

    /**
     * Ed448ph signing. It follows the steps of ed448Sign, but a 64-byte message digest replaces
     * the message in both hashes and dom4PrefixPh replaces dom4Prefix0. The digest is either
     * supplied directly or produced here with a 512-bit output.
     */
    private static void ed448phSign(byte[] msg, int off, int len, Boolean prehashed, byte[] ctx, byte[] pk, byte[] sk, byte[] sig) throws ProtocolException
    {
        if (sk.length != 57 || pk.length != 57)
        {
            throw new ProtocolException("Bad key parameter length");
        }

        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        if (sig.length != 114)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        CurvePoint a = new CurvePoint();

        HashParameters dg = new HashParameters();
        byte[] msgBytes;

        // A supplied digest must be exactly 64 bytes, the same size as the 512-bit output used
        // otherwise.
        if (prehashed)
        {
            if (len != 64)
            {
                throw new ProtocolException("Bad message hash length");
            }

            msgBytes = new byte[len];
            System.arraycopy(msg, off, msgBytes, 0, len);
        }
        else
        {
            // Sets a 64-byte output for the message digest, then switches back to 912 bits for key
            // expansion.
            dg.setBitLength(512);
            msgBytes = dg.digestRange(msg, off, len);
        }

        // Without this reset and length change, the key expansion would continue the message hash
        // and be too short.
        dg.reset();
        dg.setBitLength(912);

        byte[] d = dg.digestRange(sk, 0, 57);
        d[0] &= 0xfc;
        d[55] |= 0x80;

        int[] els = new int[14];
        EdFieldOps.decodeScalar448(els, d);

        dg.reset();
        dg.setBitLength(912);
        dg.transformInto(dom4PrefixPh, 0, dom4PrefixPh.length, dom4PrefixPh, 0);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(d, 57, 57, d, 57);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] pr = CryptoFactory.getDigest(dg);
        int[] r = new int[14];
        EdFieldOps.reduceScalar448(r, pr, pr.length);
        EdFieldOps.scalarMultBase448(a, r);
        EdFieldOps.encodePoint448(sig, a);

        dg.reset();
        dg.setBitLength(912);
        dg.transformInto(dom4PrefixPh, 0, dom4PrefixPh.length, dom4PrefixPh, 0);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 57, sig, 0);
        dg.transformInto(pk, 0, 57, pk, 0);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] pt = CryptoFactory.getDigest(dg);
        int[] t = new int[14];
        EdFieldOps.reduceScalar448(t, pt, pt.length);
        EdFieldOps.mulAddScalar448(r, 14, t, 14, els, 14, -1);

        byte[] pk2 = new byte[56];
        EdFieldOps.encodeScalar448(pk2, r, 56);
        System.arraycopy(pk2, 0, sig, 57, 56);
        sig[113] = 0;
    }

    /**
     * Ed448 verification. It rejects signatures whose last byte is not zero, a key or R that does
     * not decode, and an S that decodeScalar448 rejects. It then computes the challenge t over
     * dom4Prefix0, the context, R, pk and the message. The signature is valid when S·B equals t·A
     * + R after both points are normalised.
     */
    private static Boolean ed448Verify(byte[] msg, int off, int len, byte[] ctx, byte[] pk, byte[] sig) throws ProtocolException
    {
        if (pk.length != 57)
        {
            throw new ProtocolException("Bad public key parameter length");
        }

        if (sig.length != 114)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        CoordinatePair a = new CoordinatePair();
        CoordinatePair b;
        CoordinatePair c = new CoordinatePair();
        PrecomputedPoint d;
        CurvePoint pk2 = new CurvePoint();
        CurvePoint r = new CurvePoint();

        // Checking byte 113 first makes the || skip both point decodings for that case.
        // decodePoint448 on sig decodes R from the leading bytes.
        if (sig[113] != 0 ||
            !EdFieldOps.decodePoint448(pk2, pk) ||
            !EdFieldOps.decodePoint448(r, sig))
        {
            return false;
        }

        // S takes the 57 bytes from offset 57, including the trailing zero byte checked above.
        byte[] s = new byte[57];
        int[] bb = new int[14];

        System.arraycopy(sig, 57, s, 0, 57);
        // A zero result from decodeScalar448 means S was not accepted, so the signature fails.
        if (EdFieldOps.decodeScalar448(bb, s) == 0)
        {
            return false;
        }

        // Built in the same order as ed448Sign's challenge hash, so a signature verifies only
        // against the context it was signed with.
        HashParameters dg = new HashParameters();
        dg.setBitLength(912);
        dg.transformInto(dom4Prefix0, 0, dom4Prefix0.length, dom4Prefix0, 0);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 57, sig, 0);
        dg.transformInto(pk, 0, 57, pk, 0);
        dg.transform(msg, off, len);

        // The 114-byte challenge digest is reduced to the 14-word scalar t.
        byte[] pt = CryptoFactory.getDigest(dg);
        int[] t = new int[14];
        EdFieldOps.reduceScalar448(t, pt, pt.length);

        int[] s2 = new int[14];
        EdFieldOps.decodeScalar448(s2, sig);

        // Check [S]B == R + [k]A
        b = new CoordinatePair();
        d = new PrecomputedPoint();
        // bb is S from the signature. pk2 is converted to projective form and multiplied by t, and
        // R is added in precomputed form. Both results are normalised so the comparison works on
        // one coordinate form.
        EdFieldOps.multiplyBase448(b, bb, 448);
        EdFieldOps.toProjective448(a, pk2);
        EdFieldOps.multiply448(a, t);
        EdFieldOps.toProjective448(c, r);
        EdFieldOps.toPrecomputed448(d, c);
        EdFieldOps.addPrecomputed448(a, d);
        EdFieldOps.normalize448(b);
        EdFieldOps.normalize448(a);
        return EdFieldOps.pointsEqual448(a, b);
    }

    /**
     * Ed448ph verification. It applies the same checks as ed448Verify, then uses a 64-byte message
     * digest, supplied or produced here, and dom4PrefixPh in the challenge hash, matching
     * ed448phSign.
     */
    private static Boolean ed448phVerify(byte[] msg, int off, int len, Boolean prehashed, byte[] ctx, byte[] pk, byte[] sig) throws ProtocolException
    {
        if (pk.length != 57)
        {
            throw new ProtocolException("Bad public key parameter length");
        }

        if (sig.length != 114)
        {
            throw new ProtocolException("Bad signature parameter length");
        }

        if (ctx.length > 255)
        {
            throw new ProtocolException("Bad context parameter length");
        }

        CoordinatePair a = new CoordinatePair();
        CoordinatePair b;
        CoordinatePair c = new CoordinatePair();
        PrecomputedPoint d;
        CurvePoint pk2 = new CurvePoint();
        CurvePoint r = new CurvePoint();

        if (sig[113] != 0 ||
            !EdFieldOps.decodePoint448(pk2, pk) ||
            !EdFieldOps.decodePoint448(r, sig))
        {
            return false;
        }

        byte[] s = new byte[57];
        int[] bb = new int[14];

        System.arraycopy(sig, 57, s, 0, 57);
        // S is decoded and range-checked before the message is hashed, so an invalid signature
        // never leads to hashing the message.
        if (EdFieldOps.decodeScalar448(bb, s) == 0)
        {
            return false;
        }

        HashParameters dg = new HashParameters();
        byte[] msgBytes;

        // A prehashed input that is not 64 bytes throws rather than returning false.
        if (prehashed)
        {
            if (len != 64)
            {
                throw new ProtocolException("Bad message hash length");
            }

            msgBytes = new byte[len];
            System.arraycopy(msg, off, msgBytes, 0, len);
        }
        else
        {
            dg.setBitLength(512);
            msgBytes = dg.digestRange(msg, off, len);
        }

        // Resets the digest and sets the 912-bit output again before the challenge hash, as the
        // signer does after hashing the message.
        dg.reset();
        dg.setBitLength(912);
        dg.transformInto(dom4PrefixPh, 0, dom4PrefixPh.length, dom4PrefixPh, 0);

        byte[] t0 = StringUtil.intToBytes(ctx.length, 1);
        dg.transformInto(t0, 0, t0.length, t0, 0);
        dg.transformInto(ctx, 0, ctx.length, ctx, 0);
        dg.transformInto(sig, 0, 57, sig, 0);
        dg.transformInto(pk, 0, 57, pk, 0);
        dg.transform(msgBytes, 0, msgBytes.length);

        byte[] pt = CryptoFactory.getDigest(dg);
        int[] t = new int[14];
        int[] s2 = new int[14];

        EdFieldOps.reduceScalar448(t, pt, pt.length);
        EdFieldOps.decodeScalar448(s2, sig);

        // Check [S]B == R + [k]A
        b = new CoordinatePair();
        d = new PrecomputedPoint();
        EdFieldOps.multiplyBase448(b, bb, 448);
        EdFieldOps.toProjective448(a, pk2);
        EdFieldOps.multiply448(a, t);
        EdFieldOps.toProjective448(c, r);
        EdFieldOps.toPrecomputed448(d, c);
        EdFieldOps.addPrecomputed448(a, d);
        EdFieldOps.normalize448(b);
        EdFieldOps.normalize448(a);
        return EdFieldOps.pointsEqual448(a, b);
    }
}
