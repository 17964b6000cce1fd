package QuabeTix;

/**
 * DigestBase that keeps a byte array set through {@link #setData(byte[])}.
 */
abstract class BinaryValue extends DigestBase {

  protected byte data[] = new byte[0];

  /**
   * Stores a copy of the given data.
   *
   * @param   data  Array containing data to be used.
   */
  public void setData(byte[] data) throws ProtocolException {
    // Cloning means later changes to the caller's array do not affect this value. A null argument
    // throws NullPointerException.
    this.data = data.clone();
  }
}
