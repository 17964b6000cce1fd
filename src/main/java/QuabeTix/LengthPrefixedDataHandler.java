/*
 * Frames outgoing messages with a two-byte big-endian length and counts incoming body bytes
 * against the length prefix read first. Body bytes are passed to the DnsClient along with the
 * sender's remote host and port as they arrive. Sending resets the counters, so each outgoing
 * message starts a new reply.
 */
package QuabeTix;

/**
 * Handles data framed with a two-byte length prefix.
 */
class LengthPrefixedDataHandler implements ConnectionListener3
{
   private DnsClient channel;
   private SecureSocketClient sender;

   private int headerValue;
   private int headerBytesRead;

   public LengthPrefixedDataHandler(DnsClient channel, SecureSocketClient sender)
   {
      this.channel = channel;
      this.sender = sender;

      headerValue = 0;
      headerBytesRead = 0;
   }

   public void sendLengthPrefixed(byte[] messageBytes)
   {
      // Clearing these values first makes the next incoming bytes be read as a fresh length
      // prefix.
      headerValue = 0;
      headerBytesRead = 0;

      ByteBuilder messageBuilder = new ByteBuilder();
      // Only the low 16 bits of the length are written; for example, length 300 gives the bytes
      // 0x01 and 0x2C.
      messageBuilder.appendByte((byte)((messageBytes.length >> 8) & 0x000000FF));
      messageBuilder.appendByte((byte)(messageBytes.length & 0x000000FF));
      messageBuilder.append(messageBytes);

      sender.sendData(messageBuilder.toArray());
   }

   @Override
   public void fireDataIn(byte[] dataBytes, boolean eof)
   {
      // If the length prefix hasn't been fully received, then consume bytes
      int i = 0;

      while ((headerBytesRead < 2) && (i < dataBytes.length))
      {
         headerBytesRead++;
         // The first header byte is shifted by 8 and the second by 0, so 0x01 then 0x2C gives 300.
         headerValue |= (dataBytes[i++] & 0x000000FF) << (8 * (2 - headerBytesRead));
      }

      if (headerBytesRead == 2)
      {
         // Extract the message body portion, if any was included
         if (i < dataBytes.length)
         {
            // Slicing is needed only when this chunk included header bytes; later chunks are
            // dispatched whole.
            if (i > 0)
            {
               byte[] slicedData = new byte[dataBytes.length - i];
               NetworkUtils.copyBytes(dataBytes, i, slicedData, 0, slicedData.length);
               dataBytes = slicedData;
            }

            channel.dispatchData(dataBytes, sender.getRemoteHost(), sender.getRemotePort());
            // headerValue now counts the body bytes still expected; once it reaches zero or below,
            // openConnection(false, false) is called on the sender and any ProtocolException is
            // dropped.
            headerValue -= dataBytes.length;

            if (headerValue <= 0)
            {
               try
               {
                  sender.openConnection(false, false);
               }
               catch (ProtocolException e){}      
            }
         }
      }
   }

   @Override
   public void fireError(int errorCode, String description)
   {
      // Errors are forwarded to the channel; the other events below are ignored.
      channel.onError(errorCode, description);
   }

   @Override
   public void fireConnected(int statusCode, String description){}
   @Override
   public void fireConnectionStatus(String connectionEvent, int statusCode, String description){}
   @Override
   public void fireDisconnected(int statusCode, String description){}
   @Override
   public void fireReadyToSend(){}
   @Override
   public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] acceptCert){}
   @Override
   public void fireSSLStatus(String message){}
}
