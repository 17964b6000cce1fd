package QuabeTix;

import java.math.BigInteger;
import java.util.Hashtable;

class KeyContainer
{
  public int keyType;
  public RsaKeyData rsaKey = new RsaKeyData();
  public DsaKeyData2 dsaKey = new DsaKeyData2();
  public EcKeyData ecdsaKey = new EcKeyData();
  public EcKeyData eddsaKey = new EcKeyData();
  public Hashtable attributes = new Hashtable();

  public KeyContainer()
  {
    reset();
  }

    /**
     * Key types: 1 RSA, 2 DSA, 3 ECDSA, 4 EdDSA. RSA needs the modulus plus either the private
     * exponent or all of p, q, dp and dq. Any other type reports false.
     */
    public boolean hasPrivateKey()
    {
        switch (keyType) {
            case 1:
                return (rsaKey.modulus != null && rsaKey.modulus.length > 0 && (
                        (rsaKey.privateExponent != null && rsaKey.privateExponent.length > 0)
                        || (rsaKey.p != null && rsaKey.p.length > 0
                        && rsaKey.q != null && rsaKey.q.length > 0
                        && rsaKey.dp != null && rsaKey.dp.length > 0
                        && rsaKey.dq != null && rsaKey.dq.length > 0)));

            case 2:
                return (dsaKey.p != null && dsaKey.p.length > 0
                        && dsaKey.q != null && dsaKey.q.length > 0
                        && dsaKey.g != null && dsaKey.g.length > 0
                        && dsaKey.x != null && dsaKey.x.length > 0);

            case 3:
                return (ecdsaKey.ecPrivateKey != null && ecdsaKey.ecPrivateKey.length > 0);

            case 4:
                return (eddsaKey.edPrivateKey != null && eddsaKey.edPrivateKey.length > 0);
        }

        return false;
    }

    public boolean isRsa() {
        return keyType == 1;
    }

    public boolean isDsa() {
        return keyType == 2;
    }

    public boolean isEcdsa() {
        return keyType == 3;
    }

    public boolean isEddsa() {
        return keyType == 4;
    }

    /**
     * The returned record shares the key's arrays with this container.
     */
    public RsaKeyData exportRsaPublic() {
        if (this.keyType != 1) {
            throw new ProtocolException(288, "Cannot export RSA parameters from a non-RSA key store.");
        }

        RsaKeyData keyData = new RsaKeyData();
        keyData.publicExponent = rsaKey.publicExponent;
        keyData.modulus = rsaKey.modulus;
        return keyData;
    }

    public RsaKeyData exportRsaPrivate() {
        if (this.keyType != 1) {
            throw new ProtocolException(288, "Cannot export RSA parameters from a non-RSA key store.");
        }

        if (!this.hasPrivateKey()) {
            throw new ProtocolException(288, "Cannot export RSA private parameters.");
        }

        RsaKeyData keyData = new RsaKeyData();
        keyData.publicExponent = rsaKey.publicExponent;
        keyData.modulus = rsaKey.modulus;
        keyData.p = rsaKey.p;
        keyData.q = rsaKey.q;
        keyData.dp = rsaKey.dp;
        keyData.dq = rsaKey.dq;
        keyData.inverseQ = rsaKey.inverseQ;
        keyData.privateExponent = rsaKey.privateExponent;

        // Fills in missing CRT values on the copy. The arrays placed in it are the same ones held
        // by this container.
        return this.completeRsaKey(keyData);
    }

    public DsaKeyData2 exportDsaPublic() {
        if(this.keyType != 2) {
            throw new ProtocolException(288, "Cannot export DSA parameters from a non-DSA key store.");
        }

        DsaKeyData2 keyData = new DsaKeyData2();
        keyData.p = dsaKey.p;
        keyData.q = dsaKey.q;
        keyData.g = dsaKey.g;

        // When y is missing it is derived from x and also written back into the stored key.
        if (dsaKey.y == null) {
            if (dsaKey.x == null) {
                throw new ProtocolException(280, "DSA key data contained no public or private values.");
            }
            // completeDsaKey checks p and q on this.dsaKey rather than on its argument. Here both
            // are the same object.
            dsaKey = completeDsaKey(dsaKey);
        }

        keyData.y = dsaKey.y;

        return keyData;
    }

    public DsaKeyData2 exportDsaPrivate() {
        if (this.keyType != 2) {
            throw new ProtocolException(288, "Cannot export DSA parameters from a non-DSA key store.");
        }

        if (!this.hasPrivateKey()) {
            throw new ProtocolException(288, "Cannot export DSA private parameters.");
        }

        DsaKeyData2 keyData = new DsaKeyData2();
        dsaKey = completeDsaKey(dsaKey);

        keyData.p = dsaKey.p;
        keyData.q = dsaKey.q;
        keyData.g = dsaKey.g;
        keyData.y = dsaKey.y;
        keyData.x = dsaKey.x;

        return keyData;
    }

