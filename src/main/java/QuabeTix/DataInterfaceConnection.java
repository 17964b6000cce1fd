/*
 * Drives one data channel for an FtpSession on its own worker thread. The channel either accepts
 * an incoming socket or connects out, then sends a byte array or an input stream, or writes
 * received bytes to an output stream, optionally through a ModeZ codec. One int state field
 * decides what happens, and it is shared by the worker, the connection callbacks and the public
 * setters: sendBytes and startReceiving pick a direction, fireConnectedEvent promotes it once the
 * socket is up, and close or a disconnect sets DONE, which ends the worker. Progress, errors and
 * completion go to the session until close() detaches it.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class DataInterfaceConnection extends TcpListener {
  // data connection protocol states
  private static final int PROTOCOL_IDLE = 0;
  private static final int PROTOCOL_CONNECTING = 1;
  private static final int PROTOCOL_OPEN = 2;
  /**
   * In practice SENDING means connected with no direction chosen yet: fireConnectedEvent sets it
   * unless a send or receive was already requested.
   */
  private static final int PROTOCOL_SENDING = 3;
  private static final int PROTOCOL_SENT = 4;
  private static final int PROTOCOL_SENDING_FILE = 5;
  private static final int PROTOCOL_RECEIVING = 6;
  private static final int PROTOCOL_RECEIVING_FILE = 7;
  private static final int PROTOCOL_DONE = 8;

  private FtpSession listener = null;
  private byte[] outgoingData = null;
  private InputStream inputStream = null;
  private OutputStream outputStream3 = null;
  /**
   * Chosen in connect(): true activates the listener, so the peer's socket arrives through
   * handleConnection; false connects out with openConnection.
   */
  private boolean secureMode = true;
  private boolean modeZEnabled = false;
  /**
   * Uses a 0–9 scale, which setModeZ and setModeZLevel map onto the codec's 0–6 range.
   */
  private int modeZLevel = 7;
  private CompressionHelper modeZCodec = null;

  private Thread worker = null;
  private int state = 0;
  /**
   * Starts from resumeOffset. On receive it counts inflated bytes, and on send it counts bytes
   * read from the stream before deflation.
   */
  private long bytesTransferred = 0L;
  private long resumeOffset = 0L;
  /**
   * Holds the last transfer error, where 0 means none; it is read when a transfer is finished and
   * reported through onStatus.
   */
  private int errorCode = 0;
  private String errorMessage = "";

  /**
   * Puts the connection in raw mode (no line splitting, no end-of-line marker, 64 KiB read
   * chunks), so file data is passed on byte for byte.
   */
  public DataInterfaceConnection(FtpSession l, Object owner) {
    super(owner);
    this.listener = l;
    setSingleLineMode(false);
    setEol(EMPTY_BYTES);
    setInBufferSize(65536);
  }

  public void setModeZ(boolean modeZ) {
    this.modeZEnabled = modeZ;
    if (modeZ) {
      modeZCodec = new CompressionHelper();
      // Truncation maps 0–9 onto 0–6: the default 7 gives (7/9.0)*6 = 4.67, so codec level 4, and
      // 9 gives 6.
      modeZCodec.setLevel((int) ((modeZLevel / 9.0) * 6));
      // Raw mode is applied again so compressed bytes are not split into lines.
      setSingleLineMode(false);
      setEol(EMPTY_BYTES);
    } else {
      // Disabling closes and drops the codec, so later transfers move plain bytes.
      CompressionHelper codec = modeZCodec;
      if (codec != null) {
        codec.close();
        modeZCodec = null;
      }
    }
  }

  public int getModeZLevel() { // returning the ModeZLevel data field
    return modeZLevel;
  }

  public void setModeZLevel(int modeZLevel) {
    this.modeZLevel = modeZLevel;
    // The codec is read into a local so that fireDisconnectedEvent nulling the field cannot break
    // the check-then-call.
    CompressionHelper codec = modeZCodec;
    if (codec != null) codec.setLevel((int) ((modeZLevel / 9.0) * 6));
  }

  public long getRestartOffset() { // internal: returning the resumePosition
    return resumeOffset;
  }

  public void setRestartOffset(long resumePosition) {
    this.resumeOffset = resumePosition;
  }

  public void connect(boolean secure) {
    this.secureMode = secure;
    state = PROTOCOL_CONNECTING;
    try {
      // The worker is created first but only started after the connection call, so if setActive or
      // openConnection throws, no thread is left running.
      worker = new Thread() {
        @Override
        public void run() {
          runWorkerLoop();
        }
      };
      worker.setDaemon(useDaemonThreads);
      if (secureMode) {
        // Reads stay disabled until beginReceiving, so no data events arrive before a receive is
        // requested.
        setReadEnabled(false);
        setActive(true);
      } else {
        setReadEnabled(false);
        openConnection(true, false);
      }
      worker.start();
    } catch (ProtocolException ex) {
      worker = null;
      throw ex;
    }
  }

  /**
   * If the channel is already connected (SENDING), the worker switches straight to SENDING_FILE.
   * Otherwise SENT records the request, and fireConnectedEvent promotes it later. When both are
   * set, the worker prefers outgoingData over inputStream.
   */
  @Override
  public void sendBytes(byte[] sendData) {
    this.outgoingData = sendData;
    state = state != PROTOCOL_SENDING ? PROTOCOL_SENT : PROTOCOL_SENDING_FILE;
  }

  /**
   * Uses the same scheme as sendBytes: a connected channel goes to RECEIVING_FILE and reads are
   * enabled now; otherwise RECEIVING waits for fireConnectedEvent.
   */
  public void startReceiving() {
    state = state != PROTOCOL_SENDING ? PROTOCOL_RECEIVING : PROTOCOL_RECEIVING_FILE;
    if (state == PROTOCOL_RECEIVING_FILE) beginReceiving();
  }

  /**
   * Acts only while a session is attached, so repeated calls do nothing. Nulling the listener
   * first means every forwarding callback drops later events, and DONE makes the worker leave its
   * loop. Failures while closing the streams are ignored.
   */
  public void close() {
    if (listener != null) {
      logDebug("Destroying the DI immediately. Closing input and output stream.");
      if (isListening()) {
        setActive(false);
        logDebug("Destroying the DI immediately. Stop listening for DI.");
      }
      listener = null;
      state = PROTOCOL_DONE;
      doConnect(false);
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        } finally {
          inputStream = null;
        }
      }
      if (outputStream3 != null) {
        try {
          outputStream3.close();
        } catch (Exception e) {
        } finally {
          outputStream3 = null;
        }
      }
    }
  }

  public boolean isIdle() {
    return state == PROTOCOL_IDLE;
  }

  /**
   * Both states mean a connected channel with no transfer direction yet.
   */
  public boolean isOpenOrSending() {
    return state == PROTOCOL_SENDING || state == PROTOCOL_OPEN;
  }

  public boolean isSending() {
    return state == PROTOCOL_SENDING_FILE;
  }

  public void setInputStream(InputStream addr) {
    this.inputStream = addr;
  }

  public void setOutputStream3(OutputStream path) {
    this.outputStream3 = path;
  }

  @Override
  public void onSslHandshake(ProtocolException error) {
    super.onSslHandshake(error);
    // After a successful handshake, threads waiting on syncObject are woken, and this thread then
    // waits on the same monitor with a timeout argument of 1.
    if (error == null) {
      synchronized (syncObject) {
        NetworkUtils.notifyAllWaiters(syncObject);
        NetworkUtils.waitFor(syncObject, 1);
      }
    }
  }

  @Override
  public void setError(Exception ec) {
    // Null errors are ignored; other errors reach the session only while one is attached.
    if (ec != null) {
      FtpSession listener = this.listener;
      if (listener != null) {
        listener.setError(ec);
      }
    }
  }

  /**
   * A socket is accepted only while no connection exists, so a second incoming peer is refused.
   */
  @Override
  protected boolean canAcceptConnection() {
    return !isConnected();
  }

  @Override
  protected boolean handleConnection(Socket socket) {
    logDebug("Begin registerSocket");

    String remoteIp = NetworkUtils.getRemoteAddress(socket);
    // If the peer's address equals the session's resolved address, the session's host string
    // differs from it, and TLS is started on the session, the host string becomes the remote host.
    // In every other case the bare address is used.
    if (remoteIp.equals(listener.getRemoteHostIp())
        && !remoteIp.equals(listener.getRemoteHost())
        && listener.isTlsStarted()) {
      setRemoteHost(listener.getRemoteHost());
    } else {
      setRemoteHost(remoteIp);
    }

    setRemotePort(NetworkUtils.getRemotePort(socket));

    // Listening stops before the socket is attached, so no further peers are accepted for this
    // channel.
    stopListening(false);
    setSocket(socket);
    openConnection(true, false);
    logDebug("End registerSocket");
    return true;
  }

  @Override
  protected void onSocketAttached(Object iaddr) {
    // Marks the socket as usable; fireConnectedEvent chooses the direction afterwards.
    state = PROTOCOL_OPEN;
  }

  @Override
  public void fireConnectedEvent(int statusCode, String statusDescription) {
    // On success, RECEIVING becomes RECEIVING_FILE (reads enabled at once), SENT becomes
    // SENDING_FILE, and anything else becomes SENDING until a direction is requested. The notify
    // then wakes the worker to act on the new state.
    if (statusCode == 0) {
      state = state == PROTOCOL_RECEIVING ? PROTOCOL_RECEIVING_FILE
          : (state != PROTOCOL_SENT ? PROTOCOL_SENDING : PROTOCOL_SENDING_FILE);
      logVerb("DI connected.");
      if (state == PROTOCOL_RECEIVING_FILE) beginReceiving();
      synchronized (syncObject) {
        NetworkUtils.notifyAllWaiters(syncObject);
      }
    } else {
      // A failed connect sets DONE, so the worker exits without transferring.
      logVerb("DI failed to connect. " + statusDescription);
      state = PROTOCOL_DONE;
    }
  }

  @Override
  public void fireDisconnectedEvent(int statusCode, String statusDescription) {
    // release the ModeZ codec
    CompressionHelper codec = modeZCodec;
    if (codec != null) {
      codec.close();
      modeZCodec = null;
    }
    // Only a receive is finished here, because the send path reports its own completion. If
    // fireDataInEvent already failed, it closed the stream and detached the session, so this
    // report is dropped.
    if (state == PROTOCOL_RECEIVING_FILE) {
      try {
        if (outputStream3 != null) outputStream3.close();
      } catch (IOException e) {
        onError(305, "Filed to close receiving file stream.");
      }
      outputStream3 = null;
      onStatus(0, errorCode, errorMessage);
    }
    // DONE is set before close() and the notify, so the woken worker leaves its loop.
    state = PROTOCOL_DONE;
    logVerb("DI disconnected.");

    // destroy the DI immediately
    close();
    synchronized (syncObject) {
      NetworkUtils.notifyAllWaiters(syncObject);
    }
  }

  @Override
  public void fireDataInEvent(byte[] data, boolean flush) {
    // Data outside RECEIVING_FILE is ignored. With ModeZ each chunk is inflated first, so the
    // written bytes and the progress count are uncompressed.
    if (state == PROTOCOL_RECEIVING_FILE) {
      CompressionHelper codec = modeZCodec;
      if (codec != null) {
        data = codec.inflate(data, 0, data.length);
      }
      bytesTransferred += data.length;
      try {
        outputStream3.write(data, 0, data.length);
        onDataReceived(0, bytesTransferred, data);
      } catch (IOException e) {
        String errorString = "Can't write to LocalFile: " + ProtocolException.describe(e);
        errorCode = 206;
        errorMessage = "Error on receiving data: " + errorString;
        onError(errorCode, errorMessage);
      } finally {
        // Any recorded error ends the receive: the stream is closed, completion is reported with
        // the error, and close() detaches the session.
        if (errorCode != 0) {
          try {
            outputStream3.close();
          } catch (IOException e) {
            onError(305, "Filed to close receiving file stream.");
          }
          outputStream3 = null;
          onStatus(0, errorCode, errorMessage);

          close();
        }
      }
    }
  }

  @Override
  public void onError(int errorCode, String shortMessage) {
    // Each forwarding callback reads listener once into a local, so close() nulling the field
    // between the check and the call cannot throw.
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.onDataError(this, errorCode, shortMessage);
    }
  }

  @Override
  public void onTransfer(int direction) {
    super.onTransfer(direction);
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.onDataStatus(this, direction);
    }
  }

  @Override
  public void fireSSLStatus(String message) {
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.onDataNotice(this, message);
    }
  }

  @Override
  public void onLog(int logLevel, String message, String logType) {
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.onDataLog(this, logLevel, message, logType);
    }
  }

  /**
   * For onStateChanged, onDataReceived and onStatus, callers in this class pass 0 as the first
   * argument on the receive path and 1 on the send path.
   */
  public void onStateChanged(int stateIndex) {
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.setPortStatus(stateIndex);
    }
  }

  public void onDataReceived(int copiedSending, long outlength, byte[] data) {
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.reportData(copiedSending, outlength, data);
    }
  }

  public void onStatus(int destLen, int sizeread, String fileStatus) {
    FtpSession listener = this.listener;
    if (listener != null) {
      listener.finishTransfer(destLen, sizeread, fileStatus);
    }
  }

  private void logVerb(String message) {
    onLog(2, message, "Verb"); //$NON-NLS-1$
  }

  private void logDebug(String message) {
    onLog(3, message, "Debug"); //$NON-NLS-1$
  }

  /**
   * Called by startReceiving or fireConnectedEvent, whichever finds the channel connected with a
   * receive requested. Enabling reads is what lets data reach fireDataInEvent.
   */
  private void beginReceiving() {
    // receive from the DI
    logVerb("DI starting to receive data."); //$NON-NLS-1$
    if (modeZCodec != null) {
      logDebug("DI ModeZ enabled for receiving file. ModeZLevel = " + getModeZLevel()); //$NON-NLS-1$
    }
    onStateChanged(0); // start receiving file
    setReadEnabled(true);
  }

  /**
   * Runs on the worker thread and holds syncObject for its whole life, waiting in waitRemaining
   * until a callback changes state and notifies the monitor. Each send branch ends in close(),
   * which sets DONE, so a run performs at most one send.
   */
  private void runWorkerLoop() {
    synchronized (syncObject) {
      logDebug("DI starting connection...");

      // set initial ResumePosition
      if (resumeOffset > 0) {
        // Starting the counter at the resume offset makes progress report the absolute file
        // position: resuming at 1000 and sending one 4096-byte chunk reports 5096.
        bytesTransferred = resumeOffset;
      }

      for (; ; ) {
        if (state == PROTOCOL_SENDING_FILE) {
          // With ModeZ, an in-memory payload is deflated as one block before it is segmented.
          if (outgoingData != null) {
            try {
              logVerb("DI starting to send data. data is " + outgoingData.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
              logDebug("DI send data:\r\n" + StringUtil.bytesToString(outgoingData)); //$NON-NLS-1$
              if (modeZCodec != null) {
                logDebug("DI ModeZ enabled for sending data. ModeZLevel = " + getModeZLevel()); //$NON-NLS-1$
                byte[] out = modeZCodec.deflateRange(outgoingData, 0, outgoingData.length);
                sendSegmentedRange(out, 0, out.length, 3);
              } else {
                sendSegmentedRange(outgoingData, 0, outgoingData.length, 3);
              }
              logDebug("DI finished sending data.");
            } catch (Exception e) {
              errorCode = 204;
              errorMessage = "Error on sending data: " + ProtocolException.describe(e);
              onError(errorCode, errorMessage);
            } finally {
              outgoingData = null;
              close();
            }
          } else if (inputStream != null) {
            // The error fields are cleared so that only failures of this send are reported.
            errorCode = 0;
            errorMessage = "";
            try {
              // An out buffer size of 0 falls back to 64 KiB chunks.
              byte[] buffer = new byte[getOutBufferSize() == 0 ? 65536 : getOutBufferSize()];
              int count = 0;

              onStateChanged(1); // start sending file
              logVerb("DI starting to send file."); //$NON-NLS-1$
              if (modeZCodec != null) {
                logDebug("DI ModeZ enabled for sending file. ModeZLevel = " + getModeZLevel()); //$NON-NLS-1$
              }
              while (inputStream != null) {
                count = inputStream.read(buffer, 0, buffer.length);
                // Zero or end of stream (-1) ends the loop; a lost connection fails the send with 1117.
                if (count > 0) {
                  if (modeZCodec != null) {
                    // The deflated chunk goes into its own array, so the read buffer is reused.
                    byte[] out = modeZCodec.deflateRange(buffer, 0, count);
                    sendSegmentedRange(out, 0, out.length, 3);
                  } else {
                    sendSegmentedRange(buffer, 0, count, 3);
                  }
                  // Progress counts bytes read from the stream, not the deflated bytes actually
                  // sent.
                  bytesTransferred += count;
                  onDataReceived(1, bytesTransferred, EMPTY_BYTES); // sending
                } else break;
              }
            } catch (ProtocolException pe) {
              // The exception's code and message are used unless an error was already recorded.
              if (errorCode == 0) {
                errorCode = pe.getErrorCode();
                errorMessage = pe.getMessage();
              }
            } catch (IOException e) {
              // A stream I/O failure maps to 303, and any other failure to 204.
              errorCode = 303;
              errorMessage = "Could not read LocalFile: " + ProtocolException.describe(e);
            } catch (Exception e) {
              errorCode = 204;
              errorMessage = "Could not read LocalFile: " + ProtocolException.describe(e);
            } finally {
              // The order matters: the error is reported, the stream is closed, and completion
              // goes out through onStatus while the session is still attached. Only then does
              // close() detach the session.
              if (errorCode != 0) {
                onError(errorCode, errorMessage);
              }

              logVerb("DI finished sending file." //$NON-NLS-1$
                  + (errorCode == 0 ? "" : ("Error: " + errorMessage))); //$NON-NLS-1$ //$NON-NLS-2$

              try {
                if (inputStream != null) {
                  inputStream.close();
                }
              } catch (IOException e) {
                onError(305, "Failed to close sending file stream.");
              }
              inputStream = null;
              onStatus(1, errorCode, errorMessage);

              close();
            }
          } else {
            // A direction is chosen but there is nothing to send yet, so the worker waits for
            // sendBytes or a stream.
            waitRemaining();
          }
        } else if (state == PROTOCOL_RECEIVING_FILE) {
          // wait for DI to close
          while (state == PROTOCOL_RECEIVING_FILE) waitRemaining();
        } else if (state == PROTOCOL_DONE) {
          // Receiving happens on the callback thread in fireDataInEvent. The worker only waits
          // until fireDisconnectedEvent or close sets DONE, which ends the loop here.
          break;
        } else {
          waitRemaining();
        }
      }
      logVerb("DI exit.");
      // Reset so the next connect() starts idle and without a leftover resume offset.
      worker = null;
      state = PROTOCOL_IDLE;
      resumeOffset = 0L;
    }
  }

}
