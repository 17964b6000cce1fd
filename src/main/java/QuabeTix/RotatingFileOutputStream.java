/*
 * Writes bytes to a file and, when maxFileSize is positive, moves to a new file each time the
 * current one reaches that size. A run of '?' in the name is replaced by openFile with a
 * zero-padded, increasing index. bytesWritten and fileIndex carry that state between writes. With
 * maxFileSize of 0 or less, all bytes go to the one file.
 */
package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RotatingFileOutputStream extends java.io.OutputStream {

  OutputStream out = null;
  private boolean overwrite = false;
  private String fileName = "";
  private long maxFileSize = 0;
  private long bytesWritten = 0;
  private int fileIndex = 0;

  public RotatingFileOutputStream(String p_fileName, long p_maxFileSize, boolean p_overwrite) throws ProtocolException {
    super();
    maxFileSize = p_maxFileSize;
    fileName = p_fileName;
    overwrite = p_overwrite;
    openFile(p_fileName);
  }

  private void openFile(String path) throws ProtocolException {
    try {
      // The previous file is closed before the next is opened. A close failure is reported with
      // error 304 naming the new path.
      if (out != null) {
        out.close();
      }
    } catch (IOException ie) {
      throw new ProtocolException(304, "Error closing file \"" + path + "\".");
    }
    bytesWritten = 0;
    // a run of '?' in the name is replaced by the zero-padded file index
    if (maxFileSize > 0 && path.indexOf("?") > 0) {
      int i = path.indexOf("?");
      int count = 0;
      for (int j = i; j < path.length() && path.charAt(j) == '?'; j++, count++);
      java.lang.String index = "" + fileIndex;
      // Example: "log??.txt" with fileIndex 3 becomes "log03.txt". Index 123 gives "log123.txt",
      // because the index is padded but never cut. The index is raised after use, so the first
      // file gets 0.
      while (count > index.length()) {
        index = "0" + index;
      }
      path = path.substring(0, i) + index + path.substring(i + count);
      fileIndex++;
    }
    boolean exists = new File(path).exists();
    // The overwrite rule is checked for every file opened, including each rotated one.
    if (!overwrite && exists)
      throw new ProtocolException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
    try {
      // Append mode is used only when a stream was already open and the path equals the configured
      // name, that is, when a name without '?' is reopened.
      out = new BufferedOutputStream(new FileOutputStream(path, out != null && path.equals(fileName)));
    } catch (IOException ie) {
      throw new ProtocolException(3, "Cannot create file \"" + path + "\".");
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      // Throwing null raises a NullPointerException.
      throw null;
    } else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len)
        < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    while (len > 0) {
      // Each chunk is capped at the room left in the current file. Example: with a maximum of 100,
      // 90 written and len 25, 10 bytes go out, the file rotates, then 15 follow.
      int writeLength = (maxFileSize > 0 ? (int) java.lang.Math.min(len, maxFileSize - bytesWritten) : len);
      out.write(b, off, writeLength);
      off += writeLength;
      len -= writeLength;
      bytesWritten += writeLength;
      // Rotation happens as soon as a file fills, so the next file is created even if no more
      // bytes arrive.
      if (maxFileSize > 0 && bytesWritten >= maxFileSize) {
        openFile(fileName);
      }
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  @Override
  public void write(int b) throws ProtocolException {
    // The single-byte write rotates before writing, while the array write rotates after. Both keep
    // each file at most maxFileSize bytes.
    if (maxFileSize > 0 && bytesWritten >= maxFileSize) {
      openFile(fileName);
    }
    try {
      out.write(b);
    } catch (IOException ie) {
      throw new ProtocolException(3, "Cannot create file \"" + fileName + "\".");
    }
    bytesWritten++;
  }

  public int getFileIndex() {
    return fileIndex;
  }


}
