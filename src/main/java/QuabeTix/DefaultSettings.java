/*
 * Presets the inherited Keccak digest to digestLength 384 and rateBytes 104; clone copies state
 * into a new instance.
 */
package QuabeTix;

public class DefaultSettings extends KeccakDigest {
  public DefaultSettings() {
    super();
    digestLength = 384;
    rateBytes = 104;
    reset();
  }
 
  @Override
  public Object clone() throws CloneNotSupportedException {
      DefaultSettings cloned = new DefaultSettings();
      copyTo(cloned);
      return cloned;
  }
}
