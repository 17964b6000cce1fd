package QuabeTix;

class EncodedRecord extends AsnObject

{

    String tag;
	byte[] payload;

	public EncodedRecord()
	{
		super();

		// 48 is 0x30, the DER tag of a constructed SEQUENCE.
		this.expectedTag = 48;
	}

	/**
	 * Writes the object to an DerEncoder for encoding:
	 * SEQUENCE { SEQUENCE { tag }, payload }
	 *
	 * @param buf The buffer being written to.
	 */
	@Override
	public void writeTo(DerEncoder buf) throws ProtocolException

	{
		// Write the EncodedRecord data.
		DerEncoder localbuf = new DerEncoder();

		localbuf.beginSequence();
		localbuf.beginSequence();
		localbuf.writeOid(this.tag);
		localbuf.endSequence();
		// The payload is written through writeUnsignedInt with the argument 3, inside the outer
		// sequence.
		localbuf.writeUnsignedInt(this.payload, 3);
		localbuf.endSequence();

		// The whole structure is encoded on its own before it is appended to the caller's buffer.
		buf.append(localbuf.encode());
	}
}
