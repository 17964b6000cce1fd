/*
 * Builds a 36-byte digest by feeding the same input to two inner digests, an Md5Digest and the one
 * `DigestBase.forAlgorithm("SHA1")` returns, then joining their outputs with the first one's bytes
 * leading. `update` passes each chunk to both inner digests and `finish` completes both before
 * copying their results side by side. The constructor relies on `reset` to create the inner
 * digests, so `update` or `finish` before that would find them null.
 */
package QuabeTix;

public class CombinedDigest extends DigestBase {
    private DigestBase primaryDigest;
    private DigestBase secondaryDigest;

    public CombinedDigest() throws ProtocolException {
        // The length is in bits; `finish` divides it by 8 to get the 36-byte output array.
        this.digestLength = 288;
        reset();
    }

    @Override // QuabeTix.DigestBase
    protected void update(byte[] buffer, int offset, int bytesToUpdate) throws ProtocolException {
        if (buffer == null) {
            throw new NullParameterException("data");
        }
        // Both inner digests get identical bytes in identical order, so each sees the whole
        // message.
        this.primaryDigest.transformInto(buffer, offset, bytesToUpdate, buffer, offset);
        this.secondaryDigest.transformInto(buffer, offset, bytesToUpdate, buffer, offset);
    }

    @Override // QuabeTix.DigestBase
    protected byte[] finish() throws ProtocolException {
        byte[] data = new byte[0];
        // An empty final transform completes each inner digest before its result is read.
        this.primaryDigest.transform(data, 0, 0);
        this.secondaryDigest.transform(data, 0, 0);
        byte[] result1 = CryptoFactory.getDigest(this.primaryDigest);
        byte[] result2 = CryptoFactory.getDigest(this.secondaryDigest);
        this.digest = new byte[this.digestLength / 8];
        System.arraycopy(result1, 0, this.digest, 0, result1.length);
        // The second result goes right after the first, so the output is first-digest bytes
        // followed by second-digest bytes.
        System.arraycopy(result2, 0, this.digest, result1.length, result2.length);
        return this.digest;
    }

    @Override // QuabeTix.DigestBase
    public void reset() throws ProtocolException {
        this.primaryDigest = new Md5Digest();
        this.secondaryDigest = DigestBase.forAlgorithm("SHA1");
    }
}
