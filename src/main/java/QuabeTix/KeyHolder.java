/*
 * Holds a private key, a public key, a key size and a comment for subclasses to fill in, with read
 * accessors and a helper that obtains a JCA KeyFactory.
 */
package QuabeTix;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base class holding an asymmetric key pair. Subclasses implement the details
 * of a specific public/private key algorithm.
 */
abstract class KeyHolder {
protected PrivateKey privateKey = null;
protected PublicKey publicKey = null;
protected int keySize = 0;
protected String comment = "";

public abstract int getKeyType();

public PrivateKey getPrivateKey() {
   return privateKey;
}


public PublicKey getPublicKey() {
   return publicKey;
}


public String getComment() {
   return comment;
}


public int getKeySize() {
   return keySize;
}


/**
 * When ProviderSettings.useFipsApi is set, the caller's provider is replaced by BCFIPS; a null or
 * empty provider falls back to the default JCA provider lookup for the algorithm.
 */
protected static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
   if (ProviderSettings.useFipsApi) provider = "BCFIPS";
   if ((provider != null) && (provider.length() > 0)) {
   return KeyFactory.getInstance(algorithm, provider);
   } else {
   return KeyFactory.getInstance(algorithm);
}
}

}
