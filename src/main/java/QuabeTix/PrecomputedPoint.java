package QuabeTix;

import java.math.BigInteger;

/** An edwards448 point prepared for addition: affine x, y and their product. */
class PrecomputedPoint
{
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
    public BigInteger xy = BigInteger.ZERO;
}
