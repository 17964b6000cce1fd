/*
 * Turns the incoming byte stream into application data and Telnet events. fireDataInEvent runs a
 * state machine over IAC sequences, buffering data in buffer3 and reporting DO, DONT, WILL, WONT,
 * subnegotiation payloads and other commands to the listener. The state and buffer persist between
 * calls, so a sequence split across reads continues correctly; resetWaiter clears both for a new
 * connection. The send helpers frame outgoing commands, and pass-through mode delivers incoming
 * bytes unparsed.
 */
package QuabeTix;

/**
 * Telnet client with option negotiation.
 */
public class TelnetSession extends NetworkClient
{
  // Buffers.
  private ByteBuilder buffer3 = new ByteBuilder();

  // General
  private int state = SD_BEGIN;

  // Config.
  private boolean passThrough = false;

  // Event sourcing.
  private TelnetListener listener = null;

  /**
   * Events reach a listener only when the first argument is a TelnetListener; otherwise each
   * notification is dropped.
   */
  public TelnetSession(Object hostOrListener, Object param)
  {
    super(hostOrListener, param);

    if (hostOrListener instanceof TelnetListener)
      listener = (TelnetListener)hostOrListener;

    initSession();
  }

  @Override
  public void reset() { initSession(); }

  private void initSession()
  {
    state = SD_BEGIN;
    passThrough = false;
    buffer3 = new ByteBuilder();

    // Port 23 is the default; an error from setRemotePort is ignored.
    try { setRemotePort(23); } catch (ProtocolException e) {}
    mode = 23; //telnet
  }

  public void connect(String host) throws ProtocolException
  {
    setRemoteHost(host);
    doConnect(true);
  }

  @Override
  void resetWaiter()
  {
    super.resetWaiter();

    resetSession();
  }

  /** A new connection starts outside any command, with nothing buffered. */
  private void resetSession()
  {
    state = SD_BEGIN;
    buffer3.reset();
  }

  @Override
  void updateSslAuthMode()
  {
      sslAuthMode = getSslMode();
      // A mode of 0 is replaced by 1.
      if (sslAuthMode == 0)
          sslAuthMode = 1; // default when no mode is set
  }

  /**
   * Bytes are sent unescaped, so a 0xFF data byte would reach the peer as IAC unless the caller
   * doubles it.
   */
  public void sendBytes(byte[] buffer, int index, int count) throws ProtocolException
  {
    sendDataRange(buffer, index, count);
  }

  /**
   * Parser states: outside commands, after IAC, after each option verb, inside a subnegotiation,
   * and after IAC inside a subnegotiation.
   */
  public static final int SD_BEGIN = 1;
  public static final int SD_IAC = 2;
  public static final int SD_DO = 5;
  public static final int SD_DONT = 6;
  public static final int SD_WILL = 7;
  public static final int SD_WONT = 8;
  public static final int SD_SB = 3;
  public static final int SD_SBE = 4;

  /**
   * Telnet command bytes: IAC, DO, DONT, WILL, WONT, SB and SE.
   */
  private static final byte TIAC = (byte)0xff;
  private static final byte TIDO = (byte)0xfd;
  private static final byte TIDONT = (byte)0xfe;
  private static final byte TIWILL = (byte)0xfb;
  private static final byte TIWONT = (byte)0xfc;
  private static final byte TISB = (byte)0xfa;
  private static final byte TISBE = (byte)0xf0;

  public void sendOptionCommand(byte command, byte code) throws ProtocolException
  {
    sendData(new byte[]{TIAC, command, code});
  }


  public void setPassThrough(boolean v)
  {
    passThrough = v;
  }

  public boolean isPassThrough()
  {
    return passThrough;
  }

  public void send(byte[] data) throws ProtocolException
  {
    sendBytes(data, 0, data.length);
  }

  public void sendTelnetCommand(int code) throws ProtocolException
  {
    sendData(new byte[]{TIAC, (byte)code});
  }

  public void sendDo(int code) throws ProtocolException
  {
    sendOptionCommand(TIDO, (byte)code);
  }

  public void sendDont(int code) throws ProtocolException
  {
    sendOptionCommand(TIDONT, (byte)code);
  }

  public void sendWill(int code) throws ProtocolException
  {
    sendOptionCommand(TIWILL, (byte)code);
  }

  public void sendWont(int code) throws ProtocolException
  {
    sendOptionCommand(TIWONT, (byte)code);
  }

  public void sendSubOption(byte[] data) throws ProtocolException
  {
    sendSubOptionRange(data, 0, data.length);
  }

  /**
   * Framed as IAC SB payload IAC SE; the payload goes out as given, so any 0xFF inside must
   * already be doubled.
   */
  public void sendSubOptionRange(byte[] data, int offset, int length) throws ProtocolException
  {
    sendData(new byte[]{TIAC, TISB});
    sendDataRange(data, offset, length);
    sendData(new byte[]{TIAC, TISBE});
  }

