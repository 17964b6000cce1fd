/*
 * Binds a key schedule to the block-mode machinery of BlockCipherMode2. The constructor expands
 * the key once for the mode's direction, and cryptBlock runs the matching core routine on the
 * inherited input buffer.
 */
package QuabeTix;

class BlockCipherImpl
  extends BlockCipherMode2
{
  private int[] table = new int[120];
  private int blockSize = 16;
  private int ta = 10;
  
  BlockCipherImpl(byte[] key, byte[] init_v, int mode, int _blockSizeRequested, int blockSize, int _blockSizeFixed) {
    super(init_v, blockSize, blockSize, mode, _blockSizeRequested, _blockSizeFixed);
    this.blockSize = blockSize;
    
    // Modes 3 and 4 keep the first schedule that expandKey fills and other modes keep the second,
    // so the spare array is discarded. The returned value is stored as ta and passed with every
    // block.
    this.ta = (this.cipherMode == 4 || this.cipherMode == 3) ? BlockCipherCore.expandKey(key, blockSize, this.table, new int[120]) : BlockCipherCore.expandKey(key, blockSize, new int[120], this.table);
    
    this.finished = true;
    this.started = true;
  }
  
  @Override
  protected void cryptBlock() throws Exception {
    // The same mode test as in the constructor picks the routine, so the kept schedule always
    // matches its direction.
    if (this.cipherMode == 4 || this.cipherMode == 3) {
      BlockCipherCore.encryptBlock(this.inputBuffer, this.table, this.ta, this.blockSize);
    } else {
      BlockCipherCore.decryptBlock(this.inputBuffer, this.table, this.ta, this.blockSize);
    } 
  }
}
