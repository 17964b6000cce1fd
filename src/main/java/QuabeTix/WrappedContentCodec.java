package QuabeTix;

/**
 * CMS CompressedData (RFC 3274): version, compression algorithm and the encapsulated content,
 * whose octets go to the sink.
 */
class WrappedContentCodec extends AsnObject {

	IntegerValue version = new IntegerValue();
	AlgorithmParams compressionAlgorithm = new AlgorithmParams();
	ContentInfoCodec encapContent;

	public WrappedContentCodec(ByteSink3 sink) {
		expectedTag = 0x30;
		encapContent = new ContentInfoCodec(sink);
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException {
		DerEncoder t = new DerEncoder();
		version.writeTo(t);
		compressionAlgorithm.writeTo(t);
		encapContent.writeTo(t);
		t.setTag(expectedTag);
		out.append(t.encode());
	}

	@Override
	protected int parseContents(byte[] in, int i) {
		i = version.decodeFrom(in, i);
		if (!version.complete) {
			return i;
		}
		i = compressionAlgorithm.decodeFrom(in, i);
		if (!compressionAlgorithm.complete) {
			return i;
		}
		i = encapContent.decodeFrom(in, i);
		if (!encapContent.complete) {
			return i;
		}
		return readEndMarker(in, i);
	}
}