    public EcKeyData exportEcdsaPublic() {
        if (this.keyType != 3) {
            throw new ProtocolException(288, "Cannot export ECDSA parameters from a non-ECDSA key store.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.algorithm = ecdsaKey.algorithm;
        keyData.curve = ecdsaKey.curve;
        keyData.ecPublicX = ecdsaKey.ecPublicX;
        keyData.ecPublicY = ecdsaKey.ecPublicY;

        return keyData;
    }

    public EcKeyData exportEcdsaPrivate() {
        if (this.keyType != 3) {
            throw new ProtocolException(288, "Cannot export ECDSA parameters from a non-ECDSA key store.");
        }

        if (!this.hasPrivateKey()) {
            throw new ProtocolException(288, "Cannot export ECDSA private parameters.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.algorithm = ecdsaKey.algorithm;
        keyData.curve = ecdsaKey.curve;
        keyData.ecPublicX = ecdsaKey.ecPublicX;
        keyData.ecPublicY = ecdsaKey.ecPublicY;
        keyData.ecPrivateKey = ecdsaKey.ecPrivateKey;

        return keyData;
    }

    public EcKeyData exportEddsaPublic() {
        if (this.keyType != 4) {
            throw new ProtocolException(288, "Cannot export EdDSA parameters from a non-EdDSA key store.");
        }

        // Unlike the ECDSA exports, the EdDSA exports check the key's own hasPublicKey and
        // hasPrivateKey methods.
        if (!eddsaKey.hasPublicKey()) {
            throw new ProtocolException(288, "Cannot export EdDSA public parameters.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.algorithm = eddsaKey.algorithm;
        keyData.curve = eddsaKey.curve;
        keyData.edPublicKey = eddsaKey.edPublicKey;

        return keyData;
    }

    public EcKeyData exportEddsaPrivate() {
        if (this.keyType != 4) {
            throw new ProtocolException(288, "Cannot export EdDSA parameters from a non-EdDSA key store.");
        }

        if (!eddsaKey.hasPrivateKey()) {
            throw new ProtocolException(288, "Cannot export EdDSA private parameters.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.algorithm = eddsaKey.algorithm;
        keyData.curve = eddsaKey.curve;
        keyData.edPublicKey = eddsaKey.edPublicKey;
        keyData.edPrivateKey = eddsaKey.edPrivateKey;

        return keyData;
    }

    /**
     * Replaces each key record with a new one instead of clearing it, so objects returned earlier
     * are not altered.
     */
    public void reset() {
        keyType = 0;
        rsaKey = new RsaKeyData();
        dsaKey = new DsaKeyData2();
        ecdsaKey = new EcKeyData();
        eddsaKey = new EcKeyData();
        attributes.clear();
    }

    /**
     * Requires the modulus and at least one exponent. CRT values are derived only when d, e, p and
     * q are all present. Arithmetic failures such as a q with no inverse mod p become error 280.
     */
    private RsaKeyData completeRsaKey(RsaKeyData rsaKey)
    {
        if (rsaKey.modulus == null)
            throw new ProtocolException(280, "RSA key data contained no modulus.");

        if (rsaKey.publicExponent == null && rsaKey.privateExponent == null)
            throw new ProtocolException(280, "RSA key data contained no public or private values.");

        try {
            // only fill in the CRT values that are missing
            if (rsaKey.privateExponent != null && rsaKey.publicExponent != null && rsaKey.p != null && rsaKey.q != null) {
                BigInteger d = new BigInteger(1, rsaKey.privateExponent);
                BigInteger p = new BigInteger(1, rsaKey.p);
                BigInteger q = new BigInteger(1, rsaKey.q);

                // dp = d mod (p-1); dq = d mod (q-1); inverseQ = q^-1 mod p
                if (rsaKey.dp == null) rsaKey.dp = d.mod(p.subtract(BigInteger.ONE)).toByteArray();
                if (rsaKey.dq == null) rsaKey.dq = d.mod(q.subtract(BigInteger.ONE)).toByteArray();
                if (rsaKey.inverseQ == null) rsaKey.inverseQ = q.modInverse(p).toByteArray();
            }
        } catch (Exception ex) {
            throw new ProtocolException(280, "Could not validate RSA key data.");
        }

        return rsaKey;
    }

    private DsaKeyData2 completeDsaKey(DsaKeyData2 dsaKey)
    {
        // need p, q and g
        if (this.dsaKey.p == null || this.dsaKey.q == null || dsaKey.g == null) {
            throw new ProtocolException(280, "DSA key data is missing one or more parameters.");
        }

        // need a public key or the private component
        if ((dsaKey.y == null && dsaKey.x == null)) {
            throw new ProtocolException(280, "DSA key data contained no public or private values.");
        }

        if (dsaKey.y == null) {
            BigInteger g = new BigInteger(1, dsaKey.g);
            BigInteger p = new BigInteger(1, dsaKey.p);
            BigInteger x = new BigInteger(1, dsaKey.x);

            // y = g^x mod p. For example, g=2, x=3, p=7 gives y=1.
            dsaKey.y = g.modPow(x, p).toByteArray();
        }

        return dsaKey;
    }

    public String getKeyName() {
        // The name is stored in the attributes table under a reserved key. A missing name reads as
        // an empty string.
        if (!attributes.containsKey("__KEY_NAME__")) {
            return "";
        }

        return (String) NetworkUtils.mapGet(attributes, "__KEY_NAME__");
    }
    public void setKeyName(String name) {
        NetworkUtils.mapPut(attributes,"__KEY_NAME__", name);
    }
}
