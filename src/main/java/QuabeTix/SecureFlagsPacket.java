package QuabeTix;

/**
 * Record with major version 6 carrying a byte payload;
 * bit 0 of the minor version is a flag.
 */
class SecureFlagsPacket extends RecordHeader {

	//PUBLIC
	
	public void setPayload2(byte[] value) {
		payload4 = value;
	}
	public byte[] getPayload3() {
		return payload4;
	}
	public boolean hasFlag() {
		return (getMinorVersion() & 1) == 1; //0000 0001
	}
	public void setFlag() {
		setMinorVersion(getMinorVersion() | 1);
	}
	@Override
	public byte[] encode() {
		BinaryBuffer bb = new BinaryBuffer();
		bb.setData(payload4);
		setMajorVersion(6);
		setPayload(bb.toBytes());
		return super.encode();
	}
	@Override
	public void decode(byte[] input) {
		// The header is decoded first so that getPayload holds the body.
		super.decode(input);
		BinaryBuffer bb = new BinaryBuffer(getPayload());
		payload4 = bb.readBytes();
	}

	//PRIVATE

	private byte[] payload4 = null;
}
