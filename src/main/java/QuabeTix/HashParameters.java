/*
 * Sets the inherited sponge capacity and rate fields to fixed values.
 */
package QuabeTix;

public class HashParameters
    extends SpongeKeyStream {
	
  public HashParameters() {
    this.capacity = 512;
    this.rateBytes = 136;
    this.rate = 256;
  }
}
