package QuabeTix;

public class Sha512T224Digest extends Sha512Base {

  public Sha512T224Digest() {
    super();
    // digestLength must be set before reset, which the constructor calls explicitly.
    digestLength = 224;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha512T224Digest d = new Sha512T224Digest();
    // The clone starts from a fresh instance and then receives this state, so both digests
    // continue independently.
    copyTo(d);
    return d;
  }

  @Override
  public void reset() {
    super.reset();
    // SHA-512/224 initial hash value
    state[0] = -8341449602262348382L;
    state[1] = 8350123849800275158L;
    state[2] = 2160240930085379202L;
    state[3] = 7466358040605728719L;
    state[4] = 1111592415079452072L;
    state[5] = 8638871050018654530L;
    state[6] = 4583966954114332360L;
    state[7] = 1230299281376055969L;
  }
}
