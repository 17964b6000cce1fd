package QuabeTix;

// A binary buffer that reserves four leading int slots (16 bytes) ahead of
// its data.
class PrefixedBuffer extends BinaryBuffer {
	// Build an empty buffer, writing the four reserved slots.
	public PrefixedBuffer() {
		// These four writes reserve the 16 bytes that size() subtracts.
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
	}

	// Wrap existing data and read past the four reserved slots.
	public PrefixedBuffer(byte[] initialData) {
		super(initialData);

		// Reading four ints moves the position past the 16 reserved bytes to the start of the
		// data.
		readInt();
		readInt();
		readInt();
		readInt();
	}

	// Size of the data, excluding the 16 reserved bytes.

	@Override
	public int size() {
		return (count - 16);
	}

	public boolean hasRemaining() {
		return (position < count);
	}

	// Writes a one-byte length followed by the data; the length is masked to
	// 8 bits.

	@Override
	public void writeData(byte[] buffer) {
		// Data longer than 255 bytes cannot be described by the one-byte length, so it is
		// rejected before anything is written.
		if (buffer.length > 255) {
			throw new IllegalArgumentException("data longer than 255 bytes");
		}
		writeByte(((int) buffer.length) & 255);
		write(buffer, 0, buffer.length);
	}

	// Reads a one-byte length followed by that many bytes.

	@Override
	public byte[] readData() {
		// The mask turns a signed byte back into 0 to 255, for example -1 becomes 255.
		return readBytes(((int) readByte()) & 255);
	}

	// Writes a tag, the data length and then the data.

	public void writeField(final int tag, final byte[] buffer) {
		writeNumber(tag);
		writeNumber(buffer.length);
		write(buffer, 0, buffer.length);
	}

	public void skip(final int nBytes) {
		// Space is reserved first so the new position never runs past the buffer.
		reserve(nBytes);
		position += nBytes;
	}
}
