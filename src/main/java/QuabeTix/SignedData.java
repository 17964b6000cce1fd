package QuabeTix;

/**
 * PKCS#7 / CMS SignedData (RFC 5652): version, digest algorithms, the encapsulated content, the
 * optional [0] certificates and [1] CRLs, and the signer infos. Digest algorithms, CRLs and
 * signer infos are kept as read.
 */
class SignedData extends AsnObject {

	IntegerValue version = new IntegerValue();
	AsnObject digestAlgorithms = new AsnObject();
	ContentInfoCodec encapContent;
	CertificateSet certificates = new CertificateSet();
	AsnObject crls = null;
	AsnObject signerInfos = new AsnObject();

	public SignedData() {
		this(null);
	}

	public SignedData(ByteSink3 sink) {
		expectedTag = 0x30;
		version.value = 1;
		digestAlgorithms.expectedTag = 0x31;
		encapContent = new ContentInfoCodec(sink);
		certificates.expectedTag = 0xA0;
		signerInfos.expectedTag = 0x31;
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException {
		DerEncoder t = new DerEncoder();
		version.writeTo(t);
		digestAlgorithms.writeTo(t);
		encapContent.writeTo(t);
		if (certificates.elements.size() > 0) {
			certificates.writeTo(t);
		}
		if (crls != null) {
			crls.writeTo(t);
		}
		signerInfos.writeTo(t);
		t.setTag(expectedTag);
		out.append(t.encode());
	}

	/** Waits until the whole SignedData is present, then reads its fields in order. */
	@Override
	protected int parseContents(byte[] in, int i) {
		if (i + contentLength > in.length) {
			return i;
		}
		int end = i + contentLength;
		i = version.decodeFrom(in, i);
		i = digestAlgorithms.decodeFrom(in, i);
		i = encapContent.decodeFrom(in, i);
		while (indefinite ? i + 1 < in.length && (in[i] != 0 || in[i + 1] != 0) : i < end) {
			int tag = in[i] & 0xFF;
			if (tag == 0xA0) {
				i = certificates.decodeFrom(in, i);
			}
			else if (tag == 0xA1) {
				crls = new AsnObject();
				crls.expectedTag = 0xA1;
				i = crls.decodeFrom(in, i);
			}
			else {
				signerInfos.expectedTag = tag;
				i = signerInfos.decodeFrom(in, i);
			}
			if (!(tag == 0xA0 ? certificates : tag == 0xA1 ? crls : signerInfos).complete) {
				return i;
			}
		}
		return readEndMarker(in, i);
	}
}
