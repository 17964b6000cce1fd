/*
 * Decodes one tag-length-value element incrementally and re-encodes it. decodeFrom may be called
 * again on a longer buffer: parseHeader fills foundTag and contentLength, parseContents copies the
 * body once it is all present, and the headerDone and complete flags keep progress between calls.
 * Encoding goes through writeTo, which writes contents under expectedTag.
 */
package QuabeTix;

class AsnObject {
	/**
	 * Tag written by writeTo and, when checkSet is true, compared against the decoded tag;
	 * defaults to 5.
	 */
	int expectedTag;
	byte contents [];
	boolean checkSet;
	boolean checkEnabled;
	
	/**
	 * Tag byte plus length bytes; for 04 82 01 00 it is 4, with contentLength 256.
	 */
	int headerLength;
	int contentLength;
	int foundTag;
	
	boolean indefinite;
	boolean headerDone;
	boolean complete;
	
	public AsnObject() {
		expectedTag = 5;
		contents = new byte[0];
		checkSet = true;
		checkEnabled = true;
		
		headerLength = 0;
		foundTag = 0;
		contentLength = 0;
		
		indefinite = false;
		headerDone = false;
		complete = false;
	}
	
	public void setExpectedTag(int tag) {
		expectedTag = tag;
	}
	
	public void setCheckTag(boolean tag) {
		checkSet = tag;
	}
	
	public void setCheckEnabled(boolean b) {
		checkEnabled = b;
	}
	
	public boolean getCheckEnabled() {
		return checkEnabled;
	}
	
	public void writeTo(DerEncoder enc) throws ProtocolException {
		enc.writeTagged(contents, expectedTag);
	}
	
	public void decode(byte in[]) throws ProtocolException {
		decodeFrom(in, 0);
		if (!complete) {
			throw(new ProtocolException(447, "No more data."));
		}
	}
	
	/**
	 * Returns the index just past what was consumed; if the header or contents are still
	 * incomplete it returns without setting complete so the caller can retry with more data.
	 */
	public int decodeFrom(byte in[], int i) throws ProtocolException {
		if (complete) {
			return i;
		}
		
		if (!headerDone) {
			i = parseHeader(in, i);
			if (!headerDone) {
				return i;
			}
			// A definite zero length finishes at once, so neither verifyTag nor onComplete runs
			// for an empty element.
			if (!indefinite && (contentLength == 0)) {
				complete = true;
				return i;
			}
			if (checkSet) {
				verifyTag();
			}
		}
		
		i = parseContents(in, i);
		if (complete) {
			onComplete();
		}
		
		return i;
	}
	
	protected int parseContents(byte in[], int i) {
		if (indefinite) {
			throw(new ProtocolException(702, "Not implemented."));
		}
		// Copies nothing until all contentLength bytes are present, leaving complete false so a
		// later call retries from the same index.
		if (headerDone && (i+contentLength <= in.length)) {
			contents = StringUtil.copyRange(in, i, contentLength);
			i += contentLength;
			complete = true;
			i = readEndMarker(in, i);
		}
		
		return i;
	}
	
	public int parseHeader(byte in[], int i) {
		int maxLength = in.length-i;
		int j, k;
		
		if (maxLength < 2) {
			return i;
		}
		
		foundTag = readUnsignedByte(in, i++);
		if ((foundTag & 0x1f) == 0x1f) {
			throw new ProtocolException(305, "Unsupported version.");
		} else {
			j = 2;
		}
		
		k = readUnsignedByte(in, i++);
		// Both bytes zero (ignoring bit 0x20) mean an empty end-of-contents pair: complete is set
		// while headerDone stays false, and decodeFrom returns early.
		complete = (((foundTag & 0xdf) == 0) && ((k & 0xdf) == 0));
		if (complete) {
			return i;
		}
		
		// High bit set means long form: the low seven bits count the following length bytes, zero
		// meaning indefinite and more than four rejected.
		if ((k & 0x80) > 0) {
			k = (byte)(k & 0x7f);
			indefinite = (k == 0);
			if (indefinite) {
				headerDone = true;
				return i;
			}
			if (k > 4) {
				throw new ProtocolException(446, "Error decoding.");
			}
			contentLength = 0;
			// Not all length bytes have arrived, so step back over the tag and first length byte;
			// the next call rereads the whole header.
			if ((i + k) > in.length) {
				return i -2;
			}
			for (; k > 0; k--) {
				contentLength = (contentLength << 8) | readUnsignedByte(in, i);
				j++;
				i++;
			}
		} else {
			contentLength = k;
		}
		
		headerDone = true;
		headerLength = j;
		
		return i;
	}
	
	protected int readUnsignedByte(byte[] in, int i) {
		return in[i] & 0xff;
	}
	
	/** The tag byte at i, or -1 when the data ends there. */
	protected int peekTag(byte[] in, int i) {
		return i < in.length ? in[i] & 0xff : -1;
	}
	
	public byte[] toBytes() {
		ByteBuffer e = encode();
		return e.data;
	}
	
	public ByteBuffer encode() throws ProtocolException {
		DerEncoder enc = new DerEncoder();
		writeTo(enc);
		
		return enc.encode();
	}
	
	protected void verifyTag() throws ProtocolException {
		// Masking with 0xdf ignores bit 0x20, so 0x04 and 0x24 both match an expectedTag of 4.
		if ((foundTag & 0xdf) != (expectedTag & 0xdf)) {
			throw(new ProtocolException(222, "ASN type mismatch. Expected: "
					+ expectedTag + " Found: " + foundTag));
		}
	}
	
	public void adoptFoundTag() {
		expectedTag = foundTag;
	}
	
	public int readEndMarker(byte[] in, int i) {
		if (indefinite) {
			// With fewer than two bytes left the end marker is not checked, yet complete is still
			// set below.
			if (i >= (in.length -1)) {
				return i;
			}
			if (readUnsignedByte(in, i) != 0 || readUnsignedByte(in, i+1) != 0) {
				throw new ProtocolException(446, "Error decoding.");
			}
			i += 2;
		}
		
		complete = true;
		return i;
	}
	
	protected void onComplete() { }

}
