/*
 * Adds zlib framing to the compressed stream: a two-byte header before the data and an Adler-32
 * checksum of every byte passed to write after it, both skipped in raw mode.
 */
package QuabeTix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Zlib compressed output.
 */
public class ZlibOutputStream extends SecureOutputStream
{
	/**
	 * Standard zlib header: deflate with a 32K window at the default level.
	 */
	private static byte[] zlibHeader = { 0x78, (byte) 0x9c };
	private Adler32Checksum adler;
	private boolean rawMode = false;

	public ZlibOutputStream(OutputStream sink)
	{
		super(sink);
		adler = new Adler32Checksum();
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		super.write(buffer, offset, length);
		adler.write(buffer, offset, length);
	}

	/**
	 * Raw deflate data: no zlib header and no Adler-32 trailer.
	 */
	public void setRawMode(boolean value)
	{
		// writeHeader and writeTrailer read this when they run, so it must be set before
		// writeHeader runs to affect the header.
		rawMode = value;
	}

	public void setLevel(int level)
	{
		encoder.setLevel(level);
	}

	@Override
	protected void writeHeader() throws IOException {
		if (rawMode)
			return;
		sink.write(zlibHeader, 0, zlibHeader.length);
	}

	@Override
	protected void writeTrailer() throws IOException
	{
		if (rawMode)
			return;
		byte[] output = adler.toBytes();
		sink.write(output, 0, output.length);
	}
}
