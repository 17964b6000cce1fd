package QuabeTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects data in memory and hands it to the session when closed.
 */
class ResultOutputStream extends OutputStream
{

	/**
	 * The owning session
	 */
	private FtpSession session = null;
	/**
	 * Stores the data written to the stream
	 */
	private ByteArrayOutputStream buf = null;

	/**
	 * Initializes the object.
	 */
	public ResultOutputStream(FtpSession sess, boolean sendCommandResponse)
	{
		this.session = sess;
		this.buf = new ByteArrayOutputStream();

		// The command response bytes are placed in front of any data written afterwards, so they
		// reach the session first.
		if (sendCommandResponse)
		{
			// prepend the command response
			byte[] notify = session.getFileData();
			if (notify != null && notify.length > 0)
				buf.write(notify, 0, notify.length);
		}
	}

	/**
	 * Appends to the internal buffer.
	 */
	@Override
	public void write(int b) throws IOException
	{
		// Masking keeps only the low 8 bits, as OutputStream.write(int) requires.
		write(new byte[]
		{
			(byte) (b & 0xFF)
		}, 0, 1);
	}

	/**
	 * Appends to the internal buffer.
	 */
	@Override
	public void write(byte[] buf2, int off, int len) throws IOException
	{
		if (buf == null)
			throw new IOException("The stream is closed.");

		buf.write(buf2, off, len);
	}

	/**
	 * Hands the buffered data to the session and closes the stream.
	 */
	@Override
	public void close() throws IOException
	{
		if (buf != null)
		{
			// Close hands the data over at most once; after that, buf is null and further writes
			// throw IOException.
			buf.flush();
			session.setFileData(buf.toByteArray());
			buf.close();
			buf = null;
		}
	}

}
