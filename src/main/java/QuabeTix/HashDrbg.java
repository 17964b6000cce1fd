package QuabeTix;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Hash_DRBG (NIST SP 800-90A) with SHA-256, instantiated from the platform's entropy; each call
 * fills the whole array.
 */
public class HashDrbg extends ByteSink2
{
	private static final int SEED_BYTES = 55;
	private static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(SEED_BYTES * 8);

	private byte[] v;
	private byte[] c;
	private long reseedCounter;

	public HashDrbg()
	{
		SecureRandom entropy = new SecureRandom();
		byte[] seedMaterial = new byte[48];
		entropy.nextBytes(seedMaterial);
		v = hashDf(seedMaterial);
		c = hashDf(concat(new byte[] { 0 }, v));
		reseedCounter = 1;
	}

	private static MessageDigest sha256()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// Hash_df: SHA-256(counter || bit length || input) blocks, cut to the seed length.
	private static byte[] hashDf(byte[] input)
	{
		byte[] out = new byte[SEED_BYTES];
		MessageDigest md = sha256();
		int bits = SEED_BYTES * 8;
		for (int counter = 1, pos = 0; pos < SEED_BYTES; counter++)
		{
			md.update((byte) counter);
			md.update(new byte[] { (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits });
			md.update(input);
			byte[] h = md.digest();
			int n = Math.min(h.length, SEED_BYTES - pos);
			System.arraycopy(h, 0, out, pos, n);
			pos += n;
		}
		return out;
	}

	private static byte[] addMod(byte[] a, byte[]... more)
	{
		BigInteger sum = new BigInteger(1, a);
		for (byte[] b : more) sum = sum.add(new BigInteger(1, b));
		byte[] raw = sum.mod(MODULUS).toByteArray();
		byte[] out = new byte[SEED_BYTES];
		int n = Math.min(raw.length, SEED_BYTES);
		System.arraycopy(raw, raw.length - n, out, SEED_BYTES - n, n);
		return out;
	}

	@Override
	public synchronized void consume(byte[] bytes)
	{
		MessageDigest md = sha256();
		byte[] data = v.clone();
		for (int pos = 0; pos < bytes.length;)
		{
			byte[] w = md.digest(data);
			int n = Math.min(w.length, bytes.length - pos);
			System.arraycopy(w, 0, bytes, pos, n);
			pos += n;
			data = addMod(data, new byte[] { 1 });
		}
		byte[] h = md.digest(concat(new byte[] { 3 }, v));
		v = addMod(v, h, c, BigInteger.valueOf(reseedCounter).toByteArray());
		reseedCounter++;
	}
}
