package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>TransformInputStream is a class used for arbitrarily transforming data that
 * is sent through it.</p>
 * <p>
 *    An optional checksum can be used to verify the transformed data.</p>
 */
public class TransformInputStream extends InputStream
{
	/**
	 * Total bytes read to be used in the calculation of the footer.
	 */
	protected long totalRead = 0;
	
	/**
	 * The checksum for validating the data.
	 */
	protected ByteSink checksum = null;
	
	/**
	 * The expected checksum of the transformed data.
   * A value of 0 means no checksum will be validated.
	 */
	int expectedChecksum = 0;
	
	/**
	 * When reading bytes we'll use this array by reference.  This should always be 1 byte.
	 */
	private byte [] singleByte = new byte[1];
	
    /**
     * True if the underlying stream should be closed when this stream is closed.
     */
	protected boolean closeUnderlying = false;
	
	/**
	 * Indicates whether to use blocking or non-blocking read behavior.
	 */
	private boolean nonBlocking = false;
	
	/**
	 * Indicates whether filling the buffer may return 0 when there is no data to read.
	 */
	private boolean allowEmptyRead = false;
	
	/**
	 * Source input stream.
	 */
	protected InputStream underlying;
	
	/**
	 * Our transformer used to abstract away the transform.
	 */
	protected DeflateInflater transformer;
	
	/**
	 * Data loaded from the socket separately from that delivered from the 
	 * transformer.
	 */
	protected int bytesInBuffer;
	
	/**
	 * Data loaded from the socket separate from that delivered from the 
	 * transformer.
	 */
	protected byte buffer[];
	
	/**
	 * True if this stream has been closed.
	 */
	protected boolean closed;
	
	/**
	 * Creates a new stream with the default transformer.
	 * 
	 * @param underlying The input stream to wrap.
	 */
	public TransformInputStream(InputStream underlying)
	{
		this.underlying = underlying;
		transformer = new DeflateInflater();
		bytesInBuffer = 0;
		buffer = new byte[4096];
		closed = false;
	}

	/**
	 * Creates a new input stream for the passed in transformer and buffer size.
	 * 
	 * @param underlying The stream we're wrapping.
	 * @param transformer The transform for manipulation the stream.
   * @param bufferSize The size for the buffer.
	 */
	public TransformInputStream(InputStream underlying, DeflateInflater transformer, int bufferSize)
	{
		this.underlying = underlying;
		this.transformer = transformer;
		bytesInBuffer = 0;
		buffer = new byte[bufferSize];
		expectedChecksum = 0;
		closed = false;
	}
	
	/**
	 * Sets whether the underlying stream should be closed when this stream is closed.
   *
	 * @param value True if we should close the underlying stream.
	 */
	public void setCloseUnderlying(boolean value)
	{
		closeUnderlying = value;
	}
	
	/**
	 * Returns the number of bytes that can be read (or skipped over) without
	 * blocking.
   *
	 * @return 1 if we can read, 0 if we can't.
	 */
	@Override
	public int available() throws IOException
	{
		if (closed)
			throw new IOException("Input stream was already closed.");
		
		if (transformer.isFinished())
			return 0;
		
		return 1;
	}
	
	/**
	 * Closes the InputStream. If a checksum was expected, it is validated first.
   *
	 * If the transformer has finished, the subclass is given the chance to read
	 * its footer, which may throw an exception if it is invalid.
	 */
	@Override
	public void close() throws IOException
	{
		// do nothing if already closed.
		if (closed)
			return;
		
		// The checksum is checked only when expectedChecksum is not 0, so a data stream whose real
		// checksum happens to be 0 is never validated.
		if (expectedChecksum != 0 && checksum != null)
		{
			int trueChecksum = (int) checksum.getPosition();
			
			// Validate the checksum.
			if (expectedChecksum != trueChecksum)
				throw new ProtocolException(127, "The CRC checksum is incorrect.");
		}
		
		// When the transform has finished, subclasses read their footer here before the underlying
		// stream is closed.
		if (transformer.isFinished())
		{
			// Dummy read to let the subclass read the footer it requires.
			onEndOfData();
		}
		
		if (closeUnderlying)
			underlying.close();
		
		closed = true;
	}
	
	/**
	 * Fills the buffer with data from the underlying stream if none is left.
	 * 
   * @return The number of bytes read.
	 * @throws IOException 
	 */
	protected int fillBuffer() throws IOException
	{
		// totalRead also counts a -1 returned at end of stream.
		bytesInBuffer = underlying.read(buffer, 0, buffer.length);
		totalRead += bytesInBuffer;
		
		// Regular streams will only return -1 to indicate the end of the stream.
		// Sockets are known to return 0 occasionally if there is no data to read,
		// and -1 to indicate the socket is closed.
		if (allowEmptyRead && bytesInBuffer <= 0)
			return 0;
		else if (bytesInBuffer < 0)
			transformer.throwEndedEarly();
		else if (bytesInBuffer > -1)
			transformer.setInput(buffer, 0, bytesInBuffer);
		
		return bytesInBuffer;
	}
	
