/*
 * Carries one int as the payload of a RecordHeader. encode writes it, sets major version 3 and
 * then delegates to the base encoding. decode parses the header first and reads the int back from
 * the payload.
 */
package QuabeTix;

class VersionedValue extends RecordHeader
{
	private int value = 0;
	
	public void setValue(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	@Override
	public byte[] encode()
	{
		BinaryBuffer ms = new BinaryBuffer();
		
		ms.writeInt(this.value);
		
		setMajorVersion(3);
		
		setPayload(ms.toByteArray());
		
		return super.encode();
	}
	
	@Override
	public void decode(byte[] data)
	{
		super.decode(data);
	
		value = new BinaryBuffer(getPayload()).readInt();
	}

}
