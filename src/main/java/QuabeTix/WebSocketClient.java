/*
 * Runs a WebSocket session over the HttpClient base: doConnect(true) sends an upgrade request
 * built by appendHeaders and accepts a 101 reply only if isValidHandshake passes. While state is
 * 1, sends build WebSocketFrame objects and go through writeFrame, which drains pendingBuffer
 * first and lets one sender through at a time using the sending flag and syncObject. Received
 * bytes reach fireDataInEvent, collect in frameBuffer and are parsed frame by frame: pings are
 * answered, pongs recorded for ping(), close frames end the session, data goes to receiveStream
 * and the listener.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebSocketClient extends HttpClient {

   // MEMBERS -----------------------------------------------------------------
   
   private      ClientEventListener     listener = null;
   // 0 = connecting, 1 = connected, 2 = closing, 3 = idle
   protected    int                     state = 3;
   /**
    * Chooses the opcode in sendMessage: 0 picks text (1) or binary (2) per message by UTF-8
    * validity, 1 forces text, 2 forces binary, and any other value is used as the opcode itself.
    */
   private      int                     dataType = 0;
   private      String                  origin = "";
   private      String                  subprotocol = "";
   /**
    * 0x00020000 is 131072 bytes: the read buffer size in sendStreamInternal, the chunk size in
    * sendMessage when no timeout is set, and a limit handed to the frame otherwise; settable
    * through the MaxFrameSize config entry.
    */
   private      int                     maxFrameSize = 0x00020000;
   /**
    * Parses incoming frames incrementally; fireDataInEvent resets it after a finished message and
    * only clears its payload between fragments.
    */
   private      WebSocketFrame          frameDecoder = new WebSocketFrame();
   /**
    * Received bytes not yet consumed by frameDecoder; an incomplete frame stays here until more
    * data arrives.
    */
   private      ByteBuilder             frameBuffer = new ByteBuilder();
   /**
    * Holds the last pong payload; ping() clears it and waits until it equals the payload it sent.
    */
   private      byte[]                  pongPayload = ProviderSettings.EMPTY_BYTES;
   /**
    * Set while writeFrame is sending, so another writer waits in pause() before starting its own
    * frame.
    */
   private      boolean                 sending = false;
   /**
    * Code and reason reported through notifyDisconnected; set when this side starts a close or
    * taken from the peer's close payload.
    */
   private      int                     closeCode = 1000;
   private      String                  closeReason = WebSocketFrame.getCloseReason(1000);
   /**
    * -1 means unset, in which case doConnect(false) closes with 1000; a set value and
    * DisconnectStatusDescription are used for one close and then cleared.
    */
   private      int                     disconnectStatusCode = -1;
   private      String                  disconnectStatusDescription = "";
   /**
    * Regenerated for every handshake in appendHeaders and checked against Sec-WebSocket-Accept in
    * isValidHandshake.
    */
   private      String                  webSocketKey = "";
   private      OutputStream            receiveStream = null;
   private      boolean                 bufferMessage = false;
   /**
    * Bytes of the latest send call handed to the transport; returned by getAvailableBytes.
    */
   private      int                     bytesWritten = 0;
   /**
    * Installed as the timeout during doConnect(false) only when the regular timeout is 0; a value
    * of 0 leaves the timeout unchanged.
    */
   private      int                     disconnectTimeout = 60;
   /**
    * Frame bytes not yet sent, held as text made by StringUtil.bytesToString; flushPending and
    * writeFrame send them before anything newer.
    */
   private      ContentLines            pendingBuffer = new ContentLines();
   /**
    * When MessageLength is above 0, successive sendMessage calls without a timeout form one
    * message of that many bytes, and messageOffset counts progress. Example: MessageLength 10,
    * then calls of 6 and 4 bytes: the first frame has the data opcode and is not final, offset 6;
    * the second uses continuation opcode 0, offset reaches 10, wraps to 0 by the modulo, and that
    * frame is final.
    */
   private      int                     messageLength = 0;
   private      int                     messageOffset = 0;
   /**
    * Lets fireReadyToSendEvent notify the listener once; set on connect and when a send stops at
    * error 135.
    */
   private      boolean                 readyToSendPending = false;
  
   /**
    * Adds Keep-Alive to the Connection header of the upgrade request.
    */
   public boolean keepAlive = false;
   
   // CONSTRUCTORS ------------------------------------------------------------

   public WebSocketClient(Object eventListener, Object encoding) {
      super(eventListener, encoding);
      
      // Only a ClientEventListener receives callbacks; any other listener object is only passed to
      // the base class.
      if (eventListener instanceof ClientEventListener)
         this.listener = (ClientEventListener)eventListener;

      setDefaults();
   }

   // CONTROL METHODS ---------------------------------------------------------

   private void setDefaults() {
      // Resets the fields below and sets the base up for WS/WSS upgrade requests; pendingBuffer,
      // pongPayload, readyToSendPending and keepAlive are not touched here.
      state = 3;
      dataType = 0;
      origin = "";
      subprotocol = "";
      maxFrameSize = 0x00020000;
      frameDecoder.reset();
      frameBuffer.clear();
      sending = false;
      closeCode = 1000;
      closeReason = WebSocketFrame.getCloseReason(1000);
      disconnectStatusCode = -1;
      disconnectStatusDescription = "";
      webSocketKey = "";
      receiveStream = null;
      bufferMessage = false;
      bytesWritten = 0;
      disconnectTimeout = 60;
      messageLength = 0;
      messageOffset = 0;
      setFollowRedirects(1);
      protocolName = "WS";
      schemeName = "WS";
      secureSchemeName = "WSS";
      setUpgradeRequest(true);
   }

   @Override
   public boolean isConnected() {
      // While connecting, the transport connection alone counts; afterwards the session must also
      // be in state 1.
      if (state == 0)
         return super.isConnected();
      return super.isConnected() && state == 1;
   }

   // CONNECTION METHODS ------------------------------------------------------

   @Override
   public void doConnect(boolean connected) throws ProtocolException {
      // Becomes 1 when disconnecting swaps in DisconnectTimeout, so the finally block knows to
      // restore the previous timeout.
      int configurable = 0;
      if (connected) {
         // Only state 1 is rejected; a call while connecting or closing goes on and starts a new
         // handshake.
         if (state == 1)
            throw new ProtocolException(104, "Already connected. If you want to reconnect, close the current connection first.");
         
         bytesWritten = 0;
         state = 0;
         // Arms the one-time ready-to-send notification that fireReadyToSendEvent delivers after
         // the handshake.
         readyToSendPending = true;
         setFollowRedirects(1);
         // perform(1) runs the HTTP exchange in the base class; the status code and message are
         // then read from its status line.
         perform(1);
         int statusCode = HttpStatusParser.parse(this.getStatusCode(this.getStatusLine()));
         String statusMessage = this.getStatusMessage(this.getStatusLine());
         
         // 101 is the HTTP Switching Protocols status; any other code leaves the session idle
         // without a close frame.
         if (statusCode == 101) {
            // A 101 reply with bad headers is reported as error 4003 and status 1002, answered
            // with a close frame carrying 1002, and moved to state 2 so the peer's close is
            // treated as a reply.
            if (!isValidHandshake()) {
               String reason = WebSocketFrame.getCloseReason(1002);
               onError(4003, "Invalid handshake packet.");
               fireConnectionStatusEvent("Websocket connection broken.", 1002, reason, "");
               writeFrame(WebSocketFrame.createClose(13, 1002, reason, true));
               state = 2;
            }
            else {
               // The state must be 1 before the connected events and before the request body
               // stream is sent, because a send throws in any other state.
               state = 1;
               fireConnectionStatusEvent("Websocket connection complete.", 0, "OK", "");
               notifyOpened(0, "OK");
               // The base's request body stream, if any, goes out as WebSocket frames once the
               // session is open.
               InputStream bodyStream = getUploadStream();
               if (bodyStream != null)
                  sendStreamInternal(bodyStream, false);
               // Reading is enabled only now; fireReadyToSendEvent then flushes pendingBuffer and,
               // since readyToSendPending was set above, notifies the listener.
               setReadEnabled(true);
               fireReadyToSendEvent();
            }
         }
         else {
            state = 3;
            fireConnectionStatusEvent("Websocket connection broken.", statusCode, statusMessage, "");
         }
      }
      else {
         // Disconnecting an idle or already closing session returns at once.
         if (state == 3 || state == 2)
            return;
         
         try {
            // A connect still in state 0 is waited out before deciding whether a close frame is
            // needed.
            while (state == 0)
               pause();
            
            if (state == 1) {
               state = 2;
               // Example: DisconnectStatusCode unset (-1) and no description give code 1000 with
               // getCloseReason(1000) as reason.
               closeCode = disconnectStatusCode > -1 ? disconnectStatusCode : 1000;
               String reason = disconnectStatusDescription;
               if (isNullOrEmpty(disconnectStatusDescription))
                  reason = WebSocketFrame.getCloseReason(closeCode);
               
               closeReason = reason;
               disconnectStatusCode = -1;
               disconnectStatusDescription = "";
               
               try {
                  writeFrame(WebSocketFrame.createClose(13, closeCode, reason, true));
               }
               catch (ProtocolException error) {
                  // A failure to send the close frame is rethrown as error 4002; the outer finally
                  // still sets state 3.
                  throw new ProtocolException(4002, error.getMessage());
               }
            }
            
            int timeout = getTimeout();
            // Only when the regular timeout is 0 and DisconnectTimeout is positive (default 60)
            // does the wait below use DisconnectTimeout.
            if (timeout == 0 && disconnectTimeout > 0)
               configurable = 1;

            if (configurable != 0) {
               setTimeout(disconnectTimeout);
               resetWaiter();
            }
            
            try {
               // Waits until the peer's close reply, handled in fireDataInEvent, or a transport
               // disconnect moves the state off 2, or the transport closes.
               while (super.isConnected() && state == 2) {
                  waitRemaining();
               }
            }
            finally {
               // The previous timeout is restored even if waiting throws.
               if (configurable != 0)
                  setTimeout(timeout);
            }
         }
         finally {
            // The session ends idle on every path, including exceptions.
            state = 3;
         }
      }
   }
   
   // CONFIGURATION METHODS ---------------------------------------------------
   
   public int getDataFormat() {
      return dataType;
   }
   
   public void setDataFormat(int newDataType) {
      dataType = newDataType;
   }
   
   // SEND METHODS ------------------------------------------------------------
   
   @Override
   public void sendDataRange(byte[] data, int offset, int length) throws ProtocolException {
      sendMessage(data, offset, length, 5);
   }
   
   public void sendMessage(byte[] data, int offset, int length, int sessionToken) throws ProtocolException {
      // An empty array sends nothing and raises no error, even when not connected.
      if (data == null || data.length == 0)
         return;
      
      if (state != 1)
         throw new ProtocolException(1117, "Action impossible while not connected.");
      
      // The whole build-and-send runs under syncObject, which also guards pendingBuffer flushing
      // in fireReadyToSendEvent.
      synchronized (syncObject) {
         int type2;
         if (dataType == 0) {
            if (!WebSocketFrame.isValidUtf8(data, offset, length))
               type2 = 2;
            else
               type2 = 1;
         }
         else if (dataType != 1) {
            if (dataType != 2)
               type2 = dataType;
            else
               type2 = 2;
         }
         else
            type2 = 1;
         
         bytesWritten = 0;
         // With a timeout, the range becomes one frame built with maxFrameSize, and writeFrame
         // sends it with any sub-frames it reports; MessageLength plays no part on this path.
         if (getTimeout() > 0) {
            writeFrame(new WebSocketFrame(13, type2, true, data, offset, length, maxFrameSize, sessionToken));
            bytesWritten = length;
         }
         else {
            // Without a timeout, the range is cut into chunks of at most maxFrameSize, each its
            // own frame; with MessageLength 0 each chunk is a final frame with the data opcode.
            // Example: 300000 bytes at 131072 go out as 131072, 131072 and 37856.
            do {
               int postOffset = Math.min(length, maxFrameSize);
               // A chunk never runs past the end of the declared MessageLength, so the frame that
               // completes it can be marked final.
               if (messageLength > messageOffset && messageLength - messageOffset < postOffset)
                  postOffset = messageLength - messageOffset;
               
               WebSocketFrame frame = new WebSocketFrame(13, messageOffset > 0 ? 0 : type2, true, data, bytesWritten + offset, postOffset, -1, sessionToken);
               bytesWritten += postOffset;
               length -= postOffset;
               if (messageLength > 0) {
                  frame.setFinal(false);
                  messageOffset += postOffset;
                  if (messageOffset >= messageLength) {
                     messageOffset %= messageLength;
                     frame.setFinal(true);
                  }
               }
               
               byte[] frameBytes = frame.toBytes();
               // Sent through flushPending, so on error 135 the unsent tail stays queued in
               // pendingBuffer.
               flushPending(frameBytes, 0, frameBytes.length);
            }
            while (length > 0);
            
            // Flushes anything queued and notifies the listener if a notification is armed.
            fireReadyToSendEvent();
         }
      }
   }
   
   public String getOrigin() {
      return origin;
   }
   
   public void setOrigin(String newOrigin) {
      origin = newOrigin;
   }
   
   public String getSubProtocols() {
      return subprotocol;
   }
   
   public void setSubProtocols(String newSubprotocol) {
      subprotocol = newSubprotocol;
   }
   
   @Override
   public int getAvailableBytes() {
      return bytesWritten;
   }
   
   public void connect(String url) {
      onLog(1, "Connecting to: " + url, "Info");
      setRequestUrl(url);
      doConnect(true);
   }
   
   @Override
   public void disconnect() {
      doConnect(false);
   }
   
   public void sendText(String text) {
      // Always sends one frame with text opcode 1, encoded as UTF-8, whatever DataFormat is set;
      // null or empty text sends nothing.
      if (isNullOrEmpty(text))
         return;
      
      if (state != 1)
         throw new ProtocolException(1117, "Action impossible while not connected.");
      
      bytesWritten = 0;
      byte[] bytes = StringUtil.encodeCharset(text, "UTF-8");
      WebSocketFrame frame = new WebSocketFrame(13, 1, true, bytes, 0, bytes.length, maxFrameSize);
      writeFrame(frame);
      bytesWritten = bytes.length;
   }
   
   @Override
   public void setOutputStream(OutputStream dataOut) throws ProtocolException {
      receiveStream = dataOut;
   }
   
   public void ping() throws ProtocolException {
      if (state != 1)
         throw new ProtocolException(1117, "Action impossible while not connected.");
      
      // A fresh 4-byte random payload lets the wait below match only the reply to this ping.
      byte[] data = CryptoFactory.randomBytes(4);
      // Cleared before sending so an earlier pong cannot end the wait.
      pongPayload = ProviderSettings.EMPTY_BYTES;
      WebSocketFrame frame = new WebSocketFrame(13, 9, true, data, 0, data.length, -1);
      
      writeFrame(frame);
      // wait until the matching pong has been received
      while (!StringUtil.bytesEqual(data, pongPayload))
         pause();
   }

   @Override
   public void reset() {
      super.reset();
      setDefaults();
   }

   @Override
   protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
      // A name-only entry reads the value; an entry with a value sets it. StatusLine,
      // TransferredData and URL are read-only, and setting them returns an empty string with no
      // change.
      if (entry.matchesName("StatusLine")) {
         if (entry.isNameOnly())
            return this.getStatusLine();
      }
      else if (entry.matchesName("TransferredData")) {
         if (entry.isNameOnly())
            return StringUtil.bytesToString(this.getResponseBody());
      }
      else if (entry.matchesName("MaxFrameSize")) {
         if (entry.isNameOnly())
            return "" + maxFrameSize;
         
         maxFrameSize = entry.getInteger();
      }
      else if (entry.matchesName("DisconnectStatusCode")) {
         if (entry.isNameOnly())
            return "" + disconnectStatusCode;
         
         disconnectStatusCode = entry.getInteger();
      }
      else if (entry.matchesName("DisconnectStatusDescription")) {
         if (entry.isNameOnly())
            return disconnectStatusDescription;
         
         disconnectStatusDescription = entry.getValue();
      }
      else if (entry.matchesName("BufferMessage")) {
         if (entry.isNameOnly())
            return "" + bufferMessage;
         
         bufferMessage = entry.getBoolean();
      }
      else if (entry.matchesName("URL")) {
         if (entry.isNameOnly())
            return "" + getUrl();
      }
      else if (entry.matchesName("DisconnectTimeout")) {
         if (entry.isNameOnly())
            return "" + disconnectTimeout;
         
         disconnectTimeout = entry.getInteger();
      }
      else if (entry.matchesName("MessageLength")) {
         if (entry.isNameOnly())
            return "" + messageLength;
         
         messageLength = entry.getInteger();
         // Setting MessageLength starts a new split message, dropping the offset of any earlier
         // one.
         messageOffset = 0;
      }
      else
         return super.processConfigProperty(entry);
      
      return "";
   }

   @Override
   protected void appendHeaders(StringBuffer sb) {
      sb.append("Upgrade: websocket");
      sb.append("\r\n");
      if (keepAlive) {
         sb.append("Connection: Upgrade,Keep-Alive");
         sb.append("\r\n");
      }
      else {
          sb.append("Connection: Upgrade");
          sb.append("\r\n");
      }
      // A fresh key is made for each handshake. The response check in isValidHandshake depends on
      // it.
      webSocketKey = StringUtil.toBase64(CryptoFactory.randomBytes(16));
      sb.append("Sec-WebSocket-Key: " + webSocketKey);
      sb.append("\r\n");
      sb.append("Sec-WebSocket-Version: 13");
      sb.append("\r\n");
      if (!isNullOrEmpty(subprotocol)) {
         sb.append("Sec-WebSocket-Protocol: " + subprotocol);
         sb.append("\r\n");
      }
      
      String originValue = origin;
      if (isNullOrEmpty(origin))
         originValue = "null";
      
      sb.append("Origin: " + originValue);
      sb.append("\r\n");
   }

   @Override
   public void fireDataInEvent(byte[] data, boolean b) {
      try {
         // States 1 and 2 parse frames; state 0 with parseState 3 collects bytes in frameBuffer,
         // adding CRLF when b is true, to be parsed on a later call; other states use the base
         // HTTP handling.
         switch (state) {
         case 2:
         case 1:
            frameBuffer.append(data);
            
            int consumed;
            do {
               // Parsing always starts at the front of the accumulated bytes; whatever the decoder
               // consumed is removed before the next round.
               consumed = frameDecoder.parse(frameBuffer.toArray(), 0);
               frameBuffer.remove(0, consumed);
               // A partial frame returns and waits for more data; its bytes remain in frameBuffer.
               if (!frameDecoder.isFinished() && !frameDecoder.isComplete())
                  return;
               
               // With BufferMessage on, fragments are held in the decoder until isFinished reports
               // the whole message; with it off, each complete fragment is handled as it arrives,
               // using getLastPayload for just that fragment.
               if (frameDecoder.isFinished() || !bufferMessage) {
                  int opcode = frameDecoder.getOpcode();
                  byte[] payload;
                  switch (opcode) {
                  case 8:
                     // In state 2 this side sent the close first, so this frame is the reply: the
                     // stored code and reason are reported and the transport closed.
                     if (state == 2) {
                        notifyDisconnected(closeCode, closeReason);
                        state = 3;
                        close();
                     }
                     else {
                        // A close started by the peer: the first two payload bytes give the code
                        // and the rest the UTF-8 reason. Example: a 2-byte payload yields a code
                        // and an empty reason, so getCloseReason(code) is used.
                        state = 2;
                        closeCode = 1000;
                        closeReason = WebSocketFrame.getCloseReason(1000);
                        payload = frameDecoder.getPayload();
                        if (payload != null && payload.length > 0) {
                           closeCode = (int)WebSocketFrame.getLong(payload, 0, 2);
                           closeReason = StringUtil.decodeCharset(payload, 2, payload.length-2, "UTF-8");
                           
                           if (isNullOrEmpty(closeReason))
                              closeReason = WebSocketFrame.getCloseReason(closeCode);
                        }
                        
                        try {
                           // The reply always carries 1000; a failure to send it is ignored
                           // because the finally reports and closes regardless.
                           writeFrame(WebSocketFrame.createClose(13, 1000, WebSocketFrame.getCloseReason(1000), true));
                        }
                        catch (Exception exception) {
                           // the connection is closed below either way
                        }
                        finally {
                           notifyDisconnected(closeCode, closeReason);
                           state = 3;
                           close();
                        }
                     }
                     break;
                  case 9:
                     // A ping is answered at once with a pong (opcode 10) echoing the same
                     // payload.
                     payload = frameDecoder.getPayload();
                     writeFrame(new WebSocketFrame(13, 10, true, payload, 0, payload.length, -1));
                     break;
                  default:
                     if (frameDecoder.isFinished())
                        payload = frameDecoder.getPayload();
                     else
                        payload = frameDecoder.getLastPayload();
                     
                     // Pong payloads are copied into pongPayload for ping(); every other opcode is
                     // written to receiveStream when one is set, a write failure going to setError
                     // without stopping parsing. All of them, pongs included, reach notifyDataIn.
                     if (frameDecoder.getOpcode() != 10) {
                        try {
                           if (receiveStream != null)
                              receiveStream.write(payload);
                        }
                        catch (Exception exception) {
                           setError(exception);
                        }
                     }
                     else
                        pongPayload = StringUtil.copyRange(payload, 0, payload.length);
                     
                     notifyDataIn(frameDecoder.getOpcode(), payload, frameDecoder.isFinished());
                     break;
                  }
                  
                  // A finished message resets the decoder for the next one; between fragments only
                  // the delivered payload is cleared.
                  if (frameDecoder.isFinished())
                     frameDecoder.reset();
                  else
                     frameDecoder.clearPayload();
               }
            }
            while (consumed > 0 && frameBuffer.length() > 0);
            
            return;
         case 0:
            if (parseState == 3) {
               frameBuffer.append(data);
               if (b)
                  frameBuffer.append(CRLF_BYTES);
            }
            else
               super.fireDataInEvent(data, b);
            break;
         default:
            super.fireDataInEvent(data, b);
         }
      }
      catch (Exception error) {
         // Errors are recorded through setError instead of being thrown to the caller that
         // delivered the data.
         setError(error instanceof ProtocolException ? (ProtocolException)error : new ProtocolException(error));
      }
   }

   @Override
   public void sendStreamInternal(InputStream inputStream, boolean closeAfterSend) throws ProtocolException {
      // Requires state 1; doConnect sets it before calling this for the request body.
      if (state != 1)
         throw new ProtocolException(1117, "Action impossible while not connected.");
      
      try {
         // Reads up to maxFrameSize bytes per frame and holds each frame back until the next read
         // succeeds, so only the last is marked final. Example: reads of 131072, 131072 and 37856
         // bytes send opcode 2 not final, 0 not final, then 0 final.
         int frameSize = maxFrameSize;
         byte[] buffer = new byte[frameSize];
         WebSocketFrame frame = null;
         int type = 2;
         // Only dataType 1 sends the stream as text; 0, 2 and any other value send binary opcode
         // 2.
         if (dataType != 0 && dataType == 1)
            type = dataType;
         
         bytesWritten = 0;
         int read;
         int frameLength = 0;
         
         while ((read = inputStream.read(buffer, 0, frameSize)) > 0) {
            synchronized (syncObject) {
               if (frame != null) {
                  frame.setFinal(false);
                  writeFrame(frame);
                  bytesWritten += frameLength;
               }
               
               frame = new WebSocketFrame(13, type, true, buffer, 0, read, -1);
               frameLength = read;
               // Frames after the first are continuations (opcode 0).
               type = 0;
            }
         }
         
         // An empty stream sends no frame at all.
         if (frame != null) {
            frame.setFinal(true);
            writeFrame(frame);
            bytesWritten += frameLength;
         }
      }
      catch (IOException exception) {
         // Read failures become error 305; the stream is closed only when closeAfterSend is true,
         // ignoring close errors.
         throw new ProtocolException(305, "Cannot read from stream: " + ProtocolException.describe(exception));
      }
      finally {
         if (closeAfterSend && inputStream != null) {
            try {
               inputStream.close();
            }
            catch (IOException exception) {}
         }
      }
   }

   @Override
   public void onLog(int logLevel, String message, String logType) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireLog(logLevel, message, logType);
   }

   // INTERNAL METHODS --------------------------------------------------------

   private void flushPending(byte[] data, int offset, int length) {
      // New data is appended as text, then the whole queue is converted back to bytes and sent, so
      // older queued bytes go out first.
      if (data != null && length > 0)
         pendingBuffer.append(StringUtil.bytesToString(data, offset, length));
      
      if (pendingBuffer.length() > 0) {
         try {
            byte[] pendingBytes = StringUtil.toBytes(pendingBuffer.getText());
            super.sendDataRange(pendingBytes, 0, pendingBytes.length);
            pendingBuffer.clear();
         }
         catch (ProtocolException error) {
            // On error 135, super.getAvailableBytes() is taken as the count already sent and cut
            // from the front of the queue, and readyToSendPending is armed. Example: 1000 queued
            // with 400 sent keeps the last 600. The error is rethrown either way.
            if (error.getErrorCode() == 135) {
               int bytes = super.getAvailableBytes();
               if (bytes > 0)
                  pendingBuffer.setBase(pendingBuffer.getText().substring(bytes));
               
               readyToSendPending = true;
            }
            
            throw error;
         }
      }
   }

   private boolean isValidHandshake() {
      // Upgrade must contain websocket and Connection must contain upgrade, both compared in lower
      // case.
      HeaderField field = MimeHeaders.findHeader(getParsedHeaders(), "Upgrade");
      if (field == null)
         return false;
      
      if (field.getValue().toLowerCase().indexOf("websocket") < 0)
         return false;
      
      field = MimeHeaders.findHeader(getParsedHeaders(), "Connection");
      if (field == null)
         return false;
      if (field.getValue().toLowerCase().indexOf("upgrade") < 0)
         return false;
      
      // The expected accept value is webSocketKey joined with the fixed WebSocket GUID, passed
      // through StringUtil.encode with selector 7 and Base64-encoded; the header only needs to
      // contain it, case-insensitively.
      byte[] acceptKey = StringUtil.encode(7, StringUtil.toBytes(webSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
      field = MimeHeaders.findHeader(getParsedHeaders(), "Sec-WebSocket-Accept");
      if (field == null)
         return false;
      
      if (field.getValue().toLowerCase().indexOf(StringUtil.toBase64(acceptKey).toLowerCase()) < 0)
         return false;
      
      // A Sec-WebSocket-Protocol reply passes only if the requested subprotocol string contains
      // it, and subprotocol is then replaced by the server's choice; a reply without this header
      // passes.
      field = MimeHeaders.findHeader(getParsedHeaders(), "Sec-WebSocket-Protocol");
      if (field != null) {
         String headerValue = field.getValue().toLowerCase();
         if (isNullOrEmpty(subprotocol) || subprotocol.toLowerCase().indexOf(headerValue) < 0)
            return false;
         
         subprotocol = field.getValue();
      }
      
      return true;
   }

   private void writeFrame(WebSocketFrame data) throws ProtocolException {
      // A null frame is ignored.
      if (data == null)
         return;
      
      // Queued bytes are flushed first, after waiting for isReadyToSend, so this frame stays
      // behind earlier partial sends.
      if (pendingBuffer.length() > 0) {
         resetWaiter();
         while (!isReadyToSend())
            pause();
         
         flushPending(null, 0, 0);
      }
      
      // One writer at a time sends a frame and its sub-frames; others pause until the flag clears.
      while (sending)
         pause();
      
      synchronized (syncObject) {
         sending = true;
      }
      
      try {
         synchronized (syncObject) {
            try {
               byte[] frameBytes = data.toBytes();
               super.sendDataRange(frameBytes, 0, frameBytes.length);
            }
            catch (Exception error) {
               // A failure to send this frame or a sub-frame closes the connection and is rethrown
               // as error 4001.
               close();
               throw new ProtocolException(error, 4001, "Error sending packet: " + ProtocolException.describe(error));
            }
         }
         
         // Sub-frames of the frame follow it, each sent under syncObject.
         for (int i = 0; i < data.getSubFrameCount(); ++i) {
            synchronized (syncObject) {
               try {
                  byte[] frameBytes = data.getSubFrame(i).toBytes();
                  super.sendDataRange(frameBytes, 0, frameBytes.length);
               }
               catch (Exception error) {
                  close();
                  throw new ProtocolException(error, 4001, "Error sending packet: " + ProtocolException.describe(error));
               }
            }
         }
      }
      finally {
         // Cleared even on failure so later writers do not wait forever.
         sending = false;
      }
   }
   // WebSocket Events --------------------------------------------------------
   
   public void notifyOpened(int status, String description) {
      onLog(1, "WebSocket Connection Complete", "Info");
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireConnected(status, description);
   }
   
   @Override
   public void fireConnectionStatusEvent(String s, int i, String s1, String s2) {
      // The fourth argument is not passed to the listener.
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireConnectionStatus(s, i, s1);
   }
   
   public void notifyDataIn(int opcode, byte[] data, boolean isFinal) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireDataIn(opcode, data, isFinal);
   }
   
   public void notifyDisconnected(int status, String description) {
      fireConnectionStatusEvent("Websocket disconnected.", status, description, "");
      onLog(1, "WebSocket Connection Closed: " + description, "Info");
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireDisconnected(status, description);
   }
   
   @Override
   public void fireDisconnectedEvent(int status, String description) {
      // A transport disconnect while closing reports the stored close code and reason; while
      // connecting or connected it reports 1001; when already idle nothing is reported again.
      if (state == 2)
         notifyDisconnected(closeCode, closeReason);
      else if (state != 3)
         notifyDisconnected(1001, WebSocketFrame.getCloseReason(1001));
      
      state = 3;
   }
   
   @Override
   public void onError(int errorId, String errorDesc) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireError(errorId, errorDesc);
   }
   
   @Override
   public void notifyHeader(String field, String value) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireHeader(field, value);
   }
   
   @Override
   public void fireReadyToSendEvent() {
      // Ignored unless connected. Queued bytes are flushed first; if that stops at error 135
      // again, the listener is not notified and readyToSendPending stays set for the next event.
      if (state != 1)
         return;
      
      synchronized (syncObject) {
         if (pendingBuffer != null && pendingBuffer.length() > 0) {
            try {
               flushPending(null, 0, 0);
            }
            catch (ProtocolException error) {
               if (error.getErrorCode() != 135)
                  throw error;
               
               return;
            }
         }
      }
      
      ClientEventListener listener = this.listener;
      // The listener hears of readiness once each time readyToSendPending is armed.
      if (listener != null && readyToSendPending) {
         readyToSendPending = false;
         listener.fireReadyToSend();
      }
   }
   
   @Override
   public void notifyRedirect(String newUrl, boolean[] flag) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireRedirect(newUrl, flag);
   }
   
   @Override
   public void notifySetCookie(String name, String value, String expiration, String secure, String domain, boolean httpOnly) {
      ClientEventListener listener = this.listener;
      if (listener != null)
         listener.fireSetCookie(name, value, expiration, secure, domain, httpOnly);
   }
   

   private static boolean isNullOrEmpty(String text) {
      return text == null || text.length() <= 0;
   }
}
