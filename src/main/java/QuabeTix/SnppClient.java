package QuabeTix;

/**
 * Client for sending pages with the SNPP protocol.
 */
public class SnppClient extends NetworkClient
{
   private int actionState = 0;
   private ConnectionListener listener = null;

   // SNPP-specific properties
   private String loginId = "";
   private String callerId = "";
   private String pendingCommand = "";
   private String message = "";

   /**
    * Class constructor.
    */
   public SnppClient(Object eventTarget, Object sslEventTarget)
   {
      super(eventTarget, sslEventTarget);
      if (eventTarget instanceof ConnectionListener)
         listener = (ConnectionListener)eventTarget;

      // The page fields are cleared at construction, using the same routine as reset.
      setEol(StringUtil.toBytes("\r\n"));
      setSingleLineMode(true);

      try
      {
         // Default protocol settings
         setRemotePort(444);
      }
      catch (ProtocolException e){}

      clearPage();
   }
   
   @Override
   public void setEventTargets(Object eventTarget)
   {
      if (eventTarget instanceof ConnectionListener)
         listener = (ConnectionListener)eventTarget;
      super.setEventTargets(eventTarget);
   }

   // Private settings -----------------------------------------------------------------------------------------------

   private boolean singleLineMessage = false;
   private String pagerId = "";

   @Override
   protected String processConfigProperty(ConfigEntry entry)
   {
      if (entry.matchesName("SingleLineMessage"))
      {
         if (entry.isNameOnly())
            return singleLineMessage + "";
         singleLineMessage = entry.getBoolean();
      }
      else if (entry.matchesName("LoginId"))
      {
         if (entry.isNameOnly())
            return loginId;
         loginId = entry.getValue();
      }
      else
         return super.processConfigProperty(entry); // Unknown property
      return "";
   }

   /**
    * Login to the SNPP server.
    */
   public void connect() throws ProtocolException
   {
      doAction(1);
   }

   /**
    * Logout from the SNPP server.
    */
   @Override
   public void disconnect() throws ProtocolException
   {
      doAction(2);
   }

   /**
    * Reset all parameters to prepare to send another page.
    */
   @Override
   public void reset() throws ProtocolException
   {
      doAction(4);
   }

   /**
    * Send the page(s) to the SNPP server.
    */
   public void send() throws ProtocolException
   {
      doAction(3);
   }

   /**
    * Sends a command and reads replies until a final one arrives.
    */
   void executeCommand(String sendText) throws ProtocolException
   {
      char code;
      boolean failed = false;

      if (sendText != null)
         onStatus(0, sendText);
      // sendCommand is called even when sendText is null; the status event is skipped in that
      // case.
      sendCommand(sendText, "\r\n");

      while (true)
      {
         // Check the current reply for errors
         onStatus(1, response);

         if (response.length() > 0)
         {
            code = response.charAt(0);
            switch (code)
            {
               case '1':
                  break;
               case '2':
                  // Keep reading after 214 replies.
                  if (response.startsWith("214"))
                     break;
                  return;
               case '3':
               case '8':
               case '9':
                  return;
               default:
                  failed = true;
            }
         }
         else
            failed = true;

         if (failed)
            throw new ProtocolException(321, "SNPP protocol error. " + response + ".");

         awaitResponse();
      }
   }

   /**
    * Send the page to the SNPP server.
    */
   private void sendPage() throws ProtocolException
   {
      if (pagerId.length() == 0)
         throw new ProtocolException(324, "Please specify a pagerId.");

      // Specify the pager
      executeCommand("PAGE " + pagerId);

      // Send the message
      if (singleLineMessage)
         executeCommand("MESS " + message);
      else
      {
         executeCommand("DATA");
         // In multi-line mode the body ends with a line holding only ".".
         executeCommand(message + "\r\n.");
      }

      // Send the page
      executeCommand("SEND");
   }

   /**
    * Clear the page parameters.
    */
   private void clearPage()
   {
      pagerId = "";
      message = "";
      callerId = "";
      pendingCommand = "";
   }

   private void connectAndLogin() throws ProtocolException
   {
      // Connecting does nothing when a connection is already open; login and the caller id are
      // sent only on a new connection.
      if (isConnected())
         return;

      // Create a connection to the SNPP server
      onStatus(2, "Connecting to SNPP server.");
      finishSend();

      try
      {
         // Check the server's initial reply
         executeCommand(null);

         // Log in to Paging network
         if (loginId.length() > 0)
            executeCommand("LOGI " + loginId);

         // Send the caller id
         if (callerId.length() > 0)
            executeCommand("CALL " + callerId);
      }
      catch (ProtocolException gb1)
      {
         try
         {
            // If the handshake fails, the client tries to quit and disconnect, and the original
            // error is rethrown.
            quit();
         }
         catch (ProtocolException gb2) {}
         throw gb1;
      }
   }

