/*
 * EdDSA public key holding raw key bytes and a parameter spec. getEncoded wraps the bytes in an
 * EncodedRecord tagged with the OID that EdDsaKey picks for the spec's algorithm. equals and
 * hashCode use only the key bytes, so keys with equal bytes but different params compare equal.
 */
package QuabeTix;

import java.security.PublicKey;
import java.util.Arrays;

class EdPublicKey implements PublicKey {

    private EdDSAParameterSpec params;
    private byte[] keyBytes;

    /**
     * Stores the array reference given, with no copy made here.
     */
    public EdPublicKey(byte[] keyBytes, EdDSAParameterSpec params) {
        this.params = params;
        this.keyBytes = keyBytes;
    }
    
    /**
     * Reports 0 when no key bytes are set.
     */
    public int getKeyLength() {
    	return keyBytes == null ? 0 : keyBytes.length;
    }

    @Override
    public byte[] getEncoded() {
        EncodedRecord record = new EncodedRecord();
        record.tag = EdDsaKey.getOid(params.getAlgorithm());
        record.payload = keyBytes;
        return record.encode().data;
    }

    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }

    @Override
    public String getFormat() {
        return "";
    }

    public EdDSAParameterSpec getParams() {
        return params;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdPublicKey))
            return false;
        EdPublicKey that = (EdPublicKey) o;
        return ByteBuilder.equalsArray(this.getKeyBytes(), that.getKeyBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getKeyBytes());
    }

}
