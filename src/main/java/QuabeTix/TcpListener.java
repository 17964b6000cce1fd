/*
 * Runs a TCP server socket on top of a secure-socket client. setActive(true) checks SSL
 * prerequisites, creates and configures a ServerSocket, binds it (stepping through portRange after
 * failures) and starts a thread in acceptLoop, which hands each accepted socket to the subclass
 * under syncObject. The listening flag, raised by the acceptor thread itself, blocks LocalHost and
 * LocalPort changes and makes their getters report the bound socket. stopListening closes the
 * socket to break the blocking accept and can wait until the loop clears listenerThread.
 */
package QuabeTix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP listener for SSL-capable server protocols.
 */
abstract class TcpListener extends SecureSocketClient
{
   /**
    * Set by setActive and cleared by acceptLoop on exit; stopListening(true) polls it until it is
    * null.
    */
   public Thread listenerThread = null;
   private ServerSocket serverSocket = null;
   protected boolean exclusiveBind = true;
   protected int backlog = 0;
   /**
    * Raised only by acceptLoop on the acceptor thread; setActive spins until it sees true, and
    * stopListening lowers it.
    */
   protected boolean listening = false;
   protected boolean useDefaultHost = false;
   /**
    * Consulted only when the first ServerSocket creation fails and no local host is configured.
    */
   protected boolean allowPortFallback = false;
   /**
    * Comma-separated ports or low-high spans for selectPort; an open span such as "8000-" runs to
    * 65535, and an empty value binds LocalPort as is.
    */
   private String portRange = "";
   /**
    * Last port chosen from portRange or bound; -1 makes selectPort start again from the first
    * entry.
    */
   private int boundPort = -1;

   TcpListener(Object owner, Object source)
   {
      super( owner, source );
   }

   TcpListener(Object source)
   {
      this( null, source );
   }

   @Override
   protected String processConfigProperty(ConfigEntry entry)
   {
      // BindExclusively and ShareLocalPort are inverse views of exclusiveBind: a name-only entry
      // reads the value as a string, any other entry writes it and returns an empty string, and
      // all other names fall through to the superclass.
      if (entry.matchesName("BindExclusively"))
      {
         if (entry.isNameOnly())
            return "" + isExclusiveBind();
         setExclusiveBind(entry.getBoolean());
         return "";
      }

      if (entry.matchesName("ShareLocalPort"))
      {
         if (entry.isNameOnly())
            return isExclusiveBind() ? "false" : "true";
         setExclusiveBind(!entry.getBoolean());
         return "";
      }

      return super.processConfigProperty(entry);
   }

   @Override
   public void setLocalPort(int val) throws ProtocolException
   {
      synchronized (syncObject)
      {
         // The port is fixed while listening; the listener has to be deactivated first.
         if (listening)
            throw new ProtocolException(106, "Cannot change LocalPort when Listening is true.");

         super.setLocalPort(val);
      }
   }

   @Override
   public void setLocalHost(String val) throws ProtocolException
   {
      synchronized (syncObject)
      {
         if (listening)
            throw new ProtocolException(107, "Cannot change LocalHost when Listening is true.");

         localHost = val;
         transport.setLocalHost(StringUtil.normalize(val));
      }
   }

   @Override
   public int getLocalPort()
   {
      synchronized (syncObject)
      {
         // While listening, the port comes from the bound server socket, which can differ from the
         // configured one when portRange picked another.
         if (listening)
            return NetworkUtils.getServerPort(serverSocket);
         else
            return super.getLocalPort();
      }
   }

   @Override
   public String getLocalHost()
   {
      synchronized (syncObject)
      {
         // Fallback order: the bound address while listening, then the configured host, then
         // getDefaultHost() if useDefaultHost is set, else an empty string, which setActive binds
         // to all interfaces.
         if (listening)
            return NetworkUtils.getServerAddress(serverSocket);
         else if (localHost != null && localHost.length() > 0)
            return localHost;
         else if (useDefaultHost)
            return getDefaultHost();
         else
            return "";
      }
   }

   protected String getDefaultHost()
   {
      return NetworkUtils.getLocalHostName();
   }

   /// <summary>
   /// Sets the maximum number of pending incoming connections.
   /// If set to 0 (the default) the maximum number allowed will be decided by the TCP/IP layer.
   /// </summary>
   public void setBacklog(int val) throws ProtocolException
   {
      // Any value of zero or below is stored as 0, e.g. -5 becomes 0, and setActive then binds
      // without an explicit backlog.
      backlog = (val <= 0) ? 0 : val;
   }

   public int getBacklog()
   {
      return backlog;
   }

   public void setExclusiveBind(boolean value) throws ProtocolException
   {
      exclusiveBind = value;
   }
   public boolean isExclusiveBind()
   {
      return exclusiveBind;
   }

   public String getPortRange()
   {
      return portRange;
   }

   public void setPortRange(String newVal)
   {
      // Changing the range discards the remembered port, so the next activation starts at the
      // range's first entry.
      boundPort = -1;
      portRange = (newVal == null) ? "" : newVal;
   }

