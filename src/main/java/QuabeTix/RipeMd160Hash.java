/*
 * An `Hmac` set up with the algorithm name `"RIPEMD160"`; the no-argument constructor passes a
 * null key.
 */
package QuabeTix;

public class RipeMd160Hash extends Hmac {
    public RipeMd160Hash() throws ProtocolException {
        this(null);
    }

    public RipeMd160Hash(byte[] key) throws ProtocolException {
        super("RIPEMD160", key);
    }
}
