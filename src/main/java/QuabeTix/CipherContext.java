/*
 * Holds one CipherEngine together with its direction, a mode number, a closed flag and a running
 * counter. update, transform, setIv and getOutput pass straight to the engine, so createCipher or
 * attachCipher must run first. setEncrypt only affects engines that are created or attached after
 * it is called.
 */
package QuabeTix;

class CipherContext {
    public CipherEngine cipher;
    private int mode;
    private long time = 0;
    private boolean closed = false;
    private boolean encrypt = true;

    public void setEncrypt(boolean z) {
        this.encrypt = z;
    }

    public void createCipher(int i) throws Exception {
        this.cipher = CipherEngine.create(i, this.encrypt);
    }

    public void attachCipher(CipherEngine engine) throws Exception {
        // The attached engine is obtained through copy with this context's current direction,
        // rather than stored as passed.
        this.cipher = engine.copy(this.encrypt);
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int i) {
        this.mode = i;
    }

    public void close() {
        this.closed = true;
        this.time = 0;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Returns the counter and then advances it, giving 0, 1, 2 and so on; close sets it back to 0.
     */
    public long nextCounter() {
        long j = this.time;
        this.time = j + 1;
        return j;
    }

    public void update(byte[] bArr) throws ProtocolException {
        this.cipher.update(bArr);
    }

    public void transform(byte[] bArr, byte[] bArr2) throws ProtocolException {
        this.cipher.transform(bArr, bArr2);
    }

    public void setIv(byte[] bArr) {
        this.cipher.setIv(bArr);
    }

    public byte[] getOutput() {
        return this.cipher.getOutput();
    }
}
