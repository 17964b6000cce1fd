/*
 * Binds a key schedule to the block-mode base class, which is given 8 and 8 as sizes. The
 * constructor has BlowfishEngine.expandKey fill an 18-entry array and four 256-entry tables once.
 * Then processBlock passes inputBuffer and those tables to BlowfishEngine.transformBlock.
 */
package QuabeTix;

class  BlowfishCipher  extends BlockCipherMode3 {

    private int[] pArray = new int[18];
    private int[] sBox0 = new int[256];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];

    BlowfishCipher(byte[] key, byte[] vector, int padding, int crypto_operation_mode, int buffer_size){
        super(vector, 8, 8, padding, crypto_operation_mode, buffer_size);

        BlowfishEngine.expandKey(key, pArray, sBox0, sBox1, sBox2, sBox3);

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception{
       BlowfishEngine.transformBlock(inputBuffer, pArray, sBox0, sBox1, sBox2, sBox3);
    }
}
