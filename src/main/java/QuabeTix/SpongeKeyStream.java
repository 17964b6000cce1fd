package QuabeTix;

class SpongeKeyStream extends KeccakDigest{

    protected int rate = 256;
    // output length in bits, the sponge capacity in bits, and the last output
    protected int bitLength;
    protected int capacity;
    protected byte[] output;

    public SpongeKeyStream(){
        super();
        bitLength = 512;
        // 136 bytes is the rate width; pad and absorb treat rateBytes as a byte count.
        rateBytes = 136;
    }

    public void setBitLength(int digestSize) throws ProtocolException {
        bitLength = digestSize;
    }

    // make the hash
    @Override
    protected byte[] finish() {
        // A bitLength that is not a multiple of 8 is truncated to whole bytes.
        byte[] msg = pad(buffer, bufferPos);
        output      = new byte[bitLength /8];
        int             done    = 0;
        // Each pass takes at most rateBytes/8 lanes of 8 bytes each. For 136 that is 17 lanes, or
        // 136 bytes. Longer outputs absorb a zero block and squeeze again.
        while (done < bitLength /8) {
            absorb(msg, rateBytes);
            for (int y = 0; y < 5; y++) { // y
                for (int x = 0; x < 5; x++) { // x
                    if (((y * 5) + x) < (rateBytes /8)) { // lanes within the rate
                        long lane = state[x][y];
                        for (int z = 0; (z < 8) && (done < bitLength /8); z++) { // bytes of the lane
                            output[done] = (byte) (lane & 0xFF);
                            done++;
                            lane >>= 8;
                        }
                    }
                }
            }
            // squeeze further with an empty block
            msg = new byte[rateBytes];
        }
        return output;
    }

    private byte[] pad(byte[] msg, int msgOffs) {
        // Output length
        int len = rateBytes + msgOffs - (msgOffs % rateBytes);
        byte[] output = new byte[len];
        System.arraycopy(msg, 0, output, 0, msgOffs);
        // 0x1F is the domain byte. The 0x80 bit below goes into the last byte of the first block
        // only.
        output[msgOffs] = 0x1F;

        output[rateBytes - 1] ^= 0x80;
        return output;
    }



}
