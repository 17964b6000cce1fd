package QuabeTix;

import java.math.BigInteger;

/** An affine point (x, y) on edwards448. */
class CurvePoint
{
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
}
