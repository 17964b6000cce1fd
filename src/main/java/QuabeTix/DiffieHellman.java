package QuabeTix;

import java.math.BigInteger;

/**
 * The values a Diffie-Hellman key exchange trades: the local value sent to the peer, the peer's
 * value, and the shared secret made from them. EcKeyParams is the elliptic-curve exchange.
 */
abstract class DiffieHellman {

  /** Size of the exchanged values in bits. */
  protected int keySize;

  /** Size of the private exponent in bits. */
  protected int exponentSize;

  public int getKeySize() {
    return keySize;
  }

  public abstract byte[] getLocalValue();

  public abstract byte[] getPaddedLocalValue();

  public abstract void generateExponent(int length) throws ProtocolException;

  public abstract void computeSecret();

  public abstract byte[] getPublicKey() throws ProtocolException;

  public abstract byte[] getPaddedPublicKey() throws ProtocolException;

  public abstract void setPeerValue(byte[] value);

  public abstract void setLocalValue(BigInteger value);

  public abstract void setPeerValue(BigInteger value);
}