   public int getBoundPort()
   {
      return boundPort;
   }

   public void setBoundPort(int port)
   {
      boundPort = port;
   }

   // TcpListener Properties
   /**
    * This property indicates whether the server is listening for incoming connections.
    *
    * See Also:
    *   SetActive
    */
   public boolean isListening()
   {
      return listening;
   }
   /**
    * Passing true restarts the listener if it is already running and returns only after acceptLoop
    * has raised listening; passing false stops it only when listening.
    */
   public void setActive(boolean on) throws ProtocolException
   {
      if(on)
      {
         if(listening)
            stopListeningAndWait();
         updateSslAuthMode();
         // When getSslMode() returns 0 or 1, activation needs a certificate and prepares the SSL
         // provider before any socket is created.
         if (getSslMode()== 1 || getSslMode()==0)
         {
            if(getSslCertificate() == null)
               throw new ProtocolException(282, "A valid certificate is required before the server can be activated.");
            ensureSslProvider();
         }
         // Start listening.
         String ip = getLocalHost();
         // Host and port are read after any earlier listener was stopped, so they are the
         // configured values rather than an old socket's.
         int port = getLocalPort();
         Exception createError = null;

         try
         {
            serverSocket = new ServerSocket();
         }
         catch(Exception ex)
         {
            createError = ex;
            serverSocket = null;
         }

         try
         {
            // A second creation attempt is made only when the first failed, no host is set and
            // allowPortFallback is on; createError keeps the latest failure for the message.
            if((serverSocket == null) && ((ip == null || ip.length() == 0)) && allowPortFallback)
            {
               serverSocket = new ServerSocket();
            }
         }
         catch(Exception ex)
         {
            createError = ex;
            serverSocket = null;
         }

         if(serverSocket == null)
         {
            String message = "Could not create server socket";
            if(createError == null)
               message += ".";
            else
               message += ": " + ProtocolException.describe(createError);
            throw new ProtocolException(0, message);
         }

         try
         {
            // Address reuse is enabled only for non-exclusive binds; a zero timeout makes accept()
            // block until a connection arrives or the socket is closed.
            serverSocket.setReuseAddress(!exclusiveBind);
            serverSocket.setSoTimeout(0);
         }
         catch(Exception ex)
         {
            serverSocket = null;
            throw new ProtocolException(0, "Could not configure server socket: " + ProtocolException.describe(ex));
         }

         // With a range, the first candidate comes from selectPort and overrides LocalPort; a
         // boundPort of -1 yields the first entry's start.
         if((portRange != null) && portRange.length() > 0)
         {
            port = selectPort(portRange, boundPort);
            boundPort = port;
         }

         // retrying stops once the port range comes back to this port
         int barrierPort = boundPort;
         // barrierPort holds the first candidate. Example with range "5000-5002": 5000 fails,
         // selectPort gives 5001, then 5002, then wraps to 5000, which equals the barrier, so the
         // last bind error is thrown once every port has been tried.
         while(true)
         {
            try
            {
               InetSocketAddress socketAddress;
               // With no host, the socket binds all interfaces, using the IPv6 wildcard "::" when
               // isUseIpv6() is true.
               if (ip == null || ip.length() == 0)
               {
                  if (isUseIpv6())
                     socketAddress = new InetSocketAddress(InetAddress.getByName("::"), port);
                  else
                     socketAddress = new InetSocketAddress(port);
               }
               else
               {
                  if (isUseIpv6())
                     socketAddress = new InetSocketAddress(NetworkUtils.resolveAddress(ip, true), port);
                  else
                     socketAddress = new InetSocketAddress(ip, port);
               }
               if (backlog > 0)
                  serverSocket.bind(socketAddress, backlog);
               else
                  serverSocket.bind(socketAddress);
               boundPort = port;
               break;
            }
            catch(Exception ex)
            {
               int errorCode = ProtocolException.codeOf( ex );
               String message = "Could not bind server socket: " + ProtocolException.describe(ex);
               if((portRange != null) && (portRange.length() != 0))
               {
                  port = selectPort(portRange, boundPort);
                  boundPort = port;

                  // selectPort returns -1 only when no entry parsed; the retry is then skipped and
                  // the socket is closed below.
                  if(port != -1)
                  {
                     // only continue if the port has changed
                     if(port == barrierPort)
                     {
                        serverSocket = null;
                        throw new ProtocolException( errorCode, message );
                     }
                     // Each failed port is reported through onError before the next candidate is
                     // tried on the same socket object.
                     onError( errorCode, message );
                     continue;
                  }
               }

               try
               {
                  serverSocket.close();
               }
               catch (IOException ex2)
               {
               }
               serverSocket = null;
               throw new ProtocolException( errorCode, message );
            }
         }
         try
         {
            listenerThread = new Thread()
            {
               @Override
               public void run()
               {
                  acceptLoop();
               }
            };

            listenerThread.setDaemon(useDaemonThreads);
            // The thread's acceptLoop raises listening, which ends the spin below; a
            // ProtocolException while waiting tears the listener down and is rethrown.
            listenerThread.start();

            // Wait for the listener to actually begin listening.
            while(!listening)
               waitFor(1);
         }
         catch(ProtocolException ex)
         {
            stopListeningAndWait();
            throw(ex);
         }
      }
      else
      {
         // Stop listening.
         if(listening)
            stopListeningAndWait();
      }
   }

