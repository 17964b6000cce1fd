/*
 * Holds raw DSA numbers and turns them into key objects through buildKeys. buildKeys needs prime,
 * subprime and generator, plus at least one of privateKey2 and publicKey2, and fills publicKey and
 * privateKey from them.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyData extends KeyHolder
{
	public BigInteger privateKey2 = null;
	public BigInteger prime = null;
	public BigInteger subprime = null;
	public BigInteger generator = null;
	public BigInteger publicKey2 = null;

	public DsaKeyData()
	{
		keySize = 2;
	}

	@Override
	public int getKeyType()
	{
		// Reports the bit length of prime, or 0 while prime is unset.
		if(prime != null)
		{
			return prime.bitLength();
		}

		return 0;
	}

	public void buildKeys(String providerName)
	{
		// Rebuild the keys, and make sure all params are available:

		if (prime == null || subprime == null || generator == null)
		{
			throw new ProtocolException(280, "DSA key data is missing one or more parameters.");
		}
		if (publicKey2 == null && privateKey2 == null)
		{
			throw new ProtocolException(280, "DSA key data contained no public or private values.");
		}

		if(publicKey2 == null)
		{
			// Derives the public value as generator^privateKey2 mod prime; for example, generator
			// 2, privateKey2 3 and prime 11 give 8.
			publicKey2 = generator.modPow(privateKey2, prime);
		}

		try
		{
			KeyFactory keyFactory = getKeyFactory("DSA", providerName);

			if (publicKey2 != null)
			{
				publicKey = keyFactory.generatePublic(new DSAPublicKeySpec(publicKey2, prime, subprime, generator));
			}

			// A private key object is built only when privateKey2 was supplied; public-only data
			// leaves privateKey as it was.
			if (privateKey2 != null)
			{
				privateKey = keyFactory.generatePrivate(new DSAPrivateKeySpec(privateKey2, prime, subprime, generator));
			}
		}
		catch (Exception e)
		{
			// Any failure while building either key is rethrown as error 280.
			throw new ProtocolException(280, "Could not validate DSA key data.");
		}
	}
}
