package QuabeTix;

class MessageHolder
{
  public CertificateChoice message = null;
  
  public KeyContainer context = null;
  
  public MessageHolder(CertificateChoice message)
  {
    this.message = message;
    context = new KeyContainer();
    KeyStoreUtil.initialize(context, message.certificate.body.params);
  }
  
  /**
   * Decodes the bytes first, because the key context is initialised from the decoded certificate
   * parameters.
   */
  public MessageHolder(byte[] message) {
    this.message = new CertificateChoice();
    context = new KeyContainer();
    this.message.decode(message);
    KeyStoreUtil.initialize(context, this.message.certificate.body.params);
  }
  
  public byte[] toBytes()
  {
    return message == null ? ProviderSettings.EMPTY_BYTES : message.encode();
  }
}
