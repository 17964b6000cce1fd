package QuabeTix;

/**
 * AlgorithmIdentifier whose parameters start as a NULL (tag 5); the parameters are written only
 * while their check is enabled, and parsing takes whatever element follows the OID, if any.
 */
class SignatureSpec extends AlgorithmParams
{
	private boolean paramsSeen = false;

	public SignatureSpec()
	{
		parameters = new AsnObject();
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException
	{
		DerEncoder inner = new DerEncoder();
		algorithm.writeTo(inner);
		if (parameters != null && parameters.getCheckEnabled())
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
		if (!paramsSeen)
		{
			if (indefinite && i + 1 >= in.length)
				return i;
			// The parameters are present when the sequence has bytes left after the OID.
			boolean present = indefinite ? i + 1 < in.length && (in[i] != 0 || in[i + 1] != 0) : i < end;
			parameters.setCheckEnabled(present);
			parameters.setCheckTag(false);
			paramsSeen = true;
		}
		if (parameters.getCheckEnabled() && !parameters.complete)
		{
			i = parameters.decodeFrom(in, i);
			if (!parameters.complete)
				return i;
			parameters.adoptFoundTag();
		}
		return readEndMarker(in, i);
	}
}
