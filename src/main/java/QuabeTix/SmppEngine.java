package QuabeTix;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SMPP client behind the Smpp component: binds to an SMSC as a transceiver (a transmitter for
 * SMPP 3.3), submits messages to one recipient (submit_sm) or several (submit_multi), queries,
 * replaces and cancels them, checks the link (enquire_link) and answers deliver_sm from the
 * server. With protocol 1 it speaks CIMD2 instead: logs in, submits to each recipient, enquires,
 * cancels, sends alive and answers deliver message and deliver status report. Events go to the
 * FileTransferListener given as event target.
 */
public class SmppEngine extends SecureSocketClient
{
   // Command ids (SMPP 3.4, section 5.1.2.1)
   static final int GENERIC_NACK = 0x80000000;
   static final int BIND_RECEIVER = 0x00000001;
   static final int BIND_TRANSMITTER = 0x00000002;
   static final int QUERY_SM = 0x00000003;
   static final int SUBMIT_SM = 0x00000004;
   static final int DELIVER_SM = 0x00000005;
   static final int UNBIND = 0x00000006;
   static final int REPLACE_SM = 0x00000007;
   static final int CANCEL_SM = 0x00000008;
   static final int BIND_TRANSCEIVER = 0x00000009;
   static final int OUTBIND = 0x0000000B;
   static final int ENQUIRE_LINK = 0x00000015;
   static final int SUBMIT_MULTI = 0x00000021;
   static final int ALERT_NOTIFICATION = 0x00000102;
   static final int DATA_SM = 0x00000103;
   static final int RESPONSE = 0x80000000;

   // CIMD2 operation codes (Nokia CIMD2); a response is the operation code + 50.
   static final int CIMD_LOGIN = 1;
   static final int CIMD_LOGOUT = 2;
   static final int CIMD_SUBMIT = 3;
   static final int CIMD_ENQUIRE = 4;
   static final int CIMD_CANCEL = 6;
   static final int CIMD_DELIVER = 20;
   static final int CIMD_STATUS_REPORT = 23;
   static final int CIMD_ALIVE = 40;
   static final int CIMD_RESPONSE = 50;
   static final int CIMD_ERROR = 98;
   static final int CIMD_NACK = 99;

   private static final String[] SERVICE_TYPES = { "", "CMT", "CPT", "VMN", "VMA", "WAP", "USSD", "CBS" };
   private static final int[] VERSIONS = { 0x50, 0x34, 0x33 };
   private static final String[] MESSAGE_STATES = { "SCHEDULED", "ENROUTE", "DELIVRD", "EXPIRED", "DELETED", "UNDELIV", "ACCEPTD", "UNKNOWN", "REJECTD" };
   // CIMD2 status codes (parameter 061, 0..9) as the SMPP message states above.
   private static final int[] CIMD_STATES = { 7, 1, 3, 5, 2, 1, 5, 4, 4, 4 };

   private FileTransferListener listener = null;
   private int actionState = 0;
   private boolean bound = false;
   private int sequenceNumber = 0;
   private byte[] input = new byte[0];
   private final Hashtable responses = new Hashtable();

   private String userId = "";
   private String password = "";
   private String systemType = "";
   private String senderAddress = "";
   private int serviceType = 0;
   private int messagePriority = 1;
   private String messageExpiration = "";
   private String scheduledDelivery = "";
   private int smppVersion = 1;
   private int protocol = 0;
   private String messageId = "";
   private Vector recipients = new Vector();

   public SmppEngine(Object eventTarget, Object syncObject)
   {
      super(eventTarget, syncObject);
      if (eventTarget instanceof FileTransferListener)
         listener = (FileTransferListener) eventTarget;
      setTimeout(60);
      setSynchronizeEvents(true);
      try
      {
         setRemotePort(2775);
      }
      catch (ProtocolException e) {}
   }

   // Properties -----------------------------------------------------------------------------------------------------

