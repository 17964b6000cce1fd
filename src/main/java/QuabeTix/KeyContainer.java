/*
 * Holds one asymmetric key whose kind is chosen by keyType: 1 RSA, 2 DSA, 3 ECDSA and 4 EdDSA.
 * Each kind has its own data object, but only the one matching keyType is read by hasPrivateKey
 * and the export methods. Each export checks the kind, and the private exports also check for
 * private material, before copying fields into a new data object. Missing RSA CRT values and a
 * missing DSA public value are derived along the way. The attributes table carries extra values
 * such as the key name.
 */
package QuabeTix;

import java.math.BigInteger;
import java.util.Hashtable;

class KeyContainer
{
  /**
   * Values other than 1 to 4, including the 0 set by reset, make hasPrivateKey return false and
   * make every export throw.
   */
  public int keyType;
  public RsaKeyData rsaKey = new RsaKeyData();
  public DsaKeyData2 dsaKey = new DsaKeyData2();
  public EcKeyData ecdsaKey = new EcKeyData();
  public EcKeyData eddsaKey = new EcKeyData();
  /**
   * getKeyName and setKeyName keep the name under the __KEY_NAME__ entry, and reset clears the
   * whole table.
   */
  public Hashtable attributes = new Hashtable();

  public KeyContainer()
  {
    // reset sets keyType to 0 and replaces the objects made by the field initializers, so a new
    // container starts with no key kind.
    reset();
  }

