package QuabeTix;

/**
 * CMS EncryptedData (RFC 5652 section 8): a version and the EncryptedContentInfo, that is the
 * content type, the content-encryption algorithm and the [0] encrypted content octets.
 */
class RawContentCodec extends AsnObject {

	/** EncryptedContentInfo. */
	static class EncryptedContentInfo extends AsnObject {
		OidCodec contentType = new OidCodec();
		AlgorithmParams algorithm = new AlgorithmParams();
		AsnObject encryptedContent = new AsnObject();

		EncryptedContentInfo() {
			expectedTag = 0x30;
			encryptedContent.expectedTag = 0x80;
		}

		@Override
		public void writeTo(DerEncoder out) throws ProtocolException {
			DerEncoder t = new DerEncoder();
			contentType.writeTo(t);
			algorithm.writeTo(t);
			encryptedContent.writeTo(t);
			t.setTag(expectedTag);
			out.append(t.encode());
		}

		@Override
		protected int parseContents(byte[] in, int i) {
			i = contentType.decodeFrom(in, i);
			if (!contentType.complete) {
				return i;
			}
			i = algorithm.decodeFrom(in, i);
			if (!algorithm.complete) {
				return i;
			}
			// The content may be primitive [0] or constructed [0] holding octet strings.
			encryptedContent.setCheckTag(false);
			i = encryptedContent.decodeFrom(in, i);
			if (!encryptedContent.complete) {
				return i;
			}
			if ((encryptedContent.foundTag & 0x20) != 0) {
				encryptedContent.contents = joinOctets(encryptedContent.contents);
			}
			return readEndMarker(in, i);
		}

		/** The concatenated contents of the OCTET STRINGs of a constructed string. */
		private static byte[] joinOctets(byte[] data) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int p = 0;
			while (p < data.length) {
				int[] e = TrustedCertEntry.element(data, p, -1);
				out.write(data, e[1], e[2] - e[1]);
				p = e[2];
			}
			return out.toByteArray();
		}
	}

	IntegerValue version = new IntegerValue();
	EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();

	public RawContentCodec() {
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException {
		DerEncoder t = new DerEncoder();
		version.writeTo(t);
		encryptedContentInfo.writeTo(t);
		t.setTag(expectedTag);
		out.append(t.encode());
	}

	@Override
	protected int parseContents(byte[] in, int i) {
		i = version.decodeFrom(in, i);
		if (!version.complete) {
			return i;
		}
		i = encryptedContentInfo.decodeFrom(in, i);
		if (!encryptedContentInfo.complete) {
			return i;
		}
		return readEndMarker(in, i);
	}
}
