/*
 * Encodes and decodes a DER SEQUENCE (tag 48) holding an object identifier, an optional BOOLEAN
 * (tag 0x01) and an OCTET STRING. Decoding returns the current offset early whenever a part is
 * still incomplete. Whether the optional element is present is decided once, by peeking at the tag
 * byte after the identifier.
 */
package QuabeTix;

class HeaderCodec extends AsnObject 
{
	OidCodec headerCoder = new OidCodec();
	AsnObject flagCoder = new AsnObject();
	AsnOctetStringDecoder trailerCoder = new AsnOctetStringDecoder();
	private boolean flagSeen = false;
	
	public HeaderCodec()
	{
		this.expectedTag = 48;
		flagCoder.setExpectedTag(0x01);
	}
	
	@Override
	public void writeTo(DerEncoder tdr) throws ProtocolException
	{
		DerEncoder sdr = new DerEncoder();
		headerCoder.writeTo(sdr);
		
		// The flag is written only when decoding saw it or a caller enabled it.
		if (flagCoder.getCheckEnabled())
			flagCoder.writeTo(sdr);
		
		trailerCoder.writeTo(sdr);
		
		sdr.setTag(this.expectedTag);
		
		tdr.append(sdr.encode());
	}
	
	@Override
	protected int parseContents(byte[] bytes, int p)
	{
		p = 	headerCoder.decodeFrom(bytes, p);
		if (!headerCoder.complete)
			return p;
		
		if (!flagSeen)
		{
			if (p >= bytes.length)
				return p;
			
			detectFlag(bytes, p);
		}
		
		if (flagCoder.getCheckEnabled())
			p = flagCoder.decodeFrom(bytes, p);
		
		p = trailerCoder.decodeFrom(bytes, p);
		if (!trailerCoder.complete)
			return p;

		p = readEndMarker(bytes, p);

		return p;
	}

	private void detectFlag(byte[] bytes, int p) 
	{
		int f = readUnsignedByte(bytes, p);
		if (f == 0x01)
			flagCoder.setCheckEnabled(true);
		else
			flagCoder.setCheckEnabled(false);
			
		flagSeen = true;
	}	
}
