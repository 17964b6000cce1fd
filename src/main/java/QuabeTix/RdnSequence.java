package QuabeTix;

class RdnSequence extends SequenceBase {

    public RdnSequence() {
        expectedTag = 48;
    }

    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException
    {
        DerEncoder data = new DerEncoder();

        // Every element must be a RdnSequenceType. Otherwise error 222 is thrown before
        // anything reaches the output buffer.
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof RdnSequenceType)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }

            ((RdnSequenceType) elements.get(i)).writeTo(data);
        }

        data.setTag(expectedTag);

        buffer.append(data.encode());
    }

    @Override
    protected AsnObject newElement() { return new RdnSequenceType(); }
}
