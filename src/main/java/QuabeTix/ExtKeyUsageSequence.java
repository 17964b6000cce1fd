package QuabeTix;

class ExtKeyUsageSequence extends SequenceBase
{
	public ExtKeyUsageSequence()
	{
		tag = 0x30;
	}
	
	@Override
	public void writeTo(DerEncoder stream) throws ProtocolException
	{
		DerEncoder data = new DerEncoder();
		
		for (int x = 0; x < items.size(); x++)
		{
			if (!(items.get(x) instanceof OidCodec))
			{
				throw new ProtocolException(222, "Type validation error in ExtKeyUsage.");
			}
			((OidCodec)items.get(x)).encodeTo(data);
		}
		
		data.setTag(tag);
		
		stream.append(data.encode());
	}
	
	@Override
	protected AsnObject createPurposeId()
	{
		return new OidCodec();
	}
}
