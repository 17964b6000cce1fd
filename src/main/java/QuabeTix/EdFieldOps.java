package QuabeTix;

import java.math.BigInteger;

/**
 * Field, point and scalar operations for Ed25519/Ed448 (RFC 8032) and X25519/X448 (RFC 7748).
 * Scalars and encodings are little-endian, as the RFCs define them.
 */
class EdFieldOps
{
    // edwards25519: -x^2 + y^2 = 1 + d x^2 y^2 over p = 2^255 - 19
    static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger D25519 = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    static final BigInteger L25519 = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P25519.subtract(BigInteger.ONE).shiftRight(2), P25519);
    static final BigInteger[] B25519;

    // edwards448: x^2 + y^2 = 1 + d x^2 y^2 over p = 2^448 - 2^224 - 1
    static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
    static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
    static final BigInteger L448 = BigInteger.ONE.shiftLeft(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
    static final BigInteger[] B448 = {
        new BigInteger("4f1970c66bed0ded221d15a622bf36da9e146570470f1767ea6de324a3d3a46412ae1af72ab66511433b80e18b00938e2626a82bc70cc05e", 16),
        new BigInteger("693f46716eb6bc248876203756c9c7624bea73736ca3984087789c1e05a0c2d73ad3ff1ce67c39c4fdbd132c4ed7c8ad9808795bf230fa14", 16)};

    static
    {
        BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519);
        B25519 = new BigInteger[] {recoverX25519(y, 0), y};
    }

    // ---------------------------------------------------------------- Ed25519

    /** Reduces the 64-byte value in r modulo L; the result is r[0..32), the rest is cleared. */
    public static void reduceScalar(byte[] r)
    {
        BigInteger v = decodeLE(r, 0, r.length).mod(L25519);
        java.util.Arrays.fill(r, (byte) 0);
        encodeLE(v, r, 0, 32);
    }

    /** a = [r]B, with r the scalar in r[0..32). */
    public static void scalarMultBase(Ed25519Point a, byte[] r)
    {
        BigInteger[] q = mul(B25519, decodeLE(r, 0, 32), P25519, true, D25519);
        setPoint(a, q);
    }

    /** Writes the 32-byte encoding of a to out[0..32). */
    public static void encodePoint(byte[] out, Ed25519Point a)
    {
        BigInteger zi = a.z.modInverse(P25519);
        encodeEd(a.x.multiply(zi).mod(P25519), a.y.multiply(zi).mod(P25519), out, 0, 32);
    }

    /** Decodes a 32-byte point; false when the encoding is not a point on the curve. */
    public static boolean decodePoint(Ed25519Point a, byte[] src)
    {
        BigInteger y = decodeLE(src, 0, 32).clearBit(255);
        int sign = (src[31] >> 7) & 1;
        if (y.compareTo(P25519) >= 0)
        {
            return false;
        }
        BigInteger x = recoverX25519(y, sign);
        if (x == null)
        {
            return false;
        }
        setPoint(a, new BigInteger[] {x, y});
        return true;
    }

    /** sig[off..off+32) = (r + t * a) mod L, with a the scalar in d[0..32). */
    public static void computeSignatureScalar(byte[] sig, int off, byte[] t, byte[] d, byte[] r)
    {
        BigInteger s = decodeLE(r, 0, 32).add(decodeLE(t, 0, 32).multiply(decodeLE(d, 0, 32))).mod(L25519);
        encodeLE(s, sig, off, 32);
    }

    /** parts = [s]B - [t]A, in projective coordinates (first = X, second = Y, third = Z). */
    public static void doubleScalarMult(MessageParts parts, byte[] t, Ed25519Point a, byte[] s)
    {
        BigInteger zi = a.z.modInverse(P25519);
        BigInteger[] negA = {P25519.subtract(a.x.multiply(zi).mod(P25519)).mod(P25519), a.y.multiply(zi).mod(P25519)};
        BigInteger[] sb = mul(B25519, decodeLE(s, 0, 32), P25519, true, D25519);
        BigInteger[] ta = mul(negA, decodeLE(t, 0, 32), P25519, true, D25519);
        BigInteger[] q = add(sb, ta, P25519, true, D25519);
        parts.first.value = q[0];
        parts.second.value = q[1];
        parts.third.value = BigInteger.ONE;
    }

    /** Writes the 32-byte encoding of the point in parts to out[0..32). */
    public static void encodeResultPoint(byte[] out, MessageParts parts)
    {
        BigInteger zi = parts.third.value.modInverse(P25519);
        encodeEd(parts.first.value.multiply(zi).mod(P25519), parts.second.value.multiply(zi).mod(P25519), out, 0, 32);
    }

    // ---------------------------------------------------------------- Ed448

    /** Reads a 56-byte scalar; returns 0 when a 57th byte is set or the value is not below L. */
    public static int decodeScalar448(int[] r, byte[] src)
    {
        BigInteger v = decodeLE(src, 0, 56);
        toWords(v, r);
        if (src.length == 57 && src[56] != 0)
        {
            return 0;
        }
        return v.compareTo(L448) < 0 ? 1 : 0;
    }

    /** r = (src[0..len) as a little-endian number) mod L. */
    public static void reduceScalar448(int[] r, byte[] src, int len)
    {
        toWords(decodeLE(src, 0, len).mod(L448), r);
    }

    /** r = (r - sign * t * s) mod L, so sign -1 adds the product. */
    public static void mulAddScalar448(int[] r, int rLen, int[] t, int tLen, int[] s, int sLen, int sign)
    {
        BigInteger v = fromWords(r, rLen).subtract(BigInteger.valueOf(sign).multiply(fromWords(t, tLen)).multiply(fromWords(s, sLen)));
        toWords(v.mod(L448), r);
    }

    /** Writes the low len bytes of the scalar r, little-endian, to out. */
    public static void encodeScalar448(byte[] out, int[] r, int len)
    {
        encodeLE(fromWords(r, r.length), out, 0, len);
    }

    /** a = [k]B. */
    public static void scalarMultBase448(CurvePoint a, int[] k)
    {
        BigInteger[] q = mul(B448, fromWords(k, k.length), P448, false, D448);
        a.x = q[0];
        a.y = q[1];
    }

    /** Writes the 57-byte encoding of a to out[0..57). */
    public static void encodePoint448(byte[] out, CurvePoint a)
    {
        encodeEd(a.x, a.y, out, 0, 57);
    }

    /** Decodes the 57-byte point at src[0..57); false when it is not a point on the curve. */
    public static boolean decodePoint448(CurvePoint a, byte[] src)
    {
        if ((src[56] & 0x7f) != 0)
        {
            return false;
        }
        BigInteger y = decodeLE(src, 0, 56);
        int sign = (src[56] >> 7) & 1;
        if (y.compareTo(P448) >= 0)
        {
            return false;
        }
        // x^2 = (y^2 - 1) / (d y^2 - 1)
        BigInteger y2 = y.multiply(y).mod(P448);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P448);
        BigInteger v = D448.multiply(y2).subtract(BigInteger.ONE).mod(P448);
        BigInteger x2 = u.multiply(v.modInverse(P448)).mod(P448);
        BigInteger x = x2.modPow(P448.add(BigInteger.ONE).shiftRight(2), P448);
        if (!x.multiply(x).mod(P448).equals(x2))
        {
            return false;
        }
        if (x.signum() == 0 && sign == 1)
        {
            return false;
        }
        if (x.testBit(0) != (sign == 1))
        {
            x = P448.subtract(x);
        }
        a.x = x;
        a.y = y;
        return true;
    }

    /** b = [k]B, k taken to bits bits. */
    public static void multiplyBase448(CoordinatePair b, int[] k, int bits)
    {
        BigInteger s = fromWords(k, k.length);
        if (s.bitLength() > bits)
        {
            s = s.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
        }
        setPair(b, mul(B448, s, P448, false, D448));
    }

    public static void toProjective448(CoordinatePair r, CurvePoint p)
    {
        r.x = p.x;
        r.y = p.y;
        r.z = BigInteger.ONE;
    }

    /** a = [k]a. */
    public static void multiply448(CoordinatePair a, int[] k)
    {
        setPair(a, mul(affine448(a), fromWords(k, k.length), P448, false, D448));
    }

    public static void toPrecomputed448(PrecomputedPoint r, CoordinatePair p)
    {
        BigInteger[] q = affine448(p);
        r.x = q[0];
        r.y = q[1];
        r.xy = q[0].multiply(q[1]).mod(P448);
    }

    /** a = a + d. */
    public static void addPrecomputed448(CoordinatePair a, PrecomputedPoint d)
    {
        setPair(a, add(affine448(a), new BigInteger[] {d.x, d.y}, P448, false, D448));
    }

    /** Scales a to Z = 1. */
    public static void normalize448(CoordinatePair a)
    {
        setPair(a, affine448(a));
    }

    public static boolean pointsEqual448(CoordinatePair a, CoordinatePair b)
    {
        // X1 Z2 == X2 Z1 and Y1 Z2 == Y2 Z1
        return a.x.multiply(b.z).subtract(b.x.multiply(a.z)).mod(P448).signum() == 0
            && a.y.multiply(b.z).subtract(b.y.multiply(a.z)).mod(P448).signum() == 0;
    }

    // ---------------------------------------------------------------- X25519 / X448

    /** out = X25519(k, u) (RFC 7748, 32-byte values). */
    public static void x25519(byte[] k, byte[] u, byte[] out)
    {
        byte[] s = new byte[32];
        System.arraycopy(k, 0, s, 0, 32);
        s[0] &= (byte) 248;
        s[31] &= 127;
        s[31] |= 64;
        BigInteger uu = decodeLE(u, 0, 32).clearBit(255);
        encodeLE(ladder(decodeLE(s, 0, 32), uu, P25519, 121665, 255), out, 0, 32);
    }

    /** out = X448(k, u) (RFC 7748, 56-byte values). */
    public static void x448(byte[] k, byte[] u, byte[] out)
    {
        byte[] s = new byte[56];
        System.arraycopy(k, 0, s, 0, 56);
        s[0] &= (byte) 252;
        s[55] |= (byte) 128;
        encodeLE(ladder(decodeLE(s, 0, 56), decodeLE(u, 0, 56), P448, 39081, 448), out, 0, 56);
    }

    private static BigInteger ladder(BigInteger k, BigInteger u, BigInteger p, int a24, int bits)
    {
        BigInteger x1 = u.mod(p), x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        BigInteger A24 = BigInteger.valueOf(a24);
        boolean swap = false;
        for (int t = bits - 1; t >= 0; t--)
        {
            boolean kt = k.testBit(t);
            if (swap ^ kt)
            {
                BigInteger tmp = x2; x2 = x3; x3 = tmp;
                tmp = z2; z2 = z3; z3 = tmp;
            }
            swap = kt;
            BigInteger a = x2.add(z2).mod(p), aa = a.multiply(a).mod(p);
            BigInteger b = x2.subtract(z2).mod(p), bb = b.multiply(b).mod(p);
            BigInteger e = aa.subtract(bb).mod(p);
            BigInteger c = x3.add(z3).mod(p), d = x3.subtract(z3).mod(p);
            BigInteger da = d.multiply(a).mod(p), cb = c.multiply(b).mod(p);
            x3 = da.add(cb).pow(2).mod(p);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
            x2 = aa.multiply(bb).mod(p);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(p);
        }
        if (swap)
        {
            x2 = x3;
            z2 = z3;
        }
        return x2.multiply(z2.modPow(p.subtract(BigInteger.valueOf(2)), p)).mod(p);
    }

    // ---------------------------------------------------------------- shared helpers

    /** Affine Edwards addition (complete for both curves): a = -1 for edwards25519, 1 for edwards448. */
    private static BigInteger[] add(BigInteger[] P, BigInteger[] Q, BigInteger p, boolean twisted, BigInteger d)
    {
        BigInteger x1x2 = P[0].multiply(Q[0]).mod(p);
        BigInteger y1y2 = P[1].multiply(Q[1]).mod(p);
        BigInteger dxy = d.multiply(x1x2).multiply(y1y2).mod(p);
        BigInteger x3 = P[0].multiply(Q[1]).add(P[1].multiply(Q[0]))
            .multiply(BigInteger.ONE.add(dxy).modInverse(p)).mod(p);
        BigInteger y3 = (twisted ? y1y2.add(x1x2) : y1y2.subtract(x1x2))
            .multiply(BigInteger.ONE.subtract(dxy).mod(p).modInverse(p)).mod(p);
        return new BigInteger[] {x3, y3};
    }

    private static BigInteger[] mul(BigInteger[] P, BigInteger k, BigInteger p, boolean twisted, BigInteger d)
    {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--)
        {
            r = add(r, r, p, twisted, d);
            if (k.testBit(i))
            {
                r = add(r, P, p, twisted, d);
            }
        }
        return r;
    }

    private static BigInteger recoverX25519(BigInteger y, int sign)
    {
        // x^2 = (y^2 - 1) / (d y^2 + 1)
        BigInteger y2 = y.multiply(y).mod(P25519);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P25519);
        BigInteger v = D25519.multiply(y2).add(BigInteger.ONE).mod(P25519);
        BigInteger x2 = u.multiply(v.modInverse(P25519)).mod(P25519);
        BigInteger x = x2.modPow(P25519.add(BigInteger.valueOf(3)).shiftRight(3), P25519);
        if (!x.multiply(x).mod(P25519).equals(x2))
        {
            x = x.multiply(SQRT_M1).mod(P25519);
        }
        if (!x.multiply(x).mod(P25519).equals(x2))
        {
            return null;
        }
        if (x.signum() == 0 && sign == 1)
        {
            return null;
        }
        if (x.testBit(0) != (sign == 1))
        {
            x = P25519.subtract(x);
        }
        return x;
    }

    private static BigInteger[] affine448(CoordinatePair a)
    {
        BigInteger zi = a.z.modInverse(P448);
        return new BigInteger[] {a.x.multiply(zi).mod(P448), a.y.multiply(zi).mod(P448)};
    }

    private static void setPair(CoordinatePair a, BigInteger[] q)
    {
        a.x = q[0];
        a.y = q[1];
        a.z = BigInteger.ONE;
    }

    private static void setPoint(Ed25519Point a, BigInteger[] q)
    {
        a.x = q[0];
        a.y = q[1];
        a.z = BigInteger.ONE;
        a.t = q[0].multiply(q[1]).mod(P25519);
    }

    private static void encodeEd(BigInteger x, BigInteger y, byte[] out, int off, int len)
    {
        encodeLE(y, out, off, len);
        if (x.testBit(0))
        {
            out[off + len - 1] |= (byte) 0x80;
        }
    }

    static BigInteger decodeLE(byte[] src, int off, int len)
    {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++)
        {
            be[len - 1 - i] = src[off + i];
        }
        return new BigInteger(1, be);
    }

    static void encodeLE(BigInteger v, byte[] out, int off, int len)
    {
        for (int i = 0; i < len; i++)
        {
            out[off + i] = v.shiftRight(8 * i).byteValue();
        }
    }

    private static BigInteger fromWords(int[] w, int count)
    {
        BigInteger r = BigInteger.ZERO;
        for (int i = Math.min(count, w.length) - 1; i >= 0; i--)
        {
            r = r.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xffffffffL));
        }
        return r;
    }

    private static void toWords(BigInteger v, int[] w)
    {
        for (int i = 0; i < w.length; i++)
        {
            w[i] = v.shiftRight(32 * i).intValue();
        }
    }
}
