/*
 * Runs one command at a time on a remote service over the inherited connection and collects its
 * output. execute connects and, when stderr is enabled, starts an Acceptor thread on a local
 * listening port. It then writes the stderr port, user, password and command as NUL-terminated
 * fields. Stdout data arrives in fireDataInEvent, and stderr data arrives through SocketHandler in
 * onStderr, each copied into a ByteBuilder capped by MaxStdOut or MaxStdErr. State shared with the
 * acceptor and handler threads changes under syncObject, and interruptWait, also reached by
 * sending a null or empty command, drops the handler and stops the acceptor.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProcessSession extends NetworkClient {
  /**
   * In a max-size field, OS (-1) means no cap and 0 means that output is not collected.
   */
  private static final int OS = -1;
  protected static final byte[] NUL = StringUtil.toBytes( "\0" );
  private boolean outputDone;

  /**
   * This is the stderr port sent in the request. When stderr is enabled, 0 means the first free
   * port from 512 to 999 is bound.
   */
  private int port;

  private byte[] eol = LF_BYTES;
  private ByteBuilder errorOutput = new ByteBuilder();
  private ByteBuilder normalOutput = new ByteBuilder();

  private SocketHandler handler = null;

  private Acceptor acceptor = null;

  private boolean enableStderr = true;

  protected String command = "";
  protected String username = "";
  protected String password = "";
  protected String errors = "";

  protected int normalOutputMaxSize = OS;
  protected int errorOutputMaxSize = OS;

  ProcessSession( Object syncObject ) {
    super( null , syncObject );
    setEol(eol);
    GlobalOptions.setEnabled(true);
  }

  @Override
  protected String processConfigProperty( ConfigEntry entry ) throws ProtocolException {
    if ( entry.matchesName( "EnableStderr" ) ){
      if(entry.isNameOnly())
        return "" + this.isEnableStderr();
      this.setEnableStderr(entry.getBoolean());
    }else if(entry.matchesName("StderrPort")){
      if(entry.isNameOnly())
        return "" + this.getStderrPort();
      this.setStderrPort(entry.getInteger());
    }else if( entry.matchesName( "MaxStdOut" ) ){
      if( entry.isNameOnly() )
        return "" + this.getMaxStdout();
      else
        this.setMaxStdout( entry.getInteger() );
    }else if(entry.matchesName("MaxStdErr")){
      if(entry.isNameOnly())
        return "" + this.getMaxStderr();
      this.setMaxStderr(entry.getInteger());
    }else{
      return super.processConfigProperty(entry);
    }
    return "";
  }

  @Override
  public void disconnect() throws ProtocolException {
    // Sending null ends in interruptWait through execute.
    this.send((String)null );
  }

  public void setCommand( String cmd ) throws ProtocolException {
    this.send( cmd );
  }

  @Override
  public void sendBytes( byte input[] ) throws ProtocolException {
    sendBytes2( input );
  }

  public void setHandler(SocketHandler handler){this.handler = handler;}

  public SocketHandler getHandler(){ return handler; }

  public Acceptor getAcceptor(){ return acceptor; }

  public int getMaxStdout(){ return normalOutputMaxSize; }

  public void setMaxStdout(int in){ normalOutputMaxSize = in; }

  public int getMaxStderr(){ return errorOutputMaxSize; }

  public void setMaxStderr(int in) { errorOutputMaxSize = in; }

  public void setEnableStderr( boolean value ) throws ProtocolException{
    this.enableStderr = value;
    // Disabling stderr also clears the port, so later requests carry 0.
    if ( !this.enableStderr ){
      this.port = 0;
    }
  }

  public boolean isEnableStderr(){
    return this.enableStderr;
  }

  public void setStderrPort( int nStderrPort ) throws ProtocolException {
    this.port = nStderrPort;
  }

  public int getStderrPort(){
    return this.port;
  }

  public boolean isEOF(){ return !isConnected(); }

  public byte[] getStdout(){ return normalOutput.toArray(); }

  public byte[] getStderr(){ return errorOutput.toArray(); }

  private ServerSocket bindServerSocket(int port)
    throws IOException {
    InetAddress address = InetAddress.getByName(getLocalHost());
    ServerSocket result;
    try{
      // Tries the local-host address with a backlog of 10 first and falls back to all local
      // addresses if that bind fails.
      result = new ServerSocket( port , 10 , address );
    }catch( IOException ox ){
      result = new ServerSocket( port );
    }
    // The 100 ms accept timeout lets the Acceptor loop check again whether it is still current.
    result.setSoTimeout(100);
    return result;
  }

  /**
   * Binds the stderr listener on the configured port, or on the first free port from 512 to 999.
   */
  private ServerSocket bindStderrSocket() throws ProtocolException {
    // A configured port is tried only once. Failing there, or on every port from 512 to 999,
    // throws error 5001.
    if (this.port > 0){
      try{
        return bindServerSocket(this.port);
      }catch (IOException ignored){
      }
    }else{
      // The loop variable is the field itself, so a successful bind leaves the chosen port in
      // this.port for the request.
      for(port = 512; port < 1000; port++){
        try{
          return bindServerSocket(this.port);
        }catch(IOException ignored){
        }
      }
    }
    throw new ProtocolException( 5001 , "Address is in use in this moment." );
  }

  @Override
  void openConnection( boolean value , boolean em ) throws ProtocolException {
    try{
      super.openConnection(value , em);
    }finally{
      // When value is false, the stderr handler also gets openConnection(false, em) and is
      // dropped, even if the superclass call threw. Its errors are ignored.
      if( ( !value ) && ( handler != null ) ){
        try{
          this.handler.openConnection( false , em );
          handler = null;
        } catch( ProtocolException ignored ){ }
      }
    }
  }

  @Override
  void interruptWait(){
    super.interruptWait();
    this.command = "";
    if ( handler != null ){
      try{
        handler.openConnection(false , false);
        handler = null;
      }catch ( ProtocolException ignored ) {  }
    }
    // Clearing acceptor makes its run loop exit at the next accept timeout, which then closes the
    // listening socket.
    this.port = 0;
    this.acceptor = null;
  }

  public String getCommand(){ return command; }

  public void send( String command ) throws ProtocolException {
    execute( command , false);
  }

  /** Runs the command and returns when its output has come in. */
  public void execute(String command) throws ProtocolException {
    execute(command, true);
  }

  void execute(String command, boolean execSync)
    throws ProtocolException {
    synchronized(syncObject){
      // A null or empty command stops the current one instead of starting another.
      if ((command == null) || (command.length() == 0)){
        interruptWait();
        return;
      }

      // Only one command can run at a time, and a call made while connected fails with 5002.
      if (isConnected()){
        throw new ProtocolException(5002, "Busy performing other action.");
      }
      resetWaiter();

      setError(null);

      this.command = command;
      errorOutput.reset();
      normalOutput.reset();

      outputDone = false;
      errors = "";

      // bindStderrSocket may overwrite port with the port it found, and the finally block restores
      // the configured value once the request has gone out.
      int savedPort = this.port;
      try{
        doConnect(true);
        if (enableStderr){
          ServerSocket ss = bindStderrSocket();

          // The listener is open and accepting before the request that carries its port is
          // written.
          acceptor = new Acceptor(ss, useDaemonThreads);

          acceptor.start();
        }

        setReadEnabled(true);

        // Request: stderr port, user, password and command, each NUL-terminated
        StringBuilder sb = new StringBuilder();
        sb.append(this.port);
        sb.append('\000');
        sb.append(username);
        sb.append('\000');
        sb.append(password);
        sb.append('\000');
        sb.append(command);
        sb.append('\000');

        writeLine(sb.toString());

        if (execSync){
          // Synchronous calls wait in drainResponses before clearing command, while send returns
          // right after writing.
          drainResponses();
          this.command = "";
        }
      } catch(ProtocolException ae){
        setError(ae);
      } finally{
        this.port = savedPort;

        synchronized(syncObject){
          if (this.error != null){
            // Error code 201 also tears down the stderr listener and handler before the error is
            // rethrown.
            if(error.getErrorCode() == 201){
              interruptWait();
            }
            throwPendingError();
          }
        }
      }
    }
  }

  String getUser(){
    return this.username;
  }

  void setUser( String user ){
    this.username = user == null ? "" : user;
  }

  String sendSocks5AuthRequest(){
    return this.password;
  }

  void setPassword( String password ){
    this.password = password == null ? "" : password;
  }

  public void sendBytes2( byte input[] ) throws ProtocolException {
    writeBytes( input );
  }

  public String getErrorMessage(){ return errors; }

  public byte[] getErrEOL(){ return eol; }

  public void setErrEOL( byte[] in ){
    setErrEOLRange(in, 0, in == null ? 0 : in.length);
  }

  public void setErrEOLRange(byte in[], int index, int limit){
    synchronized(syncObject)
    {
      // null sets an empty terminator. Otherwise the range is copied, so later changes to the
      // caller's array do not affect it, and the current handler gets the same terminator.
      if (in == null){
        eol = EMPTY_BYTES;
      } else{
        eol = new byte[limit];
        System.arraycopy(in, index, eol, 0, limit);
      }
      if (handler != null){
        handler.setEol(eol);
      }
    }
  }

  @Override
  public void fireDataInEvent( byte in[] , boolean eol ) {
    // The first byte of the output is a status byte; non-zero means the rest of that chunk is an error text
    if ( !this.outputDone ){
      this.outputDone = true;
      // Only the first chunk after execute is inspected. Its first byte is always stripped, and a
      // non-zero value makes the rest the error message, while the chunk still goes through stdout
      // handling.
      int errorLen = in.length;
      if ( errorLen > 0 ){
        // A one-byte chunk leaves tmp empty.
        byte tmp[] = new byte[ --errorLen ];
        System.arraycopy(in, 1, tmp, 0, errorLen);
        if ( in[0] != (byte) 0){
          this.errors = StringUtil.bytesToString( tmp );
        }
        in = tmp;
      }
    }
    super.fireDataInEvent(in, eol);
    setReadEnabled(true);

    if (normalOutputMaxSize != 0){
      int len = in.length;

      if (normalOutputMaxSize != OS){
        // Copies only the room left under the cap: with MaxStdOut 100 and 95 bytes held, a 10-byte
        // chunk adds 5.
        len = Math.min(in.length, normalOutputMaxSize - normalOutput.length());
      }

      this.normalOutput.appendRange2(in, 0, len);

      if (eol){
        // When eol is true, the connection's line terminator is stored after the line's data,
        // under the same cap.
        byte[] received = this.getEol();
        len = received.length;

        if (normalOutputMaxSize != OS){
          len = Math.min(received.length, normalOutputMaxSize - normalOutput.length());
        }

        this.normalOutput.appendRange2(received, 0, len);
      }
    }

    // onStdout is an empty hook that receives the stripped chunk whether or not it was collected.
    onStdout(in, eol);
  }


  public void onStderr( byte b[] , boolean p ){
    // Capped like stdout, but the terminator appended here is the eol field set through setErrEOL.
    if( errorOutputMaxSize != 0 ){
      int n = b.length;
      if( errorOutputMaxSize != OS)
        n = Math.min( b.length , errorOutputMaxSize - errorOutput.length() );
      errorOutput.appendRange2(b , 0 , n);
      if(p){
        b = eol;
        n = b.length;
        if( errorOutputMaxSize != OS )
          n = Math.min( eol.length , errorOutputMaxSize - errorOutput.length() );
        errorOutput.appendRange2(eol , 0 , n);
      }
    }
  }

  public void onStdout( byte data[] , boolean p ){ }

  class Acceptor extends Thread {
    private ServerSocket serverSocket;

    Acceptor(ServerSocket serverSocket, boolean daemon){
      this.serverSocket = serverSocket;
      setDaemon(daemon);
    }

    // Waits for a single stderr connection while this acceptor is current
    @Override
    public void run(){
      // Polls accept until this thread is no longer the session's acceptor. A timeout continues
      // the loop, while an accepted socket or any other I/O error ends it, so at most one stderr
      // connection is taken.
      while(getAcceptor() == this){
        try{
          Socket s = this.serverSocket.accept();

          synchronized(syncObject) {
            // Checked again under the lock, because interruptWait may have cleared the acceptor
            // while accept was waiting.
            if (getAcceptor() == this){
              setHandler(new SocketHandler(s , getSyncObject()));
              try{
                getHandler().doConnect( true );
              } catch(ProtocolException ignored) { }
            }
          }
        } catch(InterruptedIOException iio) {
          continue;
        } catch(IOException ioe){
        }
        break;
      }
      try{
        serverSocket.close();
      } catch(IOException ioe1) {
      }
    }

  }

  class SocketHandler extends SecureSocketClient{
    SocketHandler(Socket sock, Object syncObject){
      super(null, sock, syncObject);
      // Starts with the session's current stderr terminator, and later setErrEOL calls update it
      // through setEol.
      setEol(ProcessSession.this.getErrEOL());
    }

    @Override
    public void fireDataInEvent( byte data[] , boolean p ){
      // Data from a handler that has since been replaced or dropped is discarded.
      if(ProcessSession.this.getHandler() == this){
        ProcessSession.this.onStderr(data , p);
      }
    }

  }
}
