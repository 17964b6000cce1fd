/*
 * Stores an int type and a byte payload and serializes them through BinaryBuffer as type, length,
 * then bytes; the reader constructor consumes that same order.
 */
package QuabeTix;

/// <summary>
/// Represents a typed block of data.
/// </summary>
class TypedBlock {
	public int type = 0;
	public byte[] data = EnvironmentConstants.EMPTY_BYTES;

	public TypedBlock() {
		this.type = 0;
	}

	public TypedBlock(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	TypedBlock(BinaryBuffer reader) {
		this.type = reader.readInt();
		this.data = reader.readBytes(reader.readInt());
	}

	public byte[] toBytes() {
		BinaryBuffer writer = new BinaryBuffer();
		writer.writeInt(this.type);
		// A null payload is written as length zero with no bytes, so null and empty payloads
		// serialize identically.
		int length = (data == null) ? 0 : data.length;
		writer.writeInt(length);
		if (length > 0)
			writer.writeBytes(this.data);

		return writer.toByteArray();
	}
}
