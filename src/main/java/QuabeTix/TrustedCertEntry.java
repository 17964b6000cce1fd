package QuabeTix;

/**
 * One X.509 certificate (RFC 5280) as DER, with the fields of its TBSCertificate that the stores
 * read: version, serial number, issuer, validity, subject, subject public key info, extensions
 * and the signature algorithm.
 */
class TrustedCertEntry extends AsnObject {

	/** A primitive value: its tag and its content octets. */
	static class Value {
		int tag;
		byte[] value = ProviderSettings.EMPTY_BYTES;
	}

	/** A Name: the whole DER encoding of its RDN sequence. */
	static class Name {
		byte[] dn = ProviderSettings.EMPTY_BYTES;
	}

	static class Validity {
		Value notBefore = new Value();
		Value notAfter = new Value();
	}

	static class Extensions {
		boolean present;
		/** The DER of the Extensions SEQUENCE inside the [3] tag. */
		byte[] encoded = ProviderSettings.EMPTY_BYTES;
	}

	static class Version {
		Object versionValue = new VersionValue(0);
	}

	static class Identifier {
		String oid = "";
	}

	static class AlgorithmIdentifier {
		Identifier identifier = new Identifier();
	}

	static class TbsCertificate {
		Version version = new Version();
		Value serialNumber = new Value();
		AlgorithmIdentifier signature = new AlgorithmIdentifier();
		Name issuer = new Name();
		Validity validity = new Validity();
		Name subject = new Name();
		/** The DER of the SubjectPublicKeyInfo SEQUENCE. */
		byte[] subjectPublicKeyInfo = ProviderSettings.EMPTY_BYTES;
		Extensions extensions = new Extensions();
		/** The DER of the whole TBSCertificate, the signed part. */
		byte[] encoded = ProviderSettings.EMPTY_BYTES;
	}

	static class Certificate {
		TbsCertificate tbsCertificate = new TbsCertificate();
		AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();
		byte[] signatureValue = ProviderSettings.EMPTY_BYTES;
		/** The DER of the whole certificate. */
		byte[] encoded = ProviderSettings.EMPTY_BYTES;
	}

	Certificate certificate = new Certificate();

	public TrustedCertEntry() {
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(DerEncoder enc) throws ProtocolException {
		enc.writeRaw(certificate.encoded);
	}

	@Override
	protected void onComplete() {
		DerEncoder enc = new DerEncoder();
		enc.writeTagged(contents, expectedTag);
		setEncodedBytes(enc.encode().data);
	}

	public void parse(byte[] der) {
		setEncodedBytes(der);
	}

	public void load(byte[] der) {
		setEncodedBytes(der);
	}

	public byte[] getEncoded() {
		return certificate.encoded;
	}

	public byte[] getEncodedBytes() {
		return certificate.encoded;
	}

	/**
	 * Reads the certificate from its DER encoding; bytes that are not a certificate throw error
	 * 271.
	 */
	public void setEncodedBytes(byte[] der) {
		Certificate c = new Certificate();
		try {
			int[] cert = element(der, 0, 0x30);
			c.encoded = StringUtil.copyRange(der, 0, cert[2]);
			int[] tbs = element(der, cert[1], 0x30);
			c.tbsCertificate.encoded = StringUtil.copyRange(der, cert[1], tbs[2] - cert[1]);
			int[] sigAlg = element(der, tbs[2], 0x30);
			c.signatureAlgorithm.identifier.oid = oidOf(der, sigAlg[1]);
			int[] sig = element(der, sigAlg[2], 0x03);
			c.signatureValue = StringUtil.copyRange(der, sig[1] + 1, sig[2] - sig[1] - 1);
			TbsCertificate t = c.tbsCertificate;
			int p = tbs[1];
			int[] e = element(der, p, -1);
			if (der[p] == (byte) 0xA0) {
				int[] v = element(der, e[1], 0x02);
				t.version.versionValue = new VersionValue(der[v[2] - 1]);
				p = e[2];
				e = element(der, p, 0x02);
			}
			t.serialNumber.tag = 0x02;
			t.serialNumber.value = StringUtil.copyRange(der, e[1], e[2] - e[1]);
			e = element(der, e[2], 0x30);
			t.signature.identifier.oid = oidOf(der, e[1]);
			int[] issuer = element(der, e[2], 0x30);
			t.issuer.dn = StringUtil.copyRange(der, e[2], issuer[2] - e[2]);
			int[] validity = element(der, issuer[2], 0x30);
			int[] nb = element(der, validity[1], -1);
			t.validity.notBefore.tag = der[validity[1]] & 0xFF;
			t.validity.notBefore.value = StringUtil.copyRange(der, nb[1], nb[2] - nb[1]);
			int[] na = element(der, nb[2], -1);
			t.validity.notAfter.tag = der[nb[2]] & 0xFF;
			t.validity.notAfter.value = StringUtil.copyRange(der, na[1], na[2] - na[1]);
			int[] subject = element(der, validity[2], 0x30);
			t.subject.dn = StringUtil.copyRange(der, validity[2], subject[2] - validity[2]);
			int[] spki = element(der, subject[2], 0x30);
			t.subjectPublicKeyInfo = StringUtil.copyRange(der, subject[2], spki[2] - subject[2]);
			p = spki[2];
			while (p < tbs[2]) {
				e = element(der, p, -1);
				if (der[p] == (byte) 0xA3) {
					t.extensions.present = true;
					t.extensions.encoded = StringUtil.copyRange(der, e[1], e[2] - e[1]);
				}
				p = e[2];
			}
		}
		catch (RuntimeException ex) {
			throw new ProtocolException(271, "Cannot read certificate: " + ProtocolException.describe(ex));
		}
		this.certificate = c;
		this.complete = true;
	}

	/**
	 * The DER element at p: { tag, start of contents, end of element }. A tag other than the
	 * expected one (-1 takes any) throws.
	 */
	static int[] element(byte[] der, int p, int tag) {
		if (tag >= 0 && (der[p] & 0xFF) != tag) {
			throw new IllegalArgumentException("unexpected tag " + (der[p] & 0xFF) + " at " + p);
		}
		int len = der[p + 1] & 0xFF;
		int start = p + 2;
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (der[start + i] & 0xFF);
			}
			start += n;
		}
		if (start + len > der.length) {
			throw new IllegalArgumentException("truncated element at " + p);
		}
		return new int[] { tag, start, start + len };
	}

	/** The dotted text of the OBJECT IDENTIFIER at p. */
	static String oidOf(byte[] der, int p) {
		int[] e = element(der, p, 0x06);
		StringBuilder sb = new StringBuilder();
		long v = 0;
		for (int i = e[1]; i < e[2]; i++) {
			v = (v << 7) | (der[i] & 0x7F);
			if ((der[i] & 0x80) == 0) {
				if (sb.length() == 0) {
					int first = (int) Math.min(2, v / 40);
					sb.append(first).append('.').append(v - 40L * first);
				}
				else {
					sb.append('.').append(v);
				}
				v = 0;
			}
		}
		return sb.toString();
	}
}
