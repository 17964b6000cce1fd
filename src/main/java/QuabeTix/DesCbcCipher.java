/*
 * Plugs an Rc4Cipher2 keystream into the BlockCipherMode2 framework with 8-byte blocks. Each block
 * is transformed by XORing it with the keystream, and the mode is marked streaming, started and
 * finished from construction.
 */
package QuabeTix;

class DesCbcCipher extends BlockCipherMode2 {
    private Rc4Cipher2 cipher;

    DesCbcCipher(byte[] key, byte[] iv, int cipherMode, int packingMode) {
        super(iv, 8, 8, cipherMode, packingMode, 8);

        this.cipher = new Rc4Cipher2();
        this.cipher.setKey(key);
        this.streaming = true;
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void cryptBlock() throws Exception {
        // cipherMode is not checked here, so encryption and decryption run the same call.
        XorCipher.applyXorStream(inputBuffer, cipher);
    }

}
