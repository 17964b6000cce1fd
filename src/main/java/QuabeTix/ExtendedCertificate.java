package QuabeTix;

/**
 * The [0] IMPLICIT ExtendedCertificate choice of ExtendedCertificateOrCertificate (PKCS #6):
 * kept as the raw contents it was read with and written back under the same tag.
 */
class ExtendedCertificate extends AsnObject {
	public ExtendedCertificate() {
		expectedTag = 0xA0;
	}
}
