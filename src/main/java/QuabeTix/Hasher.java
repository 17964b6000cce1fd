package QuabeTix;

import java.math.BigInteger;

/**
 * bcrypt_hash of OpenBSD's bcrypt_pbkdf, as OpenSSH uses it to derive the key of an encrypted
 * private key: the expensive Blowfish key schedule over the SHA-512 hashes of password and salt,
 * then 64 encryptions of "OxychromaticBlowfishSwatDynamite".
 */
class Hasher {

	/** Blowfish's initial P-array and S-boxes: the fraction digits of pi, 1042 words. */
	private static final int[] PI_WORDS = piWords(18 + 4 * 256);

	private static int[] piWords(int count) {
		int bits = count * 32 + 64;
		BigInteger one = BigInteger.ONE.shiftLeft(bits);
		BigInteger pi = arctan(5, one).multiply(BigInteger.valueOf(16)).subtract(arctan(239, one).multiply(BigInteger.valueOf(4)));
		BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
		int[] words = new int[count];
		for (int i = 0; i < count; i++) {
			words[i] = fraction.shiftRight((count - 1 - i) * 32).intValue();
		}
		return words;
	}

	/** arctan(1/x) scaled by one. */
	private static BigInteger arctan(int x, BigInteger one) {
		BigInteger x2 = BigInteger.valueOf((long) x * x);
		BigInteger term = one.divide(BigInteger.valueOf(x));
		BigInteger sum = term;
		for (int k = 1; term.signum() != 0; k++) {
			term = term.divide(x2);
			BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
			sum = (k & 1) == 1 ? sum.subtract(t) : sum.add(t);
		}
		return sum;
	}

	private final int[] p = new int[18];
	private final int[][] s = new int[4][256];

	private Hasher() {
		System.arraycopy(PI_WORDS, 0, p, 0, 18);
		for (int i = 0; i < 4; i++) {
			System.arraycopy(PI_WORDS, 18 + 256 * i, s[i], 0, 256);
		}
	}

	private int f(int x) {
		return ((s[0][x >>> 24] + s[1][(x >>> 16) & 0xFF]) ^ s[2][(x >>> 8) & 0xFF]) + s[3][x & 0xFF];
	}

	private void encipher(int[] lr, int off) {
		int l = lr[off];
		int r = lr[off + 1];
		l ^= p[0];
		for (int i = 1; i <= 16; i += 2) {
			r ^= f(l) ^ p[i];
			l ^= f(r) ^ p[i + 1];
		}
		lr[off] = r ^ p[17];
		lr[off + 1] = l;
	}

	/** The next 4 bytes of data as a big-endian word, wrapping around at its end. */
	private static int streamToWord(byte[] data, int[] pos) {
		int w = 0;
		for (int i = 0; i < 4; i++) {
			w = (w << 8) | (data[pos[0]] & 0xFF);
			pos[0] = (pos[0] + 1) % data.length;
		}
		return w;
	}

	private void expand(byte[] data, byte[] key) {
		int[] j = { 0 };
		for (int i = 0; i < 18; i++) {
			p[i] ^= streamToWord(key, j);
		}
		int[] lr = { 0, 0 };
		int[] d = { 0 };
		for (int i = 0; i < 18; i += 2) {
			if (data != null) {
				lr[0] ^= streamToWord(data, d);
				lr[1] ^= streamToWord(data, d);
			}
			encipher(lr, 0);
			p[i] = lr[0];
			p[i + 1] = lr[1];
		}
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 256; k += 2) {
				if (data != null) {
					lr[0] ^= streamToWord(data, d);
					lr[1] ^= streamToWord(data, d);
				}
				encipher(lr, 0);
				s[i][k] = lr[0];
				s[i][k + 1] = lr[1];
			}
		}
	}

	/** bcrypt_hash(sha2pass, sha2salt) into the first 32 bytes of out. */
	static void process(byte[] sha2pass, byte[] sha2salt, byte[] out) {
		Hasher h = new Hasher();
		h.expand(sha2salt, sha2pass);
		for (int i = 0; i < 64; i++) {
			h.expand(null, sha2salt);
			h.expand(null, sha2pass);
		}
		byte[] text = StringUtil.toBytes("OxychromaticBlowfishSwatDynamite");
		int[] cdata = new int[8];
		int[] pos = { 0 };
		for (int i = 0; i < 8; i++) {
			cdata[i] = streamToWord(text, pos);
		}
		for (int i = 0; i < 64; i++) {
			for (int k = 0; k < 8; k += 2) {
				h.encipher(cdata, k);
			}
		}
		for (int i = 0; i < 8; i++) {
			out[4 * i + 3] = (byte) (cdata[i] >>> 24);
			out[4 * i + 2] = (byte) (cdata[i] >>> 16);
			out[4 * i + 1] = (byte) (cdata[i] >>> 8);
			out[4 * i] = (byte) cdata[i];
		}
	}
}
