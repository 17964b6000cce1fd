package QuabeTix;

import java.math.BigInteger;

/**
 * Elliptic-curve key data. Curve ids: 0 nistp256, 1 nistp384, 2 nistp521, 3 Ed25519, 4 Ed448,
 * 5 X25519, 6 X448, 7 secp160k1, 8 secp192k1, 9 secp224k1, 10 secp256k1. Weierstrass keys use
 * publicX/publicY/privateKey (unsigned big-endian); Edwards and Montgomery keys use the raw
 * RFC 8032 / RFC 7748 encodings in rawPublicKey/rawPrivateKey.
 */
public class EcKeyData
{
    // curve id -> name, OID, CurveParams id (-1: not a Weierstrass curve)
    private static final String[] names = {"nistp256", "nistp384", "nistp521", "ed25519", "ed448", "x25519", "x448",
        "secp160k1", "secp192k1", "secp224k1", "secp256k1"};
    private static final String[] oids = {"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35", "1.3.101.112", "1.3.101.113",
        "1.3.101.110", "1.3.101.111", "1.3.132.0.9", "1.3.132.0.31", "1.3.132.0.32", "1.3.132.0.10"};
    private static final int[] paramIds = {0, 1, 2, -1, -1, -1, -1, 7, 10, 12, 14};
    private static final int[] rawLengths = {0, 0, 0, 32, 57, 32, 56, 0, 0, 0, 0};

    public int curveId = 0;
    public byte[] publicX;
    public byte[] publicY;
    public byte[] privateKey;
    public byte[] rawPublicKey;
    public byte[] rawPrivateKey;

    public static String getCurveName(int curveId)
    {
        return curveId >= 0 && curveId < names.length ? names[curveId] : null;
    }

