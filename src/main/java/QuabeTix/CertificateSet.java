/*
 * Encodes a DER set, tag 49 (0x31), of TrustedCertEntry elements: writeTo encodes each element
 * into a nested encoder, gives it the set tag and appends the encoded bytes to data, while
 * newElement creates TrustedCertEntry objects for the base class.
 */
package QuabeTix;

class CertificateSet extends SequenceBase
{
    public CertificateSet()
    {
        expectedTag = 49;
    }

    @Override
    public void writeTo(DerEncoder data)
    throws ProtocolException
    {
        DerEncoder oe = new DerEncoder();

        for (int i = 0; i < elements.size(); i++)
        {
            if (!(elements.get(i) instanceof AsnObject))
                throw new ProtocolException(222, "Type validation error in ExtendedCertificatesAndCertificates.");

            TrustedCertEntry obj = (TrustedCertEntry)elements.get(i);
            obj.writeTo(oe);
        }

        oe.setTag(expectedTag);
        data.writeEncoded(oe.encode());
    }

    @Override
    protected AsnObject newElement()
    {
        return new TrustedCertEntry();
    }
}
