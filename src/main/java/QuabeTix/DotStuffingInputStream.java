package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that doubles a dot found at the start of a line.
 * A line is taken to start after every '\n' and at the beginning of the stream.
 */
class DotStuffingInputStream extends InputStream {
	
	private byte[] buffer = new byte[0];
	private int location  = 0, count = 0;
	private boolean lastLineClosed = true;
	InputStream is;
	
	DotStuffingInputStream(InputStream is) {
		this.is = is;
	}
	@Override
	public int read() throws IOException {
		byte[] bb = new byte[1];
		if (read(bb, 0, 1) != -1) {
			return bb[0] & 0xff;
		}
		return -1;
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The buffer is only replaced when len exceeds what is held, so a smaller request drains
		// left-over bytes without reading further.
		if (len > count) {
			//make sure new buffer is sufficient in size:
			byte[] original = buffer;
			buffer = new byte[len];
			//copy left-over from original buffer to new buffer:
			System.arraycopy(original, location, buffer, 0, count);
			//read into buffer after the left-over:
			int read = is.read(buffer, count, len-count);
			// At end of the wrapped stream, -1 is returned only once nothing is held; otherwise
			// the held bytes are still handed out.
			if (read == -1) {
				if (count == 0) {
					return read;
				}
			}
			else {
				count += read;
			}
			location = 0;
		}
		
		int r = 0;
		//end of the buffered input:
		int end = location + count;
		// A dot at a line start does not advance location, so that byte is seen twice: for ".x" at
		// the start the output is "..x".
		for (; r < len && location < end; r++) {
			//a dot at the start of a line is written once here and copied again on the next pass
			if (buffer[location] == '.' && lastLineClosed == true) {
				b[off + r] = '.';
				lastLineClosed = false;
				continue;
			}
			// Only '\n' opens a new line, so a dot after a lone '\r' is not doubled.
			lastLineClosed = buffer[location] == '\n';
			b[off + r] = buffer[location++];
		}
		// Bytes left unconsumed, for example when len runs out, stay held for the next call.
		count = end - location;
		return r;
	}
	@Override
	public void close() throws IOException {
		is.close();
	}

}
