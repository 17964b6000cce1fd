package QuabeTix;

/**
 * A SET OF attribute values; tag 49 (0x31) is the constructed SET tag.
 */
class AttributeSetType extends SequenceBase
{
	public AttributeSetType()
	{
		expectedTag = 49;
	}
	
	@Override
	public void writeTo(DerEncoder asn1) throws ProtocolException
	{
		DerEncoder myBuf = new DerEncoder();
		// Every element is encoded into one buffer, then wrapped once with the set tag; any
		// element that is not an AsnObject fails the whole write.
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) instanceof AsnObject)
			{
				((AsnObject)elements.get(i)).writeTo(myBuf);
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
	protected AsnObject newElement()
	{
		return new AsnObject();
	}
}
