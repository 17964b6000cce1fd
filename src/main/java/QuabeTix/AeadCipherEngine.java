/*
 * Encrypts and decrypts with AES-GCM, AES-CCM or ChaCha20-Poly1305 by delegating to a JCE Cipher,
 * and wraps each direction as a CipherOutput. encrypt and decrypt map the algorithm name to a key
 * spec and return an inner Encryptor or Decryptor. Each of these builds its Cipher lazily on the
 * first update, streams data through transformInto, and ends the message with transform, which
 * calls doFinal and resets the Cipher. Both inner classes write the outer instance's nonceData and
 * tag length, so they share this state. After encryption nonceData holds the produced tag; during
 * decryption it holds the expected tag.
 */
package QuabeTix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AeadCipherEngine extends AeadCipher {

    private String provider;
    /**
     * The lowercase name picks the key spec in encrypt and decrypt, and "aes-ccm" alone selects
     * CCM mode in updateCipher.
     */
    private String algorithm;

    public AeadCipherEngine(String algorithm, String provider)
        throws ProtocolException {
        this.encryptionKeySizes = new TagRange[]{new TagRange(128, 128, 0)};
        this.decryptionKeySizes = new TagRange[]{new TagRange(128, 256, 8)};
        this.validLengthRanges = new TagRange[]{new TagRange(96, 128, 8)};

        // generateKey turns this into keySize / 8 = 32 random bytes.
        this.keySize = 256;
        this.blockSize = 128;
        this.ivSize = 128;

        this.algorithm = algorithm;
        this.provider = provider;

        // The default is 96 bits, which is 12 bytes; Decryptor requires the supplied tag to be
        // exactly getTagLength() / 8 bytes long.
        this.setTagLength(96);
    }

    @Override
    public void generateKey() throws ProtocolException {
        setKey(SecureRandomSource2.generateRandomBytes(this.keySize / 8));
    }

    @Override
    public void generateIV() throws ProtocolException {
        // This is a fixed 12-byte nonce, the length that GCM and ChaCha20-Poly1305 take; it does
        // not follow ivSize.
        setIV(SecureRandomSource2.generateNonce(12));
    }

    @Override
    public CipherOutput encrypt(byte[] key, byte[] IV, byte[] aad)
        throws ProtocolException {
        checkJavaVersion();
        String alg;
        // Only these names select an AES key spec. Any other name gets "ChaCha20".
        if(algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
            alg = "AES";
        }
        else {
            alg = "ChaCha20";
        }
        // The caller streams data through transformInto, finishes with transform, and then reads
        // the tag through getBytes.
        return new Encryptor(new SecretKeySpec(key, alg), IV, aad, getTagLength(), ivSize, provider);
    }

    @Override
    public CipherOutput decrypt(byte[] key, byte[] IV, byte[] aad, byte[] tag)
        throws ProtocolException {
        checkJavaVersion();
        String alg;
        if(algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
            alg = "AES";
        }
        else {
            alg = "ChaCha20";
        }
        return new Decryptor(new SecretKeySpec(key, alg), IV, aad, tag, getTagLength(), ivSize, provider);
    }

    /**
     * Parses the major version. For example, "1.8.0_292" loses "1." and becomes "8.0_292", which
     * gives 8; "17-ea" has no dot, so the cut falls at '-', which gives 17; "21" is parsed whole.
     */
    public static void checkJavaVersion() throws ProtocolException {
        String ver = System.getProperty("java.version");

        if (ver.startsWith("1.")) {
            ver = StringUtil.dropFirst(ver, 2);
        }

        int ix1 = ver.indexOf('.');
        int ix2 = ver.indexOf('-');

        if (ix1 <= -1) {
            if (ix2 > -1) {
                ix1 = ix2;
            }
            else {
                ix1 = ver.length();
            }
        }

        // If the prefix is not all digits, this throws NumberFormatException and not
        // ProtocolException.
        int v = Integer.parseInt(ver.substring(0, ix1));

        if (v <= 6) {
            throw new ProtocolException("AEAD cipher only support after Java SE 7.");
        }

        return;
    }

    class Encryptor extends BlockCipherMode3 implements CipherOutput {
        private byte[] iv = null;
        private byte[] aad = null;
        private SecretKey key = null;
        private Cipher cipher = null;
        private String provider = null;

        protected Encryptor(SecretKey key, byte[] IV, byte[] aad,
            int tagLength, int ivSize, String provider)
            throws ProtocolException {
            super(IV, 16, 16, 1, 1, ivSize);
            this.started = true;
            this.finished = true;
            this.streaming = true;
            this.key = key;
            this.iv = IV;
            this.aad = aad;
            this.provider = provider;
            // The tag length lives on the outer engine, so updateCipher and finishCipher read it
            // back through getTagLength().
            AeadCipherEngine.this.setTagLength(tagLength);
            this.cipher = null;
        }

        @Override
        public void initialize(byte[] IV, byte[] aad, int tagLength) throws ProtocolException {
            this.iv = IV;
            this.aad = aad;
            AeadCipherEngine.this.setTagLength(tagLength);
            return;
        }

        @Override
        protected void processBlock() throws Exception {
            // All data goes through the JCE Cipher in updateCipher, so this block-level hook
            // refuses to run.
            throw new ProtocolException("Fips should not call encrypt.");
        }

        protected int updateCipher(
            byte[] buf,
            int offset,
            int count,
            byte[] outbuf,
            int poffset)
            throws Exception {
            // The first call of each message creates and initialises the Cipher; later calls reuse
            // it until finishCipher sets it back to null.
            if (cipher == null) {
                String algName;
                if(AeadCipherEngine.this.algorithm.equals("aes-ccm")) {
                    algName = "AES/CCM/NoPadding";
                }
                else {
                    algName = key.getAlgorithm().equals("AES") ? "AES/GCM/NoPadding" : "ChaCha20-Poly1305";
                }
                if (provider == null) {
                    cipher = Cipher.getInstance(algName);
                }
                else {
                    cipher = Cipher.getInstance(algName, provider);
                }
                // GCMParameterSpec and Cipher.updateAAD are looked up by name at run time, so the
                // class refers to them only through reflection.
                Class GCM = Class.forName("javax.crypto.spec.GCMParameterSpec");
                Constructor ctor = GCM.getConstructor(int.class, byte[].class);
                // AES keys get a GCMParameterSpec built from the tag length in bits and the IV,
                // while ChaCha20 keys get a plain IvParameterSpec.
                Object gcm = key.getAlgorithm().equals("AES") ? ctor.newInstance(AeadCipherEngine.this.getTagLength(), iv) : new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec)gcm);
                Method method = Cipher.class.getMethod("updateAAD", byte[].class);
                // The AAD must reach the Cipher before any plaintext does, so it is passed right
                // after init.
                method.invoke(cipher, aad);
            }

            return cipher.update(buf, offset, count, outbuf, poffset);
        }

        protected byte[] finishCipher(byte[] buf, int offset, int count) 
            throws Exception {
            if (offset + count > buf.length) {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }

            byte[] block = new byte[count];
            int outLength = updateCipher(buf, offset, count, block, 0);
            // In encrypt mode, doFinal returns any ciphertext still held back, followed by the
            // tag.
            AeadCipherEngine.this.nonceData = cipher.doFinal();
            cipher = null;

            // This value is the leftover ciphertext length, which must equal the bytes that update
            // did not emit. For example, with count 20, update returns 16 and doFinal gives 4 + 12
            // bytes; then 16 - 12 = 4, which matches 20 - 16.
            int tagLength = AeadCipherEngine.this.nonceData.length - AeadCipherEngine.this.getTagLength() / 8;
            int realLength = count - outLength;
            if(tagLength != realLength) {
                throw new Exception("Tag size invalid.");
            }

            // Move the ciphertext returned ahead of the tag into the output block
            if(outLength < count) {
                System.arraycopy(AeadCipherEngine.this.nonceData, 0, block, outLength, realLength);
                // Drops the realLength ciphertext bytes that were just copied out, so nonceData
                // keeps only the tag for getBytes; when update emitted everything, nonceData is
                // already just the tag.
                AeadCipherEngine.this.nonceData = StringUtil.copyRange(AeadCipherEngine.this.nonceData, realLength, AeadCipherEngine.this.nonceData.length - realLength);
            }

            return block;
        }

        @Override
        public int transformInto(byte[] inBuf, int inStart, int inCount,
            byte[] outBuf, int outStart) throws Exception {
            return updateCipher(inBuf, inStart, inCount, outBuf, outStart);
        }

        @Override
        public byte[] transform(byte[] buf, int offset, int count)
            throws Exception {
            return finishCipher(buf, offset, count);
        }

        /**
         * This is meaningful only after transform has run; before that it returns whatever
         * nonceData last held.
         */
        @Override
        public byte[] getBytes() {
            return AeadCipherEngine.this.nonceData;
        }
    }

    class Decryptor extends BlockCipherMode2 implements CipherOutput {
        private byte[] iv = null;
        private byte[] aad = null;
        private SecretKey key = null;
        private Cipher cipher = null;
        private String provider = null;

        protected Decryptor(SecretKey key, byte[] IV, byte[] aad, byte[] tag,
            int tagLength, int ivSize, String provider)
            throws ProtocolException {
            super(IV, 16, 16, 1, 1, ivSize);
            this.started = true;
            this.finished = true;
            this.streaming = true;
            this.key = key;
            this.iv = IV;
            this.aad = aad;
            // The expected tag is kept on the outer engine, and finishCipher both checks it and
            // passes it to doFinal.
            AeadCipherEngine.this.nonceData = tag;
            this.provider = provider;
            AeadCipherEngine.this.setTagLength(tagLength);
            this.cipher = null;
        }

        @Override
        public void initState(byte[] IV, byte[] aad, byte[] tag, int tagLength) throws ProtocolException {
            this.iv = IV;
            this.aad = aad;
            AeadCipherEngine.this.nonceData = tag;
            AeadCipherEngine.this.setTagLength(tagLength);
        }

        @Override
        protected void cryptBlock() throws Exception {
            throw new ProtocolException("Fips should not call decrypt.");
        }

        protected int updateCipher(
            byte[] buf,
            int offset,
            int count,
            byte[] outbuf,
            int poffset)
            throws Exception {
            if (cipher == null) {
                String algName;
                if(AeadCipherEngine.this.algorithm.equals("aes-ccm")) {
                    algName = "AES/CCM/NoPadding";
                }
                else {
                    algName = key.getAlgorithm().equals("AES") ? "AES/GCM/NoPadding" : "ChaCha20-Poly1305";
                }
                if (provider == null) {
                    cipher = Cipher.getInstance(algName);
                }
                else {
                    cipher = Cipher.getInstance(algName, provider);
                }
                Class GCM = Class.forName("javax.crypto.spec.GCMParameterSpec");
                Constructor ctor = GCM.getConstructor(int.class, byte[].class);
                Object gcm = key.getAlgorithm().equals("AES") ? ctor.newInstance(AeadCipherEngine.this.getTagLength(), iv) : new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec)gcm);
                Method method = Cipher.class.getMethod("updateAAD", byte[].class);
                method.invoke(cipher, aad);
            }

            return cipher.update(buf, offset, count, outbuf, poffset);
        }

        protected byte[] finishCipher(byte[] buf, int offset, int count)
            throws Exception {
            if (offset + count > buf.length) {
                throw new Exception("Offset and length combination goes beyond bounds of array.");
            }

            // An empty tag is accepted only when the configured tag length is zero.
            if (AeadCipherEngine.this.nonceData.length <= 0 && AeadCipherEngine.this.getTagLength() != 0) {
                throw new ProtocolException("Tag must be specified.");
            }

            // The tag length is checked before any decryption. For example, a 96-bit setting needs
            // exactly 12 tag bytes, and any other count fails with code 2001.
            if (AeadCipherEngine.this.getTagLength() / 8 != AeadCipherEngine.this.nonceData.length) {
                throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
            }

            byte[] block = new byte[count];
            int outLength = updateCipher(buf, offset, count, block, 0);

            // The tag is fed as the last input bytes so the Cipher can verify it; a mismatch makes
            // doFinal throw AEADBadTagException.
            byte[] last = cipher.doFinal(AeadCipherEngine.this.nonceData);
            cipher = null;

            // When the Cipher held back all plaintext until doFinal, update produced nothing and
            // the doFinal result is the whole plaintext.
            if(outLength == 0) {
                return last;
            }
            // Otherwise the output is the plaintext emitted by update followed by the plaintext
            // from doFinal, in that order.
            byte[] temp = new byte[last.length + outLength];
            System.arraycopy(block, 0, temp, 0, outLength);
            System.arraycopy(last, 0, temp, outLength, last.length);
            return temp;
        }

        @Override
        public byte[] transform(byte[] buf, int offset, int count)
            throws Exception {
            return finishCipher(buf, offset, count);
        }

        @Override
        public int transformInto(byte[] inBuf, int inStart, int inCount,
            byte[] outBuf, int outStart) throws Exception {
            return updateCipher(inBuf, inStart, inCount, outBuf, outStart);
        }

        @Override
        public byte[] getBytes() {
            // This returns the tag that was supplied, not one computed by decryption.
            return AeadCipherEngine.this.nonceData;
        }
    }
}
