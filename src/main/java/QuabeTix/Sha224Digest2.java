/*
 * Produces SHA-224 by reusing the SHA-256 machinery with different starting hash values and a
 * 224-bit output length. clone copies state into a new instance through copyTo.
 */
package QuabeTix;

public class Sha224Digest2 extends Sha256Digest2
{
   public Sha224Digest2()
   {
      digestLength = 224;
      reset();
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      Sha224Digest2 sum = new Sha224Digest2();
      copyTo(sum);
      return sum;
   }

   @Override
   public void reset()
   {
      // Reset the digest to the SHA-224 initial state.
      super.reset();

      // Overwrites the initial values set by super.reset() with the standard SHA-224 values.
      hashState[0] = 0xc1059ed8;
      hashState[1] = 0x367cd507;
      hashState[2] = 0x3070dd17;
      hashState[3] = 0xf70e5939;
      hashState[4] = 0xffc00b31;
      hashState[5] = 0x68581511;
      hashState[6] = 0x64f98fa7;
      hashState[7] = 0xbefa4fa4;
   }
}
