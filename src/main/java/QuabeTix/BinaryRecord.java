package QuabeTix;

/**
 * Serialises three optional byte arrays, each with a length prefix.
 */
class BinaryRecord
{
	public byte[] certBytes;
    public byte[] keyBytes;
    public byte[] extraBytes;
    public int version;
    public int flags;

	public BinaryRecord()
	{
		super();
		this.version = 0;
		this.flags = 0;
	}
	/**
	 * Field order is version, cert size and bytes, flags, key size and bytes, extra size and
	 * bytes. A null or empty array writes size 0 and no bytes.
	 */
	public byte[] toBytes()
	{
		BinaryBuffer buf = new BinaryBuffer();
		buf.writeInt(this.version);
		int nSize = this.certBytes == null ? 0 : this.certBytes.length;
		buf.writeInt(nSize);
		if (nSize > 0)
			buf.writeBytes(this.certBytes);
			
		buf.writeInt(flags);
		nSize = this.keyBytes == null ? 0 : this.keyBytes.length;
		buf.writeInt(nSize);
		if (nSize > 0)
			buf.writeBytes(this.keyBytes);
		
		nSize = this.extraBytes == null ? 0 : this.extraBytes.length;
        buf.writeInt(nSize);
        if (nSize > 0)
        	buf.writeBytes(this.extraBytes);
        
        return buf.toByteArray();
	}
}
