package QuabeTix;

import java.io.ByteArrayOutputStream;

/**
 * Builds data in the SSH wire format (RFC 4251): uint32 values, and strings and byte arrays
 * preceded by their uint32 length.
 */
class BinaryBuffer {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void putInt(int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	public void putBytes(byte[] value) {
		putInt(value.length);
		putRaw(value);
	}

	public void putString(String value) {
		putBytes(StringUtil.toBytes(value));
	}

	/** The text followed by a zero byte, as the OpenSSH key file magic is written. */
	public void putAscii(String value) {
		putRaw(StringUtil.toBytes(value));
		out.write(0);
	}

	public void putRaw(byte[] value) {
		out.write(value, 0, value.length);
	}

	public int length() {
		return out.size();
	}

	public byte[] toBytes() {
		return out.toByteArray();
	}
}
