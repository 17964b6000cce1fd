/*
 * Fills each array passed to consume with random bytes from one SecureRandom instance, overwriting
 * what it held.
 */
package QuabeTix;

import java.security.SecureRandom;

public class SecureRandomSource extends ByteSink2
{
	private SecureRandom random = null;

	public SecureRandomSource()
	{
		random = new SecureRandom();
	}

	@Override
	public void consume(byte[] bytes)
	{
		random.nextBytes(bytes);
	}
}
