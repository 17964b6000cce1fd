/*
 * Specialises the inherited 512-bit hash engine with a 384-bit digest length and its own eight
 * starting state words.
 */
package QuabeTix;

public class Sha384Digest2 extends Sha512Base {

  public Sha384Digest2() {
    super();
    digestLength = 384;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha384Digest2 oClone = new Sha384Digest2();
    // copyTo transfers the running state, so the clone continues from the same point.
    copyTo(oClone);
    return oClone;
  }

  @Override
  public void reset() {
    // The base reset runs first, then the state words it set are replaced with this variant's
    // values.
    super.reset();

    state[0] = 0xCBBB9D5DC1059ED8L;
    state[1] = 0x629A292A367CD507L;
    state[2] = 0x9159015A3070DD17L;
    state[3] = 0x152FECD8F70E5939L;
    state[4] = 0x67332667FFC00B31L;
    state[5] = 0x8EB44A8768581511L;
    state[6] = 0xDB0C2E0D64F98FA7L;
    state[7] = 0x47B5481DBEFA4FA4L;
  }
}
