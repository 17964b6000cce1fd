package QuabeTix;

/**
 * An object used to manage the internal state of certain algorithms.
 */
public class BufferState {

   public byte[] key = null;
   public byte[] iv = null;
   public byte[] salt = null;
   public byte[] data = null;
   public int keyLength = 0;
   public int blockSize = 0;
   public boolean padding = true;
   public long counter = 0;
   public long total = 0;
   public long[] state = null;
   public long[] schedule = null;
   public byte[] value = null;
   public int[] indices = null;
   public int offset = 0;
   public int mark = -1;

}
