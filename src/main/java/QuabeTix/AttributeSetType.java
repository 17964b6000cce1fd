package QuabeTix;

/**
 * A SET OF attribute values; tag 49 (0x31) is the constructed SET tag.
 */
class AttributeSetType extends Asn1Collection
{
	public AttributeSetType()
	{
		expectedTag = 49;
	}
	
	@Override
	public void writeTo(AsnBuffer asn1) throws ProtocolException
	{
		AsnBuffer myBuf = new AsnBuffer();
		// Every element is encoded into one buffer, then wrapped once with the set tag; any
		// element that is not an AsnDecoder fails the whole write.
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) instanceof AsnDecoder)
			{
				((AsnDecoder)elements.get(i)).writeTo(myBuf);
			}
			else
			{
				throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");
			}
		}
		myBuf.setTag(expectedTag);
		asn1.append(myBuf.encode());
	}

	@Override
	protected AsnDecoder createElement()
	{
		return new AsnDecoder();
	}
}
