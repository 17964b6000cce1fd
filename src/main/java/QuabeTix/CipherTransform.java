/*
 * Byte-range transform contract with in-place output, new-array output and a completion test.
 */
package QuabeTix;

/**
 * Transforms ranges of bytes.
 */
public interface CipherTransform {
	public int transformInto(byte[] in, int inOffs, int inLen, byte[] out, int outOffs) throws Exception;
	public byte[] transform(final byte[] in, final int inOffs, final int inLen) throws Exception;
	boolean isFinished();
}