    /** Selects the curve by name (as getCurveName gives it) or by OID; unknown names leave it unchanged. */
    public void setCurve(String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equalsIgnoreCase(name) || oids[i].equals(name))
            {
                curveId = i;
                return;
            }
        }
    }

    public String getCurveOid()
    {
        return curveId >= 0 && curveId < oids.length ? oids[curveId] : null;
    }

    /** Domain parameters of a Weierstrass curve, or null for the Edwards/Montgomery curves. */
    public CurveParams getCurve()
    {
        return curveId >= 0 && curveId < paramIds.length ? CurveParams.forId(paramIds[curveId]) : null;
    }

    public boolean isEd25519() { return curveId == 3; }
    public boolean isEd448() { return curveId == 4; }
    public boolean isX25519() { return curveId == 5; }
    public boolean isX448() { return curveId == 6; }

    public boolean isEdwards()
    {
        return isEd25519() || isEd448();
    }

    /** Keys of this curve are held in their raw RFC 8032 / RFC 7748 form. */
    public boolean isRawEncoding()
    {
        return curveId >= 3 && curveId <= 6;
    }

    /** Only the NIST curves are available through CNG. */
    public boolean canUseCng()
    {
        return curveId >= 0 && curveId <= 2;
    }

    public boolean hasKey()
    {
        return publicX != null || rawPublicKey != null || privateKey != null || rawPrivateKey != null;
    }

    public boolean hasPrivateKey()
    {
        return (privateKey != null && privateKey.length > 0) || (rawPrivateKey != null && rawPrivateKey.length > 0);
    }

    /** Byte length of a field element (a coordinate); for raw keys the key length. */
    public int getFieldSize()
    {
        if (isRawEncoding())
        {
            return rawLengths[curveId];
        }
        CurveParams cp = getCurve();
        return cp == null ? 0 : (cp.bitLength() + 7) >> 3;
    }

    /** Byte length of a scalar (private key, signature half) on the curve. */
    public static int componentLength(int curveId)
    {
        EcKeyData k = new EcKeyData();
        k.curveId = curveId;
        if (k.isRawEncoding())
        {
            return rawLengths[curveId];
        }
        CurveParams cp = k.getCurve();
        return cp == null ? 0 : (new BigInteger(1, cp.order).bitLength() + 7) >> 3;
    }

    public int publicKeyLength()
    {
        return isRawEncoding() ? rawLengths[curveId] : 1 + 2 * getFieldSize();
    }

    /** The SEC 1 point encoding: 04 || X || Y, or 02/03 || X when compressed. */
    public byte[] encodePoint(boolean compressed)
    {
        int n = getFieldSize();
        byte[] x = padLeft(publicX, n);
        if (compressed)
        {
            byte[] out = new byte[1 + n];
            out[0] = (byte) (new BigInteger(1, publicY).testBit(0) ? 3 : 2);
            System.arraycopy(x, 0, out, 1, n);
            return out;
        }
        byte[] out = new byte[1 + 2 * n];
        out[0] = 4;
        System.arraycopy(x, 0, out, 1, n);
        System.arraycopy(padLeft(publicY, n), 0, out, 1 + n, n);
        return out;
    }

    /** Reads a SEC 1 uncompressed point, 04 || X || Y, into publicX and publicY. */
    public void decodePoint(byte[] point)
    {
        int n = getFieldSize();
        if (point == null || point.length != 1 + 2 * n || point[0] != 4)
            throw new ProtocolException("Invalid EC point encoding.");
        publicX = StringUtil.copyRange(point, 1, n);
        publicY = StringUtil.copyRange(point, 1 + n, n);
    }

    public void copyFrom(EcKeyData src, boolean includePrivate)
    {
        curveId = src.curveId;
        publicX = src.publicX;
        publicY = src.publicY;
        rawPublicKey = src.rawPublicKey;
        privateKey = includePrivate ? src.privateKey : null;
        rawPrivateKey = includePrivate ? src.rawPrivateKey : null;
    }

    /** The curve is known and the key values fit it; strict also checks the public point is on the curve. */
    public boolean isValid(boolean strict)
    {
        if (curveId < 0 || curveId >= names.length)
        {
            return false;
        }
        if (isRawEncoding())
        {
            int n = rawLengths[curveId];
            return (rawPublicKey == null || rawPublicKey.length == n) && (rawPrivateKey == null || rawPrivateKey.length == n);
        }
        CurveParams cp = getCurve();
        if (strict && publicX != null && publicY != null)
        {
            return PointOps.isOnCurve(new BigInteger(1, publicX), new BigInteger(1, publicY), new BigInteger(1, cp.modulus),
                new BigInteger(1, cp.coeffA), new BigInteger(1, cp.coeffB), cp.fieldType);
        }
        return true;
    }

    /** A new key pair on the curve. */
    public static EcKeyData generate(int curveId) throws ProtocolException
    {
        EcKeyData k = new EcKeyData();
        k.curveId = curveId;
        if (k.isEd25519())
        {
            k.rawPrivateKey = CryptoFactory.randomBytes(32);
            byte[] d = CryptoFactory.createHash("SHA512").digest(k.rawPrivateKey);
            d[0] &= 0xf8;
            d[31] = (byte) ((d[31] & 0x3f) | 0x40);
            Ed25519Point a = new Ed25519Point();
            EdFieldOps.scalarMultBase(a, d);
            k.rawPublicKey = new byte[32];
            EdFieldOps.encodePoint(k.rawPublicKey, a);
        }
        else if (k.isEd448())
        {
            k.rawPrivateKey = CryptoFactory.randomBytes(57);
            HashParameters dg = new HashParameters();
            dg.setBitLength(912);
            byte[] d = dg.digestRange(k.rawPrivateKey, 0, 57);
            d[0] &= 0xfc;
            d[55] |= 0x80;
            int[] s = new int[14];
            EdFieldOps.decodeScalar448(s, d);
            CurvePoint a = new CurvePoint();
            EdFieldOps.scalarMultBase448(a, s);
            k.rawPublicKey = new byte[57];
            EdFieldOps.encodePoint448(k.rawPublicKey, a);
        }
        else if (k.isX25519() || k.isX448())
        {
            int n = rawLengths[curveId];
            k.rawPrivateKey = CryptoFactory.randomBytes(n);
            byte[] u = new byte[n];
            u[0] = (byte) (k.isX25519() ? 9 : 5);
            k.rawPublicKey = new byte[n];
            if (k.isX25519())
                EdFieldOps.x25519(k.rawPrivateKey, u, k.rawPublicKey);
            else
                EdFieldOps.x448(k.rawPrivateKey, u, k.rawPublicKey);
        }
        else
        {
            CurveParams cp = k.getCurve();
            if (cp == null)
            {
                throw new ProtocolException("Unsupported EC curve.");
            }
            BigInteger n = new BigInteger(1, cp.order);
            BigInteger d;
            do
            {
                d = new BigInteger(1, CryptoFactory.randomBytes((n.bitLength() + 7) / 8 + 8)).mod(n);
            }
            while (d.signum() == 0);
            BigInteger[] q = PointOps.mulPrime(new BigInteger[] {new BigInteger(1, cp.baseX), new BigInteger(1, cp.baseY)}, d,
                new BigInteger(1, cp.modulus), new BigInteger(1, cp.coeffA));
            k.privateKey = padLeft(d.toByteArray(), componentLength(curveId));
            k.publicX = padLeft(q[0].toByteArray(), k.getFieldSize());
            k.publicY = padLeft(q[1].toByteArray(), k.getFieldSize());
        }
        return k;
    }

    /** value as exactly length bytes: leading zeros dropped or added (null stays null). */
    public static byte[] padLeft(byte[] value, int length)
    {
        if (value == null)
        {
            return null;
        }
        int start = 0;
        while (start < value.length - length && value[start] == 0)
        {
            start++;
        }
        int n = value.length - start;
        byte[] out = new byte[length];
        if (n >= length)
        {
            System.arraycopy(value, value.length - length, out, 0, length);
        }
        else
        {
            System.arraycopy(value, start, out, length - n, n);
        }
        return out;
    }
}
