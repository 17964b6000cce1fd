/*
 * Encrypts or decrypts byte arrays in place by XOR with a Salsa20 key stream, or an XSalsa20 one
 * when expansion is 1. init checks key and iv lengths and fills the sixteen-word state through
 * setupState; process runs crypt, which makes a fresh 64-byte block at each block boundary and
 * advances the 64-bit counter. State, key-stream block and position persist between calls, so
 * consecutive process calls continue one stream. init must come before process, as the constructor
 * leaves the state words zero.
 */
package QuabeTix;

// Salsa20 / XSalsa20 stream cipher.
public class Salsa20 {
	/**
	 * Placed in words 0, 5, 10 and 15: SIGMA for 32-byte keys, TAU for 16-byte keys.
	 */
	private static final int[] SIGMA = { 0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };
	private static final int[] TAU = { 0x61707865, 0x3120646e, 0x79622d36, 0x6b206574 };

	private int[] m_State;
	private int[] m_WorkState;
	private byte[] m_KeyStream;
	private int m_Offset;
	private int m_Rounds;
	private int m_Expansion;

	public Salsa20() {
		m_State = new int[16];
		m_WorkState = new int[16];
		m_KeyStream = new byte[64];

		m_Offset = 0;
		m_Rounds = 20;
		m_Expansion = 1;
	}

	public void init(byte[] key, byte[] iv, long offset, int nRounds,
		int expansion) throws ProtocolException {
		setupState(m_State, key, iv, offset, expansion);
		// Resetting to 0 makes the first processed byte generate a block from the new state
		// instead of reusing the old key stream.
		m_Offset = 0;
		m_Expansion = expansion;
		m_Rounds = nRounds;
	}

	public void process(byte[] buffer) throws Exception {
		// Example: after 10 bytes the position is 10; a following 60-byte call uses bytes 10 to 63
		// of the held block, makes the next block at its 55th byte, and leaves (10 + 60) & 63 = 6.
		crypt(buffer, m_State, m_WorkState, m_KeyStream, m_Offset,
				m_Rounds);

		// Keep the position within the current 64-byte key stream block.

		m_Offset = (m_Offset + buffer.length) & 0x3f;
	}

	public void update(byte[] buffer) throws Exception {
		process(buffer);
	}

	private static void salsaCore(int nRounds, int[] inState, int[] wsState,
		byte[] outStream) {
		// Works on a copy so the input state survives for the final addition and later blocks.
		System.arraycopy(inState, 0, wsState, 0, wsState.length);

		// Each pass is two rounds, a column round then a row round, so 20 gives ten passes; an odd
		// count such as 7 runs four passes.
		for (; nRounds > 0; nRounds -= 2) {
			wsState[4] ^= rotateLeft(wsState[0] + wsState[12], 7);
			wsState[8] ^= rotateLeft(wsState[4] + wsState[0], 9);
			wsState[12] ^= rotateLeft(wsState[8] + wsState[4], 13);
			wsState[0] ^= rotateLeft(wsState[12] + wsState[8], 18);

			wsState[9] ^= rotateLeft(wsState[5] + wsState[1], 7);
			wsState[13] ^= rotateLeft(wsState[9] + wsState[5], 9);
			wsState[1] ^= rotateLeft(wsState[13] + wsState[9], 13);
			wsState[5] ^= rotateLeft(wsState[1] + wsState[13], 18);

			wsState[14] ^= rotateLeft(wsState[10] + wsState[6], 7);
			wsState[2] ^= rotateLeft(wsState[14] + wsState[10], 9);
			wsState[6] ^= rotateLeft(wsState[2] + wsState[14], 13);
			wsState[10] ^= rotateLeft(wsState[6] + wsState[2], 18);

			wsState[3] ^= rotateLeft(wsState[15] + wsState[11], 7);
			wsState[7] ^= rotateLeft(wsState[3] + wsState[15], 9);
			wsState[11] ^= rotateLeft(wsState[7] + wsState[3], 13);
			wsState[15] ^= rotateLeft(wsState[11] + wsState[7], 18);

			wsState[1] ^= rotateLeft(wsState[0] + wsState[3], 7);
			wsState[2] ^= rotateLeft(wsState[1] + wsState[0], 9);
			wsState[3] ^= rotateLeft(wsState[2] + wsState[1], 13);
			wsState[0] ^= rotateLeft(wsState[3] + wsState[2], 18);

			wsState[6] ^= rotateLeft(wsState[5] + wsState[4], 7);
			wsState[7] ^= rotateLeft(wsState[6] + wsState[5], 9);
			wsState[4] ^= rotateLeft(wsState[7] + wsState[6], 13);
			wsState[5] ^= rotateLeft(wsState[4] + wsState[7], 18);

			wsState[11] ^= rotateLeft(wsState[10] + wsState[9], 7);
			wsState[8] ^= rotateLeft(wsState[11] + wsState[10], 9);
			wsState[9] ^= rotateLeft(wsState[8] + wsState[11], 13);
			wsState[10] ^= rotateLeft(wsState[9] + wsState[8], 18);

			wsState[12] ^= rotateLeft(wsState[15] + wsState[14], 7);
			wsState[13] ^= rotateLeft(wsState[12] + wsState[15], 9);
			wsState[14] ^= rotateLeft(wsState[13] + wsState[12], 13);
			wsState[15] ^= rotateLeft(wsState[14] + wsState[13], 18);
		}

		// Adding the input back and writing each word little-endian fills the 64 output bytes,
		// word i at bytes 4i to 4i+3.
		for (int i = 0; i < 16; i++) {
			wsState[i] += inState[i];

			writeLittleEndianInt(wsState[i], outStream, (i * 4));
		}
	}

