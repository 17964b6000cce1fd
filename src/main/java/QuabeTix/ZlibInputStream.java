/*
 * Inflates a zlib stream. It checks the two-byte header before the first read, feeds every
 * decompressed byte into an Adler-32 checksum, and at end of data compares the four-byte trailer
 * with that checksum. Raw mode skips both the header and the trailer checks.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends TransformInputStream {

  private boolean headerRead = false;
  private Adler32Checksum adler = new Adler32Checksum();
  /**
   * Length of the Adler-32 trailer that onEndOfData reads.
   */
  private static int CHECKSUM_SIZE = 4;
  private boolean rawMode = false;

  public ZlibInputStream(InputStream input, boolean readHeader)
      throws IOException {
    super(input, new DeflateInflater(), 4096);

    if (readHeader)
      readZlibHeader();

  }

  public ZlibInputStream(InputStream input) throws IOException {
    this(input, true);
  }

  /**
   * Raw deflate data: no zlib header and no Adler-32 trailer.
   */
  public void setRawMode(boolean value) {
    this.rawMode = value;
    // Marks the header as read so read never tries to parse one; turning raw mode off later does
    // not reset this flag.
    if (value)
      this.headerRead = true;
  }

  public void readZlibHeader() throws IOException {
    int cinfo = this.underlying.read();
    if (cinfo == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }

    int flg = this.underlying.read();
    if (flg == -1) {
      throw new IOException("The ZLIB header is invalid.");
    }

    // Example: bytes 0x78 0x9C give check 0x789C = 30876, which is 31 times 996, so it passes; CM
    // is 8 and CINFO is 7.
    int check = (cinfo << 8) + flg;
    int CM = (cinfo) & 15;
    if (CM != 8) {
      throw new IOException(
          "Unsupported compression algorithm, or stream is not in zlib format.");
    }

    int CINFO = (cinfo >> 4);
    if (CINFO > 7) {
      throw new IOException("Unsupported LZ77 window size.");
    }

    int FDICT = (flg >> 5) & 1;
    if (FDICT == 1) {
      throw new IOException("Dictionaries are not supported.");
    }

    if (check % 31 != 0) {
      throw new IOException("FCHECK value is incorrect.");
    }
    this.totalRead += 2;
    this.headerRead = true;
  }

  /**
   * Reads un-compressed data from the input stream. Returns the number of bytes
   * written to b.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (!this.headerRead) {
      readZlibHeader();
    }
    int count = super.read(b, off, len);
    if (count > 0)
      this.adler.write(b, off, count);
    return count;
  }

  @Override
  protected void onEndOfData() throws IOException {
    if (this.rawMode)
      return;
    byte[] footer = this.readFooter(CHECKSUM_SIZE);
    byte[] output = this.adler.toBytes();

    // Any differing byte throws, so the trailer must match the checksum of everything returned by
    // read.
    for (int i = 0; i < footer.length; i++) {
      if (footer[i] != output[i]) {
        throw new ProtocolException(127,
            "The Adler-32 checksum is incorrect.");
      }
    }
  }
}
