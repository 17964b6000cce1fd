package QuabeTix;

/**
 * Tag 48 is a SEQUENCE of two date-time values, decoded in order; parsing stops early while either
 * one is incomplete.
 */
class SequenceCodec2 extends AsnObject
{
	Asn1DateTime first = new Asn1DateTime();
	Asn1DateTime second = new Asn1DateTime();
	
	public SequenceCodec2()
	{
		super();
		this.expectedTag = 48;
	}
	@Override
	public void writeTo(DerEncoder buffer)
	{
		DerEncoder subBuffer = new DerEncoder();
		this.first.writeTo(subBuffer);
		this.second.writeTo(subBuffer);
		subBuffer.setTag(this.expectedTag);
		buffer.append(subBuffer.encode());
	}
	@Override
	protected int parseContents(byte[] buffer, int idx)
	{	
		idx = this.first.decodeFrom(buffer, idx);
		if (!this.first.complete)
			return idx;
		
		idx = this.second.decodeFrom(buffer, idx);
		if (!this.second.complete)
			return idx;
		
		return this.readEndMarker(buffer, idx);
	}
}
