/*
 * A BinaryBuffer whose constructors wrap a whole array, a slice of one, or a new zeroed array of a
 * given size, and which reads through an UnsafeAccessor.
 */
package QuabeTix;

class ByteBuf extends BinaryBuffer {
	ByteBuf() {
	}

	ByteBuf(byte[] bytes, int pos, int len) {
		this();
		set(bytes, pos, len);
	}

	ByteBuf(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	ByteBuf(int size) {
		this(new byte[size]);
	}

	@Override
	protected MemoryAccessor createAccessor() {
		return new UnsafeAccessor();
	}
}
