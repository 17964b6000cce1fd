/*
 * Holds an ASN.1 SET OF digest algorithm entries. newElement makes the base class build
 * SignatureSpec elements, and writeTo encodes each into a child encoder before wrapping them in
 * one tag 49. It throws ProtocolException 222 if an element is any other type.
 */
package QuabeTix;

class DigestAlgorithmIdentifiers extends SequenceBase
{
    /*
        Default constructor.
    */
    public DigestAlgorithmIdentifiers()
    {
        // Use SET OF Tag
        expectedTag = 49;
    }

    @Override
    public void writeTo(DerEncoder encoder) throws ProtocolException
    {
        DerEncoder child = new DerEncoder();
        int len = elements.size();

        for (int i = 0; i < len; i++)
        {
            // Validate type to ensure element integrity
            if (!(elements.get(i) instanceof SignatureSpec))
                throw new ProtocolException(222, "Type validation error in DigestAlgorithmIdentifiers.");

            ((SignatureSpec)elements.get(i)).writeTo(child);
        }

        child.setTag(expectedTag);
        encoder.append(child.encode());
    }

    @Override
    protected AsnObject newElement()
    {
        return new SignatureSpec();
    }
}
