/*
 * Runs one TCP connection on two worker threads that coordinate through the shared lock
 * syncObject. A ReadThread either connects a new socket or adopts one handed in, then fills a
 * circular buffer and cuts it into lines, delimiter-ended messages or fixed-size chunks for
 * onLine. A WriteThread writes the bytes that writeSocket copies into its active buffer out to the
 * socket stream, with optional throttling. When a DataFilter is installed, raw received bytes go
 * to the filter instead; it returns plaintext through read and outgoing bytes through init, and a
 * HandshakeThread reads the socket while the reader is held. close(true, ...) starts a connection
 * by setting state 1 and waking the reader; close(false, ...) moves to state 3 until the writer
 * closes the socket and onClosed sets state 0.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

class TcpConnection extends ProviderSettings implements StreamStage
{
	
	// 0 closed, 1 connecting, 2 connected, 3 closing
	private int state = 0;
	// 0 free, 1 sent without blocking, 2 send would block, 3 blocking send, 4 blocking send cancelled
	private int blockState = 0;
	/**
	 * 0 sends errors to owner.setError and makes close wait for the state to change; 1, set by a
	 * non-blocking close, sends errors to onException and skips that wait.
	 */
	private int notifyErrors = 0;
	private Socket socket = null;
	private ReadThread reader = null;
	private WriteThread writer = null;
	private String remoteHost = "";
	private int remotePort = 0;
	private String localHost = "";
	private int localPort = 0;
	/**
	 * Socket receive buffer size in bytes; it also sizes the reader's circular buffer, capped at
	 * 65536 plus one byte.
	 */
	private int receiveBufferSize = 0x100000;
	/**
	 * Size of each of the writer's three buffers and of the socket send buffer.
	 */
	private int sendBufferSize = 0x40000;
	private boolean lineMode = false;
	/**
	 * An empty array turns off delimiter matching, and readFixed then delivers whatever bytes are
	 * pending.
	 */
	private byte[] delimiter = EMPTY_BYTES;
	/**
	 * Largest piece delivered when no line end or delimiter ends it; setChunkSize ignores values
	 * of zero or less.
	 */
	private int chunkSize = 2048;
	/**
	 * 0 means no extra cap; setMaxLength keeps it at or below chunkSize.
	 */
	private int maxLength = 0;
	private boolean receiveEnabled = true;
	private boolean lingerEnabled = true;
	/**
	 * Passed to SO_LINGER when linger is enabled; 0 with linger enabled turns SO_LINGER off
	 * instead.
	 */
	private int lingerTime = 0;
	private boolean tcpNoDelay = false;
	private boolean keepAlive = false;
	private int keepAliveTime = 0;
	private int keepAliveInterval = 0;
	/**
	 * Set by sendBytes when it refuses data during a pending send; while it is set, sendDirect's
	 * finally block leaves lastWritten as it was.
	 */
	private boolean blocked = false;
	
	/**
	 * Count reported for the latest send, read by getPendingBytes and passed to onData by write.
	 */
	private int lastWritten = 0;
	private int waitMillis = 1; // poll interval of the worker threads
	
	private SecureSocketClient owner = null;
	/**
	 * bytesSent, rateStart and lastWriteTime are the rate accounting read by getWriteRate and
	 * updated by writeLoop after each write.
	 */
	private long bytesSent = 0;
	/**
	 * Zero or less disables throttling.
	 */
	private long maxBytesPerSecond = 0;
	private long rateStart = 0;
	private long lastWriteTime = 0;
	/**
	 * Used only when localPort is 0: connect then tries local ports upward from a start between
	 * 512 and 811.
	 */
	private boolean randomLocalPort = false;
	
	/**
	 * While non-null, readChunk hands raw socket bytes to it, and sendData and sendWithFilter send
	 * through it.
	 */
	private DataFilter dataHandler = null;
	private HandshakeThread handshakeThread = null;
	/**
	 * Filter output produced while sendData is inside handler.send; init queues it here, and
	 * flushPending sends it later.
	 */
	private ByteBuilder pendingBuffer = null;
	private boolean inCallback = false;
	
	private boolean reuseAddress = false;
	private boolean useIPv6 = false;
	/**
	 * Kept after the filter is dropped so that getProperties still returns the filter's last
	 * properties.
	 */
	private Hashtable savedProperties = null;
	
	/**
	 * Reads the socket while a DataFilter negotiates and the reader is held, passing each read to
	 * the filter; when its loop ends it calls finishHandshake on its owner, which releases the
	 * reader.
	 */
	class HandshakeThread extends Thread
	{
		private boolean stopped = false;
		private volatile Socket socket;
		private volatile InputStream input;
		private byte[] buffer = new byte[16384];
		
		public TcpConnection owner = null;
		
		/**
		 * If getInputStream throws, the error is ignored and input stays null.
		 */
		public HandshakeThread(boolean asDaemon, Socket soc, TcpConnection own)
		{
			setDaemon(asDaemon);
			socket = soc;
			owner = own;
			try
			{ input = socket.getInputStream();
			}
			catch (IOException ioex)
			{
			}
		}
		
		public boolean isStopped()
		{ return stopped;
		}
		
		/**
		 * Called by reset; run leaves its loop at the next check and then calls finishHandshake.
		 */
		public void requestStop()
		{ stopped = true;
		}
		
		@Override
		public void run()
		{
			Thread.currentThread().setName(TcpConnection.this.owner.getClass() + " SSL Handshake");
			while (!stopped)
			{ 
				waitInterval();
				readAvailable();
			}
			if (owner != null)
			{ owner.finishHandshake();
			}
		}
		
		/**
		 * Waits on syncObject for up to waitMillis, so a notifyAll from either connection thread
		 * ends the wait early.
		 */
		private void waitInterval()
		{
			synchronized (syncObject)
			{
				long start = System.currentTimeMillis();
				
				if (!stopped)
				{
					long waitTime = start + waitMillis - System.currentTimeMillis();
					if (waitTime > 0)
					{
						try
						{ syncObject.wait(waitTime);
						}
						catch (InterruptedException ie)
						{ }
					}
				}
			}
		}
		
		/**
		 * Reads only when available() reports buffered bytes. Any exception, including a failure
		 * inside the filter, stops the loop and records the error through setErrorFrom.
		 */
		private void readAvailable()
		{
				synchronized (syncObject)
				{
					if (stopped)
					{
						return;
					}
					try
					{
						if (input.available() != 0)
						{ int readCount = input.read(buffer, 0, buffer.length);
							if (readCount > 0) 
								{ dataHandler.receive(buffer, 0, readCount);
								}
						}
					}
					catch (Exception e)
					{ 
						// Ending the loop here makes run call finishHandshake, which sees
						// isStopped() as true.
						stopped = true;
						setErrorFrom(new ProtocolException(e));
					}
				}
		}
	}
	
	/**
	 * Receive side of the connection: run repeats connect, processLoop and waitForPoll. After a
	 * connection ends, the same thread serves a new one only if attach arrives within waitMillis;
	 * otherwise it sets state 5 and ends.
	 */
	class ReadThread extends Thread
	{
		private volatile Socket socket;
		private volatile InputStream input;
		
		/**
		 * Circular receive buffer. readChunk and feed leave one slot free, so bufferStart ==
		 * bufferEnd means empty and never full.
		 */
		private byte[] buffer;
		/**
		 * Set when bytes arrive or the scan restarts; processLoop parses only while it is set.
		 */
		private boolean hasNewData;

		// circular buffer bounds
		private int bufferStart;
		/**
		 * bufferStart is the first byte not yet delivered; bufferEnd is the next write position.
		 */
		private int bufferEnd;
		/**
		 * Cleared by setDelimiter and setMaxLength so that processLoop rescans from bufferStart;
		 * deliver also abandons a pending delivery when it is cleared.
		 */
		private boolean needsParse = true;
		/**
		 * Set by checkPending when unparsed bytes remain after the stream ended; this forces one
		 * more parse pass.
		 */
		private boolean hasData = false;

		private int scanPos;  // position reached by the parser
		private int lastChar = -1; // line terminator that ended the last line

		/**
		 * Stays false while connect resolves and opens a new socket, which makes isActive false
		 * during that time.
		 */
		private boolean connected = true;
		/**
		 * Set when the peer ends the stream and the owner allows half-close; no further socket
		 * reads happen while it is set.
		 */
		private boolean pendingEof = false;

		/**
		 * Reader state: 1 attach requested, 2 serving a connection, 4 waiting, 5 finished.
		 */
		private int state = 4;
		/**
		 * 16 KiB read buffer used only while a DataFilter takes the raw bytes.
		 */
		private byte[] sslBuffer = null;
		/**
		 * When owner.reduceMemoryAllocation is set, deliveries reuse this array and put the valid
		 * length in owner.reducedMemoryLength, because the array is longer than the data.
		 */
		private byte[] directBuffer = null;
		boolean holding = false; // reading is suspended while set
		boolean paused; // set once a read pass has finished
		boolean idle = false; // true while a socket read is in progress
		
		public ReadThread(boolean asDaemon)
		{
			setDaemon(asDaemon);
		}

		/**
		 * startThreads replaces the reader when this returns false.
		 */
		private boolean isActive()
		{ return isAlive() && connected && state != 5;
		}
		
		/**
		 * Rebinds to the connection's current socket; setSocket and setDataHandler call it.
		 */
		private void openInput()
		{
			socket = TcpConnection.this.socket;
			try
			{ input = socket != null ? socket.getInputStream() : null;
			}
			catch (Exception ex)
			{ input = null;
			}
			// clears the pending end of stream
			pendingEof = false;
			
		}
		
		/**
		 * Sets or clears the hold flag. If a socket read is in progress, it pauses through
		 * owner.pause until processLoop marks the pass finished, so the caller knows no read is
		 * still running. The wait is skipped when NetworkUtils.currentThread reports this reader
		 * itself.
		 */
		void hold(boolean status) throws ProtocolException
		{ 
			synchronized (syncObject)
			{
				holding = status;
				if (!idle) return;
				
				paused = false;
				while (!paused && this != NetworkUtils.currentThread())
				{ owner.pause();
				}
			}
		}
		
		/**
		 * Unless the reader is finished, sets state 4 and wakes it, so processLoop returns at its
		 * next state check.
		 */
		private void setWaiting()
		{
			if (state != 5)
			{
				state = 4;
				NetworkUtils.notifyAllWaiters(syncObject);
			}
		}
		
		/**
		 * Connection request from startThreads. waitForPoll sees state 1 and prepares buffers,
		 * then run calls connect; a null socket makes connect open its own.
		 */
		private void attach(Socket soc)
		{
			socket = soc;
			state = 1;
			NetworkUtils.notifyAllWaiters(syncObject);
		}
		
		/**
		 * Builds fresh buffers for each connection. Example: chunkSize 2048 and receiveBufferSize
		 * 1048576 give max(2048, min(65536, 1048576)) + 1 = 65537 bytes; the extra byte is the
		 * slot kept free.
		 */
		private void initBuffers()
		{
			state = 2;
			lastChar = -1;
			maxLength = getMaxLength();
			hasData = false;
			// In case receiveBufferSize is bigger than 65536.
			buffer = new byte[Math.max(chunkSize, Math.min(65536, receiveBufferSize)) + 1];
			hasNewData = false;
			needsParse = true;

			bufferEnd = 0;
			scanPos = 0;
			bufferStart = 0;

			// directBuffer has the same length as buffer, so any delivery fits in it.
			if (owner.reduceMemoryAllocation)
				directBuffer = new byte[buffer.length];
			else
				directBuffer = null;
		}
		
		private void setClosed()
		{ state = 5;
		}
		
		/**
		 * With no attached socket, it validates remoteHost, resolves it and opens a socket
		 * according to the local binding, proxy and reuse settings; an attached socket is only
		 * reconfigured. The state checks under the lock between the slow steps let a close that
		 * arrives meanwhile abandon the attempt and close any socket opened here.
		 */
		private void connect()
		{
			synchronized (syncObject)
			{ if (state != 2)
				{ return;
				}
			}
			// We want to make a note of whether the socket variable was set
			// on reentry to connect().
			boolean reconnect = (socket != null);
			try
			{
				if (!reconnect) // not a reconnect
				{
					// An empty host fails with code 102; the message names the firewall host when
					// a firewall is in use.
					if (remoteHost.length() == 0)
					{ if (owner.isFirewallInUse())
						{ throw new ProtocolException(102, "The FirewallHost address is invalid.");
						}
						else
						{ throw new ProtocolException(102, "The RemoteHost address is invalid.");
						}
					}
					// 'connected' stays false while resolving and connecting
					synchronized (syncObject)
          { if (state != 2)
	          { return;
	          }
	          connected = false;
          }
					InetAddress address = InetAddress.getByName(remoteHost);
					
					// When IPv6 is requested but the name resolved to an IPv4 address,
					// NetworkUtils is asked for the IPv6 form.
					if (useIPv6 && address.getClass() == Inet4Address.class)
					{ // ipv6 is enabled but the address is ipv4
						address = NetworkUtils.resolveAddress(remoteHost, true);
					}
					
					// An explicit bind is needed only when a local host, a local port or a random
					// local port is set.
					if (localHost.length() > 0 || localPort != 0 || randomLocalPort)
					{
						String hostname = localHost;
						// With no local host, loopback targets bind through "localhost" and others
						// through this machine's host name.
						if (hostname == null || hostname.length() == 0)
							if (address.isLoopbackAddress())
								hostname = "localhost";
							else
								hostname = InetAddress.getLocalHost().getHostName();
						InetAddress localAddress = null;
						
						// Pick the first local address of the same family (IPv4 or IPv6) as the remote one.
						InetAddress[] allLocalAddresses = InetAddress.getAllByName(hostname);
						for (int i = 0; i < allLocalAddresses.length; i++)
						{
							if (allLocalAddresses[i].getClass() == address.getClass())
							{
								localAddress = allLocalAddresses[i];
								hostname = localAddress.getHostAddress();
								break;
							}
						}
						
						// No local address of the remote address's family was found, so the
						// connection fails with code 1118.
						if (localAddress == null)
						{ throw new ProtocolException(1118, "The LocalHost address is invalid.");
						}
						
						SecurityManager sm = System.getSecurityManager();
						if (localPort != 0)
						{
							if (sm != null)
							{ sm.checkConnect(hostname, localPort);
							}
							
							// SO_REUSEADDR must be set before binding, so the socket is created
							// unbound, configured, then bound and connected.
							if (isReuseAddress())
							{
								if (usesProxy())
								{ 
									// Proxy.NO_PROXY makes the socket connect directly to the
									// resolved address instead of following the JVM's default
									// proxy selection.
									socket = new Socket(Proxy.NO_PROXY);
								}
								else
								{ socket = new Socket();
								}
								socket.setReuseAddress(true);
								socket.bind(new InetSocketAddress(localAddress, localPort));
								socket.connect(new InetSocketAddress(address, remotePort));
							}
							else if (usesProxy())
							{ 
								socket = new Socket(Proxy.NO_PROXY);
								socket.bind(new InetSocketAddress(localAddress, localPort));
								socket.connect(new InetSocketAddress(address, remotePort));
							}
							else
							{
								// This constructor binds to the local address and port and
								// connects in one call.
								socket = new Socket(address, remotePort, localAddress, localPort);
							}
						}
						else if (randomLocalPort ) // force a random port
						{
							boolean opened = false;
							long currentTime = System.currentTimeMillis();
							// The first port is 512 plus the current time modulo 300; for example,
							// a remainder of 137 starts at port 649, and ports up to 999 are
							// tried.
							int tryPort = 512 + (int)(currentTime % 300);
							// Each SocketException, such as a port in use, moves on to the next
							// port. A ConnectException (refused) is caught first and ends the
							// attempt at once with code 10061.
							while (tryPort < 1000 && !opened)
							{
								try
								{
									if (sm != null)
									{ sm.checkConnect(hostname, tryPort);
									}
									if (usesProxy())
									{ 
										socket = new Socket(Proxy.NO_PROXY);
										socket.bind(new InetSocketAddress(localAddress, tryPort));
										socket.connect(new InetSocketAddress(address, remotePort));
									}
									else
									{
										socket = new Socket(address, remotePort, localAddress, tryPort);
									}
									opened = true;
								}
								catch (ConnectException ex)
								{ throw new ProtocolException(ex, 10061,
										"System error: No connection could be made because " +
										"the target machine actively refused it.");
								}
								catch (SocketException ex)
								{
									// Possibly port in use
									tryPort++;
									owner.onTransfer(0);
								}
							}
							// No port below 1000 could be used: the connection is torn down and
							// code 5001 is reported through onError2, which sets state 0.
							if (!opened)
							{
								teardown();
								ProtocolException pex = new ProtocolException(5001, "All addresses are in use at this moment.");
								onError2(pex);
								return;
							}
						}
						else if (usesProxy())
						{ 
							socket = new Socket(Proxy.NO_PROXY);
							socket.bind(new InetSocketAddress(localAddress, 0));
							socket.connect(new InetSocketAddress(address, remotePort));
						}
						else
						{ socket = new Socket(address, remotePort, localAddress, 0);
						}
					}
					else
					{
						if (usesProxy())
						{ 
							socket = new Socket(Proxy.NO_PROXY);
							socket.connect(new InetSocketAddress(address, remotePort));
						}
						else
						{ socket = new Socket(address, remotePort);
						}
					}
				
					// A close arrived while the socket was opening, so the new socket is closed
					// and the attempt ends.
					synchronized (syncObject)
					{ if (state != 2)
						{ try
							{ owner.closeSocketsForSsl(false, socket);
							}
							catch (IOException ex)
							{ }
							return;
						}
					}
				}
				else
				{
					// Linger is turned off on an adopted socket before configureSocket applies the
					// configured settings.
					socket.setSoLinger(false, 0);
				}
				configureSocket(socket, false);

				synchronized (syncObject)
				{
					// The input stream and writer are set up only if the connection is still in
					// progress; onConnected then moves the connection to state 2.
					if (state == 2)
					{ input = socket.getInputStream();
						startWriter(socket);
					}
					if (state == 2)
					{ onConnected();
					}
					else if (!reconnect)
					{
						// The attempt was cancelled after setup; only a socket opened here is
						// closed.
						try
						{ owner.closeSocketsForSsl(false, socket);
						}
						catch (IOException ex)
						{ }
					}
					// connected is restored even on cancellation, so isActive reflects the thread
					// again.
					connected = true;
				}
			}
			catch (Exception ex)
			{
				// Don't close a socket that was passed in to us.
				if (!reconnect && socket != null)
				{
					try
					{ owner.closeSocketsForSsl(false, socket);
					}
					catch (IOException iox)
					{ }
				}
				
				// A failure is reported through onError2 only if this request is still current.
				// State 4 then makes processLoop return at once.
				synchronized (syncObject)
				{
					if (state == 2)
					{ onError2(new ProtocolException(ex));
						state = 4;
					}
					connected = true;
				}
			}
			// Clears only the reader's reference; the connection and writer keep their own
			// references through startWriter.
			socket = null;
		}
		
		/**
		 * The unread count is bufferEnd minus bufferStart, wrapped. For example, a length of
		 * 65537, start 65000 and end 100 give 100 - 65000 + 65537 = 637 pending bytes.
		 */
		private boolean checkPending()
		{
			// If there are readable bytes, the buffer can't be empty
			boolean pending = wrapIndex(bufferEnd, -bufferStart) != 0;
			hasData = pending;
			return pending;
		}
		
		// Reset the scan position to the start of the pending data.
		private void resetScan()
		{
			// Restarts parsing from the first undelivered byte, so everything pending is examined
			// again under the current settings.
			scanPos = bufferStart;
			hasNewData = true;
			needsParse = true;
			hasData = false;
		}

		// Advance a position; returns -1 if fewer than 'limit' bytes would remain.
		private int advanceChecked(int position, int advance, int limit)
		{
			// Example: a buffer of length 10 with bufferEnd 3, position 8 and advance 1 gives 9; 3
			// - 9 + 10 = 4 bytes remain, which passes a limit of 2. A limit of 0 never fails
			// because the wrapped count is never negative.
			int newPosition = wrapIndex(position, advance);
			if (wrapIndex(bufferEnd, -newPosition) < limit)
				return -1;
			return newPosition;
		}

		/**
		 * Copies count bytes starting at bufferStart. When they wrap, two copies are made: with
		 * length 10, start 8 and count 4, bytes 8-9 go first and then bytes 0-1.
		 */
		private void copyOut(byte[] output, int count)
		{
			if (bufferEnd > bufferStart)
				System.arraycopy(buffer, bufferStart, output, 0, count);
			else
				if (bufferStart + count <= buffer.length)
					System.arraycopy(buffer, bufferStart, output, 0, count);
				else
				{
					System.arraycopy(buffer, bufferStart, output, 0, buffer.length - bufferStart);
					System.arraycopy(buffer, 0, output, buffer.length - bufferStart, count - (buffer.length - bufferStart));
					
				}
		}

		/**
		 * Wraps only once, so the advance must lie within one buffer length in either direction.
		 */
		private int wrapIndex(int basePosition, int advance)
		{
			int newPosition = basePosition + advance;
			if (newPosition < 0)
				newPosition += buffer.length;
			else if (newPosition >= buffer.length)
				newPosition -= buffer.length;
			return newPosition;
		}

		/**
		 * Looks for delim starting at scanPos and needs delimLength bytes at each position
		 * checked. It returns the bytes before the delimiter and moves scanPos past it, setting
		 * delimiterFound. It returns processLength bytes unmatched once that many have been
		 * scanned from bufferStart. It returns null when the data runs out.
		 */
		private byte[] findDelimiter(byte[] delim, final boolean[] delimiterFound)
		{
			// Extract message delimited by 'delim'.
			final int delimLength = delim.length;
			byte[] data;
			// Example: chunkSize 2048 and maxLength 100 cap an unmatched piece at 100 bytes.
			int processLength = chunkSize;
			
			if (maxLength > 0)
				processLength = Math.min(maxLength, processLength);
			
			int advance = 0;
			int pos;
			while (true)
			{
				int nextPos = advanceChecked(scanPos, advance, delimLength);
				if (nextPos == -1)
					return null;
				scanPos = nextPos;

				// If we have already processed the maximum allowed number of bytes,
				// return that number of bytes and skip the delimiter matching.
				if (processLength > 0 && wrapIndex(nextPos, -bufferStart) == processLength)
				{
					data = directBuffer;
					if (data != null)
						owner.reducedMemoryLength = processLength;
					else
						data = new byte[processLength];
					copyOut(data, processLength);
					return data;
				}
				// Compare the delimiter at the current position.
				pos = scanPos;
				int matched = 0;
				// The comparison steps through wrapIndex, so a delimiter split across the buffer's
				// physical end still matches.
				for (; matched < delimLength && buffer[pos] == delim[matched]; pos = wrapIndex(pos, 1), matched++)
				{ }
				if (matched == delimLength)
					break;
				advance = 1;
			}
			// pos is one past the delimiter. With bufferStart 0, data "AB\r\n" and delimiter
			// "\r\n", pos is 4 and count is 4 - 0 - 2 = 2.
			int count = wrapIndex(pos, -bufferStart) - delimLength;
			data = directBuffer;
			if (data != null)
				owner.reducedMemoryLength = count;
			else
				data = new byte[count];
			// Copy the data up to the delimiter.
			copyOut(data, count);
			// deliver later copies scanPos into bufferStart, so the delimiter bytes are consumed
			// but not delivered.
			scanPos = pos;
			delimiterFound[0] = true;
			return data;
		}
		
		/**
		 * Returns the bytes before the first CR or LF and consumes that terminator. The terminator
		 * is kept in lastChar so processLoop can drop an LF that follows a CR.
		 */
		private byte[] findLine()
		{
			int advance = 0;
			byte result;
			while (true)
			{
				int nextPos = advanceChecked(scanPos, advance, 1);
				if (nextPos == -1)
				{
					return null;
				}
				scanPos = nextPos;
				result = buffer[nextPos];
				if (result == '\r' || result == '\n')
				{
					break;
				}
				advance = 1;
			}
			scanPos = wrapIndex(scanPos, 1);
			// Example: bufferStart 0 and data "hi\n": the LF is at 2, scanPos becomes 3 and count
			// is 3 - 0 - 1 = 2.
			int count = wrapIndex(scanPos, -bufferStart) - 1;
			byte[] outputData = directBuffer;
			if (outputData != null)
				owner.reducedMemoryLength = count;
			else
				outputData = new byte[count];
			copyOut(outputData, count);
			lastChar = result;
			return outputData;
		}

		/**
		 * Delivers a full chunk of chunkSize bytes, or maxLength bytes if smaller, when that many
		 * are buffered. Without a delimiter it delivers everything pending. Otherwise it returns
		 * null to wait for more bytes.
		 */
		private byte[] readFixed()
		{
			int lengthNeeded = getChunkSize();

			if (maxLength != 0)
				lengthNeeded = Math.min(maxLength, lengthNeeded);

			if (wrapIndex(bufferEnd, -bufferStart) >= lengthNeeded)
			{
				byte[] data = directBuffer;
				if (data != null)
					owner.reducedMemoryLength = lengthNeeded;
				else
					data = new byte[lengthNeeded];
				copyOut(data, lengthNeeded);
				
				// scanPos is set so that deliver advances bufferStart by exactly lengthNeeded.
				scanPos = wrapIndex(bufferStart, lengthNeeded);
				return data;
			}
			
			// Without a delimiter, deliver whatever data is pending.
			if (delimiter.length == 0)
			{
				int dataLength = wrapIndex(bufferEnd, -bufferStart);
				byte[] data = directBuffer;
				if (data != null)
					owner.reducedMemoryLength = dataLength;
				else
					data = new byte[dataLength];
				copyOut(data, dataLength);

				scanPos = bufferEnd;
				return data;
			}
			
			// Insufficient data for processing to continue.
			return null;
		}
	
		/**
		 * Makes one socket read into the circular buffer's free space: first up to the physical
		 * end, then, if the write position has wrapped, into the gap before bufferStart, capped at
		 * 2048 bytes. Returns false at end of stream. A read timed out by the 100 ms SO_TIMEOUT
		 * arrives as an InterruptedIOException and returns true.
		 */
		private boolean readChunk() throws IOException
		{
			if (dataHandler != null)
			{ return readSsl();
			}
			// Once we go around the edge of the circular buffer, we need to fill
			// to the beginning.
			if (bufferEnd >= bufferStart)
			{
				// Fill up to the end of the buffer, leaving one byte free
				// if the start is at index 0.
				int readLength = buffer.length - bufferEnd;
				// Example: length 65537 with start and end at 0 reads at most 65536 bytes, so
				// bufferEnd cannot wrap onto bufferStart.
				if (bufferStart == 0)
				{ readLength--; // don't let it fill to read idx 0
				}
				
				int filledLength;
				try
				{
					filledLength = input.read(buffer, bufferEnd, readLength);
					owner.recordScript(1, buffer, bufferEnd, filledLength);
				}
				catch (InterruptedIOException ex)
				{
					return true;
				}
				
				if (filledLength == -1)
				{ return false;
				}
				bufferEnd = wrapIndex(bufferEnd, filledLength);
				hasNewData = true;
			}
			
			// If the read index points after the write one, fill until one
			// byte before the start, at most 2048 bytes.
			if (bufferEnd < bufferStart)
			{
				// Example: start 10 and end 2 allow 10 - 2 - 1 = 7 bytes, keeping the slot before
				// bufferStart free.
				int readLength = bufferStart - bufferEnd - 1;
				if (readLength > 2048)
				{
					readLength = 2048;
				}

				int filledLength;
				try
				{
					filledLength = input.read(buffer, bufferEnd, readLength);
					owner.recordScript(1, buffer, bufferEnd, filledLength);
					if (filledLength == -1)
					{
						return false;
					}
				}
				catch (InterruptedIOException ex)
				{
					return true;
				}

				bufferEnd = wrapIndex(bufferEnd, filledLength);
				hasNewData = true;

			}

			return true;
		}

		/**
		 * While a filter is installed, raw bytes bypass the circular buffer and go to the filter
		 * under syncObject; the filter's plaintext comes back through read and feed.
		 */
		private boolean readSsl() throws IOException
		{
			if (sslBuffer == null)
			{ sslBuffer = new byte[16384];
			}

			int filledLength;
			try
			{ 
				filledLength = input.read(sslBuffer, 0, sslBuffer.length);
				if (filledLength == -1)
				{ return false;
				}
				synchronized (syncObject)
				{ 
					dataHandler.receive(sslBuffer, 0, filledLength);
				}
			}
			catch (InterruptedIOException iex)
			{ return true;
			}
			return true;
		}

		/**
		 * Runs while the reader state is 2. It parses and delivers buffered bytes, and reads the
		 * socket when nothing more can be delivered. Once the stream has ended and no parseable
		 * data remains, it reports any error and closes the connection. Every delivery restarts
		 * the loop, so the line, delimiter and chunk rules are tried again from the new
		 * bufferStart.
		 */
		private void processLoop()
		{
			boolean continue_ = true;
			ProtocolException error = null;
			while (true)
			{
				synchronized (syncObject)
				{
					if (state != 2)
					{
						return;
					}
					// A cleared needsParse (changed settings) or data left over after end of
					// stream restarts the scan from bufferStart.
					if (!needsParse || hasData)
					{ 
						resetScan();
					}
				}

				// Parsing runs only after new bytes or a reset, which avoids rescanning the same
				// incomplete data on every 100 ms poll.
				if (hasNewData && scanPos != bufferEnd)
				{
					// A CR that ended the previous line may be followed by an LF; skip it.
					if (lastChar != -1)
					{
						// A CR line end followed by LF consumes the LF, so CRLF counts as one
						// terminator. The loop then restarts.
						if (lastChar == '\r' && buffer[scanPos] == '\n')
							bufferStart = scanPos = advanceChecked(scanPos, 1, 0);

						lastChar = -1;
						continue;
					}
				
					if (lineMode)
					{
						byte[] line = findLine();
						if (line != null)
						{
							deliver(line, true);
							continue;
						}
					}
					byte[] delim = delimiter;
					if (delim.length != 0)
					{
						final boolean[] delimFound = new boolean[1];
						delimFound[0] = false;
						byte[] delimited = findDelimiter(delim, delimFound);
						if (delimited != null)
						{
							deliver(delimited, delimFound[0]);
							continue;
						}
					}
					byte[] chunk = readFixed();
					if (chunk != null)
					{
						deliver(chunk, false);
						continue;
					}
					// Nothing can be delivered yet; no further parsing happens until more bytes
					// arrive.
					hasNewData = false;
				}

				synchronized (syncObject)
				{
					// While held for a handshake, the loop polls every 100 ms without reading.
					// Otherwise idle is set, so hold() knows a read pass is under way.
					if (holding)
					{
						try
						{ syncObject.wait(100);
						}
						catch (InterruptedException ie)
						{ }
						continue;
					}
					else
					{ idle = true;
					}
				}
				// Don't keep reading once we know we are closed.
				if (continue_ && !pendingEof)
				{
					// After the read, paused is set and waiters are notified, which ends a hold()
					// call waiting for this pass.
					try
					{
						continue_ = readChunk();
						// With half-close allowed, end of stream is recorded in pendingEof and the
						// loop keeps running so the owner hears of the remote EOF.
						if (!continue_ && owner.allowsHalfClose())
						{
							pendingEof = true;
							continue_ = true;
						}
					}
					catch (Exception ioe)
					{ 
						error = new ProtocolException(ioe);
						continue_ = false;
					}
				}
					
				synchronized (syncObject)
				{
					if (!paused)
					{ 
						paused = true;
						NetworkUtils.notifyAllWaiters(syncObject);
					}
					idle = false;
				}

				// The owner is told of the remote EOF once while the connection is up (outer state
				// 2); once the connection is closing (state 3), the loop goes on to finish.
				if (pendingEof)
				{
					synchronized (syncObject)
					{
						if (TcpConnection.this.state == 2 && !owner.remoteEofReported())
						{ owner.fireRemoteEof();
							continue;
						}
						if (TcpConnection.this.state == 3)
						{ continue_ = false;
						}
					}
				}
				// Before closing, any data still unparsed is given another pass.
				if (!continue_)
				{
					synchronized (syncObject)
					{
						if (!needsParse)
						{ 
							continue;
						}
						if (checkPending())
						{
							// pending data is still to be parsed
							continue;
						}
					}

					// Buffer empty and the remote side has disconnected, 
					// shutdown this side, too, and update state.
					if (error != null)
					{
						// Reported through setErrorFrom only if the reader still serves this
						// connection.
						reportError(error);
					}

					synchronized (syncObject)
					{	
						if (state == 2)
						{	
							try
							{
								// The error reaches the owner unless the owner suppresses read
								// errors, or it is the missing close_notify alert message and the
								// owner allows that.
								if (TcpConnection.this.state == 2 && error != null && !owner.suppressesReadErrors()
										&& (!owner.isAllowNoCloseNotify()
										|| !error.getMessage().contains("No close_notify alert received before connection closed")))
								{
									owner.setError(error);
								}
								// A non-blocking close, so this thread does not wait on its own
								// shutdown.
								close(false, false);
							}
							catch (ProtocolException ex)
							{ 
							}
						}
					}
				}
			}
		}
		
		/**
		 * Waits between connections for up to waitMillis. An attach request (state 1) prepares
		 * buffers; otherwise state 5 ends run.
		 */
		private void waitForPoll()
		{
			synchronized(syncObject)
			{
				long start = System.currentTimeMillis();
				while (true)
				{
					long waitTime = start + waitMillis - System.currentTimeMillis();
					if (state == 1) // connection request
					{
						initBuffers();
						return;
					}
					if (waitTime <= 0)
					{
						this.state = 5;
						return;
					}
					this.state = 4;

					try
					{ syncObject.wait(waitTime);
					}
					catch (InterruptedException e)
					{ } // do nothing
				}
			}
		}
		
		@Override
		public void run()
		{
			setName(owner.getClass() + " reader");
			while (state != 5)
			{
				connect();
				processLoop();
				waitForPoll();
			}
		}
		
		/**
		 * Copies decrypted bytes from the filter into the circular buffer, called through read,
		 * using the same free-slot rule as readChunk without the 2048-byte cap. Returns how many
		 * bytes were taken, which is fewer than bytesToRead when the buffer fills.
		 */
		public int feed(byte[] incomingData, int startIdx, int bytesToRead)
		{
			int bytesRead = 0;
			int readLength = 0;
			int readOffset = startIdx;
			
			if (bufferEnd >= bufferStart)
			{
				readLength = buffer.length - bufferEnd;
				if (bufferStart == 0)
				{ readLength--; // don't let it fill to read idx 0
				}
				// With bufferStart at 0 and bufferEnd at the last slot, there is no room, so
				// nothing is taken.
				if (readLength == 0)
				{ return bytesRead;
				}
				readLength = Math.min(readLength, bytesToRead);
				System.arraycopy(incomingData, readOffset, buffer, bufferEnd, readLength);
				owner.recordScript(1, buffer, bufferEnd, readLength);
				bufferEnd = wrapIndex(bufferEnd, readLength);
				bytesRead += readLength;
				readOffset += readLength;
				bytesToRead -= readLength;
				hasNewData = true;
			}
			
			if (bufferEnd < bufferStart)
			{
				readLength = bufferStart - bufferEnd - 1;
				
				readLength = Math.min(readLength, bytesToRead);
				System.arraycopy(incomingData, readOffset, buffer, bufferEnd, readLength);
				owner.recordScript(1, buffer, bufferEnd, readLength);
				bufferEnd = wrapIndex(bufferEnd, readLength);
				bytesRead += readLength;
				hasNewData = true;
			}
			return bytesRead;
		}
		
		/**
		 * Passes one piece to onLine while receiving is enabled, then commits it by moving
		 * bufferStart to scanPos. While receiving is disabled, it waits for setReceiveEnabled's
		 * notify. If the reader leaves state 2 or a settings change clears needsParse first,
		 * bufferStart is left unchanged, so the same bytes are parsed again.
		 */
		private void deliver(byte[] line, boolean delimited)
		{
			synchronized (syncObject)
			{
				while (state == 2 && needsParse)
				{
					if (receiveEnabled)
					{
						// With directBuffer only reducedMemoryLength bytes are valid, so that
						// count is what gets reported.
						int byteCount = line == directBuffer ? owner.reducedMemoryLength : line.length;
						owner.onTransfer(byteCount);
						onLine(line, delimited);						
						bufferStart = scanPos;
						NetworkUtils.notifyAllWaiters(syncObject);
						return;
					}
					try
					{ syncObject.wait();
					}
					catch (InterruptedException e)
					{ }			
				}
				
				scanPos = bufferStart;
				lastChar = -1;
			}
		}
		
		private void reportError(ProtocolException ex)
		{
			synchronized (syncObject)
			{
				if (state == 2)
				{ setErrorFrom(ex);
				}
			}
		}
	}

	/**
	 * Send side of the connection. writeSocket copies data into activeBuffer under syncObject.
	 * writeLoop swaps in the other buffer, copies the filled bytes into the third one, and writes
	 * them outside the lock, so callers can keep filling while a write runs.
	 */
	class WriteThread extends Thread
	{
		private volatile Socket socket;
		private volatile OutputStream output;
		
		private byte[][] buffers;  // two alternating write buffers and one being sent
		/**
		 * Writer state: 1 start requested, 2 running, 3 closing, 4 waiting, 5 finished.
		 */
		private int state = 4;
		private byte[] activeBuffer;
		/**
		 * Bytes in activeBuffer that writeLoop has not yet taken.
		 */
		private int bufferedCount;
		private byte bufferIndex;
		
		/**
		 * Set when bufferData could not take everything; the next completed write then calls
		 * onWriteComplete, which lets a blocked sendDirect continue.
		 */
		private boolean waitingForFlush;
		private boolean resizeBuffers;
		/**
		 * Bytes accepted by the latest bufferData call; writeSocket and sendDirect read it even
		 * when that call threw.
		 */
		private int written;
		/**
		 * Cleared when the writer is replaced or shut down, so its later close or write errors are
		 * not reported to the connection.
		 */
		private boolean active = true;
		
		public WriteThread(boolean asDaemon)
		{
			setDaemon(asDaemon);
		}
		
		/**
		 * startWriter reuses a writer only while it is waiting.
		 */
		private boolean isWaiting()
		{ return state == 4;
		}
		
		private void deactivate()
		{
			active = false;
		}
		
		/**
		 * State 3 makes writeLoop stop once its buffer is empty. With linger disabled, the socket
		 * is closed here at once instead of after the buffer drains.
		 */
		private void markIdle()
		{ 
			if (state == 5)
			{ return;
			}
			state = 3;
			if (!lingerEnabled && socket != null)
			{
				closeOutput();
			}
			NetworkUtils.notifyAllWaiters(syncObject);
		}
		
		private void openOutput()
		{
			socket = TcpConnection.this.socket;
			try
			{ output = socket != null ? socket.getOutputStream() : null;
			}
			catch (Exception ex)
			{ output = null;
			}
		}
		
		/**
		 * Closes the filter unless the connection is idle or closing, saves the filter's
		 * properties, closes the socket, and, while still active, reports through onClosed, which
		 * sets state 0.
		 */
		private void closeOutput()
		{
			if (dataHandler != null)
			{
				if (TcpConnection.this.state != 0 && TcpConnection.this.state != 3)
				{ dataHandler.close();
				}
				savedProperties = dataHandler.getProperties();
				dataHandler = null;
			}
			
			ProtocolException pex = null;
			try
			{ owner.closeSocketsForSsl(false, socket);
			}
			catch (IOException ioex)
			{ pex = new ProtocolException(ioex);
			}
			socket = null;
			output = null;
			
			synchronized (syncObject)
			{
				if (active)
				{ onClosed(pex);
				}
			}
		}
		
		/**
		 * Prepares the writer for a new connection: three buffers of sendBufferSize, counters
		 * reset, output stream opened. waitForData then turns state 1 into 2, or into 5 when the
		 * stream could not be opened.
		 */
		private void start2(Socket soc)
		{
			socket = soc;
			state = 1;
			written = 0;
			buffers = new byte[3][sendBufferSize];
			activeBuffer = buffers[bufferIndex];
			bufferedCount = 0;
			bufferIndex = 0;
			resizeBuffers = false;
			waitingForFlush = false;
			active = true;
			
			try
			{ output = socket.getOutputStream();
			}
			catch (IOException ex)
			{ output = null;
				setErrorFrom(new ProtocolException(ex));
			}

		}
		
		private void shutdown()
		{
			state = 5;
			active = false;
		}
		
		private void requestResize()
		{ resizeBuffers = true;
		}
		
		/**
		 * Copies as much as fits into activeBuffer. If not everything fits, it records the
		 * accepted count, marks waitingForFlush, calls onReady and throws code 135. Example: with
		 * 262144-byte buffers, 262000 bytes already buffered and a 500-byte send, 144 bytes are
		 * taken before the throw.
		 */
		private void bufferData(byte[] buffer, int startIdx, int length) throws ProtocolException
		{
			written = Math.min(activeBuffer.length - bufferedCount, length);
			System.arraycopy(buffer, startIdx, activeBuffer, bufferedCount, written);
			bufferedCount += written;
			if (written < length)
			{
				waitingForFlush = true;
				onReady();
				throw new ProtocolException(135, "Operation would block.");
			}
		}
		
		private int getWritten()
		{ return written;
		}
		
		/**
		 * Loops on owner.pause while the measured rate exceeds maxBytesPerSecond; a rate of -1
		 * means no limit.
		 */
		private void throttle()
		{
			long currentRate = getWriteRate();
			if (currentRate < 0)
			{ return;
			}
			
			while (currentRate > maxBytesPerSecond)
			{
				owner.pause();
				currentRate = getWriteRate();
			}
		}
		
		private void flushIfReady()
		{
			synchronized (syncObject)
			{
				if (active && waitingForFlush)
				{
					waitingForFlush = false;
					onWriteComplete();
				}
			}
		}

		/**
		 * Same handshake as waitForPoll: it waits up to waitMillis for start2 and otherwise ends
		 * the thread with state 5.
		 */
		private void waitForData()
		{
			synchronized (syncObject)
			{
				long start = System.currentTimeMillis();
				long waitTime = (start + waitMillis) - System.currentTimeMillis();
				while (true)
				{
					if (state == 1)
					{
						state = output != null ? 2 : 5;
						return;
					}
					if (waitTime <= 0)
					{
						state = 5;
						return;
					}
					state = 4;
					try
					{ syncObject.wait(waitTime);
					}
					catch (InterruptedException ex)
					{ }
					waitTime = (start + waitMillis) - System.currentTimeMillis();
				}
			}
		}

		// Returns the bytes per second sent since the rate measurement started,
		// or -1 if no limit is set.
		private long getWriteRate()
		{
			// The rate window resets after 60 seconds without writes, even when no limit is set.
			synchronized (syncObject)
			{
				long currentTime = System.currentTimeMillis();
				long elapsed;
				// If there have been no writes for 60 seconds, start over.
				if (currentTime - lastWriteTime > 60000)
				{ lastWriteTime = rateStart = currentTime;
					bytesSent = 0;
				}

				if (maxBytesPerSecond <= 0)
				{
					return -1;
				}
				elapsed =  currentTime - rateStart;
				if (elapsed > 0)
				{
					if (bytesSent < 0)
						bytesSent = 0;
					// Example: 500000 bytes over 2500 ms gives 500000 / 2.5 = 200000 bytes per
					// second.
					elapsed = (long)(bytesSent / (elapsed / 1000.0));
				}
				else
				{ elapsed = 0;
				}
				return elapsed;
			}
		}

		/**
		 * Runs until nothing is buffered and the state is no longer 2. A write error is reported
		 * while active but does not end the loop by itself.
		 */
		private void writeLoop()
		{
			while (true)
			{
				synchronized (syncObject)
				{
					// Waits with no timeout; writeSocket's notify or a state change wakes it.
					if (bufferedCount == 0)
					{
						if (state != 2)
						{	break;
						}
						try
						{ syncObject.wait();
						}
						catch (InterruptedException e)
						{ }
					}
					if (resizeBuffers)
					{ resizeBuffers = false;
						// activeBuffer still points to the old array until the next swap, so bytes
						// already buffered stay in place.
						buffers = new byte[3][sendBufferSize];
					}
				}
				if (bufferedCount > 0)
				{
					try
					{
						byte[] dataToWrite;
						int length;

						synchronized (syncObject)
						{
							// Swap buffers while holding the lock.
							dataToWrite = buffers[2];
							length = bufferedCount;
							// The send copy grows when more bytes are buffered than buffers[2] can
							// hold, which can happen after a resize to a smaller size.
							if (dataToWrite.length < length)
							{ dataToWrite = new byte[length];
							}
							System.arraycopy(activeBuffer, 0, dataToWrite, 0, length);
							
							// Indexes 0 and 1 alternate as the fill buffer; index 2 is the send
							// copy.
							bufferIndex = (byte)(1 - bufferIndex);
							activeBuffer = buffers[bufferIndex];
							bufferedCount = 0;
							// Throttling runs before the write, so a rate above the limit delays
							// this write.
							throttle();
						}
						if (output != null)
						{
							output.write(dataToWrite, 0, length);
							synchronized (syncObject)
							{
								lastWriteTime = System.currentTimeMillis();
								bytesSent += length;
							}
							flushIfReady();
						}
						
					}
					catch (IOException ex)
					{
						synchronized (syncObject)
						{
							if (active)
							{ setErrorFrom(new ProtocolException(ex));
							}
						}
					}
				}
			}
		}
		
		@Override
		public void run()
		{
			setName(owner.getClass() + " writer");
			while (state != 5)
			{
				waitForData();
				writeLoop();
				synchronized (syncObject)
				{
					if (socket != null)
					{
						// For a secure connection, the socket is closed only after the reader
						// thread has ended, checked every 20 ms.
						if (owner.getSecurityLayer() != null && owner.isSecureConnection())
						{
							while (reader != null && reader.isAlive())
							{
								try
								{ syncObject.wait(20); // wait for the reader to finish before closing
								} 
								catch (Exception x) 
								{ }
							}
						}
						closeOutput();
					}
				}
			}
		}
	}

	
	TcpConnection(SecureSocketClient owner, Socket soc, Object provider)
	{
		super(provider);
		this.owner = owner;
		socket = soc;
	}

	public void setSocket(Object socket) throws ProtocolException
	{
		// A non-Socket argument fails the cast with a ClassCastException.
		setSocket((Socket)socket);
	}
	
	/**
	 * Replaces the socket and rebinds both workers' streams to it; a null or closed socket tears
	 * the connection down to state 3.
	 */
	public void setSocket(Socket soc)
	{
		synchronized (syncObject)
		{
			socket = soc;

			if (reader != null)
			{ reader.openInput();
			}
			if (writer != null)
			{ writer.openOutput();
			}
			if (soc == null || soc.isClosed())
			{ teardown();
			}

		}
	}

	public Object getSocketObject()
	{ return getSocket();
	}
	
	public Socket getSocket()
	{ return socket;
	}
	
	public long getMaxBytesPerSecond()
	{
		return maxBytesPerSecond;
	}
	
	public void setMaxBytesPerSecond(long max)
	{
		maxBytesPerSecond = max;
	}
	
	public void setRandomLocalPort(boolean randomize)
	{ this.randomLocalPort = randomize;
	}
	
	/**
	 * Refreshes the cached properties from the filter if one is installed, so they remain
	 * available after the filter is dropped.
	 */
	public Hashtable getProperties()
	{
		DataFilter handler = dataHandler;
		if (handler != null)
		{
			savedProperties = handler.getProperties();
		}
		return savedProperties;
	}
	
	/**
	 * Installs the filter and rebinds the streams. On the first install it starts a
	 * HandshakeThread and holds the reader, so only the handshake thread reads the socket until
	 * finishHandshake. It then attaches the filter to this stage.
	 */
	public void setDataHandler(DataFilter value)
	{
		dataHandler = value;
		synchronized (syncObject)
		{
			if (reader != null)
			{ reader.openInput();
			}
			
			if (writer != null)
			{ writer.openOutput();
			}
			if (socket == null || socket.isClosed())
			{ teardown();
			}
		}
		if (value != null)
		{
			if (handshakeThread == null) 
			{
				handshakeThread = new HandshakeThread(owner != null && owner.useDaemonThreads, socket, this);
				closeReader(true);
				handshakeThread.start();
			}
			dataHandler.attach(this);
		}
	}
	
	private boolean usesProxy()
	{ return owner.isFirewallInUse();
	}
	
	void closeReader(boolean makeIdle) throws ProtocolException
	{
		// While a handshake is still running, the reader stays on hold.
		if (!makeIdle && handshakeThread != null && !handshakeThread.isStopped())
		{
			return;
		}
		// true puts the reader on hold; false releases it.
		reader.hold(makeIdle);
	}
	
	/**
	 * Cancels a blocking send first by setting blockState 4, and with blocking set waits until
	 * sendDirect resets it. restart calls startThreads; otherwise the connection is torn down
	 * unless already closed. With blocking set, it pauses until the state differs from its old
	 * value, and a pause failure tears down and rethrows.
	 */
	void close(boolean restart, boolean blocking) throws ProtocolException
	{
		if (blockState == 3 || blockState == 2)
		{
			blockState = 4;
			while (blockState == 4 && blocking)
			{
				try
				{ syncObject.wait();
				}
				catch (InterruptedException e)
				{ } // do nothing
			}
		} 

		notifyErrors = blocking ? 0 : 1;
		
		int oldState = state;
		if (restart)
		{ startThreads();
		}
		else
		{
			if (oldState == 0)
			{	return;
			}
			teardown();
		}
		if (notifyErrors == 0)
		{
			// Example: a restart from state 2 returns at once because startThreads already set 1,
			// while a restart from state 1 waits until connect moves the state on.
			while (oldState == state)
			{
				try
				{ owner.pause();
				}
				catch (ProtocolException pex)
				{
					teardown();
					throw pex;
				}
			}
		}
	}
	
	/**
	 * Sets state 1, replaces a reader that has ended or lost its connection, deactivates the
	 * current writer and lets it close, then hands the socket to the reader, which connects on its
	 * own thread.
	 */
	private void startThreads()
	{
		state = 1;
		blockState = 0;
		
		if (reader != null && !reader.isActive())
		{
			// Marks the old reader finished so its run loop ends.
			reader.setClosed();
			reader = null;
		}
		if (reader == null)
		{ reader = new ReadThread(owner != null && owner.useDaemonThreads);
			reader.start();
		}
		
		if (writer != null)
		{
			// The old writer is deactivated before it closes, so its closing does not report
			// onClosed to the new connection.
			writer.deactivate();
			writer.markIdle();
		}
		
		reader.attach(socket);
	}
	
	/**
	 * State 3 stops the reader's processing and lets the writer drain and close the socket; the
	 * connection's own socket reference is dropped.
	 */
	private void teardown()
	{
		state = 3;
		synchronized (syncObject)
		{
			if (reader != null)
			{ reader.setWaiting();
			}
			if (writer != null)
			{ writer.markIdle();
			}
		}
		socket = null;
	}
	
	boolean isConnected()
	{ return state == 2;
	}
	
	void setReceiveEnabled(boolean enabled)
	{
		synchronized (syncObject)
		{
			receiveEnabled = enabled;
			// Wakes deliver, which waits while receiving is disabled.
			if (state == 2 && enabled)
			{ NetworkUtils.notifyAllWaiters(syncObject);
			}
		}
	}
	
	/**
	 * Sends each byte as a separate TCP urgent byte; any failure is rethrown with code 0.
	 */
	void sendUrgent(byte[] block)
	{
		if (block != null && block.length > 0 && isConnected())
		{
			try
			{
				for (int i = 0; i < block.length; i++)
				{ socket.sendUrgentData(block[i]);
				}			
			}
			catch (Exception ex)
			{	throw new ProtocolException(0, "Error sending TCP urgent data: " + ex.getMessage());
			}
		}
	}
	
	void send(byte[] block) throws ProtocolException
	{
		if (block == null)
		{ return;
		}
		sendBytes(block, 0, block.length);
	}
	
	/**
	 * Refuses data with code 135 and calls onReady while another send is blocked or being
	 * cancelled. With owner.timeoutValue 0, it makes one non-blocking attempt through sendData and
	 * sets blockState 1 even if the attempt throws, so getPendingBytes reports the writer's count.
	 * Otherwise it sends through sendWithFilter.
	 */
	void sendBytes(byte[] buffer, int startIdx, int length) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (blockState == 3 || blockState == 2 || blockState == 4)
			{
				blocked = true;
				onReady();
				throw new ProtocolException(135,"Operation would block.");
			}
			if (buffer == null)
			{ return;
			}
			if (owner.timeoutValue == 0)
			{ 
				try
				{ sendData(buffer, startIdx, length, 1);
				}
				finally
				{ blockState = 1;
				}
			}
			else
			{ sendWithFilter(buffer, startIdx, length, 1);
			}
		}
	}
	
	void sendWithFilter(byte[] buffer, int startIdx, int length, int acceptData) throws ProtocolException
	{
		DataFilter handler = dataHandler;
		if (handler != null)
		{ handler.send(buffer, startIdx, length, acceptData);
		}
		else
		{ sendDirect(buffer, startIdx, length, acceptData);
		}
	}
	
	/**
	 * Blocking send: writeSocket is retried after each owner.pause until everything is buffered or
	 * close sets blockState 4. Example: a 1000-byte send of which 600 bytes fit moves startIdx on
	 * by 600 and leaves 400, with blockState 2 until onWriteComplete sets 3 again.
	 */
	void sendDirect(byte[] buffer, int startIdx, int length, int acceptData) throws ProtocolException
	{
		lastWritten = 0;
		blocked = false;
		blockState = 3;
		int totalWritten = 0;
	
		try
		{
			while (true)
			{
				try
				{
					if (blockState == 3)
					{ 
						writeSocket(buffer, startIdx, length, acceptData);
						totalWritten += writer.getWritten();
						break;
					}
					else if (blockState == 4)
					{ break;
					}
				}
				catch (ProtocolException ex)
				{
					if (ex.getErrorCode() == 135)
					{
						int written = writer.getWritten();
						startIdx += written;
						length -= written;
						totalWritten += written;
						blockState = 2;
					}
					else
					{ throw ex;
					}
				}
				owner.pause();
			}
		}
		finally
		{
			// Resetting to 0 ends close's wait and lets new sends proceed.
			blockState = 0;
			if (!blocked)
			{ lastWritten = totalWritten;
			}
		}
	}
	
	/**
	 * all true sends the pending filter output with the blocking sendDirect; false makes one
	 * non-blocking attempt. Either way the accepted bytes are removed from the front of
	 * pendingBuffer, even when the send throws.
	 */
	void flushPending(boolean all) throws ProtocolException
	{
		if (pendingBuffer != null && pendingBuffer.length() > 0)
		{
			if (all)
			{
				try
				{
					sendDirect(pendingBuffer.buffer(), 0, pendingBuffer.length(), 1);
				}
				finally
				{
					pendingBuffer.remove(0, lastWritten);
					lastWritten = 0;
				}
			}
			else
			{
				try
				{
					writeSocket(pendingBuffer.buffer(), 0, pendingBuffer.length(), 1);
				}
				finally
				{
					pendingBuffer.remove(0, writer.getWritten());
					lastWritten = 0;
				}
			}
		}
	}
	
	void sendData(byte[] block, int startIdx, int length, int acceptData) throws ProtocolException
	{	
		// Older filter output is offered first, so bytes reach the socket in the order they were
		// produced.
		flushPending(false);
		DataFilter handler = dataHandler;
		if (handler != null)
		{
			try
			{ 
				inCallback = true;
				handler.send(block, startIdx, length, acceptData);
			}
			finally
			{ inCallback = false;
			}
		}
		else
		{ writeSocket(block, startIdx, length, acceptData);
		}
	}
	
	/**
	 * Requires state 2 and throws code 1117 otherwise. The finally block reports the accepted
	 * count even when the writer's buffer was full. offerData 1 skips onData, 2 passes a copy of
	 * the accepted bytes, and any other value passes an empty array.
	 */
	void writeSocket(byte[] block, int startIdx, int length, int offerData) throws ProtocolException
	{
		if (state != 2)
		{
			throw new ProtocolException(1117, "Action impossible while not connected.");
		}
		owner.recordScript(0, block, startIdx, length);

		try
		{ 
			writer.bufferData(block, startIdx, length);
		}
		finally
		{ 
			int written = writer.getWritten();
			owner.onTransfer(written);
			if (offerData != 1)
			{
				// Report progress, with a copy of the written bytes in mode 2.
				byte[] bytesWritten = EMPTY_BYTES;
				if (offerData == 2)
				{
					bytesWritten = new byte[written];
					System.arraycopy(block, startIdx, bytesWritten, 0, written);
				}
				
				onData(written, bytesWritten);
			}
			// Wakes writeLoop, which waits while nothing is buffered.
			NetworkUtils.notifyAllWaiters(syncObject);
		}
		
	}
	
	int getPendingBytes()
	{
		synchronized (syncObject)
		{
			if (state != 2)
			{
				return 0;
			}
					
			// blockState 1 marks a non-blocking send, whose accepted count is still in the writer.
			return blockState == 1 ? writer.getWritten() : lastWritten;
		}
	}

	void setLineMode(boolean value)
	{
		synchronized (syncObject)
		{ lineMode = value;
		}
	}

	boolean isLineMode()
	{ return lineMode;
	}

	void setDelimiter(byte[] value)
	{
		synchronized (syncObject)
		{
			// The array is copied, so later changes to the caller's array do not affect parsing.
			delimiter = StringUtil.copyBytes(value);
			if (state == 2)
			{
				// The delimiter has changed; pending data may now match.
				reader.needsParse = false;
				NetworkUtils.notifyAllWaiters(syncObject);
			}
		}
	}

	byte[] getDelimiter()
	{ return delimiter;
	}

	/**
	 * Example: with chunkSize 2048, a value of 5000 is stored as 2048.
	 */
	void setMaxLength(int value)
	{
		synchronized (syncObject)
		{
			// MaxLength is capped at the chunk size.
			maxLength = value > chunkSize ? chunkSize : value;
			if (state == 2)
			{
				reader.needsParse = false;
				NetworkUtils.notifyAllWaiters(syncObject);
			}
		}
	}
	
	int getMaxLength()
	{
		return maxLength;
	}

	/**
	 * A new size affects the next parse; the circular buffer keeps the size it got at connect
	 * time.
	 */
	void setChunkSize(int size)
	{
		synchronized (syncObject)
		{
			if (size <= 0)
			{ return;
			}
			chunkSize = size;
		
			if (state == 2)
			{ NetworkUtils.notifyAllWaiters(syncObject);
			}
		}
	}

	int getChunkSize()
	{
		return chunkSize;
	}
	
	/**
	 * Enabled with time 0 turns SO_LINGER off, and enabled with time t lingers t seconds on close.
	 * Disabled sets a zero linger, which makes close reset the connection.
	 */
	void setLingerEnabled(boolean enabled) throws ProtocolException
	{
		synchronized (syncObject)
		{
			lingerEnabled = enabled;
			if (state == 2)
			{
				try
				{
					if (enabled)
					{
						if (lingerTime == 0)
						{ socket.setSoLinger(false, 0);
						}
						else
						{ socket.setSoLinger(true, lingerTime);
						}
					}
					else
					{ socket.setSoLinger(true, 0);
					}
				}
				catch (IOException sex)
				{ throw new ProtocolException(700, "System error: " + sex.getMessage());
				}
			}
		}
	}
	
	boolean isLingerEnabled()
	{ return lingerEnabled;
	}
	
	void setLingerTime(int value) throws ProtocolException
	{
		lingerTime = value;
		setLingerEnabled(lingerEnabled);
	}
	
	int getLingerTime()
	{ return lingerTime;
	}
	
	/**
	 * Applied only to a connected socket; the value is not stored for later connections.
	 */
	void setOutOfBandInline(boolean inline) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (state == 2)
			{
				try
				{ socket.setOOBInline(inline);
				}
				catch (IOException ex)
				{
					throw new ProtocolException(700, "Cannot set OOBInline: " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * The value is stored first, so it still applies at the next connect even though the call
	 * throws code 212 while connected.
	 */
	void setTcpNoDelay(boolean enabled) throws ProtocolException
	{
		synchronized (syncObject)
		{ tcpNoDelay = enabled;
			if (state != 2)
			{ return;
			}
			
			throw new ProtocolException(212, "Cannot change TcpNoDelay when connected.");
		}
	}
	
	boolean isTcpNoDelay()
	{ return tcpNoDelay;
	}
	
	void setKeepAlive(boolean enabled) throws ProtocolException
	{
		synchronized (syncObject)
		{
			keepAlive = enabled;
			if (state == 2)
			{
				try
				{ socket.setKeepAlive(enabled);
				}
				catch (SocketException ex)
				{ throw new ProtocolException(ex);
				}
			}
		}
	}
	
	boolean isKeepAlive()
	{ return keepAlive;
	}
	
	/**
	 * Only stored; configureSocket does not use it.
	 */
	void setKeepAliveTime(int value) throws ProtocolException
	{
		synchronized (syncObject)
		{ keepAliveTime = value;
		}
	}
	
	int getKeepAliveTime()
	{ return keepAliveTime;
	}
	
	void setKeepAliveInterval(int value) throws ProtocolException
	{
		synchronized (syncObject)
		{ keepAliveInterval = value;
		}
	}
	
	int getKeepAliveInterval()
	{ return keepAliveInterval;
	}

	/**
	 * Applied to a connected socket at once; the reader's circular buffer size changes only at its
	 * next initBuffers.
	 */
	void setReceiveBufferSize(int size) throws ProtocolException
	{
		synchronized (syncObject)
		{ receiveBufferSize = size;
			if (state == 2)
			{
				try
				{ socket.setReceiveBufferSize(size);
				}
				catch (SocketException ex)
				{ throw new ProtocolException(ex);
				}
			}
		}
	}

	int getReceiveBufferSize()
	{ return receiveBufferSize;
	}

	void setSendBufferSize(int size) throws ProtocolException
	{
		synchronized (syncObject)
		{
			sendBufferSize = size;
			if (state == 2)
			{
				try
				{
					socket.setSendBufferSize(size);
				
					// The writer replaces its three buffers at the start of its next loop pass.
					writer.requestResize();
				}
				catch (SocketException ex)
				{ throw new ProtocolException(ex);
				}
			}
		}
	}

	int getSendBufferSize()
	{ return sendBufferSize;
	}

	/**
	 * Allowed only while idle (0) or closing (3); null is stored as an empty string.
	 */
	void setLocalHost(String host) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (!(state == 0 || state == 3))
			{ throw new ProtocolException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
			}
			if (host == null)
			{ host = "";
			}
			localHost = host;
		}
	}

	/**
	 * While connected, this returns the address the socket is actually bound to rather than the
	 * configured value.
	 */
	String getLocalHost()
	{
		synchronized (syncObject)
		{
			String result = localHost;
			if (state == 2)
			{ return socket.getLocalAddress().getHostAddress();
			}
			return result;
		}
	}

	/**
	 * Same rule as setLocalHost; 0 lets the system choose unless randomLocalPort is set.
	 */
	void setLocalPort(int port) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (!(state == 0 || state == 3))
			{ throw new ProtocolException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
			}
			
			localPort = port;
		}
	}

	int getLocalPort()
	{
		synchronized (syncObject)
		{
			int result = localPort;
			if (state == 2)
			{ return socket.getLocalPort();
			}
			return result;
		}
	}

	/**
	 * Same rule as setLocalHost; an empty host makes the next connect fail with code 102.
	 */
	void setRemoteHost(String host) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (!(state == 0 || state == 3))
			{ throw new ProtocolException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
			}
			
			if (host == null)
			{
				host = "";
			}
			
			remoteHost = host;
		}
	}

	String getRemoteHost()
	{
		synchronized (syncObject)
		{
			String result = remoteHost;
			if (state == 2)
					{ return socket.getInetAddress().getHostAddress();
					}
			return result;
		}
	}

	void setRemotePort(int port) throws ProtocolException
	{
		synchronized (syncObject)
		{
			if (!(state == 0 || state == 3))
			{ throw new ProtocolException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
			}
			
			remotePort = port;
		}
	}
	
	boolean isUseIPv6()
	{ return useIPv6;
	}
	
	void setUseIPv6(boolean useIPv6)
	{ this.useIPv6 = useIPv6;
	}
	
	boolean isReuseAddress()
	{
		return reuseAddress;
	}
	
	void setReuseAddress(boolean value)
	{
		reuseAddress = value;
	}
	
	boolean hasBufferedData()
	{
		synchronized (syncObject)
		{
			// Counts bytes that the reader has not yet delivered.
			return state == 2 ? reader.bufferStart != reader.bufferEnd : false;
		}
	}
	
	/**
	 * Sets state 0, then routes the error to the owner or to onException depending on
	 * notifyErrors.
	 */
	private void onError2(ProtocolException exception)
	{
		state = 0;
		if (notifyErrors == 0)
		{
			owner.setError(exception);
			NetworkUtils.notifyAllWaiters(syncObject);
		}
		else
		{ onException(exception);
		}
	}
	
	/**
	 * true resets the socket to plain settings. false applies the configured settings plus a 100
	 * ms SO_TIMEOUT, which readChunk relies on to return regularly. Each option's failure is
	 * ignored.
	 */
	void configureSocket(Socket soc, boolean attemptToClose)
	{
		if (attemptToClose)
		{
			try
			{ soc.setSendBufferSize(65535);
			} catch (SocketException ex) {}
			try
			{ soc.setReceiveBufferSize(65535);
			} catch (SocketException ex) {}
			try
			{ soc.setSoLinger(false, 0);
			}
			catch (SocketException ex) {}
			try
			{ 
				soc.setTcpNoDelay(false); 
			}
			catch (SocketException ex) {}
			try
			{ soc.setKeepAlive(false);
			}
			catch (SocketException ex) {}
			try
			{ soc.setSoTimeout(0);
			}
			catch (SocketException ex) {}
		}
		else
		{
			try
			{ soc.setSendBufferSize(sendBufferSize);
			}
			catch (SocketException sex) { }
			try
			{ soc.setReceiveBufferSize(receiveBufferSize);
			}
			catch (SocketException sex) { }
			if (isLingerEnabled())
			{
				int lingerTime = this.lingerTime;
				try
				{
					if (lingerTime == 0)
					{ soc.setSoLinger(false, 0);
					}
					else
					{ soc.setSoLinger(true, lingerTime);
					}
				}
				catch (SocketException sex)	{ }
			}
			else
			{
				try
				{ soc.setSoLinger(true, 0);
				}
				catch (SocketException sex)	{ }
			}
			// TCP_NODELAY and keep-alive are set only when enabled, so an adopted socket keeps its
			// own values otherwise.
			if (isTcpNoDelay())
			{
				try
				{
					soc.setTcpNoDelay(tcpNoDelay);
				}
				catch (SocketException ex) { }
			}
			if (isKeepAlive())
			{
				try
				{
					soc.setKeepAlive(true);
				}
				catch (SocketException ex) { }
			}

			// We always want this set to allow the reader thread to poll.
			try
			{ soc.setSoTimeout(100);
			}
			catch (SocketException ex) { }
		}
	}
	
	/**
	 * Reuses a writer that is waiting; a busy one is shut down and replaced.
	 */
	private void startWriter(Socket soc)
	{
		socket = soc;
		if (writer != null && !writer.isWaiting())
		{
			writer.shutdown();
			writer = null;
		}
		if (writer == null)
		{
			writer = new WriteThread(this.owner != null && this.owner.useDaemonThreads);
			writer.start();
		}
		writer.start2(soc);
	}

	/**
	 * Sets state 2 and wakes waiters; onWriteComplete then calls onStart, since a new connection
	 * starts with blockState 0.
	 */
	private void onConnected()
	{
		state = 2;
		NetworkUtils.notifyAllWaiters(syncObject);
		owner.onTransfer(0);
		onException(null);
		onWriteComplete();
		return;
	}
	
	/**
	 * Lets a blocked sendDirect retry, records the error, sets state 0, and calls onFailure only
	 * when a teardown was in progress (state 3).
	 */
	private void onClosed(ProtocolException ex)
	{
		if (blockState == 2)
		{ blockState = 3;
		}
		
		if (notifyErrors == 0)
		{ owner.setError(ex);
		}
		
		boolean fireNotify = state == 3;

		state = 0;
		
		if (fireNotify)
		{ onFailure(notifyErrors == 0 ? owner.error : ex);
		}
		NetworkUtils.notifyAllWaiters(syncObject);
	}
	
	/**
	 * A sender waiting in state 2 is released to retry; otherwise the onStart hook runs.
	 */
	private void onWriteComplete()
	{
		if (blockState == 2)
		{ blockState = 3;
		}
		else
		{ onStart();
		}

		NetworkUtils.notifyAllWaiters(syncObject);
	}
	
	@Override
	public int read(byte[] incomingData, int startIdx, int bytesToRead)
	{ return reader.feed(incomingData, startIdx, bytesToRead);
	}
	
	/**
	 * Output from the filter. While sendData is inside the filter it is queued and flushed without
	 * blocking; otherwise older queued output is flushed and this block sent with blocking.
	 * lastWritten ends as bytesProcessed either way.
	 */
	@Override
	public void init(byte[] buffer, int startIdx, int sendLength, int offerData, int bytesProcessed)
	{
		if (inCallback)
		{
			if (pendingBuffer == null)
			{ pendingBuffer = new ByteBuilder();
			}
			pendingBuffer.appendRange2(buffer, startIdx, sendLength);
			lastWritten = bytesProcessed;
			flushPending(false);
		}
		else
		{
			flushPending(true);
			sendDirect(buffer, startIdx, sendLength, offerData);
			lastWritten = bytesProcessed;
		}
		lastWritten = bytesProcessed;
	}

	public void onStart()
	{
	}
	
	@Override
	public void write(byte[] data)
	{
		// Reports the latest written count along with the filter's data.
		onData(lastWritten, data);
		
	}
	
	@Override
	public void onError(int errorCode, String description)
	{	}
	
	@Override
	public void reset()
	{
		HandshakeThread thread = handshakeThread;
		if (thread != null)
		{ 
			thread.requestStop();
		}
	}
	
	/**
	 * The empty hooks below are points for subclasses to override.
	 */
	public void onData(int bytesSent, byte[] data)
	{ }
	
	void onProgress(int bytes)
	{ }
	
	public void onException(ProtocolException error)
	{ }
	
	public void onLine(byte[] data, boolean calledOnMatch)
	{ }

	public void onReady()
	{ }

	public void onFailure(ProtocolException e)
	{ } 
	
	@Override
	public void onError(ProtocolException e)
	{ }

	/**
	 * Success moves the connection to state 3. The filter is dropped with its properties kept, and
	 * queued output is sent with blocking before waiters are woken.
	 */
	@Override
	public void setCompleted(boolean success)
	{
		synchronized (syncObject)
		{
			if (success)
			{ state = 3;
			}
			if (dataHandler != null)
			{
				savedProperties = dataHandler.getProperties();
				dataHandler = null;
			}
			flushPending(true);
			pendingBuffer = null;
			syncObject.notifyAll();
		}
	}
	
	@Override
	public void flush()
	{ owner.pause();
	}
	
	public DataFilter getDataHandler()
	{ return dataHandler;
	}
	
	/**
	 * Called by the handshake thread as it ends. Clearing handshakeThread lets closeReader(false)
	 * release the reader and lets a later setDataHandler start a new handshake. When the thread
	 * stopped, the owner is told and the socket is attached to it again.
	 */
	public void finishHandshake()
	{ 
		HandshakeThread thread = handshakeThread;
		if (thread != null) 
		{ 
			boolean stopped = thread.isStopped();		
			handshakeThread = null;
			// The handshake thread was stopped before it finished.
			if (stopped)
			{
				synchronized (syncObject)
				{
					owner.onHandshakeStopped();
					owner.attachSocket(null, socket, null);
				}		
			}
			closeReader(false);	
		}
	}
}
