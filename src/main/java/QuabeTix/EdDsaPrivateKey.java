package QuabeTix;

import java.security.PrivateKey;

/**
 * EdDSA private key that holds the raw private key bytes, the matching public key bytes and its
 * parameter set.
 */
class EdDsaPrivateKey implements PrivateKey {

    private byte[] keyBytes;
    private byte[] publicKeyBytes;
    private String curveName;
    private EdDSAParameterSpec params;

    public EdDsaPrivateKey(byte[] keyBytes, byte[] publicKeyBytes, String curveName, EdDSAParameterSpec params) {
        this.keyBytes = keyBytes;
        this.publicKeyBytes = publicKeyBytes;
        this.curveName = curveName;
        this.params = params;
    }

    public int publicKeyLength() {
        return publicKeyBytes == null ? 0 : publicKeyBytes.length;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }

    public EdDSAParameterSpec getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return curveName == null || curveName.length() == 0 ? "EdDSA" : curveName;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return keyBytes;
    }
}