	private static void setupState(int[] state, byte[] key, byte[] iv,
		long offset, int expansion) throws ProtocolException {
		// Expansion 1 demands a 32-byte key and 24-byte iv; any other value accepts a 16- or
		// 32-byte key with an 8-byte iv.
		boolean xMode = (expansion == 1);

		if (!xMode && key.length != 32 && key.length != 16) {
			throw new ProtocolException("salsa20 requires a "
					+ "128 or 256 bit key");
		}

		if (xMode && key.length != 32) {
			throw new ProtocolException("xsalsa20 requires a "
					+ "256 bit key");
		}

		if (!xMode && iv.length != 8) {
			throw new ProtocolException("salsa20 requires exactly "
					+ "64 bit iv");
		}

		if (xMode && iv.length != 24) {
			throw new ProtocolException("xsalsa20 requires exactly"
					+ " 192 bit iv");
		}

		boolean kSmall = (key.length == 16);

		for (int i = 0; i < 4; i++) {
			state[(i * 5) + 0] = kSmall ? TAU[i] : SIGMA[i];
		}

		state[1] = Salsa20.readLittleEndianInt(key, 0);
		state[2] = Salsa20.readLittleEndianInt(key, 4);
		state[3] = Salsa20.readLittleEndianInt(key, 8);
		state[4] = Salsa20.readLittleEndianInt(key, 12);

		state[11] = Salsa20.readLittleEndianInt(key, kSmall ? 0 : 16);
		state[12] = Salsa20.readLittleEndianInt(key, kSmall ? 4 : 20);
		state[13] = Salsa20.readLittleEndianInt(key, kSmall ? 8 : 24);
		state[14] = Salsa20.readLittleEndianInt(key, kSmall ? 12 : 28);

		state[6] = Salsa20.readLittleEndianInt(iv, 0);
		state[7] = Salsa20.readLittleEndianInt(iv, 4);

		// The starting block counter spans words 8 and 9: offset 0x100000002 gives 2 and 1.
		state[8] = (int) offset;
		state[9] = (int) (offset >>> 32);

		if (!xMode) {
			return;
		}

		// XSalsa20: derive a subkey from the key and the first 16 iv bytes,
		// then use the last 8 iv bytes as the nonce.

		state[8] = Salsa20.readLittleEndianInt(iv, 8);
		state[9] = Salsa20.readLittleEndianInt(iv, 12);

		int[] wsh = new int[16];
		byte[] nsh = new byte[64];

		salsaCore(20, state, wsh, nsh);

		// salsaCore added the input back, so subtracting the state recovers the permuted words;
		// words 0, 5, 10, 15, 6, 7, 8 and 9 become the new key.
		state[1] = wsh[0] - state[0];
		state[2] = wsh[5] - state[5];
		state[3] = wsh[10] - state[10];
		state[4] = wsh[15] - state[15];

		state[11] = wsh[6] - state[6];
		state[12] = wsh[7] - state[7];
		state[13] = wsh[8] - state[8];
		state[14] = wsh[9] - state[9];

		state[6] = Salsa20.readLittleEndianInt(iv, 16);
		state[7] = Salsa20.readLittleEndianInt(iv, 20);

		// The counter is set only now because words 8 and 9 held iv bytes during the subkey step.
		state[8] = (int) offset;
		state[9] = (int) (offset >>> 32);
	}

	/* package */static void crypt(byte[] buffer, int[] state,
		int[] wsState, byte[] outStream, int offset, int rounds)
		throws ProtocolException {
		for (int i = 0; i < buffer.length; i++) {
			// A block is made only at position 0, so a call starting mid-block keeps using the
			// block left in outStream.
			int ip = (offset + i) % 64;

			if (ip == 0) {
				Salsa20.salsaCore(rounds, state, wsState,
						outStream);
				incrementCounter(state);
			}

			buffer[i] = (byte) (outStream[ip] ^ buffer[i]);
		}
	}

	private static int readLittleEndianInt(byte[] buffer, int offset) {
		// Masking each byte stops sign extension: bytes 01 02 03 04 read as 0x04030201.
		int result = ((((int) buffer[offset]) & 0xff) | ((((int) buffer[offset + 1])
				<< 8) & 0xff00) |
		/* implicit int conversion */buffer[offset + 2] << 16
				& 0xff0000 |
				/* implicit int conversion */buffer[offset + 3] << 24 & 0xff000000);

		return result;
	}

	private static void writeLittleEndianInt(int value, byte[] buffer, int offset) {
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset] = (byte) (value >>> 24);
	}

	private static void incrementCounter(int[] state) {
		// Carry the 64-bit block counter into the high word.

		if ((++state[8]) == 0) {
			// Example: a low word of 0xFFFFFFFF wraps to 0, so the high word gains 1.
			state[9]++;
		}
	}

	private static int rotateLeft(int value, int shift) {
		// Java masks shift distances to five bits, so -shift acts as 32 - shift: a rotate by 7
		// pairs a left shift of 7 with an unsigned right shift of 25.
		return (value << shift) | (value >>> -shift);
	}
}
