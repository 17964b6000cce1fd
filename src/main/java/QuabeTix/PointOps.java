package QuabeTix;

import java.math.BigInteger;

/**
 * Affine point arithmetic on short Weierstrass curves for ECDSA/ECDH (SEC 1): over GF(p),
 * y^2 = x^3 + ax + b; over GF(2^m) with reduction polynomial f, y^2 + xy = x^3 + ax^2 + b.
 * The point at infinity comes back as x = y = 0 with wordCount 0.
 */
class PointOps
{
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    /** (outX, outY) = k * (x, y) over GF(p) with coefficient a. */
    public static void multiplyPrime(BigNumber x, BigNumber y, BigNumber p, BigNumber a, BigNumber k, int flag,
                                     BigNumber outX, BigNumber outY)
    {
        BigInteger[] r = mulPrime(new BigInteger[] {toBig(x), toBig(y)}, toBig(k), toBig(p), toBig(a));
        fromPoint(r, outX, outY);
    }

    /** (outX, outY) = (x1, y1) + (x2, y2) over GF(p) with coefficient a. */
    public static void addPrime(BigNumber x1, BigNumber y1, BigNumber x2, BigNumber y2, BigNumber p, BigNumber a, int flag,
                                BigNumber outX, BigNumber outY)
    {
        BigInteger[] r = addPrime(point(x1, y1), point(x2, y2), toBig(p), toBig(a));
        fromPoint(r, outX, outY);
    }

    /** (outX, outY) = k * (x, y) over GF(2^m) with coefficients a, b and reduction polynomial f. */
    public static void multiplyBinary(BigNumber x, BigNumber y, BigNumber a, BigNumber b, BigNumber f, BigNumber k, int flag,
                                      BigNumber outX, BigNumber outY)
    {
        BigInteger[] r = mulBinary(new BigInteger[] {toBig(x), toBig(y)}, toBig(k), toBig(f), toBig(a));
        fromPoint(r, outX, outY);
    }

    /** (outX, outY) = (x1, y1) + (x2, y2) over GF(2^m) with coefficient a and reduction polynomial f. */
    public static void addBinary(BigNumber x1, BigNumber y1, BigNumber x2, BigNumber y2, BigNumber a, BigNumber f, int flag,
                                 BigNumber outX, BigNumber outY)
    {
        BigInteger[] r = addBinary(point(x1, y1), point(x2, y2), toBig(f), toBig(a));
        fromPoint(r, outX, outY);
    }

    /** Unsigned big-endian bytes of n, left-padded with zeros to length (longer values are kept whole). */
    public static byte[] toBytes(BigNumber n, int length)
    {
        byte[] m = toBig(n).toByteArray();
        if (m.length > 1 && m[0] == 0)
        {
            byte[] t = new byte[m.length - 1];
            System.arraycopy(m, 1, t, 0, t.length);
            m = t;
        }
        if (m.length >= length)
        {
            return m;
        }
        byte[] out = new byte[length];
        System.arraycopy(m, 0, out, length - m.length, m.length);
        return out;
    }

    static boolean isOnCurve(BigInteger x, BigInteger y, BigInteger p, BigInteger a, BigInteger b, int fieldType)
    {
        if (fieldType == CurveParams.FIELD_BINARY)
        {
            BigInteger left = gfAdd(gfMul(y, y, p), gfMul(x, y, p));
            BigInteger x2 = gfMul(x, x, p);
            BigInteger right = gfAdd(gfAdd(gfMul(x2, x, p), gfMul(a, x2, p)), b);
            return left.equals(right);
        }
        BigInteger left = y.multiply(y).mod(p);
        BigInteger right = x.multiply(x).multiply(x).add(a.multiply(x)).add(b).mod(p);
        return left.equals(right);
    }

    // --- GF(p): affine points as {x, y}; null is the point at infinity ---