  private void flushDataIn()
  {
    // Data is delivered only when something is buffered, so empty data events are never fired.
    if (buffer3.length() > 0)
    {
      notifyDataIn(buffer3.toArray());
      buffer3.reset();
    }
  }

  @Override
  public void fireDataInEvent(byte[] data, boolean b1)
  {
    for (int i = 0; i < data.length; i++)
    {
      // Once pass-through is on, the rest of the chunk from index i is buffered and delivered
      // without parsing, and the parser state is left as it was.
      if (passThrough)
      {
        buffer3.appendRange2(data, i, data.length);
        flushDataIn();
        return;
      }

      byte ch = data[i];
      switch (state)
      {
        case SD_BEGIN:
          if (ch == TIAC)
            state = SD_IAC;
          else
            buffer3.appendByte(ch);
          break;
        case SD_IAC:
          // IAC IAC is an escaped data byte: FF FF 41 delivers FF 41.
          if (ch == TIAC)
          {
            buffer3.appendByte(TIAC);
            state = SD_BEGIN;
            break;
          }

          // Pending data is flushed before the command is handled, so the listener sees data and
          // commands in stream order and buffer3 is free for subnegotiation bytes.
          flushDataIn();

          if (ch == TIDO)
            state = SD_DO;
          else if (ch == TIDONT)
            state = SD_DONT;
          else if (ch == TIWILL)
            state = SD_WILL;
          else if (ch == TIWONT)
            state = SD_WONT;
          else if (ch == TISB)
            state = SD_SB;
          else
          {
            // Any other command byte is reported as 0 to 255 and ends the sequence.
            fireCommand(ch & 0xff);
            state = SD_BEGIN;
          }
          break;
        case SD_DONT:
          notifyDont(ch & 0xff);
          state = SD_BEGIN;
          break;
        case SD_WILL:
          notifyWill(ch & 0xff);
          state = SD_BEGIN;
          break;
        case SD_WONT:
          notifyWont(ch & 0xff);
          state = SD_BEGIN;
          break;
        case SD_SB:
          // Subnegotiation bytes collect in buffer3 until IAC arrives.
          if (ch == TIAC)
            state = SD_SBE;
          else
            buffer3.appendByte(ch);
          break;
        case SD_SBE:
          // A doubled IAC inside a subnegotiation is a literal 0xFF in the payload.
          if (ch == TIAC)
          {
            buffer3.appendByte(TIAC);
            state = SD_SB;
            break;
          }
          if (ch != TISBE)
          {
            // Anything other than SE after IAC reports an error and abandons the rest of the
            // chunk, leaving the state at SD_SBE.
            setError(new ProtocolException(4001, "Invalid server response."));
            return;
          }
          else
          {
            // An empty subnegotiation is not reported.
            if (buffer3.length() > 0)
            {
              notifySubOption(buffer3.toArray());
              buffer3.reset();
            }
            state = SD_BEGIN;
          }
          break;
        case SD_DO:
          notifyDo(ch & 0xff);
          state = SD_BEGIN;
          break;
      }
    }

    // Data is flushed at the end of each chunk except mid-subnegotiation: a chunk ending IAC SB 18
    // 01 keeps 18 01 buffered until IAC SE arrives.
    if (state != SD_SB && state != SD_SBE)
      flushDataIn();
  }

  public void fireCommand(int cmd)
  {
    if (listener != null)
      listener.fireCommand(cmd);
  }

  @Override
  public void fireConnectedEvent(int code, String msg)
  {
    if (listener != null)
      listener.fireConnected(code, msg);
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent,
    int statusCode, String description, String param4)
  {
    // param4 is not passed on to the listener.
    if (listener != null)
      listener.fireConnectionStatus(connectionEvent, statusCode, description);
  }

  @Override
  public void fireDisconnectedEvent(int status, String description)
  {
    if (listener != null)
      listener.fireDisconnected(status, description);
  }

  /**
   * Like the other notify and fire methods, this does nothing when no listener was given.
   */
  public void notifyDataIn(byte[] data)
  {
    if (listener != null)
      listener.fireDataIn(data);
  }

  public void notifyDo(int code)
  {
    if (listener != null)
      listener.fireDoDo(code);
  }

  public void notifyDont(int code)
  {
    if (listener != null)
      listener.fireDont(code);
  }

  @Override
  public void onError(int code, String description)
  {
    if (listener != null)
      listener.fireError(code, description);
  }

  @Override
  public void fireReadyToSendEvent()
  {
    // The base class handles the event before the listener is told.
    super.fireReadyToSendEvent();

    if (listener != null)
      listener.fireReadyToSend();
  }

  public void notifySubOption(byte[] opt)
  {
    if (listener != null)
      listener.fireSubOption(opt);
  }

  public void notifyWill(int code)
  {
    if (listener != null)
      listener.fireWill(code);
  }

  public void notifyWont(int code)
  {
    if (listener != null)
      listener.fireWont(code);
  }
}