   private void quit() throws ProtocolException
   {
      if (isConnected())
      {
         try
         {
            onStatus(2, "Forcing disconnection from SNPP server.");

            // End the Paging server session
            executeCommand("QUIT");
         }
         finally
         {
            // The disconnect is done in finally, so it happens even if QUIT fails.
            doConnect(false);
         }
      }
   }

   public boolean isIdle()
   {
      // True when no action is running.
      return actionState == 0;
   }

   public void doAction(int newActionState) throws ProtocolException
   {
      runAction(newActionState);
   }

   private void runAction(int newActionState) throws ProtocolException
   {
      // Action 0 interrupts the running action instead of starting one.
      if (newActionState == 0)
         interruptWait();
      else
      {
         synchronized (syncObject)
         {
            // Only one action may run at a time; the check and the claim happen together under
            // syncObject.
            if (actionState != 0)
               throw new ProtocolException(323, "Busy performing current action.");
            resetWaiter();
            actionState = newActionState;
         }

         // Make the requested action
         try
         {
            switch (newActionState)
            {
               case 1:
                  connectAndLogin();
                  break;
               case 2:
                  quit();
                  break;
               case 3:
                  connectAndLogin();
                  sendPage();
                  break;
               case 4:
                  clearPage();
                  break;
               case 5:
                  if (pendingCommand.length() > 0)
                     executeCommand(pendingCommand);
                  break;
            }
         }
         finally
         {
            synchronized (syncObject)
            {
               try
               {
                  if (error != null)
                  {
                     // Error 201 also closes the connection before the pending error is rethrown.
                     if (error.getErrorCode() == 201)
                     {
                        try
                        {
                           openConnection(false, false);
                        }
                        catch (ProtocolException gb1) {}
                     }
                     throwPendingError();
                  }
               }
               finally
               {
                  // actionState is cleared in finally, so a failed action never leaves the client
                  // marked as busy.
                  actionState = 0;
                  popThread();
               }
            }
         }
      }
   }

   /**
    * Returns the SNPP server address.
    */
   public String getServerName()
   {
      return getRemoteHost();
   }

   /**
    * Sets the SNPP server address.
    */
   public void setServerName(String value) throws ProtocolException
   {
      try
      {
         setRemoteHost(value);
      }
      catch (ProtocolException gb1)
      {
         throw gb1;
      }
   }

   /**
    * Returns the SNPP server port.
    */
   public int getPort()
   {
      return getRemotePort();
   }

   /**
    * Sets the SNPP server port.
    */
   public void setPort(int value) throws ProtocolException
   {
      setRemotePort(value);
   }

   /**
    * Use this property to get or set the pager Id for the connection.
    */
   public String getPagerId()
   {
      return pagerId;
   }

   public void setPagerId(String value)
   {
      pagerId = value == null ? "" : value;
   }

   /**
    * Use this property to get or set the message for the connection.
    */
   public String getMessage()
   {
      return message;
   }

   public void setMessage(String value)
   {
      message = value == null ? "" : value;
   }

   /**
    * Use this property to get or set the caller Id for the connection.
    */
   public String getCallerId()
   {
      return callerId;
   }

   public void setCallerId(String value)
   {
      callerId = value == null ? "" : value;
   }

   /**
    * Sends a "command" as a regular line of text to the SNPP server.
    */
   public void sendPendingCommand(String command) throws ProtocolException
   {
      pendingCommand = command == null ? "" : command;
      // Runs as action 5, which sends nothing when the command is empty.
      runAction(5);
   }

   @Override
   public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String message)
   {
      if (listener != null)
         listener.fireConnectionStatus(connectionEvent, statusCode, description);
   }

   @Override
   public void fireConnectedEvent(int statusCode, String description)
   {
      if (statusCode == 0)
         onStatus(2, "Connected.");
      else
         setErrorFrom(new ProtocolException(322, "Error communicating with server."));
   }

   @Override
   public void fireDisconnectedEvent(int statusCode, String description)
   {
      if (statusCode == 0)
         onStatus(2, "Disconnected.");
      else
         setErrorFrom(new ProtocolException(322, "Error communicating with server."));
   }

   /**
    * Fired to indicate a status message from the server.
    */
   @Override
   public void onStatus(int direction, String trail)
   {
      if (listener != null)
         listener.firePITrail(direction, trail);
   }

   /**
    * Fired when an error is encountered by the invoked method.
    */
   @Override
   public void onError(int errorCode, String description)
   {
      if (listener != null)
         listener.fireError(errorCode, description);
   }
}
