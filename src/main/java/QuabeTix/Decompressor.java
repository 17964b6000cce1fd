/*
 * Wraps an Inflater built with nowrap true, so input must be raw deflate data with no zlib header.
 * Inflate errors are swallowed and reported as 0 bytes.
 */
package QuabeTix;

import java.util.zip.Inflater;

/**
 * Wrapper around a raw (no header) Inflater.
 */
class Decompressor {
	private int       status   = 0;
	private Inflater inflater = new Inflater(true);

	public Decompressor() {
	}

	public void setInput(byte[] value, int offset, int length) {
		inflater.setInput(value, offset, length);
	}
	public int inflate(byte[] value, int offset, int length) {
		try {
			status = 0;
			return status = inflater.inflate(value, offset, length);
		}
		catch(Exception ex) {
			return 0;
		}
	}
	public int getRemaining() {
		// Remaining input counts only while the stream is unfinished and the last inflate produced
		// output.
		if (inflater.finished() || status == 0) {
			return 0;
		}
		return inflater.getRemaining();
	}
}
