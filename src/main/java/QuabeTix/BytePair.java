/*
 * Plain holder for two byte arrays in public fields.
 */
package QuabeTix;

class BytePair {
  public byte[] first;
  public byte[] second;
}
