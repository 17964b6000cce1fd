package QuabeTix;

import java.io.IOException;

/**
 * Raw deflate encoder behind SecureOutputStream: written bytes go through a DeflateCompressor and
 * the compressed output goes to the sink.
 */
class OutputEncoder
{
	private StreamHandler sink;
	private DeflateCompressor compressor = new DeflateCompressor();
	private byte[] output = new byte[4096];

	public OutputEncoder(StreamHandler sink)
	{
		this.sink = sink;
	}

	public void setLevel(int level)
	{
		compressor.setLevel(level);
	}

	public void writeByte(int b)
	{
		try
		{
			write(new byte[] {(byte)b}, 0, 1);
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	public void write(byte[] data, int offset, int length) throws IOException
	{
		compressor.setInput(data, offset, length);
		int n;
		while ((n = compressor.process(output, 0, output.length)) > 0 || !compressor.isFinished())
			sink.write(output, 0, n);
	}

	/**
	 * Ends the current block and byte-aligns the output (sync flush), so that all data written so
	 * far can be decoded; the stream goes on afterwards.
	 */
	public void flush() throws IOException
	{
		compressor.beginTrailer();
		int n;
		while ((n = compressor.process(output, 0, output.length)) > 0)
			sink.write(output, 0, n);
		n = compressor.flushAndRead(output, 0, output.length);
		while (n > 0)
		{
			sink.write(output, 0, n);
			n = compressor.readInto(output, 0, output.length);
		}
	}

	/**
	 * Writes the final block.
	 */
	public void finish() throws IOException
	{
		compressor.beginBody();
		int n;
		while ((n = compressor.process(output, 0, output.length)) > 0 || !compressor.isStreamEnd())
			sink.write(output, 0, n);
	}
}
