package QuabeTix;

/**
 * Tag 48 is a SEQUENCE of an OID followed by a value in context tag 0xA0; the OID decides how that
 * value is decoded.
 */
class ContentTypeCodec extends AsnObject
{
	OidCodec oidCodec = new OidCodec();
	NestedCodec valueCodec = new NestedCodec(0xA0);
	
	public ContentTypeCodec()
	{
		super();
		this.expectedTag = 48;
	}
	@Override
	public void writeTo(DerEncoder buffer) throws ProtocolException
	{
		DerEncoder subBuffer = new DerEncoder();
		this.oidCodec.writeTo(subBuffer);
		this.valueCodec.writeTo(subBuffer);
		subBuffer.setTag(this.expectedTag);
		buffer.append(subBuffer.encode());
	}
	@Override
	protected int parseContents(byte[] buffer, int idx)
	{
		int nNewIdx = this.oidCodec.decodeFrom(buffer, idx);
		if (!this.oidCodec.complete)
			return nNewIdx;
		
		if (this.oidCodec.oid.equals("1.3.6.1.4.1.311.20.2.3"))
		{
			Utf8StringValue spec = new Utf8StringValue();
			nNewIdx = this.valueCodec.readNested(buffer, nNewIdx, spec);
			if (!this.valueCodec.complete)
				return nNewIdx;
		}
		else
		if (this.oidCodec.oid.equals("1.3.6.1.4.1.311.25.1"))
		{
			AsnOctetStringDecoder spec = new AsnOctetStringDecoder();
			nNewIdx = this.valueCodec.readNested(buffer, nNewIdx, spec);
			if (!this.valueCodec.complete)
				return nNewIdx;
		}
		else				
			new ProtocolException(224, "Unrecognized Content-Type object identifier " + this.oidCodec.oid);
		
		return this.readEndMarker(buffer, nNewIdx);
	}
}
