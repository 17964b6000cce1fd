/*
 * Reads a source stream through a 20000-byte buffer and stops at each occurrence of a delimiter
 * byte sequence: read returns -2 instead of data when the delimiter is reached, then skips past
 * it. findBoundary keeps fboundary at the next match in the buffer and maxp at the last position
 * where a whole delimiter can still be seen. Reads refill or enlarge the buffer when they cross
 * maxp. Once the source reports end of stream, the remaining bytes are served without delimiter
 * checks. readAll, readString and skipToBoundary drain data up to the next delimiter or the end.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

class BoundaryInputStream extends InputStream
{
	/**
	 * True while the source has not yet returned -1; false switches both read methods to plainly
	 * draining what is left in the buffer.
	 */
	private boolean eof = true;
	
	private int bufferSize = 20000;
	
	private int totalFetched = 0;
	
	private int position = 0;
	
	/**
	 * Buffer index of the next delimiter match, or count + 1 when none is buffered, so that
	 * position can never equal it.
	 */
	private int fboundary = 20001;

	/**
	 * Once position reaches this, the buffer may hold only part of a delimiter and must be
	 * refilled; starting at 0 makes the first read fill the buffer.
	 */
	private int maxp = 0;
	
	private int count = 0;

	private byte[]  buffer = new byte[20000];

	private InputStream source;

	private byte[] boundary;
	
	/**
	 * Read failure stored by fillBuffer or resizeBuffer and rethrown by the next read call.
	 */
	IOException error = null;	

	private boolean boundaryFound = false;
    
	private boolean checkDelimiter = false;
	
	BoundaryInputStream (InputStream source, byte[] boundary)
	{
		this.source = source;
		
		this.boundary = boundary;
	}		

	private void findBoundary() 
	{
		// Example: count 100 and a 10-byte delimiter give maxp 91, the first start index at which
		// a match would be cut off by the end of the buffered data.
		maxp = count - boundary.length + 1;

		int p = position;

		for(;;) 
		{
			p = ByteBuilder.indexOf(buffer, boundary, p, count);

			// With delimiter checking on, a match counts only if it is followed by '-', CR, LF,
			// space or tab; a match whose following byte is not yet buffered is accepted as is.
			if (!this.checkDelimiter || p == -1 || count <= p + boundary.length)
				break;
            
			int nextChar = buffer[p + boundary.length];

            if (nextChar == '-' || nextChar == (char)0x0D || nextChar == (char)0x0A || nextChar == (char)0x20 || nextChar == (char)0x09)
            	break;
			
            // Resume the search just past the rejected match.
            p = p + boundary.length;
        }
        
		if (p == -1)
			p = count + 1;
		
		fboundary = p;
	}

	public void setCheckDelimiter(boolean value)
	{
		this.checkDelimiter = value;
	}
	
	void setBoundary(byte[] boundary)
	{
		boundaryFound = false;
		this.boundary = boundary;
		// Refill first when fewer unread bytes remain than the new delimiter is long, so the
		// search can see a whole match.
		if (position + boundary.length > count)
			fillBuffer();
		
		findBoundary();
	}

	private void fillBuffer() 
	{
		int p = 0;
		int available = count - position;

		// Moves the unread bytes to the front so the read can fill the rest of the buffer.
		System.arraycopy(buffer, position,  buffer, 0,  available);
		
		maxp -= position;
		
		position = 0;

		try 
		{
			p = source.read(buffer,  available,  bufferSize - available);

			// A -1 from the source counts as zero new bytes, so count then covers only the
			// leftover bytes.
			eof = p != -1;
			
			if (!eof)
			    p = 0;

			count = available + p;

			totalFetched += p;
		} 
		catch(IOException e) 
		{
			error = e;
		}
	}

	private void resizeBuffer(int newsize) 
	{
		int p;
        
		int available = count - position;
        
		byte[] tmp = buffer;
	
		// The new capacity replaces bufferSize, so later refills use this size too.
		buffer = new byte[bufferSize = newsize];
		
		System.arraycopy(tmp, position,  buffer, 0, available);
		
		position = 0;
        
		try 
		{
			p = source.read(buffer, available, newsize - available);
			
			eof = p != -1;
			
			if (!eof)
			    p = 0;
			
			count = available + p;
        
			totalFetched += p;            
		} 
		catch(IOException e) 
		{
			error = e;
		}
	}

	// Returns -2 when the boundary is reached.
	@Override
	public int read() throws IOException 
	{
		if (error != null)
			throw error;
               
		if (!eof) 
		{
			if (position < count)
				return buffer[position++] & 0xFF;

			return -1;
		}
     
		// Consumes the delimiter bytes and searches for the next one, so the following read
		// continues with the data after it.
		if (position == fboundary) 
		{
			position += boundary.length;

			findBoundary();
			
			boundaryFound = true;

			return -2;
		}
		
		// Refill before the scan window runs out, then retry with the updated fboundary.
		if (position == maxp) 
		{
			fillBuffer();
			
			findBoundary();
			
			return read();
		}
		
		return buffer[position++] & 0xFF;
	}
    
	// Returns -2 when the boundary is reached.
	@Override
	public int read(byte[] buffer2, int off, int len) throws IOException
	{
		if (error != null)
			throw error;

		if (!eof) 
		{
			if (len >= count - position)
				len = count - position;
			
			if (len == 0)
				return -1;
			
			System.arraycopy(buffer,  position,  buffer2,  off,  len);
			
			position += len;
			
			return len;
		}

		if (position == fboundary) 
		{
			position += boundary.length;
               
			findBoundary();
			
			boundaryFound = true;

			return -2;
		}
        
		// The delimiter falls within the requested range: only the bytes before it are returned,
		// and the next call then sees position == fboundary and returns -2.
		if (position + len >= fboundary && fboundary < count) 
		{
			len = fboundary - position;
            
			System.arraycopy(buffer,  position,  buffer2,  off,  len);
			
			position = fboundary;
			
			return len;
		}
        
		// Too few buffered bytes for the request plus a possible delimiter: reallocate to len plus
		// the delimiter length, refill, and retry.
		if (position + len + boundary.length > count) 
		{
			resizeBuffer(len + boundary.length);
			
			findBoundary();
			
			return read(buffer2, off, len);         
		}
        
		if (position + len > maxp) 
		{
			fillBuffer();
			
			findBoundary();
			
			return read(buffer2, off, len);         
		}
        
		System.arraycopy(buffer,  position,  buffer2,  off,  len);
		
		position += len;
		
		return len;
	}
	
	String readString(MimeEncoding encoding) throws ProtocolException
	{
		byte[] buffer = new byte[20000];
		
		ByteBuilder result = new ByteBuilder();

		try 
		{
			int nread = 0;
		    
			while (true)
			{
				nread = this.read(buffer);
				
				// Both -1 (end of source) and -2 (delimiter reached) end the loop.
				if (nread < 0)
					break;
				
				result.appendRange2(buffer, 0, nread);
			}
		} 
		catch (IOException e) 
		{
			throw new ProtocolException(e);
		}
        
		return encoding.decode(result.toArray());
	}

	byte[] readAll() throws ProtocolException
	{
		byte[] buffer = new byte[20000];
		
		ByteBuilder result = new ByteBuilder();

		try 
		{
			int nread = 0;
		    
			while (true)
			{
				nread = this.read(buffer);
				
				if (nread < 0)
					break;
				
				result.appendRange2(buffer, 0, nread);
			}
		} 
		catch (IOException e) 
		{
			throw new ProtocolException(e);
		}
        
		return result.toArray();
	}

	long getPosition()
	{
		// Unread buffered bytes are subtracted; for example, 30000 fetched with count 20000 and
		// position 5000 gives 15000.
		return this.totalFetched - (count - position);
	}
	
	long getTotalFetched()
	{
		return totalFetched;
	}

	boolean skipToBoundary() throws ProtocolException
	{
		byte[] buffer = new byte[20000];
		
		int nread = 0;

		try 
		{
			while (true)
			{
				nread = this.read(buffer);
				
				if (nread < 0)
					break;
			}
		} 
		catch (IOException e) 
		{
			throw new ProtocolException(305, "Could not read file.");
		}

		// True when reading stopped at a delimiter, false when the source ended first.
		return nread == -2;
	}
	
	@Override
	public void close() throws IOException 
	{
		source.close();
	}
}
