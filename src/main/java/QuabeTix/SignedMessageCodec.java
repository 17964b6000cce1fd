package QuabeTix;

/**
 * Tag 48 SEQUENCE with an optional [0] context element, six required parts in order, then optional
 * [1], [2] and [3] elements.
 */
class SignedMessageCodec extends AsnObject
{    
	NestedCodec contextCodec = new NestedCodec(0xA0);
	OctetValue versionCodec = new OctetValue();
	AlgorithmParams algorithmCodec = new AlgorithmParams();
	ResponseBuffer certCodec = new ResponseBuffer();
	SequenceCodec2 pairCodec = new SequenceCodec2();
	ResponseBuffer signerCodec = new ResponseBuffer();
    PublicKeyInfo extensionCodec = new PublicKeyInfo();
    /**
     * Tags A1, A2 and A3 are off until their tag is seen in input or enabled by the caller.
     */
    DisabledExtension tag161Codec = new DisabledExtension();
    DisabledExtension tag162Codec = new DisabledExtension();
    DisabledExtension tag163Codec = new DisabledExtension();
    
    private boolean seen161;
    private boolean seen162;
    private boolean seen163;

    public SignedMessageCodec()
    {
        super();
        this.seen161 = false;
        this.seen162 = false;
        this.seen163 = false;
        this.expectedTag = 48;
        this.tag161Codec.setExpectedTag(0xA1);
        this.tag162Codec.setExpectedTag(0xA2);
        this.tag163Codec.setExpectedTag(0xA3);
        this.tag161Codec.setCheckEnabled(false);
        this.tag162Codec.setCheckEnabled(false);
        this.tag163Codec.setCheckEnabled(false);
        
        this.contextCodec.inner = new IntegerValue();
    }

    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException
    {
        DerEncoder subBuffer = new DerEncoder();
        // The [0] element is written first and only while its check is on; parsing turns the check
        // off when the element is missing.
        if(this.contextCodec.checkEnabled)
        	this.contextCodec.writeTo(subBuffer);
        
        this.versionCodec.writeTo(subBuffer);
        this.algorithmCodec.writeTo(subBuffer);
        this.certCodec.writeTo(subBuffer);
        this.pairCodec.writeTo(subBuffer);
        this.signerCodec.writeTo(subBuffer);
        this.extensionCodec.writeTo(subBuffer);
        
        // The sequence tag is set before the optional [1] to [3] elements are appended; they still
        // go into the same sub-buffer.
        subBuffer.setTag(this.expectedTag);

        if (this.tag161Codec.getCheckEnabled())
        {
        	this.tag161Codec.setExpectedTag(0XA1);
        	this.tag161Codec.writeTo(subBuffer);
        }
        if (this.tag162Codec.getCheckEnabled())
        {
        	this.tag162Codec.setExpectedTag(0XA2);
        	this.tag162Codec.writeTo(subBuffer);
        }
        if (this.tag163Codec.getCheckEnabled())
        {
        	this.tag163Codec.setExpectedTag(0XA3);
        	this.tag163Codec.writeTo(subBuffer);
        }

        buffer.append(subBuffer.encode());
    }

    @Override
    protected int parseContents(byte[] buffer, int offset)
    {
        int position = offset;
        // Empty input returns at once, before any tag byte is read.
        if (position >= buffer.length)
            return position;
        
        int tag = this.readUnsignedByte(buffer, position);
        if (tag == 0xA0) // optional context-specific [0] element
        	position = this.contextCodec.decodeFrom(buffer, position);
        else
        if (!this.contextCodec.complete)
        	this.contextCodec.setCheckEnabled(false);        	
        
        position = this.versionCodec.decodeFrom(buffer, position);
        if (!this.versionCodec.complete)
            return position;

        position = this.algorithmCodec.decodeFrom(buffer, position);
        if (!this.algorithmCodec.complete)
            return position;
        
        position = this.certCodec.decodeFrom(buffer, position);
        if (!this.certCodec.complete)
            return position;
        
        position = this.pairCodec.decodeFrom(buffer, position);
        if (!this.pairCodec.complete)
            return position;
        
        position = this.signerCodec.decodeFrom(buffer, position);
        if (!this.signerCodec.complete)
            return position;
        
        position = this.extensionCodec.decodeFrom(buffer, position);
        if (!this.extensionCodec.complete)
            return position;
        
        // The seen flags make each optional tag get probed only once, even when parsing resumes
        // with more data. Running out of data returns early so the probe can run again on the next
        // call.
        if (!this.seen161)
        {
        	if (position < buffer.length)
        		this.checkTag161(buffer, position);
        	else
            	return position;
        }
        
        if(this.tag161Codec.getCheckEnabled())
        	position = this.tag161Codec.decodeFrom(buffer, position);
        
        if (!this.seen162)
        {
        	if (position < buffer.length)
            	this.checkTag162(buffer, position);
            else
            	return position;
        }
        
        if(this.tag162Codec.getCheckEnabled())
        	position = this.tag162Codec.decodeFrom(buffer, position);
            
        if (!this.seen163)
        {
        	if (position < buffer.length)
        		this.checkTag163(buffer, position);
        	else
        		return position;
        }

        if(this.tag163Codec.getCheckEnabled())
        	position = this.tag163Codec.decodeFrom(buffer, position);
        
        return this.readEndMarker(buffer, position);
    }
    
    /**
     * Enables the [1] codec only when the next byte is 0xA1, and marks the probe as done either
     * way.
     */
    private void checkTag161(byte[] buffer, int pos)
    {
        int tag = this.readUnsignedByte(buffer, pos);

        if (tag == 0xA1)
        	this.tag161Codec.setCheckEnabled(true);
        
        this.seen161 = true;
    }

    private void checkTag162(byte[] buffer, int pos)
    {
        int tag = this.readUnsignedByte(buffer, pos);

        if (tag == 0xA2)
        	this.tag162Codec.setCheckEnabled(true);
        
        this.seen162 = true;
    }

    private void checkTag163(byte[] buffer, int pos)
    {
        int tag = this.readUnsignedByte(buffer, pos);

        if (tag == 0xA3)
        	this.tag163Codec.setCheckEnabled(true);
        
        this.seen163 = true;
    }
}
