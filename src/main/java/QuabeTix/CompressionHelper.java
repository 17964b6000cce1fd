/*
 * Wraps one raw zlib deflate stream and one raw inflate stream. Each is created on first use and
 * kept across calls, so successive chunks form one continuous stream. deflateRange writes a chunk,
 * flushes it and returns whatever the flush produced. setInput feeds compressed bytes into a
 * growing input buffer, which readOutput drains, directly or through inflate's loop.
 */
package QuabeTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class CompressionHelper
{
	private ByteArrayOutputStream deflateBuffer;
	private ByteBufferInputStream inflateInput;
	private ZlibOutputStream deflater;
	private ZlibInputStream inflater;
	private int level;
	
	public CompressionHelper()
	{
		deflateBuffer = null;
		inflateInput = null;
		deflater = null;
		inflater = null;
		level = 4;
	}
	
	public byte[] deflate(byte[] data) throws ProtocolException
	{
		return deflateRange(data, 0, data.length);
	}
	
	public byte[] deflateRange(byte[] data, int offset, int count) throws ProtocolException
	{
		try
		{
			if (deflateBuffer == null)
			{
				deflateBuffer = new ByteArrayOutputStream();
				deflater = new ZlibOutputStream(deflateBuffer);
				deflater.setRawMode(true);
				// The level is read only here, so setLevel after the first deflate call does not
				// change this stream.
				deflater.setLevel(level);
			}
			
			deflater.write(data, offset, count);
			deflater.flush();
			byte[] deflateData = deflateBuffer.toByteArray();
			// Resetting after each flush keeps every return value to just the bytes produced for
			// that chunk.
			deflateBuffer.reset();
			return deflateData;
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	public byte[] inflate(byte[] data, int offset, int count) throws ProtocolException
	{
		setInput(data, offset, count);
		byte[] buffer = new byte[2000];
		ByteBuilder byteBuffer = new ByteBuilder();
		int readCount = 0;
		
		// Drains the inflater in 2000-byte reads, stopping at the first read that returns zero or
		// less.
		while ((readCount = readOutput(buffer, 0, buffer.length)) > 0)
		{
			byteBuffer.appendRange2(buffer, 0, readCount);
		}
		
		return byteBuffer.toArray();
	}
	
	public void setInput(byte[] data, int offset, int count)
	{
		try
		{
			if (inflateInput == null)
			{
				inflateInput = new ByteBufferInputStream(StringUtil.copyRange(data, offset, count));
				inflater = new ZlibInputStream(inflateInput, false);
				inflater.setRawMode(true);
				inflater.setNonBlocking(true);
			}
			else
			{
				inflateInput.append(data, offset, count);
			}
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}
	
	public int readOutput(byte[] data, int offset, int count)
	{
		try
		{
			return inflater.read(data, offset, count);
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}
	
	public void close()
	{
		try
		{
			if (deflater != null)
			{
				deflater.close();
			}
			
			if (inflater != null)
			{
				// The streams are closed but the fields keep them, so later calls reuse the closed
				// objects.
				inflater.close();
			}
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}
	
	public void setLevel(int level)
	{
		this.level = level;
	}
}
