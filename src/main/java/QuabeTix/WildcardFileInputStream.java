/*
 * Reads one file, or reads a numbered series of files as one continuous stream when the path
 * contains a run of '?' characters. openFile replaces that run with the zero-padded fileIndex and
 * opens the result. read and available call openFile again whenever the current file reports no
 * bytes available, which moves the stream to the next index. The series ends at the first index
 * that cannot be opened, after which read returns -1.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class WildcardFileInputStream extends InputStream
{
	private InputStream currentStream;
	/**
	 * The original path with its '?' run intact; each openFile call builds the real file name from
	 * it.
	 */
	private String pathPattern = "";
	private boolean wildcard = false;
	/**
	 * Index for the next numbered file; after wildcard opens it equals the number of files opened.
	 */
	private int fileIndex = 0;

	public WildcardFileInputStream(String fileName) throws ProtocolException
	{
		pathPattern = fileName;
		openFile(fileName);
	}

	private void openFile(String inpPath) throws ProtocolException
	{
		String path = inpPath;
		// Captured before the increment, so the first open can be told apart from later ones.
		int openIndex = fileIndex;

		try
		{
			if(currentStream != null) currentStream.close();
		}
		catch(IOException e)
		{
			throw new ProtocolException(304, "Error closing file \""+path+"\".");
		}

		// A '?' at position 0 is not treated as a wildcard, because indexOf must return more than
		// 0.
		if(path.indexOf("?") > 0)
		{
			wildcard = true;

			int wilcardPos = path.indexOf("?");

			int wildcardLen = 0;

			for(int wilcardEndPos = wilcardPos; wilcardEndPos < path.length(); wilcardEndPos++)
			{
				if(path.charAt(wilcardEndPos) == '?') wildcardLen++;
				else break;
			}

			// The index is left-padded with zeros to the run length: "data???.bin" at index 7
			// opens "data007.bin"; an index longer than the run is not truncated.
			String str = "" + fileIndex;

			while(wildcardLen > str.length())
			{
				str = "0" + str;
			}

			// Replace the wildcard identifiers with the format-appropriate file index:

			path = path.substring(0,wilcardPos) +
				str +
				path.substring(wilcardPos + wildcardLen);

			fileIndex++;
		}

		boolean fileExists = new File(path).exists();

		// Only the first file must exist; a missing later file ends the series when opening it
		// fails.
		if(openIndex == 0 && !fileExists)
		{
			throw new ProtocolException(4, "File \"" + path + "\" does not exist.");
		}

		try
		{
			currentStream = new BufferedInputStream(new FileInputStream(path));
		}
		catch(IOException e)
		{
			// A later file that cannot be opened ends the series quietly: the stream is cleared,
			// wildcard is switched off and fileIndex goes back to the number of files actually
			// opened.
			if(openIndex > 0)
			{
				currentStream = null;
				wildcard = false;
				fileIndex--;
			}
			else
			{
				throw new ProtocolException(4, "Cannot open file \"" + path + "\" for reading.");
			}
		}
	}

	@Override
	public int read() throws IOException
	{
		// available() may itself switch to the next file when the current one is drained.
		if(wildcard && available() == 0) openFile(pathPattern);
		if(currentStream != null) return currentStream.read();
		else return -1;
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		if(b == null)
		{
			throw new NullPointerException();
		}
		else if((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		else if(len == 0)
		{
			return 0;
		}

		// Bytes are pulled one at a time through read(), so a single call can run across a file
		// boundary.
		int c = read();
		if(c == -1)
		{
			// Returns -1 only when not even the first byte is available.
			return -1;
		}
		if(b != null)
		{
			b[off] = (byte)c;
		}
		int i = 1;
		try
		{
			for(; i < len; i++)
			{
				c = read();
				if(c == -1)
				{
					break;
				}
				if(b != null)
				{
					b[off + i] = (byte)c;
				}
			}
		}
		catch(IOException ee)
		{
		}
		// An IOException after the first byte is swallowed and the count of bytes read so far is
		// returned.
		return i;
	}

	@Override
	public long skip(long n) throws IOException
	{
		// skip, mark, reset and markSupported act only on the file that is open now.
		return currentStream.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		if(wildcard && currentStream.available() == 0) openFile(pathPattern);
		if(currentStream != null) return currentStream.available();
		else return 0;
	}

	@Override
	public void close() throws IOException
	{
		// Closes only the file that is open now; openFile closed each earlier file when it moved
		// on.
		if(currentStream != null) currentStream.close();
	}

	@Override
	public void mark(int readlimit)
	{
		currentStream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException
	{
		currentStream.reset();
	}

	@Override
	public boolean markSupported()
	{
		return currentStream.markSupported();
	}

	public int getFileIndex()
	{
		return fileIndex;
	}
}
