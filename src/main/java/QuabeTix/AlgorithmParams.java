package QuabeTix;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL },
 * expected tag 48.
 */
class AlgorithmParams extends AsnObject
{
	OidCodec algorithm = new OidCodec();
	AsnObject parameters = null;

	public AlgorithmParams()
	{
		expectedTag = 48;
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException
	{
		DerEncoder inner = new DerEncoder();
		algorithm.writeTo(inner);
		if (parameters != null)
			parameters.writeTo(inner);
		inner.setTag(expectedTag);
		out.append(inner.encode());
	}

	@Override
	protected int parseContents(byte[] in, int i)
	{
		int end = i + contentLength;
		i = algorithm.decodeFrom(in, i);
		if (!algorithm.complete)
			return i;
		// The parameters are present when the sequence has bytes left after the OID.
		if (parameters == null && (indefinite ? i + 1 < in.length && (in[i] != 0 || in[i + 1] != 0) : i < end))
		{
			parameters = new AsnObject();
			parameters.setCheckTag(false);
		}
		if (parameters != null && !parameters.complete)
		{
			i = parameters.decodeFrom(in, i);
			if (!parameters.complete)
				return i;
			parameters.adoptFoundTag();
		}
		return readEndMarker(in, i);
	}
}
