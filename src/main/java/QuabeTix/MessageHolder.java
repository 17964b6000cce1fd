/*
 * Pairs a trusted certificate entry with a KeyContainer initialized from that certificate's
 * subject public key info, built either from an existing entry or by decoding encoded bytes;
 * toBytes encodes the entry again.
 */
package QuabeTix;

class MessageHolder
{
  public TrustedCertEntry message = null;
  
  public KeyContainer context = null;
  
  public MessageHolder(TrustedCertEntry message)
  {
    this.message = message;
    context = new KeyContainer();
    KeyStoreUtil.initialize(context, message.certificate.tbsCertificate.subjectPublicKeyInfo);
  }
  
  public MessageHolder(byte[] message) {
    this.message = new TrustedCertEntry();
    context = new KeyContainer();
    // The bytes are decoded before the key container is initialized, because initialization reads
    // the public key from the decoded certificate.
    this.message.decode(message);
    KeyStoreUtil.initialize(context, this.message.certificate.tbsCertificate.subjectPublicKeyInfo);
  }
  
  public byte[] toBytes()
  {
    // A null message yields the shared empty array rather than null.
    return message == null ? ProviderSettings.EMPTY_BYTES : message.getEncoded();
  }
}
