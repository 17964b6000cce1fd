/*
 * Manages one UDP socket that sends datagrams to a configured remote host and port and receives
 * datagrams on a background thread, passing each to a DataEventListener. setActive(true) binds the
 * socket, builds a reusable outgoing packet and starts ReceiveThread; setActive(false) or dispose
 * stops the thread and closes the socket. The receive thread takes syncObject only to check buffer
 * sizes and to dispatch, so a blocking receive runs without the lock. processConfigProperty maps
 * named config entries onto the same getters and setters.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP endpoint control. State 1 means inactive and state 2 means active. Most settings are locked
 * while active, and all socket work is guarded by the inherited syncObject.
 */
public class UdpControl extends ProtocolSettings
{
  /**
   * Null while inactive; bindSocket replaces it on each activation or rebind.
   */
  private DatagramSocket socket;
  
  /**
   * Outgoing packet reused for every send: its address and port come from remoteHost and
   * remotePort at bind time, and sendRange swaps in the data before each send.
   */
  private DatagramPacket packet;
  
  private ReceiveThread receiver;
  
  private int state = 1;
  private String remoteHost = "";
  private int remotePort = 0;
  private String localHost = "";
  private int localPort = 0;
  private int inBufferSize = 2048;
  private int outBufferSize = 2048;
  /**
   * Set only when the constructor's eventListener is a DataEventListener; otherwise received data
   * and errors are dropped by dispatchData and onError.
   */
  private DataEventListener listener;
  /**
   * When false, the receive thread holds each received datagram until this turns true or the
   * thread is stopped.
   */
  private boolean acceptData = true;
  private boolean useConnection = false;
  private boolean dontRoute = false;
  private int maxPacketSize = 2048;
  /**
   * Separate from the inherited log level: setLogLevel and getLogLevel read and write only this
   * field.
   */
  protected int logLevel3 = 1;
  private boolean shareLocalPort = false;
  
  /**
   * Only when true does the receive thread try to rebind after a socket-closed error.
   */
  private boolean keepSocketActive = false;
  
  /**
   * An eventListener that is not a DataEventListener, including null, leaves listener null.
   */
  public UdpControl(Object eventListener, Object eventSink) {
    super(eventSink);

    if(eventListener instanceof DataEventListener) {
      listener = (DataEventListener) eventListener;
    }

    socket = null;
  }
  
  /**
   * close runs under the lock so the receiver is stopped consistently; reset then restores every
   * setting to its default, so a later activation starts from defaults.
   */
  public void dispose()
  {
    synchronized(syncObject) {
      close();
    }
    reset();
  }
  
  /**
   * listener and logLevel3 are not touched here.
   */
  protected void reset()
  {
    state = 1;
    
    socket = null;
    packet = null;
    receiver = null;
    remoteHost = "";
    remotePort = 0;
    localHost = "";
    localPort = 0;
    inBufferSize = 2048;
    outBufferSize = 2048;
    acceptData = true;
    useConnection = false;
    dontRoute = false;
    maxPacketSize = 2048;
    shareLocalPort = false;
    keepSocketActive = false;
  }
  