	/**
	 * Called after all data has been read and decompressed. Bytes read from the underlying buffer
	 * will be placed in bytesInBuffer if appropriate.
	 */
	protected void onEndOfData() throws IOException
	{}
	
	/**
	 * Reads in a single byte from the underlying stream and returns it.
	 * 
	 * @return The byte read from the underlying stream, or -1 if the end has
	 * 				 been reached.
	 */
	@Override
	public int read() throws IOException
	{
      if (read(singleByte, 0, 1) > 0)
        return singleByte[0] & 0x000000FF;	
      return -1;
	}
	
	/**
	 * <p>Reads transformed bytes from the underlying stream and places them in
	 * the specified array. </p>
	 * 
	 * <p>We have to play by the same socket read rules, even if the underlying socket
	 * is still open. This means that we can read as little as we want, stop midway
	 * through a stream, and end even if the underlying socket is still open.</p>
   *
	 * @param data The buffer to place the bytes in.
	 * @param offset The offset in the buffer to start writing at.
	 * @param length The maximum number of bytes to read. */
	@Override
	public int read(byte[] data, int offset, int length) throws IOException
	{
		if (closed)
			throw new IOException("Input stream was already closed.");
		
		// A negative length is not rejected here.
		if (offset < 0 || offset + length > data.length)
			throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
		
		int size = -1;
		while (true)
		{
			size = transformer.inflate(data, offset, length);

			// The checksum is fed inside the loop, including calls where size is 0.
			if (checksum != null)
				checksum.write(data, offset, size);
			
			if (size > 0)
				break;
			
			if (transformer.isFinished())
				break;
			
			// If the transform produced nothing, is not finished and does not need input, the
			// state is treated as an internal error.
			if (transformer.needsInput())
			{
				try
				{
					// Fill buffer after the decompressor consumes everything.
					if (fillBuffer() == 0 && nonBlocking)
						return 0;
				}
				catch(ProtocolException ex)
				{
					// Throw only if we there is absolutely no data to report.
					// Otherwise break with any data we were able to decompress.
					if (size <= 0)
						throw ex;
					break;
				}
			}
			else
				throw new ProtocolException(199, "Internal error.");
		}
		
		// Returns -1 only once the transform has finished and produced nothing more.
		if (size <= 0 && transformer.isFinished())
			return -1;
		
		return size;
	}
	
	/**
	 * Skips over 'n' bytes of data from the underlying stream. Actually, it
	 * just reads all the data and doesn't place it anywhere.
	 * 
	 * @param count The number of characters to skip.
	 */
	@Override
	public long skip(long count) throws IOException
	{
		byte [] dummy = new byte[1000];
		int read;
		long total = 0;
		
		while (true)
		{
			// Skips in chunks of at most 1000 bytes. A count of 0 or less still attempts one read,
			// so some bytes may be consumed.
			if (count > dummy.length)
				read = dummy.length;
			else
				read = (int)count;
			
			read = read(dummy, 0, read);
			
			if (read <= 0)
				break;
			
			total += read;
			count -= read;
			
			if (count == 0)
				break;
		}
		
		return total;
	}
	
	/**
	 * Indicates whether to use blocking or non-blocking read behavior.
	 * @param value True to use non blocking socket, false otherwise.
	 */
	public void setNonBlocking(boolean value)
	{
		nonBlocking = value;
	}
	
	/**
	 * Returns the number of bytes requested from the internal buffer and places them in an array.
	 * @param bytesToRead The number of bytes to remove from the decompressed buffer.
	 */
	protected byte[] readFooter(int bytesToRead) throws ProtocolException
	{
		byte [] footer = new byte[bytesToRead];
		// Any footer bytes still held by the transform are taken first, and the rest are read
		// directly from the underlying stream.
		byte [] someFooter = transformer.takeOutput(bytesToRead);
		
		// takeOutput is assumed to return at most bytesToRead bytes; a longer array would overflow
		// footer.
		System.arraycopy(someFooter, 0, footer, 0, someFooter.length);
		
		// Read any remaining bytes into the footer.
		if (someFooter.length < bytesToRead)
		{
			try
			{
				for (int i = someFooter.length; i < bytesToRead; ++i)
				{
					int current = underlying.read();
					++totalRead;
					
					// Do not allow the footer to be malformed.
					if (current == -1)
						throw new ProtocolException(127, "The footer is truncated or absent.");
					else
						footer[i] = (byte)current;
				}
			}
			catch(IOException e)
			{
				throw new ProtocolException(127, "The footer is truncated or absent.");
			}
		}
		
		return footer;
	}
}