    public boolean hasPrivateKey()
    {
        switch (keyType) {
            case 1:
                // RSA counts as private when the modulus is present together with either the
                // private exponent or all of primeP, primeQ, primeExponentP and primeExponentQ.
                // The CRT coefficient is not needed, so a modulus with those four CRT values and
                // no private exponent returns true.
                return (rsaKey.modulus != null && rsaKey.modulus.length > 0 && (
                        (rsaKey.privateExponent != null && rsaKey.privateExponent.length > 0)
                        || (rsaKey.primeP != null && rsaKey.primeP.length > 0
                        && rsaKey.primeQ != null && rsaKey.primeQ.length > 0
                        && rsaKey.primeExponentP != null && rsaKey.primeExponentP.length > 0
                        && rsaKey.primeExponentQ != null && rsaKey.primeExponentQ.length > 0)));

            case 2:
                // DSA needs prime, subgroupOrder, generator and privateKey; a missing public key
                // does not matter because export can derive it.
                return (dsaKey.prime != null && dsaKey.prime.length > 0
                        && dsaKey.subgroupOrder != null && dsaKey.subgroupOrder.length > 0
                        && dsaKey.generator != null && dsaKey.generator.length > 0
                        && dsaKey.privateKey != null && dsaKey.privateKey.length > 0);

            case 3:
                return (ecdsaKey.privateKey != null && ecdsaKey.privateKey.length > 0);

            case 4:
                return (eddsaKey.rawPrivateKey != null && eddsaKey.rawPrivateKey.length > 0);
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
     * The returned object refers to the same byte arrays as the store, not copies, so writing into
     * an array's bytes changes both.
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
        keyData.primeP = rsaKey.primeP;
        keyData.primeQ = rsaKey.primeQ;
        keyData.primeExponentP = rsaKey.primeExponentP;
        keyData.primeExponentQ = rsaKey.primeExponentQ;
        keyData.crtCoefficient = rsaKey.crtCoefficient;
        keyData.privateExponent = rsaKey.privateExponent;

        // Missing CRT values are filled into keyData only, and rsaKey itself stays without them,
        // so each private export derives them again.
        return this.completeRsaKey(keyData);
    }

    public DsaKeyData2 exportDsaPublic() {
        if(this.keyType != 2) {
            throw new ProtocolException(288, "Cannot export DSA parameters from a non-DSA key store.");
        }

        DsaKeyData2 keyData = new DsaKeyData2();
        keyData.prime = dsaKey.prime;
        keyData.subgroupOrder = dsaKey.subgroupOrder;
        keyData.generator = dsaKey.generator;

        // When only the private value is present, the public value is computed and stored back
        // into dsaKey, so later calls reuse it.
        if (dsaKey.publicKey == null) {
            if (dsaKey.privateKey == null) {
                throw new ProtocolException(280, "DSA key data contained no public or private values.");
            }
            dsaKey = completeDsaKey(dsaKey);
        }

        keyData.publicKey = dsaKey.publicKey;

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
        // completeDsaKey fills in the public value if it is missing and returns the same object,
        // so the store keeps the derived value.
        dsaKey = completeDsaKey(dsaKey);

        keyData.prime = dsaKey.prime;
        keyData.subgroupOrder = dsaKey.subgroupOrder;
        keyData.generator = dsaKey.generator;
        keyData.publicKey = dsaKey.publicKey;
        keyData.privateKey = dsaKey.privateKey;

        return keyData;
    }

    public EcKeyData exportEcdsaPublic() {
        if (this.keyType != 3) {
            throw new ProtocolException(288, "Cannot export ECDSA parameters from a non-ECDSA key store.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.curveId = ecdsaKey.curveId;
        keyData.curveId = ecdsaKey.curveId;
        keyData.publicX = ecdsaKey.publicX;
        keyData.publicY = ecdsaKey.publicY;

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
        keyData.curveId = ecdsaKey.curveId;
        keyData.curveId = ecdsaKey.curveId;
        keyData.publicX = ecdsaKey.publicX;
        keyData.publicY = ecdsaKey.publicY;
        keyData.privateKey = ecdsaKey.privateKey;

        return keyData;
    }

    public EcKeyData exportEddsaPublic() {
        if (this.keyType != 4) {
            throw new ProtocolException(288, "Cannot export EdDSA parameters from a non-EdDSA key store.");
        }

        // Unlike the ECDSA public export, this export refuses when no raw public key is stored.
        if (eddsaKey.rawPublicKey == null) {
            throw new ProtocolException(288, "Cannot export EdDSA public parameters.");
        }

        EcKeyData keyData = new EcKeyData();
        keyData.curveId = eddsaKey.curveId;
        keyData.curveId = eddsaKey.curveId;
        keyData.rawPublicKey = eddsaKey.rawPublicKey;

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
        keyData.curveId = eddsaKey.curveId;
        keyData.curveId = eddsaKey.curveId;
        keyData.rawPublicKey = eddsaKey.rawPublicKey;
        keyData.rawPrivateKey = eddsaKey.rawPrivateKey;

        return keyData;
    }

    /**
     * Each key object is replaced by a new one instead of having its fields cleared, so objects
     * reached earlier through the public fields keep their values.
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
     * A modulus and at least one exponent are required, or error 280 is thrown. CRT values are
     * derived only when d, e, p and q are all present, and only the missing ones are computed: dp
     * = d mod (p-1), dq = d mod (q-1), coefficient = q^-1 mod p. For example, d=7, p=5 and q=11
     * give dp=3, dq=7 and a coefficient of 1, because 11 mod 5 is 1. An arithmetic failure, such
     * as q having no inverse mod p, also becomes error 280.
     */
    private RsaKeyData completeRsaKey(RsaKeyData rsaKey)
    {
        if (rsaKey.modulus == null)
            throw new ProtocolException(280, "RSA key data contained no modulus.");

        if (rsaKey.publicExponent == null && rsaKey.privateExponent == null)
            throw new ProtocolException(280, "RSA key data contained no public or private values.");

        try {
            // only fill in the CRT values that are missing
            if (rsaKey.privateExponent != null && rsaKey.publicExponent != null && rsaKey.primeP != null && rsaKey.primeQ != null) {
                // Signum 1 reads each array as an unsigned big-endian number, so a first byte of
                // 0x80 or more is not taken as negative. For the same reason, toByteArray may add
                // a leading zero byte.
                BigInteger d = new BigInteger(1, rsaKey.privateExponent);
                BigInteger p = new BigInteger(1, rsaKey.primeP);
                BigInteger q = new BigInteger(1, rsaKey.primeQ);

                // dp = d mod (p-1); dq = d mod (q-1); inverseQ = q^-1 mod p
                if (rsaKey.primeExponentP == null) rsaKey.primeExponentP = d.mod(p.subtract(BigInteger.ONE)).toByteArray();
                if (rsaKey.primeExponentQ == null) rsaKey.primeExponentQ = d.mod(q.subtract(BigInteger.ONE)).toByteArray();
                if (rsaKey.crtCoefficient == null) rsaKey.crtCoefficient = q.modInverse(p).toByteArray();
            }
        } catch (Exception ex) {
            throw new ProtocolException(280, "Could not validate RSA key data.");
        }

        return rsaKey;
    }

    /**
     * Checks that p, q and g exist and that at least one of the public and private values exists.
     * If the public value is missing, it computes y = g^x mod p into the same object; for example,
     * g=2, x=3 and p=11 give y=8.
     */
    private DsaKeyData2 completeDsaKey(DsaKeyData2 dsaKey)
    {
        // need p, q and g
        if (this.dsaKey.prime == null || this.dsaKey.subgroupOrder == null || dsaKey.generator == null) {
            throw new ProtocolException(280, "DSA key data is missing one or more parameters.");
        }

        // need a public key or the private component
        if ((dsaKey.publicKey == null && dsaKey.privateKey == null)) {
            throw new ProtocolException(280, "DSA key data contained no public or private values.");
        }

        if (dsaKey.publicKey == null) {
            BigInteger g = new BigInteger(1, dsaKey.generator);
            BigInteger p = new BigInteger(1, dsaKey.prime);
            BigInteger x = new BigInteger(1, dsaKey.privateKey);

            dsaKey.publicKey = g.modPow(x, p).toByteArray();
        }

        return dsaKey;
    }

    /**
     * Returns an empty string when no name was set; otherwise the stored value is cast to String.
     */
    public String getKeyName() {
        if (!attributes.containsKey("__KEY_NAME__")) {
            return "";
        }

        return (String) NetworkUtils.mapGet(attributes, "__KEY_NAME__");
    }
    public void setKeyName(String name) {
        NetworkUtils.mapPut(attributes,"__KEY_NAME__", name);
    }
}
