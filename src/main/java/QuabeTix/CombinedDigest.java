package QuabeTix;

/**
 * Concatenates an MD5 digest and a SHA1 digest: 16 + 20 bytes = 288 bits.
 */
public class CombinedDigest extends Digest {
    private Digest primaryDigest;
    private Digest secondaryDigest;

    public CombinedDigest() throws ProtocolException {
        this.digestLength = 288;
        reset();
    }

    @Override // QuabeTix.Digest
    protected void update(byte[] buffer, int offset, int bytesToUpdate) throws ProtocolException {
        if (buffer == null) {
            throw new NullParameterException("data");
        }
        // Both digests read the same input; the output targets the input buffer.
        this.primaryDigest.transformInto(buffer, offset, bytesToUpdate, buffer, offset);
        this.secondaryDigest.transformInto(buffer, offset, bytesToUpdate, buffer, offset);
    }

    @Override // QuabeTix.Digest
    protected byte[] finish() throws ProtocolException {
        byte[] data = new byte[0];
        // An empty final transform completes each digest before its hash is read.
        this.primaryDigest.transform(data, 0, 0);
        this.secondaryDigest.transform(data, 0, 0);
        byte[] result1 = CryptoProvider.hashOf(this.primaryDigest);
        byte[] result2 = CryptoProvider.hashOf(this.secondaryDigest);
        this.digest = new byte[this.digestLength / 8];
        System.arraycopy(result1, 0, this.digest, 0, result1.length);
        System.arraycopy(result2, 0, this.digest, result1.length, result2.length);
        return this.digest;
    }

    @Override // QuabeTix.Digest
    public void reset() throws ProtocolException {
        this.primaryDigest = new Md5Digest();
        this.secondaryDigest = Digest.forAlgorithm("SHA1");
    }
}
