/*
 * Runs a block cipher in place over a byte array read as big-endian 32-bit words, with a key of
 * four ints built by toKey. encrypt and decrypt run the same number of rounds, 6 + 52/n for n
 * words, and decrypt undoes the steps in reverse order with the opposite sign, so the same key
 * restores the original bytes. Bytes past the last whole word are never read or written.
 */
package QuabeTix;

public class XxteaCipher
  extends CbcModeSpec
{
  private static int readInt(byte[] bt, int i)
  {
    // Masks each byte before combining so sign extension cannot leak into other bytes: bytes 01 02
    // 03 04 give 0x01020304.
    return (255 & bt[(i + 3)]) | bt[i] << 24 & 0xFF000000 | bt[(i + 1)] << 16 & 0xFF0000 | bt[(i + 2)] << 8 & 0xFF00;
  }
  
  private static void writeInt(int input, byte[] bt, int i) {
    bt[i] = ((byte)(input >>> 24));
    bt[(i + 1)] = ((byte)(input >>> 16));
    bt[(i + 2)] = ((byte)(input >>> 8 & 0xFF));
    bt[(i + 3)] = ((byte)(input & 0xFF));
  }
  
  /**
   * Builds the four key words from the first 16 bytes of keyBuffer; key must hold at least four
   * ints.
   */
  static void toKey(byte[] keyBuffer, int[] key)
  {
    for (int i = 0; i < 4; i++) {
      key[i] = readInt(keyBuffer, i * 4);
    }
  }
  
  static void encrypt(byte[] bt, int[] k) {
    int n = bt.length >>> 2;
    // The round count falls as the block grows: 8 bytes (n=2) get 32 rounds, and 16 bytes (n=4)
    // get 19.
    int var = 6 + 52 / n;
    int sum = 0;int ct = 0;
    int[] v = new int[n];
    for (int i = 0; i < n; i++) {
      v[i] = readInt(bt, i * 4);
    }
    int q = n - 1;
    int z = v[q];
    int y;
    
    while (var > 0)
    {
      // Each round subtracts a fixed constant from sum, and ct takes bits 2 to 3 of sum to vary
      // which key word each position uses.
      sum -= 1640531527;
      ct = sum >>> 2 & 0x3;
      
      int i;
      for (i = 0; i < q; i++) {
        y = v[(i + 1)];
        v[i] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (k[(i & 0x3 ^ ct)] ^ z));
        z = v[i];
      }
      
      y = v[0];
      // After the loop i equals q, so the last word mixes with v[0] and uses key index (q & 3) ^
      // ct.
      v[q] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (k[(i & 0x3 ^ ct)] ^ z));
      z = v[q];var--;
    }
    for (int k2 = 0; k2 < n; k2++) {
      writeInt(v[k2], bt, k2 * 4);
    }
  }
  
  static void decrypt(byte[] bt, int[] k) {
    int n = bt.length >>> 2;
    int var = 6 + 52 / n;
    // sum starts at the value encrypt reaches after var rounds, and each round adds the constant
    // back until sum returns to zero.
    int sum = var * -1640531527;int y = 0;int ct = 0;
    
    int[] v = new int[n];
    for (int i = 0; i < n; i++) {
      v[i] = readInt(bt, i * 4);
    }
    y = v[0];
    
    while (sum != 0)
    {
      ct = sum >>> 2 & 0x3;
      
      int i;
      // Words are restored from the last down to the second, each using its already restored right
      // neighbour held in y.
      for (i = n - 1; i > 0; i--) {
        int z = v[(i - 1)];
        y = v[i] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (k[(i & 0x3 ^ ct)] ^ z));
      }
      
      int z = v[(n - 1)];
      // Here i is 0, so word 0 takes v[n-1] as its left neighbour and uses key index ct.
      y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (k[(i & 0x3 ^ ct)] ^ z));
      
      sum -= -1640531527;
    }
    for (int k2 = 0; k2 < n; k2++)
      writeInt(v[k2], bt, k2 * 4);
  }
}
