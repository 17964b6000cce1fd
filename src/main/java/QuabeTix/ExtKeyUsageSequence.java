/*
 * Encodes a sequence of OIDs. writeTo rejects any element that is not an OidCodec with
 * ProtocolException 222. It writes the rest into a temporary encoder and appends that to stream
 * under tag 0x30. newElement supplies OidCodec as the element type.
 */
package QuabeTix;

class ExtKeyUsageSequence extends SequenceBase
{
	public ExtKeyUsageSequence()
	{
		expectedTag = 0x30;
	}
	
	@Override
	public void writeTo(DerEncoder stream) throws ProtocolException
	{
		DerEncoder data = new DerEncoder();
		
		for (int x = 0; x < elements.size(); x++)
		{
			if (!(elements.get(x) instanceof OidCodec))
			{
				throw new ProtocolException(222, "Type validation error in ExtKeyUsage.");
			}
			((OidCodec)elements.get(x)).writeTo(data);
		}
		
		data.setTag(expectedTag);
		
		stream.append(data.encode());
	}
	
	@Override
	protected AsnObject newElement()
	{
		return new OidCodec();
	}
}