  @Override
  protected String processConfigProperty(ConfigEntry property)
    throws ProtocolException
  {
    // Each branch either applies the entry's value or, for a bare name, returns the current value
    // as a string; branches that set a value fall through to return an empty string.
    if (property.matchesName("QOSFlags")) {
      if (!property.isNameOnly()) {
        setQosFlags(property.getInteger());
      } else
        return "" + getQosFlags();
    } else if (property.matchesName("ShareLocalPort")) {
      if (!property.isNameOnly()) {
        setShareLocalPort(property.getBoolean());
      } else
        return "" + getShareLocalPort();
    } else if (property.matchesName("UseConnection")) {
      if (!property.isNameOnly()) {
        setUseConnection(property.getBoolean());
      } else
        return "" + getUseConnection();
    } else if (property.matchesName("MaxPacketSize")) {
      if (!property.isNameOnly()) {
        setMaxPacketSize(property.getInteger());
      } else
        return "" + getMaxPacketSize();
    } else if (property.matchesName("InBufferSize")) {
      if (!property.isNameOnly()) {
        setInBufferSize(property.getInteger());
      } else
        return "" + getInBufferSize();
    } else if (property.matchesName("OutBufferSize")) {
      if (!property.isNameOnly()) {
        setOutBufferSize(property.getInteger());
      } else
        return "" + getOutBufferSize();
    } else if (property.matchesName("AbsoluteTimeout")) {
      // AbsoluteTimeout is accepted but ignored, whether read or set.
      return "";
    } else if (property.matchesName("SocketHandle")) {
      if (!property.isNameOnly()) {
        throw new ProtocolException(702, "SocketHandle cannot be set through config.");
      } else
        return "" + getSocket();
    } else if (property.matchesName("TimeToLive")) {
      if (property.isNameOnly()) {
        return "" + getTimeToLive();
      }
      setTimeToLive(property.getInteger());
    } else if (property.matchesName("KeepSocketActive")) {
      if (!property.isNameOnly()) {
        keepSocketActive = property.getBoolean();
      } else
        return keepSocketActive ? "True" : "False";
    } else if (property.matchesName("LocalHost")) {
      if (property.isNameOnly()) {
        return getLocalHost();
      }
      setLocalHost(property.getValue());
    } else if (property.matchesName("LocalPort")) {
      if (property.isNameOnly()) {
        return "" + getLocalPort();
      }
      setLocalPort(property.getInteger());
    } else if (property.matchesName("LogLevel")) {
      if (property.isNameOnly()) {
        return "" + getLogLevel();
      }
      setLogLevel(property.getInteger());
    } else if (property.matchesName("AcceptData")) {
      if (property.isNameOnly()) {
        return "" + getAcceptData();
      }
      setAcceptData(property.getBoolean());
    } else {
      // DataToSend with a value is sent at once, so the control must be Active unless the value is
      // empty; any other name goes to the superclass.
      if (property.matchesName("DataToSend") && !property.isNameOnly()) {
        send(StringUtil.toBytes(property.getValue()));
      } else {
        return super.processConfigProperty(property);
      }
    }
    return "";
  }
  
  /**
   * The cast throws ClassCastException for anything but a DatagramSocket, and null clears the
   * field.
   */
  public void setSocket(Object newSocket)
    throws ProtocolException
  {
    socket = ((DatagramSocket)newSocket);
  }
  
  public Object getSocket()
  {
    return socket;
  }
  
  public void send(byte[] data)
    throws ProtocolException
  {
    sendChecked(data);
  }
  
  public void setTimeToLive(int value)
    throws ProtocolException
  {
    throw new ProtocolException(702, "SetTimeToLive not yet implemented.");
  }
  
  public void setQosFlags(int newValue)
    throws ProtocolException
  {
    throw new ProtocolException(702, "SetQOSFlags not yet implemented.");
  }

  /**
   * Activating twice raises error 104; deactivating while inactive does nothing.
   */
  public void setActive(boolean newState)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (newState) {
        if (state == 2) {
          throw new ProtocolException(104, "Control is already Active.");
        }
        
        open();
      } else if (state == 2) {
        close();
      }
      
