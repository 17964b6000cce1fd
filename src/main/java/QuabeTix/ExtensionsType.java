/*
 * Encodes a list whose elements must all be AltNameExtension into one buffer, wrapped once with
 * tag 48. Any other element aborts the write with error 222, and newElement supplies
 * AltNameExtension when decoding.
 */
package QuabeTix;

class ExtensionsType extends SequenceBase
{
	public ExtensionsType()
	{
		expectedTag = 48;
	}
	
	@Override
	public void writeTo(DerEncoder asn1) throws ProtocolException
	{
		DerEncoder myBuf = new DerEncoder();
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) instanceof AltNameExtension)
			{
				((AltNameExtension)elements.get(i)).writeTo(myBuf);
			}
			else
			{
				throw new ProtocolException(222, "Type validation error in Extensions.");
			}
		}
		myBuf.setTag(expectedTag);
		asn1.append(myBuf.encode());
	}

	@Override
	protected AsnObject newElement()
	{
		return new AltNameExtension();
	}
}
