package QuabeTix;

import java.math.BigInteger;

/** A point on edwards25519 in extended coordinates (X:Y:Z:T), x = X/Z, y = Y/Z, xy = T/Z. */
class Ed25519Point
{
    public BigInteger x = BigInteger.ZERO;
    public BigInteger y = BigInteger.ONE;
    public BigInteger z = BigInteger.ONE;
    public BigInteger t = BigInteger.ZERO;
}