      return;
    }
  }
  
  public boolean isActive()
  {
    return state == 2;
  }
  
  /**
   * The new thread first takes syncObject, which the caller of open holds, so it cannot read
   * socket until bindSocket and the switch to state 2 have finished. If binding fails, close
   * undoes any partial work before the IOException is rethrown as ProtocolException.
   */
  private void open()
    throws ProtocolException
  {
    try
    {
      bindSocket();
      
      receiver = new ReceiveThread(useDaemonThreads);
      receiver.start();
      
      state = 2;
    } catch (IOException e) {
      close();
      throw new ProtocolException(e);
    }
  }
  
  /**
   * Called from open under the lock and from the receive thread during a rebind; any previous
   * socket is closed before the new one is created.
   */
  private void bindSocket() throws IOException
  {
    DatagramSocket oldSocket = socket;
    
    InetAddress localAddr = null;
    
    if (oldSocket != null) {
      oldSocket.close();
      socket = null;
    }
    
    // An empty localHost leaves localAddr null, and null is what goes to the factory.
    if (localHost.length() != 0) {
      localAddr = InetAddress.getByName(localHost);
    }
    // remoteHost is resolved even when UseConnection is off; an empty name resolves to the
    // loopback address, and an unresolvable one fails activation with UnknownHostException.
    InetAddress destAddr = InetAddress.getByName(remoteHost);
    
    socket = networkFactory.createDatagramSocket(localAddr, localPort, shareLocalPort);
    
    // The stored ShareLocalPort flag is replaced with what networkFactory.isBound reports for the
    // new socket.
    shareLocalPort = networkFactory.isBound(socket);
    
    // receive gives up after 100 ms with a timeout that the receive loop ignores before waiting
    // again.
    socket.setSoTimeout(100);
    
    if (useConnection) {
      // With UseConnection on, a zero RemotePort aborts activation with error 116.
      if (remotePort == 0)
        throw new ProtocolException(116, "RemotePort can't be zero. Please specify a valid service port number.");
      networkFactory.connectDatagram(socket, destAddr, remotePort);
    }
    
    networkFactory.setDatagramSendBuffer(socket, outBufferSize);
    networkFactory.setDatagramTimeout(socket, inBufferSize);
    // The packet starts empty; sendRange fills it before each send.
    packet = new DatagramPacket(EMPTY_BYTES, 0, destAddr, remotePort);
  }
  
  private void close()
  {
    // State drops to 1 first, so Active checks fail immediately while teardown continues.
    state = 1;
    if (receiver != null) {
      receiver.requestStop();
      receiver = null;
    }
    if (socket != null) {
      // Closing the socket makes a blocked receive throw; the receiver then finds running false
      // and exits.
      socket.close();
    }
    socket = null;
    packet = null;
  }
  
  public void setUseConnection(boolean newValue)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (state == 2) {
        throw new ProtocolException(117, "Cannot change UseConnection while control is Active.");
      }
      useConnection = newValue;
    }
  }
  
  public boolean getUseConnection()
  {
    return useConnection;
  }
  
  /**
   * Wakes the receive thread, which may be waiting for acceptData to turn true.
   */
  public void setAcceptData(boolean newValue)
  {
    synchronized(syncObject) {
      acceptData = newValue;
      NetworkUtils.notifyAllWaiters(syncObject);
    }
  }
  
  public boolean getAcceptData()
  {
    return acceptData;
  }
  
  public void setMaxPacketSize(int newValue)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (state == 2) {
        throw new ProtocolException(112, "Cannot change the MaxPacketSize while control is Active.");
      }
      
      maxPacketSize = newValue;
    }
  }
  
  public int getMaxPacketSize()
  {
    return maxPacketSize;
  }
  
  /**
   * A null buffer or zero length returns quietly, even while inactive; otherwise the control must
   * be Active (error 109). buf, off and len are handed to networkFactory.setPacketData on the
   * shared packet, sent to the packet's current address and port, and len is reported to
   * onTransfer.
   */
  public void sendRange(byte[] buf, int off, int len)
    throws ProtocolException
  {
    if ((buf == null) || (len == 0)) return;
    synchronized(syncObject) {
      if (state != 2) {
        throw new ProtocolException(109, "Control must be Active for this operation.");
      }
      try
      {
        networkFactory.setPacketData(packet, buf, off, len);
        socket.send(packet);
        
        onTransfer(len);
        return;
      }
      catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
  }
  
  /**
   * Null or empty arrays are skipped before any Active check.
   */
  public void sendChecked(byte[] buf)
    throws ProtocolException
  {
    if ((buf == null) || (buf.length == 0)) return;
    sendRange(buf, 0, buf.length);
  }
  
  public void setDontRoute(boolean value)
  {
    synchronized(syncObject) {
      dontRoute = value;
    }
  }
  
  public boolean isDontRoute()
  {
    return dontRoute;
  }
  
  public boolean getShareLocalPort()
  {
    return shareLocalPort;
  }
  
  public void setShareLocalPort(boolean newValue)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (state == 2) {
        throw new ProtocolException(113, "Cannot change ShareLocalPort option while the control is Active.");
      }
      
      shareLocalPort = newValue;
    }
  }
  
  /**
   * While Active the new value is also applied to the open socket through the factory, and a
   * failure leaves the stored value unchanged. The receive thread reads the stored value before
   * each receive.
   */
  public void setInBufferSize(int newValue)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (state == 2) {
        try {
          networkFactory.setDatagramTimeout(socket, newValue);
        }
        catch (SocketException e) {
          throw new ProtocolException(e);
        }
      }
      
      inBufferSize = newValue;
    }
  }
  
  public int getInBufferSize()
  {
    return inBufferSize;
  }
  
  /**
   * While Active the new size is applied to the open socket first; if that throws, the stored
   * value stays as it was.
   */
  public void setOutBufferSize(int newValue)
    throws ProtocolException
  {
    synchronized(syncObject) {
      if (state == 2) {
        try {
          networkFactory.setDatagramSendBuffer(socket, newValue);
        }
        catch (SocketException e) {
          throw new ProtocolException(e);
        }
      }
      
      outBufferSize = newValue;
    }
  }
  
  public int getOutBufferSize()
  {
    return outBufferSize;
  }
  
  @Override
  public void setLogLevel(int value)
  {
    logLevel3 = value;
  }
  
  @Override
  public int getLogLevel() {
    return logLevel3;
  }
  
  public void setLocalHost(String newValue) throws ProtocolException {
    synchronized(syncObject) {
      if (state == 2) {
        throw new ProtocolException(107, "Cannot change the LocalHost while control is Active.");
      }
      
      localHost = (newValue == null ? "" : newValue);
    }
  }
  
  /**
   * While Active this reports the socket's actual bound address rather than the configured string.
   */
  public String getLocalHost() {
    synchronized(syncObject) {
      if (state == 2) {
        return socket.getLocalAddress().getHostAddress();
      }
      return localHost;
    }
  }
  
  public void setLocalPort(int newValue) throws ProtocolException {
    synchronized(syncObject) {
      if (state == 2) {
        throw new ProtocolException(106, "Cannot change the LocalPort while control is Active.");
      }
      
      localPort = newValue;
    }
  }
  
  /**
   * While Active this returns the socket's real port, which can differ from a configured 0.
   */
  public int getLocalPort() {
    synchronized(syncObject) {
      if (state == 2) {
        return socket.getLocalPort();
      }
      return localPort;
    }
  }
  
  /**
   * With UseConnection off, a change while Active retargets the shared packet at once; with it on,
   * error 114. If the name fails to resolve, remoteHost keeps its old value.
   */
  public void setRemoteHost(String newValue) throws ProtocolException {
    synchronized(syncObject) {
      if (newValue == null) newValue = "";
      try {
        if (state == 2) {
          if (useConnection) {
            throw new ProtocolException(114, "Cannot change the RemoteHost when control is Active.");
          }
          
          packet.setAddress(InetAddress.getByName(newValue));
        }
        
        remoteHost = newValue;
      }
      catch (UnknownHostException e) {
        throw new ProtocolException(e);
      }
    }
  }
  
  public String getRemoteHost() {
    return remoteHost;
  }
  
  /**
   * There is no range check here; while Active the value goes straight to packet.setPort, which
   * throws IllegalArgumentException outside 0 to 65535.
   */
  public void setRemotePort(int newValue) throws ProtocolException {
    synchronized(syncObject) {
      if (state == 2) {
        if (useConnection) {
          throw new ProtocolException(115, "You cannot change the RemotePort when control is Active.");
        }
        
        packet.setPort(newValue);
      }
      
      remotePort = newValue;
    }
  }
  
  public int getRemotePort() {
    return remotePort;
  }
  
  public int getTimeToLive()
  {
    return 0;
  }
  
  public int getQosFlags() {
    return 0;
  }
  
  /**
   * Called by the receive thread while it holds syncObject, so a listener that blocks also holds
   * up setters and sends.
   */
  public void dispatchData(byte[] data, String remoteHost, int remotePort) {
    if (listener != null) {
      listener.fireDataIn(data, remoteHost, remotePort);
    }
  }
  
  @Override
  public void onError(int errorCode, String description)
  {
    if (listener != null) {
      listener.fireError(errorCode, description);
    }
  }
  
  /**
   * Also deactivates the control, ignoring any ProtocolException from setActive(false).
   */
  @Override
  void interruptWait() {
    synchronized(syncObject) {
      super.interruptWait();
      try {
        setActive(false);
      }
      catch (ProtocolException e) {}
    }
  }
  

  /**
   * Receives into one reusable buffer, copies out each datagram and dispatches it. The outer loop
   * survives IO errors and reports each one through onError.
   */
  class ReceiveThread
    extends Thread
  {
    /**
     * Cleared by requestStop; checked under syncObject after each dispatch and after each IO
     * error.
     */
    private boolean running = true;
    
    public ReceiveThread(boolean isDaemon) {
      setDaemon(isDaemon);
    }
    
    void requestStop() {
      running = false;
      NetworkUtils.notifyAllWaiters(syncObject);
    }
    
    @Override
    public void run()
    {
      int bufSize;
      byte[] buf;
      DatagramPacket p;
      DatagramSocket s;
      // Takes a snapshot of socket and buffer size under the lock, and exits at once if stopped
      // before starting.
      synchronized(syncObject) {
        if (!running) return;
        bufSize = inBufferSize;
        buf = new byte[bufSize];
        p = new DatagramPacket(buf, bufSize);
        s = socket;
      }
      
      for (;;)
      {
        try
        {
          for (;;)
          {
            try
            {
              synchronized(syncObject) {
                // Picks up InBufferSize changes: a smaller value only shortens the usable length,
                // a larger one allocates a new buffer. For bufSize 2048 and a new size of 512, the
                // old array is kept and at most 512 bytes are received.
                if (inBufferSize < bufSize) {
                  p.setLength(inBufferSize);
                } else if (inBufferSize > bufSize) {
                  buf = new byte[inBufferSize];
                  bufSize = inBufferSize;
                  p.setData(buf);
                }
              }
              s.receive(p);
              
              int length = p.getLength();
              // Copy out so the next receive cannot overwrite data already handed to the listener.
              byte[] b = new byte[length];
              System.arraycopy(p.getData(), 0, b, 0, length);
              onTransfer(length);
              
              // receive shrinks the packet length to the datagram's size, so it is reset to the
              // full buffer before the next receive.
              p.setLength(bufSize);
              
              synchronized(syncObject) {
                // wait releases syncObject, so setAcceptData and requestStop can run; the 100 ms
                // limit makes the loop recheck both flags even without a notify.
                while ((running) && (!acceptData)) {
                  try {
                    syncObject.wait(100L);
                  } catch (InterruptedException e) {}
                }
                
                // Even if the thread was stopped during the wait, the pending datagram is still
                // dispatched before it exits.
                dispatchData(b, p.getAddress().getHostAddress(), p.getPort());
                
                if (!running) {
                  return;
                }
              }
            }
            // receive timeouts simply restart the loop
            catch (InterruptedIOException e) {}
          }
        } catch (IOException e) {
          // A stopped thread treats the error as the expected result of close and exits without
          // reporting it.
          synchronized(syncObject) {
            if (!running) return;
            
            ProtocolException ex = new ProtocolException(e);
            onError(ex.getErrorCode(), ex.getMessage());
            // Only with KeepSocketActive is a closed socket rebound. If the rebind fails the
            // control is deactivated.
            if (isSocketClosedError(ex)) {
              try {
                bindSocket();
                // s is updated so the loop receives on the new socket. If the rebind fails, close
                // clears running, and the next receive on the old closed socket throws, which ends
                // the thread.
                s = socket;
              } catch (IOException e1) {
                close();
              }
            }
          }
        }
      }
    }
    
    private boolean isSocketClosedError(ProtocolException ex) {
      // Matches only error 700 with exactly that message text, ignoring case, and only while
      // KeepSocketActive is on.
      return (keepSocketActive) && (ex.getErrorCode() == 700) && (ex.getMessage().equalsIgnoreCase("System error: socket closed"));
    }
  }
}
