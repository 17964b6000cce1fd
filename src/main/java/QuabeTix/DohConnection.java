/*
 * Sends DNS query packets to the server named in a DnsClient and feeds replies back through
 * config.dispatchData, over either a length-framed socket stream or HTTP requests. The constructor
 * picks exactly one of the two connection fields from config.getTransport(), and every later
 * method tests which of them is non-null. Socket replies arrive through fireDataIn and are
 * reassembled per host:port in the pending table, while HTTP replies are read right after each
 * request completes. Errors and TLS events go to the owner only when it is a SecureEventListener.
 */
package QuabeTix;

import java.util.Arrays;
import java.util.Hashtable;

class DohConnection implements ConnectionListener3
{

  private SecureSocketClient streamConnection = null;
  private HttpClient datagramConnection = null;

  private SecureEventListener listener = null;
  private DnsClient config = null;

  /**
   * Maps "host:port" to a ByteBuilder of received bytes not yet dispatched; replaced with an empty
   * table on every setActive call.
   */
  private Hashtable pending = new Hashtable();



  /**
   * Transport 3 builds an HTTP client with SSL on; any other value builds a socket client, with
   * SSL on only for transport 2.
   */
  public DohConnection(Object owner, Object threadPool, DnsClient dns)
  {
    config = dns;
    if(owner instanceof SecureEventListener)
    {
      listener = (SecureEventListener)owner;
    }
    if(config.getTransport() == 3)
    {
      streamConnection = null;
      datagramConnection = new HttpClient(this, threadPool);
      datagramConnection.setSslEnabled(true);
    }
    else
    {
      datagramConnection = null;
      streamConnection = new SecureSocketClient(this, threadPool);
      if(config.getTransport() == 2)
      {
        streamConnection.setSslEnabled(true);
      }
    }

  }

