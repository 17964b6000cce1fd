/*
 * Limits reads from a source stream to a window that starts after a skipped offset. A failed or
 * short skip is stored and thrown on the first read. A remaining count of -1 means no limit;
 * otherwise reads return -1 once the count reaches zero.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

class RangeInputStream extends InputStream {

  private InputStream source;
  private long remaining;
  private IOException pendingError = null;
  private boolean closeSource = true;

  RangeInputStream(InputStream source, long offset, long remaining, boolean closeSource) {
    super();

    this.source = source;
    try {
      if (source.skip(offset) != offset) {
        this.pendingError = new IOException();
      }
    } catch (IOException ex) {
      this.pendingError = ex;
    }

    this.remaining = remaining;
    this.closeSource = closeSource;
  }

  @Override
  public int read() throws IOException {
    if (pendingError != null) {
      throw pendingError;
    }

    if (remaining == -1) {
      return source.read();
    } else if (remaining > 0) {
      --remaining;
      return source.read();
    }

    return -1;
  }

  @Override
  public void close() throws IOException {
    // Closing reaches the source only when the constructor's flag allows it.
    if (closeSource) {
      source.close();
    }
  }
}