   public String getUserId() { return userId; }
   public void setUserId(String value) { userId = value == null ? "" : value; }
   public String getPassword() { return password; }
   public void setPassword(String value) { password = value == null ? "" : value; }
   public String getSystemType() { return systemType; }
   public void setSystemType(String value) { systemType = value == null ? "" : value; }
   public String getSenderAddress() { return senderAddress; }
   public void setSenderAddress(String value) { senderAddress = value == null ? "" : value; }
   public String getMessageExpiration() { return messageExpiration; }
   public void setMessageExpiration(String value) { messageExpiration = value == null ? "" : value; }
   public String getScheduledDelivery() { return scheduledDelivery; }
   public void setScheduledDelivery(String value) { scheduledDelivery = value == null ? "" : value; }
   public String getMessageId() { return messageId; }
   public int getServiceType() { return serviceType; }
   public int getMessagePriority() { return messagePriority; }
   public int getSMPPVersion() { return smppVersion; }
   public int getProtocol() { return protocol; }
   public Vector getRecipients() { return recipients; }

   public void setServiceType(int value) throws ProtocolException
   {
      checkRange(value, SERVICE_TYPES.length - 1);
      serviceType = value;
   }

   public void setMessagePriority(int value) throws ProtocolException
   {
      checkRange(value, 3);
      messagePriority = value;
   }

   public void setSMPPVersion(int value) throws ProtocolException
   {
      checkRange(value, VERSIONS.length - 1);
      smppVersion = value;
   }

   public void setProtocol(int value) throws ProtocolException
   {
      checkRange(value, 1);
      protocol = value;
   }

   private static void checkRange(int value, int max) throws ProtocolException
   {
      if (value < 0 || value > max)
         throw new ProtocolException(2, "Value out of range.");
   }

   public boolean isIdle()
   {
      return actionState == 0;
   }

   // Actions --------------------------------------------------------------------------------------------------------

   public void addRecipient(int recipientType, String address) throws ProtocolException
   {
      recipients.addElement(new SmppRecipientRecord(address, recipientType));
   }

   /**
    * Connects to the SMSC and binds (logs in under CIMD2) with the given system id and password.
    */
   public void connect(String userId, String password) throws ProtocolException
   {
      setUserId(userId);
      setPassword(password);
      runAction(1, null, null, null);
   }

   @Override
   public void disconnect() throws ProtocolException
   {
      runAction(2, null, null, null);
   }

   public String sendMessage(String message) throws ProtocolException
   {
      return (String) runAction(3, null, encodeText(message), null);
   }

   public String sendDataMessage(byte[] message) throws ProtocolException
   {
      return (String) runAction(4, null, message == null ? new byte[0] : message, null);
   }

   public void checkMessageStatus(String messageId) throws ProtocolException
   {
      runAction(5, messageId, null, null);
   }

   public void replaceMessage(String messageId, String message) throws ProtocolException
   {
      runAction(6, messageId, encodeText(message), null);
   }

   public void cancelMessage(String messageId) throws ProtocolException
   {
      runAction(7, messageId, null, null);
   }

   public void checkLink() throws ProtocolException
   {
      runAction(8, null, null, null);
   }

   /**
    * Sends a PDU with the given command id and body and returns the body of the server's response;
    * under CIMD2, an operation with the given code and parameters, returning the response's.
    */
   public byte[] sendCommand(int commandId, byte[] body) throws ProtocolException
   {
      return (byte[]) runAction(9, null, body == null ? new byte[0] : body, Integer.valueOf(commandId));
   }

   @Override
   public void reset()
   {
      recipients.removeAllElements();
      messageId = "";
      senderAddress = "";
      scheduledDelivery = "";
      messageExpiration = "";
      serviceType = 0;
      messagePriority = 1;
   }