  private boolean active = false;

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active_)
  {
    // Activating while already active throws error 104; any other call applies the configured
    // timeout and drops buffered partial replies.
    if(isActive() && active_)
    { throw new ProtocolException(104,"Control is already Active.");}

    if(streamConnection != null)
    {
      streamConnection.setTimeout(config.getTimeout());
    }
    if(datagramConnection != null)
    {
      datagramConnection.setTimeout(config.getTimeout());
    }
    active = active_;

    pending = new Hashtable();
  }


  public void sendQuery(byte[] packet, int packetLength)
    throws ProtocolException
  {
    // A null packet or zero length returns silently without sending.
    if(packet == null || packetLength == 0)
    {return;}
    String serverName = config.getServer();
    int serverPort = config.getDNSPort();

    if(streamConnection != null)
    {
      // DNS over TCP prefixes each message with its two-byte length
      byte[] data = StringUtil.concat(StringUtil.intToBytes(packetLength,2),packet);
      // Counts the two prefix bytes so the send below covers the whole framed buffer, e.g. a
      // 30-byte query goes out as 32 bytes.
      packetLength += 2;
      streamConnection.setSingleLineMode(false);
      if(streamConnection.isConnected())
      {
        // An open connection to another host or port is dropped and reopened to the configured
        // endpoint; an unconnected socket first takes local and remote addresses from config.
        if(!streamConnection.getRemoteHost().equals(serverName) ||
        streamConnection.getRemotePort() != serverPort)
        {
          sendCloseRequest(false);
          streamConnection.setRemoteHost(serverName);
          streamConnection.setRemotePort(serverPort);
          sendCloseRequest(true);
        }
      }
      else
      {
        streamConnection.setLocalHost(config.getLocalHost());
        streamConnection.setLocalPort(config.getLocalPort());
        streamConnection.setRemoteHost(serverName);
        streamConnection.setRemotePort(serverPort);
        sendCloseRequest(true);
      }
      streamConnection.sendDataRange(data,0,packetLength);

    }
    else if(datagramConnection != null)
    {
      if(config.getDohMethod() == 0)
      {
        // Method 0 sends the packet bytes as the request body, with dns-message as both content
        // type and accepted type.
        datagramConnection.setRequestUrl(config.getDohUrl());

        datagramConnection.setPostData(StringUtil.copyRange(packet,0,packetLength));
        datagramConnection.setContentType("application/dns-message");
        datagramConnection.setAccept("application/dns-message");
        datagramConnection.perform(2);

      }
      else if(config.getDohMethod() == 1)
      {
        // Method 1 puts the packet in the URL as base64, with trailing '=' padding trimmed off.
        datagramConnection.setRequestUrl(StringUtil.trimEnd(config.getDohUrl() + "?dns=" + StringUtil.encodeBase64(StringUtil.copyRange(packet,0,packetLength)),new char[]{'='}));
        datagramConnection.setAccept("application/dns-message");
        datagramConnection.perform(1);
      }
       else if(config.getDohMethod() == 2)
      {
        // Method 2 builds its query from the config's host name and query type rather than from
        // the packet bytes.
        String url = config.getDohUrl() + "?name=" + config.getHostName() + "&ct=application/dns-json" + "&do=false" + "&cd=1" + "&type=" + config.getQueryType();
        datagramConnection.setRequestUrl(url);
        datagramConnection.perform(1);
      }

      // The HTTP reply is processed in this same call, after perform returns.
      handleDataIn(datagramConnection.getResponseBody(), datagramConnection.getRemoteHost(), datagramConnection.getRemotePort());
    }
  }

  private void sendCloseRequest(boolean forceConnectionOpen)
  {
    // The timeout is 60 only around the connect step; the configured timeout is restored for later
    // sends.
    streamConnection.setTimeout(60);
    streamConnection.doConnect(forceConnectionOpen);
    streamConnection.setTimeout(config.getTimeout());
  }

  /**
   * suspend, resume and close each forward one waiter call to whichever connection exists.
   */
  public void suspend()
  {
    if(streamConnection != null)
    {
      streamConnection.waitRemaining();
    }
    if(datagramConnection != null)
    {
      datagramConnection.waitRemaining();
    }
  }

  public void resume()
  {
    if(streamConnection != null)
    {
      streamConnection.interruptWait();
    }
    if(datagramConnection != null)
    {
      datagramConnection.interruptWait();
    }
  }

  public void close()
  {
    if(streamConnection != null)
    {
      streamConnection.resetWaiter();
    }
    if(datagramConnection != null)
    {
      datagramConnection.resetWaiter();
    }
  }

  private void handleDataIn(byte[] data, String host, int port)
  {
    String remoteAddr = host + ":" + port;

    ByteBuilder buffer = null;
    if(!pending.containsKey(remoteAddr))
    {
      buffer = new ByteBuilder();
      NetworkUtils.mapPut(pending, remoteAddr, buffer);
    }
    else
    {
      buffer = (ByteBuilder)NetworkUtils.mapGet(pending, remoteAddr);
    }
    buffer.append(data);

    if(streamConnection != null)
    {
      // Frames carry a two-byte big-endian length: a buffer of 00 05, five bytes, 00 03 and one
      // byte dispatches the five bytes, drops seven, then sees length 3 needing 5 while only 3
      // remain, and waits.
      int responseLength = StringUtil.readBigEndian(buffer.toArray(), 0, 2);
      int responseTotalLength = responseLength + 2;

      while(buffer.length() >= responseTotalLength)
      {
        byte[] response = Arrays.copyOfRange(buffer.toArray(), 2, responseTotalLength);
        config.dispatchData(response, host, port);
        // Removing the consumed frame puts the next length prefix at index 0.
        buffer.remove(0, responseTotalLength);
        try
        {
          // Any ProtocolException from reopening is swallowed, so remaining frames are still
          // dispatched.
          streamConnection.openConnection(false, false);
        }
        catch(ProtocolException ex)
        {

        }
        // With fewer than two bytes left no length can be read; the remainder waits for the next
        // fireDataIn.
        if(buffer.length() < 2)
        {
          break;
        }
        responseLength = StringUtil.readBigEndian(buffer.toArray(), 0, 2);
        responseTotalLength = responseLength + 2;
      }
    }
    else if(datagramConnection != null)
    {
      // An HTTP body is one whole message, so the buffer is dispatched and emptied on each call.
      config.dispatchData(buffer.toArray(), host, port);
      try
      {
        datagramConnection.openConnection(false,false);
      }
      catch(ProtocolException ex)
      {

      }
      buffer.reset();
    }
  }

  @Override
  public void fireDataIn(byte[] data, boolean broadcast)
  {
    // Incoming socket data is keyed by the stream connection's current remote host and port.
    handleDataIn(data, streamConnection.getRemoteHost(), streamConnection.getRemotePort());
  }

  @Override
  public void fireConnected(int statusCode, String description)
  {}

  @Override
  public void fireDisconnected(int statusCode, String description)
  {}

  @Override
  public void fireError(int errorCode, String description)
  {
    if(listener != null)
    {
      listener.fireError(errorCode,description);
    }
  }

  @Override
  public void fireSSLStatus(String message)
  {
    if(listener != null)
    {
      if(streamConnection != null)
      {
        // Stream events report the remote IP, while HTTP events report the remote host name.
        listener.fireSSLStatus(streamConnection.getRemoteHostIp(), streamConnection.getRemotePort(), message);
      }
      if(datagramConnection != null)
      {
        listener.fireSSLStatus(datagramConnection.getRemoteHost(), datagramConnection.getRemotePort(), message);
      }

    }
  }

  @Override
  public void fireConnectionStatus(String remoteHost, int remotePort, String status)
  {
  }

  @Override
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept)
  {
    if(listener != null)
    {
      if(streamConnection != null)
      {
        listener.fireSSLServerAuthentication(streamConnection.getRemoteHost(), streamConnection.getRemotePort(),certEncoded, certSubject, certIssuer, status, accept);
      }
      if(datagramConnection != null)
      {
        listener.fireSSLServerAuthentication(datagramConnection.getRemoteHost(), datagramConnection.getRemotePort(),certEncoded, certSubject, certIssuer, status, accept);
      }
    }
  }

  @Override
  public void fireReadyToSend()
  {

  }

}
