/*
 * Each write first sends any bytes held in the internal buffer to both targets and empties it,
 * then passes the new range to each target present. flush and close drain that buffer through an
 * empty write before acting on the output stream.
 */
package QuabeTix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes data to an optional output stream and an optional {@link ByteSink}.
 */
public class TeeOutputStream implements StreamHandler
{
  Vector queuedItems = new Vector();
  Vector queuedMarks = new Vector();
  long byteCount = 0;
  byte[] buffer = new byte[1000];
  int bufferLength = 0;
  private OutputStream output;
  private ByteSink listener;
  private boolean closeOnClose = false;

  public TeeOutputStream(OutputStream output, ByteSink listener)
  {
    this.output = output;
    this.listener = listener;
  }

  @Override
  public void setReadEnabled(boolean value)
  {
    // Only decides whether close() closes the output stream; the ByteSink is never closed here.
    closeOnClose = value;
  }

  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException
  {
    if (bufferLength != 0)
    {
      if (output != null)
        output.write(this.buffer, 0, bufferLength);
      if (listener != null)
        listener.write(this.buffer, 0, bufferLength);
      bufferLength = 0;
    }

    if (count != 0)
    {
      if (output != null)
        output.write(buffer, offset, count);
      if (listener != null)
        listener.write(buffer, offset, count);
    }
  }


  @Override
  public void flush() throws IOException
  {
    // A zero count means the null array is never read, so the call only drains the internal
    // buffer.
    write(null, 0, 0);
    if (output != null)
      output.flush();
  }

  @Override
  public void close() throws IOException
  {
    write(null, 0, 0);
    if (output != null && closeOnClose)
      output.close();
  }
}
