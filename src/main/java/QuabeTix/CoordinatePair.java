package QuabeTix;

import java.math.BigInteger;

/** A point on edwards448 in projective coordinates (X:Y:Z), x = X/Z, y = Y/Z. */
class CoordinatePair
{
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
    public BigInteger z = BigInteger.ONE;
}
