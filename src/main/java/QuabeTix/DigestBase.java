package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

abstract class DigestBase implements CipherTransform {

    protected int digestLength = 0;
    protected byte[] digest = new byte[0];
    protected int bufferedBytes = 0;

    /**
     * Names are matched without regard to case. SHA1 has no dashed form, and a blank or unknown
     * name throws.
     */
    public static DigestBase forAlgorithm(String digestName) throws ProtocolException {
        if (!StringUtil.isBlank(digestName)) {
            digestName = digestName.toUpperCase();
            if (digestName.equals("SHA1")) {
                return new Sha1Digest();
            } else if (digestName.equals("MD5")) {
                return new Md5Digest();
            } else if (digestName.equals("SHA-256") || digestName.equals("SHA256")) {
                return new Sha256Digest2();
            } else if (digestName.equals("SHA-384") || digestName.equals("SHA384")) {
                return new Sha384Digest2();
            } else if (digestName.equals("SHA-512") || digestName.equals("SHA512")) {
                return new Sha512Base();
            }
        }
        throw new ProtocolException("Hash algorithm " + digestName + " is not supported.");
    }

    public int getDigestLength() {
        return digestLength;
    }

    public byte[] getDigest() {
        return digest;
    }

    @Override
    public int transformInto(byte[] buffer, int offset, int length, byte[] outputBuffer, int outputOffset) throws ProtocolException {
        // append the buffer contents to the processed bytes
        update(buffer, offset, length);
        // if an output value is provided, copy the source bytes
        // to the destination block
        if (outputBuffer != null) {
            System.arraycopy(buffer, offset, outputBuffer, outputOffset, length);
        }
        return length;
    }

    @Override
    public byte[] transform(byte[] buffer, int offset, int length) throws ProtocolException {
        // append the buffer contents to the processed bytes
        update(buffer, offset, length);
        // compute the final digest value
        digest = finish();
        // copy the source bytes to the destination block.
        byte[] dest = new byte[length];
        System.arraycopy(buffer, offset, dest, 0, length);
        return dest;
    }

    public byte[] digest(byte[] buffer) throws ProtocolException {
        return digestRange(buffer, 0, buffer.length);
    }

    public byte[] digestRange(byte[] buffer, int offset, int length) throws ProtocolException {
        // Resets first, so earlier updates never change the result.
        reset();
        // append the buffer contents to the processed bytes
        update(buffer, offset, length);
        // compute the final digest value and return a copy of it
        digest = finish();
        // The returned clone cannot alter the stored digest.
        return digest.clone();
    }

    public byte[] digestStream(InputStream inputStream) throws ProtocolException, IOException {
        reset();
        byte[] buffer = new byte[32768];  // try to read in 32K blocks
        int nread;
        // process all bytes of content until there's nothing left to read
        while ((nread = inputStream.read(buffer, 0, buffer.length)) > 0) {
            // append the buffer contents to the processed bytes
            update(buffer, 0, nread);
        }
        // finish the digest and return the computed value
        digest = finish();
        return digest.clone();
    }

    @Override
    public boolean isFinished() {
        // Always true, since a digest has no pending output to hold back.
        return true;
    }

    // Re-initialize the digest for a new content value.
    public abstract void reset() throws ProtocolException;

    // Update the digest value based on a new block of input bytes.
    protected abstract void update(byte[] buffer, int offset, int length) throws ProtocolException;

    // Produce the final result of the hash operation.
    protected abstract byte[] finish() throws ProtocolException;

}
