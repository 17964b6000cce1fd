/*
 * Output stream that passes bytes through an OutputEncoder into a TeeOutputStream around the
 * target stream. A header is written before the first data. On close the stream finishes the
 * encoder, writes a trailer and closes the target. writeHeader and writeTrailer are empty hooks
 * for subclasses.
 */
package QuabeTix;

import java.io.IOException;
import java.io.OutputStream;

class SecureOutputStream  extends OutputStream 
{
	protected OutputEncoder encoder = null;
	
	protected StreamHandler sink = null;
	
	protected boolean headerWritten = false;

	boolean closed = true;

	/**
	 * Leaves sink and encoder null; write, flush and close dereference them, so they must be set
	 * before use.
	 */
	public SecureOutputStream()
	{
		this.sink = null;
		this.encoder = null;
		this.closed = false;
	}

	public SecureOutputStream(OutputStream stream)
	{
		this.sink = new TeeOutputStream(stream, null);
		this.encoder = new OutputEncoder(this.sink);
		
		headerWritten = false;
		closed = false;
	}

	void setOption(boolean shared)
	{
		if (sink != null)
			sink.setReadEnabled(shared);
	}

	void writeByte(int b)
	{
		this.encoder.writeByte(b);
	}

	@Override
	public void write(int b) throws IOException 
	{
		this.write(new byte[] {(byte)b}, 0, 1);
	}
	
	@Override
	public void write(byte[] bytes) throws IOException 
	{
		this.write(bytes, 0, bytes.length);
	}
	
	@Override
	public void write(byte[] bytes, int offset, int size) 
		throws IOException 
	{
		if (closed)
			throw new IOException("Output stream was already closed.");

		if (offset < 0 || offset + size > bytes.length)
			throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
			
		// The header goes out lazily and once, ahead of the first written bytes.
		if (!headerWritten) 
		{
			writeHeader();				  					
			
			headerWritten = true;
		}
		
		encoder.write(bytes, offset, size);
	}
	
	@Override
	public void close() throws IOException 
	{
		if (closed)
			return;
				
		// A stream closed without any writes still gets its header before the trailer.
		if (!headerWritten)
			writeHeader();				  					
		
		// The encoder is finished before the trailer so its pending output comes first.
		encoder.finish();
		
		writeTrailer();
		
		sink.flush();
		sink.close();
		
		closed = true;
	}

	@Override
	public void flush() throws IOException 
	{
		if (closed)
			throw new IOException("Output stream was already closed.");
		
		encoder.flush();

		sink.flush();
	}

	protected void writeHeader() throws IOException
	{
		
	}

	protected void writeTrailer() throws IOException
	{
		
	}
}
