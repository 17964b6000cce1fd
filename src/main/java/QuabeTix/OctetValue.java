/*
 * Keeps the raw content of a parsed octet string so writeTo re-emits it unchanged under
 * expectedTag. Values never parsed, or parsed empty, are written by the superclass.
 */
package QuabeTix;

class OctetValue extends Asn1OctetString
{
	byte[] rawValue;
	
	public OctetValue()
	{
		rawValue = null;
	}
	
	@Override
	public void writeTo(DerEncoder asn1) throws ProtocolException
	{
		if (rawValue != null)
		{
			asn1.writeTagged(rawValue, expectedTag);
		}
		else
		{
			super.writeTo(asn1);
		}
	}
	
	@Override
	protected int parseContents(byte[] buffer, int pos)
	{
		if (contentLength > 0)
		{
			rawValue = StringUtil.copyRange(buffer, pos, contentLength);
		}
		
		return super.parseContents(buffer, pos);
	}
}
