/*
 * Abstract receiver that subclasses implement to take each byte array.
 */
package QuabeTix;

public abstract class ByteSink2 {
  public abstract void consume(byte[] data);
}
