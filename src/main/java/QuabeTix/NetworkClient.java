/*
 * Runs a line-based command and reply exchange over a secure socket, and moves file or stream data
 * in both directions. Commands go out as text through writeChunk, which writes either to a given
 * local stream or to the connection. awaitResponse then pauses until fireDataInEvent has split a
 * reply line out of the shared buffer into response. Upload data comes from inputStream or
 * filePath through readSourceTo, either line by line or in binary chunks. Download data goes
 * through writeRangeWithSuffix to outputStream2 or to a random-access file opened by openFileAt.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class NetworkClient extends SecureSocketClient {

  protected static final byte[] SPACE = StringUtil.toBytes(" ");
  protected static final byte[] DASH = StringUtil.toBytes("-");

  protected int lineLength;

  /**
   * Holds received bytes not yet split into lines; fireDataInEvent appends to it, and tryReadLine
   * trims it.
   */
  protected ByteBuilder buffer = new ByteBuilder();

  /**
   * Latest reply line, where null means none has arrived yet; the wait loop in awaitResponse polls
   * for this.
   */
  protected String response = null;
  protected InputStream inputStream = null;
  protected String filePath = "";
  protected String fileName = "";
  /**
   * Chooses what openFileAt does when opening fails: 0 throws, 1 records the error through
   * setErrorFrom, and any other value ignores the failure.
   */
  protected int errorMode = 0;

  protected OutputStream outputStream2 = null;

  private RandomAccessFile file = null;
  /**
   * Running total of the bytes reported through onData, passed to onChunk as the cumulative
   * position.
   */
  long offset = 0;

  protected ProgressTracker[] streams = {new ProgressTracker(), new ProgressTracker()};
  /**
   * Compared with the remote port when the SSL mode is resolved.
   */
  int mode = 0;

  NetworkClient(Object config, Socket externalSocket, Object standin) {
    super(config, externalSocket, standin);
    // Both constructors end here, so every instance starts with a timeout of 60 and synchronized
    // events.
    setTimeout(60);
    setSynchronizeEvents(true);

  }

  NetworkClient(Object config, Object standin) {
    this(config, null, standin);
  }

  @Override
  void updateSslAuthMode() {
    // An explicit SSL mode is kept; only 0 is resolved, to 2 when the remote port equals the mode
    // field and to 1 otherwise. For example, a mode field of 21 with remote port 21 gives 2, and
    // remote port 22 gives 1.
    sslAuthMode = getSslMode();
    if (sslAuthMode == 0) {
      if (getRemotePort() == mode) {
        sslAuthMode = 2;
      } else {
        sslAuthMode = 1;
      }
    }
  }

