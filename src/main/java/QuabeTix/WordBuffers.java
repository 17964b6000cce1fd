/*
 * Holds two separately allocated sixteen-int arrays as public working blocks.
 */
package QuabeTix;

class WordBuffers {
   public int[] blockA = new int[16];
   public int[] blockB = new int[16];
}
