package QuabeTix;

import java.math.BigInteger;

/** One coordinate of a point held in MessageParts (first = X, second = Y, third = Z). */
class MessageSection
{
    public BigInteger value = BigInteger.ZERO;
}
