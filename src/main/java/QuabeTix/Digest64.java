/*
 * Reuses the Sha512Base core with digestLength set to 256 and its own eight starting state words,
 * which reset loads. clone builds a fresh instance and passes it to copyTo.
 */
package QuabeTix;

public class Digest64
  extends Sha512Base
{
  public Digest64() {
    this.digestLength = 256;
    reset();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    Digest64 d = new Digest64();
    copyTo(d);
    return d;
  }
  
  @Override
  public void reset() {
    // The base reset runs first, so these words override whatever it leaves in state.
    super.reset();
    
    // initial hash values for the 256-bit output
    this.state[0] = 2463787394917988140L;
    this.state[1] = -6965556091613846334L;
    this.state[2] = 2563595384472711505L;
    this.state[3] = -7622211418569250115L;
    this.state[4] = -7626776825740460061L;
    this.state[5] = -4729309413028513390L;
    this.state[6] = 3098927326965381290L;
    this.state[7] = 1060366662362279074L;
  }
}