   private Object runAction(int action, String id, byte[] data, Integer commandId) throws ProtocolException
   {
      synchronized (syncObject)
      {
         if (actionState != 0)
            throw new ProtocolException(323, "Busy performing current action.");
         resetWaiter();
         actionState = action;
      }
      try
      {
         switch (action)
         {
            case 1:
               bind();
               return null;
            case 2:
               unbind();
               return null;
            case 3:
            case 4:
               bind();
               return protocol == 1 ? cimdSubmit(data, action == 4) : submit(data, action == 4);
            case 5:
               bind();
               if (protocol == 1)
                  cimdQuery(id);
               else
                  query(id);
               return null;
            case 6:
               bind();
               replace(id, data);
               return null;
            case 7:
               bind();
               if (protocol == 1)
                  cimdCancel(id);
               else
                  cancel(id);
               return null;
            case 8:
               bind();
               transact(protocol == 1 ? CIMD_ALIVE : ENQUIRE_LINK, new byte[0]);
               return null;
            default:
               bind();
               return transact(commandId.intValue(), data);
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
                  if (error.getErrorCode() == 201)
                  {
                     try
                     {
                        openConnection(false, false);
                     }
                     catch (ProtocolException e) {}
                  }
                  throwPendingError();
               }
            }
            finally
            {
               actionState = 0;
               popThread();
            }
         }
      }
   }

   private void bind() throws ProtocolException
   {
      if (isConnected() && bound)
         return;
      if (!isConnected())
      {
         synchronized (syncObject)
         {
            input = new byte[0];
            responses.clear();
            bound = false;
            if (protocol == 1)
               sequenceNumber = 0;
            openConnection(true, true);
         }
      }
      if (protocol == 1)
      {
         transact(CIMD_LOGIN, StringUtil.toBytes("010:" + userId + "\t011:" + password + "\t"));
         bound = true;
         return;
      }
      PduWriter w = new PduWriter();
      w.cstring(userId);
      w.cstring(password);
      w.cstring(systemType);
      w.octet(VERSIONS[smppVersion]);
      w.octet(0); // addr_ton
      w.octet(0); // addr_npi
      w.cstring(""); // address_range
      // SMPP 3.3 has no transceiver bind.
      transact(smppVersion == 2 ? BIND_TRANSMITTER : BIND_TRANSCEIVER, w.toByteArray());
      bound = true;
   }

   private void unbind() throws ProtocolException
   {
      if (!isConnected())
         return;
      try
      {
         if (bound)
            transact(protocol == 1 ? CIMD_LOGOUT : UNBIND, new byte[0]);
      }
      finally
      {
         bound = false;
         synchronized (syncObject)
         {
            openConnection(false, true);
         }
      }
   }

   private String submit(byte[] message, boolean binary) throws ProtocolException
   {
      if (recipients.size() == 0)
         throw new ProtocolException(401, "Please specify at least one recipient.");
      SmppRecipientRecord first = (SmppRecipientRecord) recipients.elementAt(0);
      boolean multi = recipients.size() > 1 || first.getRecipientType() == 1;

      PduWriter w = new PduWriter();
      w.cstring(SERVICE_TYPES[serviceType]);
      w.octet(0);
      w.octet(0);
      w.cstring(senderAddress);
      if (multi)
      {
         w.octet(recipients.size());
         for (int i = 0; i < recipients.size(); i++)
         {
            SmppRecipientRecord r = (SmppRecipientRecord) recipients.elementAt(i);
            if (r.getRecipientType() == 1)
            {
               w.octet(2); // dest_flag: distribution list name
               w.cstring(r.getAddress());
            }
            else
            {
               w.octet(1); // dest_flag: SME address
               w.octet(0);
               w.octet(0);
               w.cstring(r.getAddress());
            }
         }
      }
      else
      {
         w.octet(0);
         w.octet(0);
         w.cstring(first.getAddress());
      }
      w.octet(0); // esm_class
      w.octet(0); // protocol_id
      w.octet(messagePriority);
      w.cstring(scheduledDelivery);
      w.cstring(messageExpiration);
      w.octet(1); // registered_delivery: receipt on final outcome
      w.octet(0); // replace_if_present_flag
      w.octet(binary ? 4 : 0); // data_coding: 8-bit binary or SMSC default alphabet
      w.octet(0); // sm_default_msg_id
      writeShortMessage(w, message);

      PduReader r = new PduReader(transact(multi ? SUBMIT_MULTI : SUBMIT_SM, w.toByteArray()));
      messageId = r.cstring();
      return messageId;
   }

   private void query(String id) throws ProtocolException
   {
      PduWriter w = new PduWriter();
      w.cstring(id);
      w.octet(0);
      w.octet(0);
      w.cstring(senderAddress);
      PduReader r = new PduReader(transact(QUERY_SM, w.toByteArray()));
      String respId = r.cstring();
      String finalDate = r.cstring();
      int state = r.octet();
      int err = r.octet();
      if (listener != null)
         listener.fireMessageStatus(respId.length() > 0 ? respId : id, state, err, finalDate);
   }

   private void replace(String id, byte[] message) throws ProtocolException
   {
      PduWriter w = new PduWriter();
      w.cstring(id);
      w.octet(0);
      w.octet(0);
      w.cstring(senderAddress);
      w.cstring(scheduledDelivery);
      w.cstring(messageExpiration);
      w.octet(1);
      w.octet(0);
      writeShortMessage(w, message);
      transact(REPLACE_SM, w.toByteArray());
   }

   private void cancel(String id) throws ProtocolException
   {
      SmppRecipientRecord first = recipients.size() > 0 ? (SmppRecipientRecord) recipients.elementAt(0) : null;
      PduWriter w = new PduWriter();
      w.cstring(SERVICE_TYPES[serviceType]);
      w.cstring(id);
      w.octet(0);
      w.octet(0);
      w.cstring(senderAddress);
      w.octet(0);
      w.octet(0);
      w.cstring(first == null ? "" : first.getAddress());
      transact(CANCEL_SM, w.toByteArray());
   }

   /**
    * CIMD2 submits to one destination at a time; the service centre time stamp of the first
    * recipient's submit is the message id.
    */
   private String cimdSubmit(byte[] message, boolean binary) throws ProtocolException
   {
      if (recipients.size() == 0)
         throw new ProtocolException(401, "Please specify at least one recipient.");
      String params = (senderAddress.length() > 0 ? "023:" + senderAddress + "\t" : "") + "056:14\t" // status report on final outcome
            + (binary ? "034:" + StringUtil.bytesToHex(message).toUpperCase() : "033:" + StringUtil.bytesToString(message)) + "\t";
      String id = null;
      for (int i = 0; i < recipients.size(); i++)
      {
         SmppRecipientRecord r = (SmppRecipientRecord) recipients.elementAt(i);
         String stamp = (String) cimdParams(transact(CIMD_SUBMIT, StringUtil.toBytes("021:" + r.getAddress() + "\t" + params))).get("060");
         if (i == 0)
            id = stamp;
      }
      messageId = id == null ? "" : id;
      return messageId;
   }

   private void cimdQuery(String id) throws ProtocolException
   {
      cimdStatus(cimdParams(transact(CIMD_ENQUIRE, StringUtil.toBytes("021:" + firstAddress() + "\t060:" + id + "\t"))), id);
   }

   private void cimdCancel(String id) throws ProtocolException
   {
      // cancel mode 2: the message with this destination address and service centre time stamp
      transact(CIMD_CANCEL, StringUtil.toBytes("059:2\t021:" + firstAddress() + "\t060:" + id + "\t"));
   }

   private String firstAddress()
   {
      return recipients.size() > 0 ? ((SmppRecipientRecord) recipients.elementAt(0)).getAddress() : "";
   }

   /** Reports an enquire response or a status report as a message status. */
   private void cimdStatus(Hashtable p, String id)
   {
      int code = cimdNumber(p, "061");
      String stamp = (String) p.get("060");
      String discharge = (String) p.get("063");
      if (listener != null)
         listener.fireMessageStatus(stamp != null ? stamp : id, code >= 0 && code < CIMD_STATES.length ? CIMD_STATES[code] : 7, cimdNumber(p, "062"), discharge != null ? discharge : "");
   }

   /**
    * Short messages up to 254 octets go in short_message; longer ones in the message_payload TLV.
    */
   private void writeShortMessage(PduWriter w, byte[] message)
   {
      if (message.length <= 254)
      {
         w.octet(message.length);
         w.bytes(message);
      }
      else
      {
         w.octet(0);
         w.int16(0x0424);
         w.int16(message.length);
         w.bytes(message);
      }
   }

   private byte[] encodeText(String message)
   {
      return StringUtil.toBytes(message == null ? "" : message);
   }

   // PDU exchange ---------------------------------------------------------------------------------------------------

   /**
    * Sends one request PDU and waits for its response; a non-zero command_status is thrown.
    */
   byte[] transact(int commandId, byte[] body) throws ProtocolException
   {
      int seq;
      synchronized (syncObject)
      {
         if (protocol == 1) // CIMD2: odd numbers 001..255 from the client
            sequenceNumber = sequenceNumber % 2 == 0 || sequenceNumber >= 255 ? 1 : sequenceNumber + 2;
         else
            sequenceNumber = sequenceNumber >= 0x7FFFFFFF ? 1 : sequenceNumber + 1;
         seq = sequenceNumber;
      }
      if (protocol == 1)
         sendPacket(commandId, seq, body);
      else
         sendPdu(commandId, 0, seq, body);
      byte[] pdu;
      while (true)
      {
         synchronized (syncObject)
         {
            pdu = (byte[]) responses.remove(Integer.valueOf(seq));
         }
         if (pdu != null)
            break;
         throwPendingError();
         if (!isConnected())
            throw error == null ? new ProtocolException(32000, "Connection closed.") : error;
         waitRemaining();
      }
      if (protocol == 1)
      {
         int operation = packetNumber(pdu, 1, 2);
         byte[] params = packetParams(pdu);
         Hashtable p = cimdParams(params);
         if (p.get("900") != null)
            throw new ProtocolException(cimdNumber(p, "900"), "CIMD2 error: " + (p.get("901") != null ? p.get("901") : p.get("900")) + ".");
         if (operation != commandId + CIMD_RESPONSE)
            throw new ProtocolException(402, "CIMD2 protocol error: unexpected response " + operationName(operation) + ".");
         return params;
      }
      int respId = readInt(pdu, 4);
      int status = readInt(pdu, 8);
      if (status != 0)
         throw new ProtocolException(status, "SMPP error: " + statusName(status) + ".");
      if (respId != (commandId | RESPONSE))
         throw new ProtocolException(402, "SMPP protocol error: unexpected response " + commandName(respId) + ".");
      return StringUtil.copyRange(pdu, 16, pdu.length - 16);
   }

   void sendPdu(int commandId, int status, int seq, byte[] body) throws ProtocolException
   {
      byte[] pdu = encodePdu(commandId, status, seq, body);
      if (listener != null)
         listener.firePITrail(0, pdu, pdu.length, commandId, commandName(commandId), statusName(status), seq);
      sendSegmented(pdu, 1);
   }

   static byte[] encodePdu(int commandId, int status, int seq, byte[] body)
   {
      byte[] pdu = new byte[16 + body.length];
      writeInt(pdu, 0, pdu.length);
      writeInt(pdu, 4, commandId);
      writeInt(pdu, 8, status);
      writeInt(pdu, 12, seq);
      System.arraycopy(body, 0, pdu, 16, body.length);
      return pdu;
   }

   /** A CIMD2 packet: STX, "OO:NNN", TAB, parameters "PPP:value" each ending in TAB, ETX. */
   void sendPacket(int operation, int seq, byte[] params) throws ProtocolException
   {
      byte[] packet = encodePacket(operation, seq, params);
      if (listener != null)
         listener.firePITrail(0, packet, packet.length, operation, operationName(operation), packetStatus(cimdParams(params)), seq);
      sendSegmented(packet, 1);
   }

   static byte[] encodePacket(int operation, int seq, byte[] params)
   {
      byte[] header = StringUtil.toBytes("\u0002" + StringUtil.formatNumber(operation, 2) + ":" + StringUtil.formatNumber(seq, 3) + "\t");
      return StringUtil.concat(StringUtil.concat(header, params), new byte[] { 3 });
   }

   /** The parameters of a packet: from after its header to its last TAB (an optional checksum follows). */
   static byte[] packetParams(byte[] packet)
   {
      String s = StringUtil.bytesToString(packet);
      int start = s.indexOf('\t') + 1;
      return StringUtil.toBytes(s.substring(start, Math.max(start, s.lastIndexOf('\t') + 1)));
   }

   static int packetNumber(byte[] packet, int offset, int count)
   {
      return Integer.parseInt(StringUtil.bytesToString(packet, offset, count));
   }

   static Hashtable cimdParams(byte[] params)
   {
      Hashtable p = new Hashtable();
      String[] items = StringUtil.bytesToString(params).split("\t");
      for (int i = 0; i < items.length; i++)
         if (items[i].length() > 3 && items[i].charAt(3) == ':')
            p.put(items[i].substring(0, 3), items[i].substring(4));
      return p;
   }

   private static int cimdNumber(Hashtable p, String name)
   {
      try
      {
         return Integer.parseInt((String) p.get(name));
      }
      catch (NumberFormatException e)
      {
         return 0;
      }
   }

   private static String packetStatus(Hashtable p)
   {
      return p.get("900") != null ? (String) p.get("900") : "";
   }

   @Override
   public void fireDataInEvent(byte[] data, boolean eol)
   {
      synchronized (syncObject)
      {
         input = StringUtil.concat(input, data);
      }
      while (protocol == 1)
      {
         byte[] packet;
         synchronized (syncObject)
         {
            int end = 0;
            while (end < input.length && input[end] != 3)
               end++;
            if (end == input.length)
               return;
            int start = end;
            while (start > 0 && input[start] != 2)
               start--;
            packet = StringUtil.copyRange(input, start, end + 1 - start);
            input = StringUtil.copyRange(input, end + 1, input.length - end - 1);
         }
         processPacket(packet);
      }
      while (true)
      {
         byte[] pdu;
         synchronized (syncObject)
         {
            if (input.length < 16)
               return;
            int length = readInt(input, 0);
            if (length < 16)
            {
               setError(new ProtocolException(402, "SMPP protocol error: invalid command length."));
               input = new byte[0];
               return;
            }
            if (input.length < length)
               return;
            pdu = StringUtil.copyRange(input, 0, length);
            input = StringUtil.copyRange(input, length, input.length - length);
         }
         processPdu(pdu);
      }
   }

   private void processPdu(byte[] pdu)
   {
      int commandId = readInt(pdu, 4);
      int status = readInt(pdu, 8);
      int seq = readInt(pdu, 12);
      if (listener != null)
         listener.firePITrail(1, pdu, pdu.length, commandId, commandName(commandId), statusName(status), seq);
      try
      {
         if ((commandId & RESPONSE) != 0)
         {
            synchronized (syncObject)
            {
               responses.put(Integer.valueOf(seq), pdu);
               NetworkUtils.notifyAllWaiters(syncObject);
            }
         }
         else if (commandId == DELIVER_SM || commandId == DATA_SM)
            sendPdu(commandId | RESPONSE, receiveMessage(commandId, StringUtil.copyRange(pdu, 16, pdu.length - 16)), seq, new byte[] { 0 });
         else if (commandId == ENQUIRE_LINK)
            sendPdu(ENQUIRE_LINK | RESPONSE, 0, seq, new byte[0]);
         else if (commandId == UNBIND)
         {
            bound = false;
            sendPdu(UNBIND | RESPONSE, 0, seq, new byte[0]);
         }
         else if (commandId != ALERT_NOTIFICATION && commandId != OUTBIND)
            sendPdu(GENERIC_NACK, 3, seq, new byte[0]); // ESME_RINVCMDID
      }
      catch (ProtocolException e)
      {
         setError(e);
      }
   }

   private void processPacket(byte[] packet)
   {
      int operation, seq;
      try
      {
         operation = packetNumber(packet, 1, 2);
         seq = packetNumber(packet, 4, 3);
      }
      catch (RuntimeException e)
      {
         setError(new ProtocolException(402, "CIMD2 protocol error: invalid packet header."));
         return;
      }
      Hashtable p = cimdParams(packetParams(packet));
      if (listener != null)
         listener.firePITrail(1, packet, packet.length, operation, operationName(operation), packetStatus(p), seq);
      try
      {
         if (operation > CIMD_RESPONSE)
         {
            synchronized (syncObject)
            {
               responses.put(Integer.valueOf(seq), packet);
               NetworkUtils.notifyAllWaiters(syncObject);
            }
         }
         else if (operation == CIMD_DELIVER)
         {
            String source = (String) p.get("023");
            String destination = (String) p.get("021");
            String text = (String) p.get("033");
            if (text == null && p.get("034") != null)
               text = StringUtil.bytesToString(StringUtil.hexToBytes((String) p.get("034")));
            int[] result = new int[] { 0 };
            if (listener != null)
               listener.fireMessageIn(source == null ? "" : source, "", "", text == null ? "" : text, 1, 1, 0, destination == null ? "" : destination, result);
            sendPacket(CIMD_DELIVER + CIMD_RESPONSE, seq, StringUtil.toBytes(result[0] == 0 ? "" : "900:" + result[0] + "\t"));
         }
         else if (operation == CIMD_STATUS_REPORT)
         {
            cimdStatus(p, "");
            sendPacket(CIMD_STATUS_REPORT + CIMD_RESPONSE, seq, new byte[0]);
         }
         else if (operation == CIMD_ALIVE)
            sendPacket(CIMD_ALIVE + CIMD_RESPONSE, seq, new byte[0]);
         else
            sendPacket(CIMD_ERROR, seq, StringUtil.toBytes("900:1\t")); // unexpected operation
      }
      catch (ProtocolException e)
      {
         setError(e);
      }
   }

   /**
    * Reports a message from the server, or a delivery receipt as a status, and returns the
    * command_status to answer with.
    */
   private int receiveMessage(int commandId, byte[] body)
   {
      PduReader r = new PduReader(body);
      r.cstring(); // service_type
      r.octet();
      r.octet();
      String source = r.cstring();
      r.octet();
      r.octet();
      String destination = r.cstring();
      int esmClass = r.octet();
      String schedule = "";
      String validity = "";
      int dataCoding;
      byte[] message = new byte[0];
      if (commandId == DELIVER_SM)
      {
         r.octet(); // protocol_id
         r.octet(); // priority_flag
         schedule = r.cstring();
         validity = r.cstring();
         r.octet(); // registered_delivery
         r.octet(); // replace_if_present_flag
         dataCoding = r.octet();
         r.octet(); // sm_default_msg_id
         message = r.bytes(r.octet());
      }
      else
      {
         r.octet(); // registered_delivery
         dataCoding = r.octet();
      }
      int partRef = 0, partCount = 1, part = 1;
      String receiptId = null;
      int receiptState = -1;
      while (r.remaining() >= 4)
      {
         int tag = r.int16();
         byte[] value = r.bytes(r.int16());
         if (tag == 0x0424)
            message = value;
         else if (tag == 0x020C && value.length == 2)
            partRef = StringUtil.readBigEndian(value, 0, 2);
         else if (tag == 0x020E && value.length == 1)
            partCount = value[0] & 0xFF;
         else if (tag == 0x020F && value.length == 1)
            part = value[0] & 0xFF;
         else if (tag == 0x001E)
            receiptId = new PduReader(value).cstring();
         else if (tag == 0x0427 && value.length == 1)
            receiptState = value[0] & 0xFF;
      }
      String text = dataCoding == 8 ? decode(message, "UTF-16BE") : StringUtil.bytesToString(message);

      if ((esmClass & 0x3C) == 0x04)
      {
         // Delivery receipt: "id:... sub:... dlvrd:... submit date:... done date:... stat:... err:..."
         String id = receiptId != null ? receiptId : receiptField(text, "id:");
         String stat = receiptField(text, "stat:");
         int state = receiptState;
         for (int i = 0; state < 0 && i < MESSAGE_STATES.length; i++)
            if (MESSAGE_STATES[i].equalsIgnoreCase(stat))
               state = i;
         int err = 0;
         try
         {
            err = Integer.parseInt(receiptField(text, "err:"));
         }
         catch (NumberFormatException e) {}
         if (listener != null)
            listener.fireMessageStatus(id, state < 0 ? 7 : state, err, receiptField(text, "done date:"));
         return 0;
      }
      int[] result = new int[] { 0 };
      if (listener != null)
         listener.fireMessageIn(source, schedule, validity, text, part, partCount, partRef, destination, result);
      return result[0];
   }

   private static String receiptField(String text, String name)
   {
      int i = text.toLowerCase().indexOf(name);
      if (i < 0)
         return "";
      i += name.length();
      int end = text.indexOf(' ', i);
      return end < 0 ? text.substring(i) : text.substring(i, end);
   }

   private static String decode(byte[] b, String charset)
   {
      try
      {
         return new String(b, charset);
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         return StringUtil.bytesToString(b);
      }
   }

   static String commandName(int commandId)
   {
      String name;
      switch (commandId & ~RESPONSE)
      {
         case BIND_RECEIVER: name = "bind_receiver"; break;
         case BIND_TRANSMITTER: name = "bind_transmitter"; break;
         case QUERY_SM: name = "query_sm"; break;
         case SUBMIT_SM: name = "submit_sm"; break;
         case DELIVER_SM: name = "deliver_sm"; break;
         case UNBIND: name = "unbind"; break;
         case REPLACE_SM: name = "replace_sm"; break;
         case CANCEL_SM: name = "cancel_sm"; break;
         case BIND_TRANSCEIVER: name = "bind_transceiver"; break;
         case OUTBIND: name = "outbind"; break;
         case ENQUIRE_LINK: name = "enquire_link"; break;
         case SUBMIT_MULTI: name = "submit_multi"; break;
         case ALERT_NOTIFICATION: name = "alert_notification"; break;
         case DATA_SM: name = "data_sm"; break;
         case 0: return commandId == GENERIC_NACK ? "generic_nack" : "unknown";
         default: return "unknown";
      }
      return (commandId & RESPONSE) != 0 ? name + "_resp" : name;
   }

   static String operationName(int operation)
   {
      boolean response = operation > CIMD_RESPONSE && operation < CIMD_ERROR;
      String name;
      switch (response ? operation - CIMD_RESPONSE : operation)
      {
         case CIMD_LOGIN: name = "login"; break;
         case CIMD_LOGOUT: name = "logout"; break;
         case CIMD_SUBMIT: name = "submit_message"; break;
         case CIMD_ENQUIRE: name = "enquire_message_status"; break;
         case CIMD_CANCEL: name = "cancel_message"; break;
         case CIMD_DELIVER: name = "deliver_message"; break;
         case CIMD_STATUS_REPORT: name = "deliver_status_report"; break;
         case CIMD_ALIVE: name = "alive"; break;
         case CIMD_ERROR: return "general_error_response";
         case CIMD_NACK: return "nack";
         default: return "unknown";
      }
      return response ? name + "_resp" : name;
   }

   static String statusName(int status)
   {
      switch (status)
      {
         case 0x00: return "ESME_ROK";
         case 0x01: return "ESME_RINVMSGLEN";
         case 0x02: return "ESME_RINVCMDLEN";
         case 0x03: return "ESME_RINVCMDID";
         case 0x04: return "ESME_RINVBNDSTS";
         case 0x05: return "ESME_RALYBND";
         case 0x08: return "ESME_RSYSERR";
         case 0x0A: return "ESME_RINVSRCADR";
         case 0x0B: return "ESME_RINVDSTADR";
         case 0x0C: return "ESME_RINVMSGID";
         case 0x0D: return "ESME_RBINDFAIL";
         case 0x0E: return "ESME_RINVPASWD";
         case 0x0F: return "ESME_RINVSYSID";
         case 0x11: return "ESME_RCANCELFAIL";
         case 0x13: return "ESME_RREPLACEFAIL";
         case 0x14: return "ESME_RMSGQFUL";
         case 0x45: return "ESME_RSUBMITFAIL";
         case 0x58: return "ESME_RTHROTTLED";
         case 0x67: return "ESME_RQUERYFAIL";
         default: return "0x" + StringUtil.toHex(status & 0xFFFFFFFFL, 8, true);
      }
   }

   static int readInt(byte[] b, int offset)
   {
      return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
   }

   static void writeInt(byte[] b, int offset, int value)
   {
      b[offset] = (byte) (value >>> 24);
      b[offset + 1] = (byte) (value >>> 16);
      b[offset + 2] = (byte) (value >>> 8);
      b[offset + 3] = (byte) value;
   }

   /** Builds a PDU body: octets, 16-bit integers and NUL-terminated strings. */
   static class PduWriter extends ByteArrayOutputStream
   {
      void octet(int value) { write(value & 0xFF); }
      void int16(int value) { write((value >>> 8) & 0xFF); write(value & 0xFF); }
      void bytes(byte[] b) { write(b, 0, b.length); }
      void cstring(String s) { bytes(StringUtil.toBytes(s == null ? "" : s)); write(0); }
   }

   /** Reads a PDU body; reads past the end give zero or empty values. */
   static class PduReader
   {
      private final byte[] data;
      private int pos = 0;

      PduReader(byte[] data) { this.data = data; }
      int remaining() { return data.length - pos; }
      int octet() { return pos < data.length ? data[pos++] & 0xFF : 0; }
      int int16() { return (octet() << 8) | octet(); }

      byte[] bytes(int count)
      {
         count = Math.max(0, Math.min(count, remaining()));
         byte[] b = StringUtil.copyRange(data, pos, count);
         pos += count;
         return b;
      }

      String cstring()
      {
         int start = pos;
         while (pos < data.length && data[pos] != 0)
            pos++;
         String s = StringUtil.bytesToString(data, start, pos - start);
         if (pos < data.length)
            pos++;
         return s;
      }
   }

   // Events ---------------------------------------------------------------------------------------------------------

   @Override
   public void fireConnectedEvent(int statusCode, String description)
   {
      if (listener != null)
         listener.fireConnected(statusCode, description);
   }

   @Override
   public void fireDisconnectedEvent(int statusCode, String description)
   {
      bound = false;
      if (listener != null)
         listener.fireDisconnected(statusCode, description);
   }

   @Override
   public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventParam)
   {
      if (listener != null)
         listener.fireConnectionStatus(connectionEvent, statusCode, description);
   }

   @Override
   public void fireReadyToSendEvent()
   {
      if (listener != null)
         listener.fireReadyToSend();
   }

   @Override
   public void onError(int errorCode, String description)
   {
      if (listener != null)
         listener.fireError(errorCode, description);
   }
}
