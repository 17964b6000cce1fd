package QuabeTix;

// Implementation of HMAC authentication hash using the MD5 hash algorithm.

public class HmacMd5 extends Hmac {

    /**
     * Creates the digest with no key; the null key is passed to Hmac.
     */
    public HmacMd5() throws ProtocolException {
        this(null);
    }

    public HmacMd5(byte[] key) throws ProtocolException {
        super("MD5", key);
    }

}
