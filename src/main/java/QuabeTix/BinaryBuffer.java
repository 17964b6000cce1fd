package QuabeTix;

/**
 * A growable big-endian byte buffer, written at its end and read from a moving position. The
 * put methods write the SSH wire format (RFC 4251): uint32 values, and strings and byte arrays
 * preceded by their uint32 length.
 */
class BinaryBuffer {

	private byte[] data;
	private int size;
	private int pos;

	public BinaryBuffer() {
		data = new byte[64];
	}

	/** A buffer holding the bytes, read from the start. */
	public BinaryBuffer(byte[] bytes) {
		setData(bytes);
	}

	public void setData(byte[] bytes) {
		data = bytes == null ? new byte[0] : bytes.clone();
		size = data.length;
		pos = 0;
	}

	private void ensure(int more) {
		if (size + more > data.length) {
			byte[] b = new byte[Math.max(data.length * 2, size + more)];
			System.arraycopy(data, 0, b, 0, size);
			data = b;
		}
	}

	public void writeByte(int value) {
		ensure(1);
		data[size++] = (byte) value;
	}

	public void writeByte(byte value) {
		writeByte((int) value);
	}

	public void writeRawByte(byte value) {
		writeByte((int) value);
	}

	public void appendByte(byte value) {
		writeByte((int) value);
	}

	/** A one-byte field tag. */
	public void writeTag(int tag) {
		writeByte(tag);
	}

	/** A 16-bit length, as TLS vectors carry it. */
	public void writeLength(int length) {
		writeShort(length);
	}

	public void writeShort(int value) {
		writeByte(value >>> 8);
		writeByte(value);
	}

	public void writeInt(int value) {
		writeByte(value >>> 24);
		writeByte(value >>> 16);
		writeByte(value >>> 8);
		writeByte(value);
	}

	public void writeBytes(byte[] value, int offset, int length) {
		ensure(length);
		System.arraycopy(value, offset, data, size, length);
		size += length;
	}

	public void writeBytes(byte[] value) {
		writeBytes(value, 0, value.length);
	}

	public void appendBytes(byte[] value) {
		writeBytes(value);
	}

	/** Overwrites two bytes at the offset with a big-endian 16-bit value. */
	public void setShortAt(int offset, int value) {
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
	}

	public void putInt(int value) {
		writeInt(value);
	}

	public void putBytes(byte[] value) {
		writeInt(value.length);
		writeBytes(value);
	}

	public void putString(String value) {
		putBytes(StringUtil.toBytes(value));
	}

	/** The text followed by a zero byte, as the OpenSSH key file magic is written. */
	public void putAscii(String value) {
		writeBytes(StringUtil.toBytes(value));
		writeByte(0);
	}

	public void putRaw(byte[] value) {
		writeBytes(value);
	}

	public int length() {
		return size;
	}

	public int getSize() {
		return size;
	}

	public byte[] toBytes() {
		return StringUtil.copyRange(data, 0, size);
	}

	public byte[] toByteArray() {
		return toBytes();
	}

	public int position() {
		return pos;
	}

	public int remaining() {
		return size - pos;
	}

	public int available() {
		return remaining();
	}

	public byte byteAt(int offset) {
		return data[offset];
	}

	private void need(int count) {
		if (count < 0 || pos + count > size) {
			throw new ProtocolException(447, "No more data.");
		}
	}

	public byte readByte() {
		need(1);
		return data[pos++];
	}

	public int readTag() {
		return readByte() & 0xFF;
	}

	public short readShort() {
		need(2);
		int v = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
		pos += 2;
		return (short) v;
	}

	public int readInt() {
		need(4);
		int v = StringUtil.readBigEndian(data, pos, 4);
		pos += 4;
		return v;
	}

	public byte[] readBytes(int count) {
		need(count);
		byte[] b = StringUtil.copyRange(data, pos, count);
		pos += count;
		return b;
	}

	/** The bytes from the position to the end. */
	public byte[] readBytes() {
		return readBytes(remaining());
	}

	public byte[] readRemaining() {
		return readBytes();
	}
}