   /**
    * Returns the next candidate after targetPort. Walking entries in order, it returns the first
    * start value above targetPort, or targetPort + 1 when targetPort is below the current span's
    * end; otherwise it wraps to the first parsed start, or -1 if none parsed. Example "80,8000-":
    * target -1 gives 80, target 80 gives 8000, 8000 gives 8001 and 65535 wraps to 80.
    */
   private static int selectPort(String addressList, int targetPort)
   {
      int fb = -1;
      String entries[] = StringUtil.split(addressList, ",", true);

      for(int i = 0; i < entries.length; ++i)
      {
         if(entries[i].length() != 0)
         {
            if(entries[i].trim().endsWith("-"))
               entries[i] += "65535";

            String target[] = StringUtil.split(entries[i], "-", true);

            // Non-numeric text makes parseInt throw and the catch skips that entry; an unreadable
            // start leaves fb untouched.
            try
            {
               if(target.length > 0)
               {
                  int value = Integer.parseInt(target[0]);

                  if(fb < 0)
                     fb = value;

                  if(value > targetPort)
                     return value;
               }

               if(target.length > 1 && targetPort < Integer.parseInt(target[1]))
                  return targetPort + 1;
            }
            catch(Exception e)
            {
            }
         }
      }

      return fb;
   }

   protected void stopListeningAndWait()
   {
      stopListening(true);
   }

   /**
    * Stop listening.
    * param wait if TRUE, block until the acceptor loop is actually closed.
    */
   protected void stopListening(boolean wait)
   {
      // Returns at once when there is neither a listening flag nor an acceptor thread. Closing the
      // server socket makes a blocked accept() throw, which acceptLoop ignores before seeing
      // listening false; with wait set, pause() is polled until acceptLoop clears listenerThread.
      synchronized (syncObject)
      {
         if (!listening && listenerThread == null)
            return;

         listening = false;

         if (serverSocket != null)
         {
            try
            {
               serverSocket.close();
            }
            catch (IOException ex)
            {
            }
         }

         NetworkUtils.notifyAllWaiters(syncObject);
         if (wait)
            while (listenerThread != null)
               pause();
      }
   }

   /// <summary>
   /// The acceptor loop. Listens for incoming connections.
   /// </summary>
   protected void acceptLoop()
   {
      // Raising the flag here, on the acceptor thread, is what ends setActive's wait.
      listening = true;

      while (listening)
      {
         synchronized(syncObject)
         {
            if (!listening)
               break;
         }

         try
         {
            // Accept the next connection.
            Socket newSocket = serverSocket.accept();
            // The whole dispatch runs under syncObject, so handlers run one at a time and
            // stopListening cannot interleave with them.
            synchronized (syncObject)
            {
               if (canAcceptConnection())
               {
                  try
                  {
                     // A false return means the handler did not keep the socket, so it is closed
                     // here.
                     if (!handleConnection(newSocket))
                     {
                        try
                        {
                           newSocket.close();
                        }
                        catch (Exception ex)
                        {
                        }
                     }

                     // The handler may have stopped listening; the loop then clears its own state
                     // and returns directly, skipping the exit block below.
                     if (!listening)
                     {
                        serverSocket = null;
                        listenerThread = null;
                        NetworkUtils.notifyAllWaiters(syncObject);
                        return;
                     }
                  }
                  catch (Exception ex)
                  {
                     // A failing handler costs only this connection: the socket is closed, the
                     // error is reported and stored, and accepting continues.
                     try
                     {
                        newSocket.close();
                     }
                     catch (Exception ex2)
                     {
                        // Ignore.
                     }
                     onError(0, "Listening error: " + ProtocolException.describe( ex ));
                     setError( ex );
                  }
               }
               else
               {
                  // When canAcceptConnection refuses, the socket is closed at once and the refusal
                  // is reported.
                  onError(0, "Out of connection slots.");
                  try
                  {
                     newSocket.close();
                  }
                  catch (Exception ex)
                  {
                     // Ignore.
                  }
               }
            }
         }
         catch (IOException ex)
         {
            // Ignore, this is as a result of the accept() being interrupted.
         }
         catch (Exception ex)
         {
            onError(0, ProtocolException.describe( ex ));
         }
      }

      // Normal exit: the socket reference is dropped and waiters are notified; listenerThread is
      // cleared last, which ends the poll in stopListening(true).
      synchronized(syncObject)
      {
         serverSocket = null;
         NetworkUtils.notifyAllWaiters(syncObject);
      }
      listenerThread = null;
   }

   /// <summary>
   /// Tells whether another incoming connection can be taken.
   /// </summary>
   protected abstract boolean canAcceptConnection();

   /// <summary>
   /// Takes an accepted connection; when it returns false the connection is closed.
   /// </summary>
   protected abstract boolean handleConnection(Socket remoting);
}
