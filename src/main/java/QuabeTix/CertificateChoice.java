package QuabeTix;

/**
 * <h4>CertificateChoice</h4>
 *
 * Used to encode and hold information of CertificateChoice.
 *
 * <pre>
 * ExtendedCertificateOrCertificate ::= CHOICE {
 * certificate Certificate,
 * extendedCertificate [0] IMPLICIT ExtendedCertificate }
 * </pre>
 */
class CertificateChoice extends AsnObject {

  TrustedCertEntry certificate = null;
  ExtendedCertificate extendedCertificate = null;

  // The underlying certificate choice bytes data.
  ByteBuilder buffer = new ByteBuilder(0);

  // If the certificate choice type is set.
  private boolean choiceSelected = false;

  @Override
  public void writeTo(final DerEncoder writer) throws ProtocolException {
    if ((certificate == null) && (extendedCertificate == null)) {
      throw new ProtocolException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
    }

    if (certificate != null) {
      certificate.writeTo(writer);
    } else if (extendedCertificate != null) {
      extendedCertificate.writeTo(writer);
    }
  }

  /**
   * Constructs a new CertificateChoice.
   */
  public CertificateChoice() {
  }

  /**
   * Decodes the choice starting at the given position.
   *
   * @return The last position reading the content.
   */
  @Override
  public int decodeFrom(final byte[] bytes, final int initialPosition) {
    // A choice that is already fully decoded ignores further input and consumes nothing.
    if (complete) {
      return initialPosition;
    }

    // Drop a choice that has already been fully decoded.
    if ((certificate != null) && certificate.complete) {
      certificate = null;
    }

    if ((extendedCertificate != null) && extendedCertificate.complete) {
      extendedCertificate = null;
    }

    // The tag is read only on the first call. Later calls with more data go on with the choice
    // selected before.
    if (!choiceSelected) {
      // No input left: record the empty range and wait for more data.
      if (initialPosition >= bytes.length) {
        buffer.appendRange2(bytes, initialPosition, initialPosition);
        return initialPosition;
      }

      // Select the choice from the leading tag.
      if (peekTag(bytes, initialPosition) == 0xA0) {
        extendedCertificate = new ExtendedCertificate();
        choiceSelected = true;
      } else if (peekTag(bytes, initialPosition) == 0x30) {
        certificate = new TrustedCertEntry();
        choiceSelected = true;
      } else {
        throw new ProtocolException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
      }
    }

    int pos = initialPosition;
    if (extendedCertificate != null) {
      pos = extendedCertificate.decodeFrom(bytes, initialPosition);
      headerLength = extendedCertificate.headerLength;
      contentLength = extendedCertificate.contentLength;
      complete = extendedCertificate.complete;
    } else if (certificate != null) {
      pos = certificate.decodeFrom(bytes, initialPosition);
      headerLength = certificate.headerLength;
      contentLength = certificate.contentLength;
      complete = certificate.complete;
    }

    // Every byte consumed is kept so that toBytes can return the exact encoding that was read.
    buffer.appendRange2(bytes, initialPosition, pos);

    return pos;
  }

  @Override
  public byte[] toBytes() {
    if (complete) {
      if (buffer.length() > 0) {
        // Return the raw bytes collected while decoding.
        return buffer.toArray();
      }
    }
    return super.toBytes();
  }
}
