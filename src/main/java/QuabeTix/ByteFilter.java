/*
 * Holds the shared state of a byte-processing filter: an input window, an output BitBuffer2 and a
 * mode number. Subclasses implement process; callers feed input with setInput and drain output
 * with readInto or flushAndRead.
 */
package QuabeTix;

abstract class ByteFilter {
	/**
	 * The shown code uses the values 0 (after reset), 1 (beginBody), 3 (beginTrailer) and 2
	 * (tested by isStreamEnd).
	 */
	int mode;
	int flushFlag;
	int readyFlag;
	byte[] input;
	int inputEnd;
	int inputOffset;
	BitBuffer2 stream;
	long totalBytes;
	byte[] scratch;

	public void reset() {
		mode = 0;
		totalBytes = 0;
		stream.reset();
		readyFlag = 1;
		flushFlag = 1;
	}

	public boolean isFinished() {
		// Finished means every input byte is consumed and no output is left buffered.
		return inputOffset == inputEnd && stream.isEmpty();
	}

	public boolean isStreamEnd() {
		return mode == 2 && stream.isEmpty();
	}

	public boolean isIdle() {
		return mode == 0 && stream.isEmpty();
	}

	public int readInto(byte[] output, int offset, int length) {
		int n = stream.read(output, offset, length);
		totalBytes += n;
		return n;
	}

	public int flushAndRead(byte[] output, int offset, int length) {
		// Only when bits are pending, it writes 3 zero bits and aligns to a byte. It then writes a
		// 16-bit length of 0 and its complement 65535.
		if (stream.bitCount > 0) {
			stream.writeBits(0, 3);
			stream.flush();
			stream.writeBits(0, 16);
			stream.writeBits(65535, 16);
		}
		return stream.read(output, offset, length);
	}

	public void setInput(byte[] data, int offset, int length) {
		input = data;
		inputOffset = offset;
		inputEnd = offset + length;
	}

	public void beginBody() {
		mode = 1;
	}

	public void beginTrailer() {
		mode = 3;
	}

	public abstract int process(byte[] output, int offset, int length) throws ProtocolException;
}
