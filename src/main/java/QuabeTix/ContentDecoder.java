/*
 * ContentDecoder inflates a body sent with gzip or deflate content encoding, one chunk at a time.
 * setContentEncoding must be called first: it picks the header buffer and creates the inflater, a
 * Decompressor in zlib mode or a DeflateInflater otherwise. decompressChunk buffers input until
 * the gzip header or the two-byte deflate prefix is complete, strips it once, then feeds every
 * chunk to the inflater and leaves that chunk's output in outputBuffer. gzipCompress works the
 * other way, gzip-compressing bytes and a stream into an in-memory stream.
 */
package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ContentDecoder {
	
	/**
	 * Read only by setContentEncoding, so a change takes effect on the next encoding set.
	 */
	private boolean zlibMode = true;
	private DeflateInflater rawInflater = null;
	private Decompressor zlibInflater = null;
	private ByteBuilder gzipBuffer = null;
	private ByteBuilder outputBuffer = null;
	private byte[] scratchBuffer = null;
	private String contentEncoding = null;
	private InputStream decodedStream = null;
	/**
	 * Only stored and returned here; no decoding path reads it.
	 */
	private boolean bypass = false;
	private ByteBuilder deflateBuffer = null;

	/**
	 * zlibMode, bypass and the scratch and output buffers are kept, so one decoder can be reused
	 * for the next body without new 64 KB allocations.
	 */
	public void reset() {
		rawInflater = null;
		zlibInflater = null;
		gzipBuffer = null;
		if (outputBuffer != null) {
			outputBuffer.reset();
		}
		contentEncoding = null;
		decodedStream = null;
		deflateBuffer = null;
	}
	
	public boolean isZlibMode() {
		return zlibMode;
	}

	public void setZlibMode(boolean newDecompressZlibData) {
		zlibMode = newDecompressZlibData;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String newContentEncoding) {
		// Any other value leaves the state unchanged. A null argument throws NullPointerException
		// on the equals call.
		if (newContentEncoding.equals("gzip") || newContentEncoding.equals("deflate")) {
			// At most one of the two header buffers is non-null, and that buffer tells
			// decompressChunk which header to look for.
			gzipBuffer = (newContentEncoding.equals("gzip")) ? new ByteBuilder() : null;
			deflateBuffer = (newContentEncoding.equals("deflate")) ? new ByteBuilder() : null;
			if (scratchBuffer == null) {
				scratchBuffer = new byte[65536];
			}
			if (outputBuffer == null) {
				outputBuffer = new ByteBuilder(65536);
			} else {
				outputBuffer.reset();
			}
			if (zlibMode) {
				zlibInflater = new Decompressor();
			} else {
				rawInflater = new DeflateInflater();
			}
			contentEncoding = newContentEncoding;
		}
	}

	/**
	 * Returns false while the header is still incomplete; the bytes stay buffered and later calls
	 * add to them. Returns true once data has gone to the inflater, even when no output came out.
	 */
	public boolean decompressChunk(byte b[], int offset, int n) {
		int extraLen = 0;
		byte gzipExtraLen = 0;
		byte gzipFlag = 0;
		int zlibFlag = 0;
		if (gzipBuffer != null){
			// collect data until the whole gzip header is available, then strip it
			gzipBuffer.appendRange2(b, offset, n);
			byte[] header = gzipBuffer.toArray();
			// The first three bytes must be the gzip magic 31, 139 and method 8 (deflate).
			if (3 > header.length) {
				return false;
			}
			if (header[0] != (byte)31 || header[1] != (byte)139 || header[2] != (byte)8) {
				throw new ProtocolException(102, "The GZIP header is invalid.");
			}
			if (10 > header.length) {
				return false;
			}
			// Bits 224 of the flag byte are reserved, and a set reserved bit is rejected.
			if ((header[3] & 224) != 0) {
				throw new ProtocolException(102, "The GZIP header is invalid.");
			}
			int idx = 10;
			// FEXTRA: two-byte little-endian length followed by the extra field
			if ((header[3] & 4) != 0) {
				idx = 12;
				if (12 > header.length) {
					return false;
				}
				if (header[10] == (byte)255) {
					throw new ProtocolException(102, "The GZIP header is invalid.");
				}
				gzipExtraLen = (byte)(header[10] & 255);
				if (header[11] == (byte)255) {
					throw new ProtocolException(102, "The GZIP header is invalid.");
				}
				// The extra length is little-endian: bytes 5 and 1 give 5 + 256 = 261 bytes to
				// skip after the 12 fixed bytes.
				extraLen = (gzipExtraLen & 255) + ((header[11] & 255) << 8);
				if (12 + extraLen > header.length) {
					return false;
				}
				for (int i = 0;i < extraLen;++i) {
					idx++;
				}
			}
			// FNAME: zero-terminated file name
			if ((header[3] & 8) != 0) {
				while (idx < header.length && header[idx++] != (byte)0);
				if (idx >= header.length) {
					return false;
				}
			}
			// FCOMMENT: zero-terminated comment
			if ((header[3] & 16) != 0) {
				while (idx < header.length && header[idx++] != (byte)0);
				if (idx >= header.length) {
					return false;
				}
			}
			// FHCRC: two-byte header checksum
			if ((header[3] & 2) != 0) {
				if (idx + 2 > header.length) {
					return false;
				}
				idx++;
				idx++;
			}
			// Whatever follows the header in the buffer becomes this call's compressed input.
			// Clearing both buffers makes later calls go straight to the inflater.
			b = StringUtil.copyRange(header, idx, header.length - idx);
			offset = 0;
			n = b.length;
			gzipBuffer = null;
			deflateBuffer = null;
		} else {
			if (deflateBuffer != null) {
				deflateBuffer.appendRange2(b, offset, n);
				if (deflateBuffer.length() < 2) {
					return false;
				}
				// drop a leading zlib header if one is present
				gzipFlag = (byte)(deflateBuffer.byteAt(0) & 255);
				zlibFlag = deflateBuffer.byteAt(1) & 255;
				// A leading 120 with second byte 1, 94, 156 or 218 is a zlib header, and those two
				// bytes are dropped. Other data is passed on whole as raw deflate.
				if (gzipFlag == 120 && (zlibFlag == 1 || zlibFlag == 94 || zlibFlag == 156 || zlibFlag == 218)) {
					b = deflateBuffer.tail(2);
				} else {
					b = deflateBuffer.toArray();
				}
				offset = 0;
				n = b.length;
				deflateBuffer = null;
			}
		}
		// Each call replaces the previous chunk's output, so callers must read the decoded data
		// before the next call.
		outputBuffer.clear();
		if (zlibMode) {
			zlibInflater.setInput(b, offset, n);
			// Inflates into the scratch buffer in passes of up to 65536 bytes while the inflater
			// reports input remaining.
			do {
				int i = zlibInflater.inflate(scratchBuffer, 0, scratchBuffer.length);
				outputBuffer.appendRange2(scratchBuffer, 0, i);
			} while (zlibInflater.getRemaining() > 0);
		} else {
			rawInflater.setInput(b, offset, n);
			int i;
			do {
				i = rawInflater.inflate(scratchBuffer, 0, scratchBuffer.length);
				outputBuffer.appendRange2(scratchBuffer, 0, i);
			} while (rawInflater.getAvailableOutput() > 0);
		}
		return true;
	}

	public byte[] getDecodedData() {
		return outputBuffer.buffer();
	}

	public int getDecodedSize() {
		return outputBuffer.length();
	}
	
	public byte[] getDecodedBuffer(){
		return outputBuffer.toArray();
	}

	public boolean isBypass() {
		return bypass;
	}

	public void setBypass(boolean newBypass) {
		bypass = newBypass;
	}

	public InputStream getInputStream() {
		return decodedStream;
	}

	/**
	 * Despite the field name, decodedStream here holds gzip-compressed data read from the input
	 * array first and then the stream. finish and close flush the trailer before the bytes are
	 * copied out.
	 */
	public InputStream gzipCompress(byte[] newInputData, InputStream newInputStream) throws IOException {
		decodedStream = null;
		ByteArrayOutputStream os2 = new ByteArrayOutputStream();
		java.util.zip.GZIPOutputStream gzs = new java.util.zip.GZIPOutputStream((java.io.OutputStream)os2);
		if (newInputData != null && newInputData.length > 0) {
			gzs.write(newInputData, 0, newInputData.length);
		}
		if (newInputStream != null) {
			byte[] buf = new byte[4096];
			int l = 0;
			// Reads until read returns 0 or -1, in 4096-byte blocks.
			while ((l = newInputStream.read(buf, 0, 4096)) > 0) {
				gzs.write(buf, 0, l);
			}
		}
		gzs.finish();
		gzs.close();
		decodedStream = new ByteArrayInputStream(os2.toByteArray());
		return decodedStream;
	}
}