    static BigInteger[] addPrime(BigInteger[] P, BigInteger[] Q, BigInteger p, BigInteger a)
    {
        if (P == null) return Q;
        if (Q == null) return P;
        BigInteger lambda;
        if (P[0].equals(Q[0]))
        {
            if (!P[1].equals(Q[1]) || P[1].signum() == 0)
            {
                return null;
            }
            lambda = P[0].multiply(P[0]).multiply(THREE).add(a).multiply(P[1].shiftLeft(1).modInverse(p)).mod(p);
        }
        else
        {
            lambda = Q[1].subtract(P[1]).multiply(Q[0].subtract(P[0]).mod(p).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.multiply(lambda).subtract(P[0]).subtract(Q[0]).mod(p);
        BigInteger y3 = lambda.multiply(P[0].subtract(x3)).subtract(P[1]).mod(p);
        return new BigInteger[] {x3, y3};
    }

    static BigInteger[] mulPrime(BigInteger[] P, BigInteger k, BigInteger p, BigInteger a)
    {
        BigInteger[] r = null;
        for (int i = k.bitLength() - 1; i >= 0; i--)
        {
            r = addPrime(r, r, p, a);
            if (k.testBit(i))
            {
                r = addPrime(r, P, p, a);
            }
        }
        return r;
    }

    // --- GF(2^m): polynomial basis, elements as BigInteger bit vectors ---

    static BigInteger gfAdd(BigInteger u, BigInteger v)
    {
        return u.xor(v);
    }

    static BigInteger gfMul(BigInteger u, BigInteger v, BigInteger f)
    {
        BigInteger r = BigInteger.ZERO;
        for (int i = v.bitLength() - 1; i >= 0; i--)
        {
            r = r.shiftLeft(1);
            if (v.testBit(i))
            {
                r = r.xor(u);
            }
        }
        return gfMod(r, f);
    }

    static BigInteger gfMod(BigInteger u, BigInteger f)
    {
        int m = f.bitLength() - 1;
        while (u.bitLength() - 1 >= m)
        {
            u = u.xor(f.shiftLeft(u.bitLength() - 1 - m));
        }
        return u;
    }

    static BigInteger gfInverse(BigInteger u, BigInteger f)
    {
        // Extended Euclid over GF(2)[x]
        BigInteger r0 = f, r1 = gfMod(u, f), s0 = BigInteger.ZERO, s1 = BigInteger.ONE;
        while (r1.signum() != 0 && !r1.equals(BigInteger.ONE))
        {
            BigInteger q = BigInteger.ZERO;
            BigInteger rem = r0;
            while (rem.bitLength() >= r1.bitLength())
            {
                int shift = rem.bitLength() - r1.bitLength();
                q = q.setBit(shift);
                rem = rem.xor(r1.shiftLeft(shift));
            }
            BigInteger qs = BigInteger.ZERO;
            for (int i = q.bitLength() - 1; i >= 0; i--)
            {
                qs = qs.shiftLeft(1);
                if (q.testBit(i))
                {
                    qs = qs.xor(s1);
                }
            }
            r0 = r1; r1 = rem;
            BigInteger s2 = s0.xor(qs);
            s0 = s1; s1 = s2;
        }
        return gfMod(s1, f);
    }

    static BigInteger[] addBinary(BigInteger[] P, BigInteger[] Q, BigInteger f, BigInteger a)
    {
        if (P == null) return Q;
        if (Q == null) return P;
        BigInteger lambda, x3;
        if (P[0].equals(Q[0]))
        {
            if (!P[1].equals(Q[1]) || P[0].signum() == 0)
            {
                return null;
            }
            lambda = gfAdd(P[0], gfMul(P[1], gfInverse(P[0], f), f));
            x3 = gfAdd(gfAdd(gfMul(lambda, lambda, f), lambda), a);
        }
        else
        {
            lambda = gfMul(gfAdd(P[1], Q[1]), gfInverse(gfAdd(P[0], Q[0]), f), f);
            x3 = gfAdd(gfAdd(gfAdd(gfAdd(gfMul(lambda, lambda, f), lambda), P[0]), Q[0]), a);
        }
        BigInteger y3 = gfAdd(gfAdd(gfMul(lambda, gfAdd(P[0], x3), f), x3), P[1]);
        return new BigInteger[] {x3, y3};
    }

    static BigInteger[] mulBinary(BigInteger[] P, BigInteger k, BigInteger f, BigInteger a)
    {
        BigInteger[] r = null;
        for (int i = k.bitLength() - 1; i >= 0; i--)
        {
            r = addBinary(r, r, f, a);
            if (k.testBit(i))
            {
                r = addBinary(r, P, f, a);
            }
        }
        return r;
    }

    // --- BigNumber <-> BigInteger ---

    private static BigInteger[] point(BigNumber x, BigNumber y)
    {
        if (x.wordCount == 0 && y.wordCount == 0)
        {
            return null;
        }
        return new BigInteger[] {toBig(x), toBig(y)};
    }

    static BigInteger toBig(BigNumber n)
    {
        BigInteger r = BigInteger.ZERO;
        for (int i = n.wordCount - 1; i >= 0; i--)
        {
            r = r.shiftLeft(32).or(BigInteger.valueOf(n.words[i] & 0xffffffffL));
        }
        return r;
    }

    static void fromBig(BigInteger v, BigNumber n)
    {
        BigNumber.setZero(n);
        int count = Math.max(1, (v.bitLength() + 31) / 32);
        for (int i = 0; i < count; i++)
        {
            n.words[i] = v.shiftRight(32 * i).intValue();
        }
        n.wordCount = count;
        n.negative = true;
    }

    private static void fromPoint(BigInteger[] r, BigNumber outX, BigNumber outY)
    {
        if (r == null)
        {
            BigNumber.setZero(outX);
            BigNumber.setZero(outY);
            outX.wordCount = 0;
            outY.wordCount = 0;
            return;
        }
        fromBig(r[0], outX);
        fromBig(r[1], outY);
    }
}
