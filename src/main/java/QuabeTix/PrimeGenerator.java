/*
 * Generates Diffie–Hellman style values: a prime modulus, a base, a random private exponent and
 * the matching public value, returned as byte arrays in a DhKeyParams. The modulus bit length is
 * held in index (default 1024), and the single TagRange entry spans 512 to 4096 in steps of 64.
 * generateKeyPair calls generateParams only on first use, so every later call on the same instance
 * returns the same modulus, base and key pair.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class PrimeGenerator extends IndexedCollectionBase {

private BigInteger modulus = null;
private BigInteger halfPrime = null;
private BigInteger publicValue = null;
private BigInteger privateValue = null;
private boolean useFixedParams = false;


public PrimeGenerator(boolean useSeed) {

this.useFixedParams = useSeed;


entries = new TagRange[1];
entries[0] = new TagRange(512, 4096, 64);
index = 1024;
}


public PrimeGenerator() {
this(false);
}


public DhKeyParams generateKeyPair(boolean includePrivateKey) throws ProtocolException {
// Parameters are created once per instance; halfPrime being null marks that none exist yet.
if (halfPrime == null) generateParams(true);
DhKeyParams dP = new DhKeyParams();
dP.p = CryptoFactory.toBytes(modulus);
dP.g = CryptoFactory.toBytes(halfPrime);
dP.y = CryptoFactory.toBytes(publicValue);
if (includePrivateKey) dP.x = CryptoFactory.toBytes(privateValue);

return dP;
}


// Generates the prime modulus, the base and a key pair from them.
private void generateParams(boolean bGenerate) throws ProtocolException {
Random random = new SecureRandom();
// The only call passes true, so the subprime has index − 1 bits; for index 1024 that is 1023 bits.
int randBitCount = bGenerate ? index-1 : getPrimeBitLength(index);
BigInteger subPrime;
do {
subPrime = new BigInteger(randBitCount, 100, random);
// With a one-bit shift the modulus is 2·subPrime + 1, e.g. a 1023-bit subPrime gives a 1024-bit
// modulus, and the loop repeats until that modulus is also a probable prime at certainty 100.
modulus = subPrime.shiftLeft(index - randBitCount).add(BigInteger.ONE);
} while (!modulus.isProbablePrime(100));
while (true) {
halfPrime = new BigInteger(index/2, random);
BigInteger test = halfPrime.modPow(BigInteger.valueOf(2), modulus);
BigInteger test2 = halfPrime.modPow(subPrime, modulus);
// A base whose square or subPrime-th power is 1 mod the modulus is rejected and redrawn.
if (test.equals(BigInteger.ONE) || test2.equals(BigInteger.ONE)) continue;
else break;
}
while (true) {
privateValue = new BigInteger(index, random);
// The private exponent is redrawn until it is below modulus − 1.
if (privateValue.compareTo(modulus.subtract(BigInteger.ONE)) >= 0) continue;
else break;
}
publicValue = halfPrime.modPow(privateValue, modulus);


}


/**
 * Maps a modulus bit length to a subprime bit length, e.g. 2048 gives 225; above 5120 the final
 * rule applies, so 6144 gives 6144 / 8 + 200 = 968.
 */
private int getPrimeBitLength(int bitLen) {
if (bitLen <= 512) return 119;
if (bitLen <= 768) return 145;
if (bitLen <= 1024) return 165;
if (bitLen <= 1280) return 183;
if (bitLen <= 1536) return 198;
if (bitLen <= 1792) return 212;
if (bitLen <= 2048) return 225;
if (bitLen <= 2304) return 237;
if (bitLen <= 2560) return 249;
if (bitLen <= 2816) return 249;
if (bitLen <= 3072) return 259;
if (bitLen <= 3328) return 269;
if (bitLen <= 3584) return 279;
if (bitLen <= 3840) return 288;
if (bitLen <= 4096) return 296;
if (bitLen <= 4352) return 305;
if (bitLen <= 4608) return 313;
if (bitLen <= 4864) return 320;
if (bitLen <= 5120) return 328;
if (bitLen <= 2560) return 335;
   return bitLen / 8 + 200;
}
}
