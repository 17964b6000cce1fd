package QuabeTix;

import java.math.BigInteger;

/**
 * Domain parameters of a short Weierstrass curve (SEC 2): field modulus, coefficients a and b,
 * base point, group order and cofactor, all as unsigned big-endian bytes.
 */
class CurveParams
{
    // fieldType values: prime field GF(p) and binary field GF(2^m).
    public static final int FIELD_PRIME = 24577;
    public static final int FIELD_BINARY = 24578;

    // id, p, a, b, Gx, Gy, n, h (SEC 2 / FIPS 186-4)
    private static final String[][] known = {
        {"0", "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc", "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", "1"},
        {"1", "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff", "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc", "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef", "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7", "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f", "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973", "1"},
        {"2", "1ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff", "1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffc", "51953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00", "c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66", "11839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650", "1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409", "1"},
        {"7", "fffffffffffffffffffffffffffffffeffffac73", "0", "7", "3b4c382ce37aa192a4019e763036f4f5dd4d7ebb", "938cf935318fdced6bc28286531733c3f03c4fee", "100000000000000000001b8fa16dfab9aca16b6b3", "1"},
        {"10", "fffffffffffffffffffffffffffffffffffffffeffffee37", "0", "3", "db4ff10ec057e9ae26b07d0280b7f4341da5d1b1eae06c7d", "9b2f2f6d9c5628a7844163d015be86344082aa88d95e2f9d", "fffffffffffffffffffffffe26f2fc170f69466a74defd8d", "1"},
        {"12", "fffffffffffffffffffffffffffffffffffffffffffffffeffffe56d", "0", "5", "a1455b334df099df30fc28a169a467e9e47075a90f7e650eb6b7a45c", "7e089fed7fba344282cafbd6f7e319f7c0b0bd59e2ca4bdb556d61a5", "10000000000000000000000000001dce8d2ec6184caf0a971769fb1f7", "1"},
        {"14", "fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f", "0", "7", "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798", "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8", "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141", "1"},
    };

    public byte[] modulus;
    public byte[] coeffA;
    public byte[] coeffB;
    public byte[] baseX;
    public byte[] baseY;
    public byte[] order;
    public byte[] seed;
    public int cofactor = 1;
    public int fieldType = FIELD_PRIME;
    public int wmpFlag = 0;

    public CurveParams(byte[] modulus, byte[] coeffA, byte[] coeffB, byte[] baseX, byte[] baseY, byte[] order, byte[] seed)
    {
        this.modulus = modulus;
        this.coeffA = coeffA;
        this.coeffB = coeffB;
        this.baseX = baseX;
        this.baseY = baseY;
        this.order = order;
        this.seed = seed;
    }

    /** The parameters of a known curve, or null for an unknown id. */
    public static CurveParams forId(int id)
    {
        for (String[] k : known)
        {
            if (Integer.parseInt(k[0]) == id)
            {
                CurveParams cp = new CurveParams(hex(k[1]), hex(k[2]), hex(k[3]), hex(k[4]), hex(k[5]), hex(k[6]), null);
                cp.cofactor = Integer.parseInt(k[7]);
                return cp;
            }
        }
        return null;
    }

    /** The id of the known curve with these parameters (sign bytes ignored), or -1. */
    public int getId()
    {
        for (String[] k : known)
        {
            if (same(modulus, k[1]) && same(coeffA, k[2]) && same(coeffB, k[3])
                && same(baseX, k[4]) && same(baseY, k[5]) && same(order, k[6]))
            {
                return Integer.parseInt(k[0]);
            }
        }
        return -1;
    }

    /** Bit length of the field modulus. */
    public int bitLength()
    {
        return modulus == null ? 0 : new BigInteger(1, modulus).bitLength();
    }

    /** The parameters are complete, and the base point lies on the curve. */
    public boolean isValid()
    {
        if (modulus == null || coeffA == null || coeffB == null || baseX == null || baseY == null || order == null)
        {
            return false;
        }
        BigInteger p = new BigInteger(1, modulus);
        if (p.signum() == 0)
        {
            return false;
        }
        return PointOps.isOnCurve(new BigInteger(1, baseX), new BigInteger(1, baseY), p,
            new BigInteger(1, coeffA), new BigInteger(1, coeffB), fieldType);
    }

    /** Reads an unsigned big-endian field element, reduced modulo the field modulus. */
    public static void decodeElement(byte[] src, BigNumber modulus, BigNumber result) throws ProtocolException
    {
        BigNumber.fromBytes(src, 0, src.length, result);
        if (!BigNumber.isGreaterThan(modulus, result))
        {
            BigNumber r = new BigNumber();
            BigNumber.divide(result, modulus, r);
            BigNumber.copyFrom(result, r);
        }
    }

    private static boolean same(byte[] value, String hexValue)
    {
        return value != null && new BigInteger(1, value).equals(new BigInteger(hexValue, 16));
    }

    private static byte[] hex(String s)
    {
        byte[] b = new BigInteger(s, 16).toByteArray();
        if (b.length > 1 && b[0] == 0)
        {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            b = t;
        }
        return b;
    }
}