// The following methods are accessed properties
  public int getAuthMechanism() {
    return lineLength;
  }

  public void setAuthMechanism(int newValue) {
    lineLength = newValue;
  }

  public String getResponse() {
    // A missing reply reads as an empty string, so callers never get null.
    if (response == null) {
      return "";
    }
    return response;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String newValue) {
    // A nonempty name makes the file the download target, so any output stream set earlier is
    // dropped. An empty name leaves the stream in place.
    fileName = StringUtil.normalize(newValue);
    if (fileName.length() != 0) {
      outputStream2 = null;
    }
  }

  public void setOutputStream2(OutputStream newValue) {
    outputStream2 = newValue;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String newValue) {
    // A nonempty path makes the file the upload source and drops any input stream set earlier. An
    // empty path keeps the stream.
    filePath = StringUtil.normalize(newValue);
    if (filePath.length() != 0) {
      inputStream = null;
    }
  }

  public void setInputStream(InputStream newValue) {
    inputStream = newValue;
  }

  @Override
  void resetWaiter() {
    super.resetWaiter();
    sslState = 1;
  }

  void sendAndAwaitResponse(byte[] request) throws ProtocolException {
    sendSegmented(request, 1);
    awaitResponse();
  }

  /**
   * The parameter goes into the tail slot, so it is appended with no space between it and the
   * action.
   */
  void sendCommand(String action, String parameter) throws ProtocolException {
    sendCommandLine(action, null, parameter);
  }

  /**
   * A null action sends nothing and only waits for the next reply. Otherwise the middle parameter
   * is joined by one space only when it is nonempty, and the tail is appended unchanged. For
   * example, "LIST", "a" and "\r\n" give "LIST a\r\n".
   */
  void sendCommandLine(String action, String parameter, String tail) throws ProtocolException {
    if (action != null) {
      String line = action;
      if (parameter != null && parameter.length() > 0) {
        line += " " + parameter;
      }
      line += tail;
      writeLine(line);
    }
    awaitResponse();
  }

  void writeText(String line, int timeout) throws ProtocolException {
    sendSegmented(charsetConverter.encodeBytes(line), timeout);
  }

  void writeLine(String line) throws ProtocolException {
    writeTextTo(line, null);
  }

  void writeTextTo(String line, OutputStream output) throws ProtocolException {
    writeBytesTo(charsetConverter.encodeBytes(line), 1, output);
  }

  void writeBytes(byte[] data) throws ProtocolException {
    sendSegmented(data, 1);
  }

  @Override
  void sendSegmented(byte[] data, int timeout) throws ProtocolException {
    // Sends whole buffers through writeChunk with no local stream, so they go over the connection.
    writeChunk(data, 0, data.length, timeout, null);
  }

  void writeBytesTo(byte[] data, int timeout, OutputStream output) throws ProtocolException {
    writeChunk(data, 0, data.length, timeout, output);
  }

  void writeChunk(byte[] buffer, int offset, int length, int timeout, OutputStream output) throws ProtocolException {
    // With a local stream the bytes bypass the connection, progress through onData is reported
    // only when timeout is not 1, and an IOException becomes ProtocolException 304. Without a
    // local stream the range is sent over the connection.
    if (output != null) {
      try {
        output.write(buffer, offset, length);
        if (timeout != 1) {
          onData(length, buffer);
        }
      } catch (IOException ex) {
        throw new ProtocolException(304, ex.getMessage());
      }
    } else {
      sendSegmentedRange(buffer, offset, length, timeout);
    }
  }

  void finishSend() throws ProtocolException {
    // Under the event lock, an already connected client returns at once. Otherwise reading is
    // turned off, buffered input is discarded and the connection is opened.
    synchronized (syncObject) {
      if (isConnected()) {
        return;
      }

      setReadEnabled(false);
      buffer.reset();
      openConnection(true, true);
    }
  }

  void drainResponses() throws ProtocolException {
    // Reading stays enabled and events are pumped until the connection drops, so this call blocks
    // until the connection closes.
    synchronized (syncObject) {
      setReadEnabled(true);

      do {
        pause();
      } while (isConnected());
    }
  }

  // Cuts the value after its first line break that is followed by a blank line, so it ends with a single CRLF.
  protected static String normalizeHeaderBlock(String value) {
    if (value == null || value.length() == 0) {
      return "";
    }

    // A trailing CR gets only LF plus CRLF, so it joins the same terminator. Both "A\r" and "A"
    // become "A\r\n", and "A\r\nB\r\n\r\nC" is cut to "A\r\nB\r\n".
    if (value.endsWith("\r")) {
      value += "\n\r\n";
    } else {
      value += "\r\n\r\n";
    }

    return value.substring(0, value.indexOf("\r\n\r\n") + 2);
  }

  /**
   * Decodes the challenge with the codec set to format 1 and no line breaks, then keys HMAC-MD5
   * with the password bytes over the decoded bytes. It encodes the username, a space and the
   * lowercase hex digest, and returns the codec's decode buffer read after encoding.
   */
  byte[] cramMd5Response(byte[] challenge, String username, String password) throws ProtocolException {
    MultiFormatCodec codec = new MultiFormatCodec(null, syncObject);
    codec.setFormat(1);
    codec.setBase64LineBreak(false);
    codec.setDecodeBuffer(challenge);
    codec.decode();

    try {
      BinaryValue hmac = CryptoFactory.createKeyAgreement("hmacmd5");
      hmac.setData(StringUtil.getBytes(password));
      byte[] digest = hmac.digest(codec.getEncodeBuffer());
      String hex = "";
      for (int i = 0; i < digest.length; i++) {
        String h = StringUtil.toHexString(digest[i] & 0xFF).toLowerCase();
        // Each byte becomes two lowercase hex digits, and a single digit is padded with 0: 0x0A
        // gives "0a" and 0xF3 gives "f3".
        hex += h.length() == 1 ? "0" + h : h;
      }
      codec.setEncodeBuffer(StringUtil.getBytes(username + " " + hex));
      codec.encode();
    } catch (ProtocolException ex) {
      throw new ProtocolException(ex.getMessage());
    }

    return codec.getDecodeBuffer();
  }

  protected boolean hasTarget() {
    // A download target exists when an output stream is set or a file name is nonempty.
    return ((outputStream2 != null) || (fileName.length() != 0));
  }

  protected long getSourceLength() {
    long len = 0;

    // A set input stream wins over the path, and its length is only what available() reports; any
    // exception there leaves 0. A path to a missing file throws 303, and no source at all gives 0.
    InputStream input = inputStream;
    if (input != null) {
      try {
        len = input.available();
      } catch (Exception ex) {
      }
    } else if ((filePath != null) && (filePath.length() > 0)) {
      File f = new File(filePath);

      if (!f.exists()) {
        throw new ProtocolException(303, "Specified file does not exist.");
      }

      len = f.length();
    }

    return len;
  }

  protected void openFileAt(long offset) throws ProtocolException {
    try {
      // On failure, errorMode decides whether to throw, to record the error or to go on; in every
      // case file keeps its earlier value.
      file = networkFactory.openRandomAccess(fileName, offset);
    } catch (IOException ex) {
      ProtocolException exception = new ProtocolException(304, "Cannot open/write file \"" + fileName + "\".");

      if (errorMode == 0) {
        throw exception;
      } else if (errorMode == 1) {
        setErrorFrom(exception);
      }
    }
  }

  protected void writeDataWithSuffix(byte[] buffer, byte[] suffix) throws ProtocolException {
    writeRangeWithSuffix(buffer, 0, buffer.length, suffix);
  }

  protected void writeRangeWithSuffix(byte[] buffer, int offset, int length, byte[] suffix) throws ProtocolException {
    // The output stream takes precedence over the file, and with neither set the data is not
    // written anywhere. The suffix is written only when nonempty, and a write failure closes the
    // targets before throwing 304.
    if (outputStream2 != null) {
      try {
        outputStream2.write(buffer, offset, length);
        if (suffix.length > 0) {
          outputStream2.write(suffix);
        }
      } catch (IOException ex) {
        closeStreams();
        throw new ProtocolException(304, "Cannot write to local stream.");
      }
    } else if (file != null) { // outputStream2 == null && file != null

      try {
        file.write(buffer, offset, length);
        if (suffix.length > 0) {
          file.write(suffix);
        }
      } catch (IOException ex) {
        closeStreams();
        throw new ProtocolException(304, "Cannot write file \"" + fileName + "\".");
      }
    }
  }

  protected void closeStreams() {
    // The output stream is closed and cleared only when close-after-transfer is set, while an open
    // random-access file is always closed and cleared. Errors from closing are ignored.
    if (outputStream2 != null && isCloseStreamAfterTransfer()) {
      try {
        outputStream2.close();
      } catch (IOException ex) {
      } finally {
        outputStream2 = null;
      }
    }

    if (file != null) {
      try {
        file.close();
      } catch (IOException ex) {
      } finally {
        file = null;
      }
    }
  }

  protected void readSource(String eol, int timeout, int transform, boolean lineMode) throws ProtocolException {
    readSourceTo(eol, timeout, transform, lineMode, null);
  }

  protected void readSourceTo(String eol, int timeout, int transform, boolean lineMode, OutputStream container) throws ProtocolException {
    // A set input stream is read directly; otherwise readFileSource opens a stream of its own.
    if (inputStream == null) {
      readFileSource(eol, timeout, transform, lineMode, container);
    } else {
      readStream(inputStream, timeout, transform, lineMode, container);
    }
  }

  protected void readFileSource(String eol, int timeout, int transform, boolean lineMode, OutputStream container) throws ProtocolException {
    InputStream input = null;
    try {
      try {
        input = new BufferedInputStream(new FileInputStream(eol));
        // Only transform 1 adds the DotStuffingInputStream layer. The finally block closes
        // whatever stream was opened, whether reading succeeds or throws.
        if (transform == 1) {
          input = new DotStuffingInputStream(input);
        }
        readStream(input, timeout, transform, lineMode, container);
      } catch (IOException ex) {
        throw new ProtocolException(303, "Cannot open file \"" + fileName + "\".");
      }
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Line mode re-sends the data as text lines, and binary mode copies chunks to container or the
   * connection. A stream opened here is always closed afterwards, while a caller-supplied
   * inputStream is closed only when close-after-transfer is set.
   */
  protected void readStream(InputStream stream, int timeout, int toLineMode, boolean fromLineMode, OutputStream container) throws ProtocolException {
    try {
      if (fromLineMode) {
        readLines(new BufferedReader(new InputStreamReader(stream)), timeout);
      } else {
        readBinary(stream, timeout, container);
      }
    } finally {
      if (inputStream == null || isCloseStreamAfterTransfer()) { // local stream
        try {
          stream.close();
        } catch (Exception ex) {
        }
      }
    }
  }


  /**
   * Reads until readLine returns null, which drops each line's own terminator. A read failure
   * becomes ProtocolException 305.
   */
  private void readLines(BufferedReader file, int timeout) throws ProtocolException {
    try {
      for (; ; ) {
        String line = file.readLine();
        if (line == null) { // file exhausted?
          break;
        }

        writeText(line, timeout);
        // Each line is sent with CRLF instead of its own line ending, and events are
        // processed after every line.
        sendSegmented(CRLF_BYTES, timeout);

        synchronized (syncObject) {
          pause();
        }
      }
    } catch (IOException ex) {
      throw new ProtocolException(305, "Could not read from file.");
    }
  }

  private void readBinary(InputStream file, int timeout, OutputStream container) throws ProtocolException {
    // Chunks are 65536 bytes unless a nonzero out-buffer size is configured. The array is reused
    // for every read and only bytesRead bytes are passed on, so a short read sends a short chunk.
    int bufferSize = 65536;
    if (getOutBufferSize() != 0) {
      bufferSize = getOutBufferSize();
    }

    byte[] file2 = new byte[bufferSize];

    for (; ; ) {
      int bytesRead = 0;

      try {
        bytesRead = file.read(file2, 0, bufferSize);
      } catch (IOException ex) {
        throw new ProtocolException(305, ex.getMessage());
      }

      if (bytesRead == -1) { // file exhausted
        break;
      }

      writeChunk(file2, 0, bytesRead, timeout, container);
    }
  }

  boolean tryReadLine() {
    return extractLine(true);
  }

  boolean extractLine(boolean appendToBuffer) {
    // An empty end-of-line marker means no line is ever found. When appendToBuffer is true and the
    // marker is found, the bytes before it become response, and they are removed together with the
    // marker. For example, buffer "250 OK\r\nX" with CRLF gives "250 OK" and leaves "X".
    byte[] r = getEol();
    int bytesConsumed = 0;
    int index = -1;
    if (r.length > 0) {
      index = buffer.indexOf(r);
      bytesConsumed = r.length;
    }

    if (index != -1 && appendToBuffer) {
      response = decodeString(buffer.buffer(), 0, index);
      buffer.remove(0, bytesConsumed + index);
    }

    return (index != -1);
  }

  void awaitResponse() throws ProtocolException {
    // A stored error is thrown first and response is cleared, so an old reply is never returned. A
    // full line already in the buffer is used at once. Otherwise the loop pauses until
    // fireDataInEvent sets response, throwing the stored error or 32000 if the connection closes
    // first.
    throwPendingError();

    response = null;

    if (buffer.length() > 0 && tryReadLine()) {
      // Data is already present in buffer
      return;
    }

    setReadEnabled(true);
    setFixedBlockSize(0);

    while (response == null) {
      if (!isConnected()) {
        throw error == null ? new ProtocolException(32000, "Connection closed.") : error;
      }
      pause();
    }
  }

  protected String decodeString(byte[] data, int offset, int length) {
    return StringUtil.bytesToString(data, offset, length);
  }


// The following methods are for event firing
  @Override
  public void fireDataInEvent(byte[] buffer, boolean text) {
    // A text chunk arriving while the buffer is empty is taken whole as the reply. Otherwise the
    // bytes are appended, with the end-of-line marker added for text. Reading is switched off only
    // after a full line has been extracted; without one the method returns and reading goes on.
    if (this.buffer.length() == 0 && text) {
      this.response = decodeString(buffer, 0, buffer.length);
    } else {
      this.buffer.append(buffer);

      if (text) {
        this.buffer.append(StringUtil.copyBytes(getEol()));
      }

      if (!tryReadLine()) {
        return;
      }
    }

    setReadEnabled(false);
  }

  @Override
  public void onData(int chunkSize, byte[] data) {
    // Nothing is counted after an error. Chunks of 100 and then 50 bytes report 100 and then 150
    // to onChunk on channel 0.
    if (error == null) {
      offset += chunkSize;
      onChunk(0, offset, data);
    }
  }

  /**
   * These event hooks do nothing here; overriding them supplies the handling.
   */
  public void onChunk(int channel, long offset, byte[] data) {}

  @Override
  public void onError(int errorCode, String description) {}

  public void onStatus(int statusCode, String description) {}

  public void onProgress(int bytesTransferred) {}

  public void onLength(int length) {}
}
