/*
 * Holds raw EdDSA key bytes with a curve code and turns them into java.security key objects in
 * initKey. With a named provider it goes through a KeyFactory; with no provider it uses the
 * package's EdPublicKey and EdDsaPrivateKey classes. getKeyType reads a length back from whichever
 * key object was built, and getOid maps curve codes to object identifier strings.
 */
package QuabeTix;

import java.security.KeyFactory;

class EdDsaKey extends KeyHolder {
    public int curve;
    public byte[] publicKey3;
    public byte[] privateKey4;
    public String curveName;

    public EdDsaKey() {
    }

    public EdDsaKey(int curve, byte[] publicKey3, byte[] privateKey4, String curveName, String pProvider) {
        this.curve = curve;
        this.publicKey3 = publicKey3;
        this.privateKey4 = privateKey4;
        this.curveName = curveName;

        // The full constructor builds the key objects at once, so invalid key data fails during
        // construction.
        initKey(pProvider);
    }

    @Override
    public int getKeyType() {
        // The public key's length takes priority; the result is 0 when initKey has built neither
        // key.
        if (publicKey != null) {
            return ((EdPublicKey)publicKey).getKeyLength();
        }
        if (privateKey != null) {
            return ((EdDsaPrivateKey)privateKey).publicKeyLength();
        }
        return 0;
    }

    public void initKey(String pProvider) throws ProtocolException {
        // Either part alone is enough; only the case where both are null is rejected.
        if (privateKey4 == null && publicKey3 == null) {
            throw new ProtocolException("EdDsa key data contained no public or private values.");
        }

        // keySize is set before any decoding, so it stays 4 even if decoding later fails.
        keySize = 4;

        EdDSAParameterSpec spec = new EdDSAParameterSpec(curve);
        try {
            // A null or empty pProvider selects the package's own key classes; any other value
            // goes through a KeyFactory.
            if (!StringUtil.isNullOrEmpty(pProvider)) {
                KeyFactory factory = getKeyFactory("EdDSA", pProvider);

                if (publicKey3 != null) {
                    publicKey = factory.generatePublic(new KeyMaterialSpec(publicKey3, spec));
                }
                if (privateKey4 != null) {
                    privateKey = factory.generatePrivate(new KeyMaterialSpec2(privateKey4, spec));
                }
            } else {
                if (publicKey3 != null) {
                    publicKey = new EdPublicKey(publicKey3, spec);
                }
                if (privateKey4 != null) {
                    // The private key also receives the public bytes, which are null when only
                    // private key data was supplied.
                    privateKey = new EdDsaPrivateKey(privateKey4, publicKey3, curveName, spec);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as an unknown provider or malformed bytes, becomes
            // ProtocolException 280 and the cause is dropped. A public key built before the
            // failure stays assigned.
            throw new ProtocolException(280, "Could not validate EdDSA key data.");
        }
    }

    public static String getOid(int curve) {
        // Any curve code other than 3 or 4 yields an empty string.
        String oid = "";
        if (curve == 3) {
            oid = "1.3.101.112";
        }
        if (curve == 4) {
            oid = "1.3.101.113";
        }
        return oid;
    }
}
