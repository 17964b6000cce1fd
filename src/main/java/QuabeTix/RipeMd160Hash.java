package QuabeTix;

/**
 * Keyed hash using the RIPEMD160 algorithm; a null key is passed on as is.
 */
public class RipeMd160Hash extends Hmac {
    public RipeMd160Hash() throws CryptoException {
        this(null);
    }

    public RipeMd160Hash(byte[] key) throws CryptoException {
        super("RIPEMD160", key);
    }
}
