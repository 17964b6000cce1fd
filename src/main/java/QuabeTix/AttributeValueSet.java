/*
 * Holds an ASN.1 SET OF attribute values. newElement gives the base element list plain AsnObject
 * entries, and writeTo encodes each entry into a child encoder and then wraps the whole child in
 * tag 49 (0x31).
 */
package QuabeTix;

class AttributeValueSet extends SequenceBase
{
    /*
        Default constructor.
    */
    public AttributeValueSet()
    {
        // Use SET OF Tag
        expectedTag = 49;
    }

    @Override
    protected AsnObject newElement()
    {
        return new AsnObject();
    }

    @Override
    public void writeTo(DerEncoder encoder) throws ProtocolException
    {
        DerEncoder child = new DerEncoder();
        int len = elements.size();

        for (int i = 0; i < len; i++)
        {
            // Validate type to ensure integrity
            if (!(elements.get(i) instanceof AsnObject))
                throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");

            ((AsnObject)elements.get(i)).writeTo(child);
        }

        // The tag is set only after every element is written, so the encoded length covers all of
        // them.
        child.setTag(expectedTag);
        encoder.append(child.encode());
    }

    @Override
    protected int parseContents(byte[] data, int offset)
    {
        return super.parseContents(data, offset);
    }
}
