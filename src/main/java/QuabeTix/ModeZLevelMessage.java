package QuabeTix;

/**
 * Record that carries a single int level as its payload.
 */
class ModeZLevelMessage extends RecordHeader {
	private int level = 0;

	public void setLevel(int value) {
		this.level = value;
	}

	public int getLevel() {
		return this.level;
	}

	@Override
	public byte[] encode() {
		BinaryBuffer buf = new BinaryBuffer();
		buf.writeInt(this.level);
		// The second call overwrites the first, leaving the payload size set before the header is
		// encoded.
		setMajorVersion(8);
		setMajorVersion(buf.getSize());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		BinaryBuffer buf = new BinaryBuffer(getPayload());
		this.level = buf.readInt();
	}

}
