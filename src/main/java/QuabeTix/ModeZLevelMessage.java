/*
 * Carries one int level as a record payload. encode writes it into a BinaryBuffer, sets major
 * version 8 and delegates to RecordHeader.encode; decode reads it back from the decoded payload.
 */
package QuabeTix;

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
		setMajorVersion(8);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		BinaryBuffer buf = new BinaryBuffer(getPayload());
		this.level = buf.readInt();
	}

}
