/*
 * Collects RSA components in public BigInteger fields and turns them into java.security key
 * objects in initKey, using a KeyFactory for the given provider. Callers fill the fields first and
 * then call initKey. A public key is built when publicExponent is set, and a private key when
 * privateExponent is set, in CRT form when the primes are also known. getKeyType reports the
 * modulus bit length.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key built from its components.
 */
class RsaKey extends KeyHolder {

    public BigInteger modulus = null;
    public BigInteger publicExponent = null;
    public BigInteger privateExponent = null;
    public BigInteger prime1 = null;
    public BigInteger prime2 = null;
    public BigInteger exponent1 = null;
    public BigInteger exponent2 = null;
    public BigInteger coefficient = null;

    public RsaKey() {
        keySize = 1;
    }

    public void initKey(String pProvider) throws ProtocolException {
        if (modulus == null) {
            throw new ProtocolException(280, "RSA key data contained no modulus.");
        }
        // Either exponent alone is enough; only the modulus is always required.
        if (publicExponent == null && privateExponent == null) {
            throw new ProtocolException(280, "RSA key data contained no public or private values.");
        }

        try {
            KeyFactory factory = getKeyFactory("RSA", pProvider);

            if (publicExponent != null) {
                publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
            }
            if (privateExponent != null) {
                // Falls back to the plain modulus plus private exponent form when the public
                // exponent or either prime is missing.
                if (publicExponent == null || prime1 == null || prime2 == null) {
                    privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
                } else {
                    if (exponent1 == null) {
                        // Missing CRT values are derived and written back into the fields, so a
                        // second initKey reuses them. Example: with p=61, q=53 and d=2753,
                        // exponent1 = 2753 mod 60 = 53, exponent2 = 2753 mod 52 = 49, and
                        // coefficient = 53⁻¹ mod 61 = 38.
                        exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
                    }
                    if (exponent2 == null) {
                        exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
                    }
                    if (coefficient == null) {
                        coefficient = prime2.modInverse(prime1);
                    }

                    privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient));
                }
            }
        } catch (Exception ex) {
            // Any failure becomes ProtocolException 280 and the cause is dropped. A public key
            // assigned before the failure stays set.
            throw new ProtocolException(280, "Could not validate RSA key data.");
        }
    }

    @Override
    public int getKeyType() {
        // A 2048-bit modulus gives 2048; the result is 0 when no modulus is set.
        return (modulus != null) ? modulus.bitLength() : 0;
    }

}
