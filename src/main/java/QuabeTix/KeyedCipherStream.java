/*
 * Encrypts or decrypts by XORing the buffered input with the keystream of an Rc4Cipher2 that is
 * keyed once in the constructor. The flags set there put the inherited mode straight into a
 * streaming, started state.
 */
package QuabeTix;

class KeyedCipherStream extends BlockCipherMode3 {
    private Rc4Cipher2 cipher;

    KeyedCipherStream(byte[] key, byte[] iv, int cipherMode, int paddingType) {
        super(iv, 8, 8, cipherMode, paddingType, 8);
        this.cipher = new Rc4Cipher2();
        this.cipher.setKey(key);
        this.streaming = true;
        this.started = true;
        this.finished = true;
    }

    @Override // QuabeTix.BlockCipherMode3
    protected void processBlock() throws Exception {
        XorCipher.xorBytesWithStream(this.inputBuffer, this.cipher);
    }
}
