/*
 * Serves a growable byte array as an InputStream: read hands out bytes from a moving position and
 * append copies new data into the array. Reads trim off consumed bytes once more than 65536 have
 * been passed.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

class ByteBufferInputStream
    extends InputStream {
  int position = 0;
  byte[] buffer = null;

  public ByteBufferInputStream(byte[] initialBuffer) {
    this.buffer = initialBuffer;
  }

  /**
   * Copies len bytes into the array starting at the current read position, first enlarging the
   * array to exactly position + len if they would not fit; position is left unchanged.
   */
  public void append(byte[] data, int start, int len) {
    if (this.position + len > this.buffer.length) {
      int cutPos = this.buffer.length;
      byte[] cutBuffer = new byte[cutPos];
      System.arraycopy(this.buffer, 0, cutBuffer, 0, this.buffer.length);

      this.buffer = new byte[this.position + len];
      System.arraycopy(cutBuffer, 0, this.buffer, 0, cutPos);
    }
    System.arraycopy(data, start, this.buffer, this.position, len);
  }

  @Override
  public int read() {
    // drop consumed bytes once the read position grows large
    if (this.position > 65536) {
      // Keeps only the unread tail and resets position to 0, so offsets into the old array no
      // longer apply.
      byte[] newBuffer = new byte[this.buffer.length - this.position];
      System.arraycopy(this.buffer, this.position, newBuffer, 0, this.buffer.length - this.position);
      this.buffer = newBuffer;
      this.position = 0;
    }
    if (this.position < this.buffer.length) {
      int p = this.position;
      this.position = (p + 1);
      return this.buffer[p] & 0xFF;
    }
    return -1;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int i = 0;
    // Stops at end of data and returns the count read so far; with a null b the bytes are consumed
    // but not stored.
    for (; i < len; i++) {
      int curByte = read();
      if (curByte == -1) {
        return i;
      }
      if (b != null) {
        b[(off + i)] = ((byte)curByte);
      }
    }
    return i;
  }
}
