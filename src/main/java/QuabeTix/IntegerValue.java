/*
 * Holds an int read or written as a tagged integer. onComplete decodes at most four content bytes
 * as big-endian two's complement.
 */
package QuabeTix;

class IntegerValue extends AsnObject
{
	int value;
	
	public IntegerValue()
	{
		super();
		expectedTag = 2;
	}
	
	@Override
	public void writeTo(DerEncoder asn1) throws ProtocolException
	{
		asn1.writeIntWithLength(value, expectedTag);
	}
	
	@Override
	protected void onComplete()
	{
		if (contentLength > 4)
		{
			throw new ProtocolException(446, "Error decoding.");
		}
		
		// sign-extend from the first content byte
		value = (contents[0] & 0x80) != 0 ? -1 : 0;
		// Bytes FF 7F start from -1 and give -1, then -129.
		for (int i = 0; i < contentLength; i++)
		{
			value = (value << 8) | (contents[i] & 0xFF);
		}
	}
}
