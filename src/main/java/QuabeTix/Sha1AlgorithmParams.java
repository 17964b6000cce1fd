/*
 * parseContents reads each optional field by peeking at its context tag, decoding the wrapper,
 * then decoding the wrapped contents into a fresh field object; absent fields keep their
 * constructor defaults. writeTo mirrors this in the same order, wrapping each field's encoding in
 * its tag inside an outer sequence.
 */
package QuabeTix;

// Sequence of explicitly tagged [0], [1], [2] algorithm fields; SHA1 defaults are omitted when writing.
class Sha1AlgorithmParams extends AsnObject
{
  AlgorithmParams digestAlg;
  Sha1MgfParams keyInfo;
  AlgorithmParams labelInfo;

  public Sha1AlgorithmParams()
  {
    digestAlg = new AlgorithmParams();
    keyInfo = new Sha1MgfParams();
    labelInfo = new AlgorithmParams();


    expectedTag = 48;


    // An absent [0] field therefore decodes as SHA1, and writeTo skips it while it keeps this OID.
    digestAlg.algorithm.oid = "1.3.14.3.2.26";
  }

  @Override
  protected int parseContents(byte[] data, int offset)
  {
    // Fields are only recognized in ascending tag order; a field that appears after a higher tag
    // stays unread.
    if (peekTag(data, offset) == 160)
    {
      AsnObject decoder;
      decoder = new AsnObject();
      decoder.setExpectedTag(160);
      offset = decoder.decodeFrom(data, offset);

      digestAlg = new AlgorithmParams();
      digestAlg.decode(decoder.contents);

    }
    if (peekTag(data, offset) == 161)
    {
      AsnObject decoder;
      decoder = new AsnObject();
      decoder.setExpectedTag(161);
      offset = decoder.decodeFrom(data, offset);

      keyInfo = new Sha1MgfParams();
      keyInfo.decode(decoder.contents);

    }
    if (peekTag(data, offset) == 162)
    {
      AsnObject decoder;
      decoder = new AsnObject();
      decoder.setExpectedTag(162);
      offset = decoder.decodeFrom(data, offset);

      labelInfo = new AlgorithmParams();
      labelInfo.decode(decoder.contents);

    }

    // Marked complete even when none of the three fields appeared.
    complete = true;
    return offset;
  }

  protected void clearState()
  {
  }

  @Override
  public void writeTo(DerEncoder asn) throws ProtocolException
  {
    DerEncoder samples = new DerEncoder();

    if (!digestAlg.algorithm.oid.equals("1.3.14.3.2.26"))
    {
      DerEncoder dataSample;
      dataSample = new DerEncoder();
      digestAlg.writeTo(dataSample);
      dataSample.setTag(160);
      samples.append(dataSample.encode());
    }

    if (!keyInfo.params.algorithm.oid.equals("1.3.14.3.2.26"))
    {
      DerEncoder dataSample;
      dataSample = new DerEncoder();
      keyInfo.writeTo(dataSample);
      dataSample.setTag(161);
      samples.append(dataSample.encode());
    }

    // The label field has no default check and is always written.
    DerEncoder dataSample;
    dataSample = new DerEncoder();
    labelInfo.writeTo(dataSample);
    dataSample.setTag(162);
    samples.append(dataSample.encode());

    samples.setTag(expectedTag);

    asn.append(samples.encode());
  }
}
