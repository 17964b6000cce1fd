package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMPP client behind the Xmpp component (RFC 6120/6121): opens the stream, negotiates STARTTLS
 * when asked, authenticates with SASL PLAIN, binds a resource, keeps the roster (ResultInfo
 * entries) and exchanges messages, presence, subscriptions and files (XEP-0096 offers, the data
 * over XEP-0047 in-band bytestreams). XmlStreamHandler cuts the incoming stream into stanzas; each
 * is read as a small DOM. Events go to the ClientEventListener2 given as event target.
 */
public class XmppClient extends SecureSocketClient
{
   static final String NS_STREAMS = "http://etherx.jabber.org/streams";
   private static final String[] MESSAGE_TYPES = { "normal", "chat", "groupchat", "headline", "error" };
   private static final String[] SHOW_VALUES = { "", "chat", "away", "xa", "dnd" };
   private static final String[] SUBSCRIPTIONS = { "none", "to", "from", "both", "remove" };
   private static final String NS_SI = "http://jabber.org/protocol/si";
   private static final String NS_FILE = "http://jabber.org/protocol/si/profile/file-transfer";
   private static final String NS_FEATURE = "http://jabber.org/protocol/feature-neg";
   private static final String NS_IBB = "http://jabber.org/protocol/ibb";
   private static final int BLOCK_SIZE = 4096;

   private ClientEventListener2 listener = null;
   private int actionState = 0;
   private int idCounter = 0;

   // Properties, named as the Xmpp component calls them
   private String authDomain = "";
   private String authMethods = "*";
   private String downloadPath = "";
   private String localFile = "";
   private String messageHtml = "";
   private String messageOther = "";
   private String messageSubject = "";
   private String messageText = "";
   private String messageThread = "";
   private int messageType = 0;
   private String password = "";
   private int presenceCode = 0;
   private String presenceStatus = "";
   private String resource = "";
   private String serverDomain = "";
   private String user = "";
   private String userDomain = "";
   private OutputStream receiveStream = null;
   private InputStream sendStream = null;
   private String sendStreamName = "";

   private final Vector buddies = new Vector();
   private final Hashtable userInfo = new Hashtable();

   // Stream state
   private XmlStreamHandler parser = null;
   private byte[] pendingBytes = new byte[0];
   private boolean streamOpen = false;
   private boolean loggedIn = false;
   private Element features = null;
   private Element negotiation = null;
   private final Hashtable replies = new Hashtable();
   /** Incoming files by stream id. */
   private final Hashtable transfers = new Hashtable();

   public XmppClient(Object eventTarget, Object syncObject)
   {
      super(eventTarget, syncObject);
      if (eventTarget instanceof ClientEventListener2)
         listener = (ClientEventListener2) eventTarget;
      setTimeout(60);
      setSynchronizeEvents(true);
      try
      {
         setRemotePort(5222);
      }
      catch (ProtocolException e) {}
   }

   // Properties -----------------------------------------------------------------------------------------------------

   public String getAuthDomain() { return authDomain; }
   public void setAuthDomain(String value) { authDomain = StringUtil.normalize(value); }
   /** AuthMethods: "*" for any mechanism both sides know, else a comma-separated list. */
   public String getAuthMethods() { return authMethods; }
   public void setAuthMethods(String value) { authMethods = StringUtil.normalize(value); }
   public String getDownloadPath() { return downloadPath; }
   public void setDownloadPath(String value) { downloadPath = StringUtil.normalize(value); }
   public String getLocalFile() { return localFile; }
   public void setLocalFile(String value) { localFile = StringUtil.normalize(value); }
   /** MessageHTML */
   public String getMessageHtml() { return messageHtml; }
   public void setMessageHtml(String value) { messageHtml = StringUtil.normalize(value); }
   /** MessageOtherData: raw XML added to an outgoing message. */
   public String getMessageOtherData() { return messageOther; }
   public void setMessageOtherData(String value) { messageOther = StringUtil.normalize(value); }
   /** MessageSubject */
   public String getMessageSubject() { return messageSubject; }
   public void setSubject(String value) { messageSubject = StringUtil.normalize(value); }
   /** MessageText */
   public String getMessageText() { return messageText; }
   public void setBodyText(String value) { messageText = StringUtil.normalize(value); }
   /** MessageThread */
   public String getMessageThread() { return messageThread; }
   public void setThread(String value) { messageThread = StringUtil.normalize(value); }
   /** MessageType */
   public int getMessageType() { return messageType; }
   /** Password */
   public String getPassword() { return password; }
   public void setPassword(String value) { password = StringUtil.normalize(value); }
   public int getPresenceCode() { return presenceCode; }
   public String getResource() { return resource; }
   public void setResource(String value) { resource = StringUtil.normalize(value); }
   /** ServerDomain */
   public String getServerDomain() { return serverDomain; }
   public void setDomain(String value) { serverDomain = StringUtil.normalize(value); }
   /** Status */
   public String getPresenceStatus() { return presenceStatus; }
   /** User */
   public String getUser() { return user; }
   public void setUser(String value) { user = StringUtil.normalize(value); }
   /** UserDomain */
   public String getUserDomain() { return userDomain; }
   public void setUserDomain(String value) { userDomain = StringUtil.normalize(value); }
   public Vector getBuddies() { return buddies; }
   public Hashtable getUserInfo() { return userInfo; }
   public void setReceiveStream(OutputStream value) { receiveStream = value; }

   public void setSendStream(InputStream value, String name)
   {
      sendStream = value;
      sendStreamName = StringUtil.normalize(name);
   }

   public void setMessageType(int value) throws ProtocolException
   {
      if (value < 0 || value >= MESSAGE_TYPES.length)
         throw new ProtocolException(2, "Value out of range.");
      messageType = value;
   }

   public void setRegistrationField(String name, String value) throws ProtocolException
   {
      userInfo.put(name, new UserInfo(name, value));
   }

   /** Changes the presence code, sending it when logged in. */
   public void setPresenceCode(int value) throws ProtocolException
   {
      setPresence(value, presenceStatus);
   }

   public void setPresenceStatus(String value) throws ProtocolException
   {
      setPresence(presenceCode, value);
   }

   // Actions --------------------------------------------------------------------------------------------------------

   /**
    * Connects, authenticates and binds a resource, then gets the roster and sends the presence.
    */
   public void login(String user, String password) throws ProtocolException
   {
      if (user != null && user.indexOf('@') > 0)
      {
         AddressParts jid = new AddressParts(user);
         setUser(jid.user);
         setUserDomain(jid.host);
      }
      else
         setUser(user);
      setPassword(password);
      begin();
      try
      {
         if (!loggedIn)
         {
            openStream();
            authenticate();
            bindResource();
            loggedIn = true;
            fetchRoster();
            sendPresence(presenceCode == 0 ? 1 : presenceCode, presenceStatus);
         }
      }
      finally
      {
         end();
      }
   }

   @Override
   public void disconnect() throws ProtocolException
   {
      begin();
      try
      {
         if (isConnected())
         {
            try
            {
               if (streamOpen)
                  send("</stream:stream>");
            }
            finally
            {
               closeStream();
            }
         }
      }
      finally
      {
         end();
      }
   }

   public void requestRoster() throws ProtocolException
   {
      begin();
      try
      {
         checkLoggedIn();
         fetchRoster();
      }
      finally
      {
         end();
      }
   }

   public String sendMessage(String to) throws ProtocolException
   {
      String id = nextId("msg");
      StringBuffer sb = new StringBuffer();
      sb.append("<message to='").append(escape(to)).append("' id='").append(id).append("'");
      if (messageType != 0)
         sb.append(" type='").append(MESSAGE_TYPES[messageType]).append("'");
      sb.append(">");
      if (messageSubject.length() > 0)
         sb.append("<subject>").append(escape(messageSubject)).append("</subject>");
      if (messageThread.length() > 0)
         sb.append("<thread>").append(escape(messageThread)).append("</thread>");
      sb.append("<body>").append(escape(messageText)).append("</body>");
      if (messageHtml.length() > 0)
         sb.append("<html xmlns='http://jabber.org/protocol/xhtml-im'><body xmlns='http://www.w3.org/1999/xhtml'>")
           .append(messageHtml).append("</body></html>");
      sb.append(messageOther).append("</message>");
      sendStanza(sb.toString());
      return id;
   }

   /**
    * Sends the presence; code 0 (offline) makes it unavailable.
    */
   public void setPresence(int code, String status) throws ProtocolException
   {
      if (code < 0 || code >= SHOW_VALUES.length)
         throw new ProtocolException(2, "Value out of range.");
      presenceCode = code;
      presenceStatus = StringUtil.normalize(status);
      if (loggedIn && isConnected())
         sendPresence(code, presenceStatus);
   }

   public void sendProbe(String to) throws ProtocolException
   {
      sendStanza("<presence type='probe' to='" + escape(to) + "'/>");
   }

   public void requestSubscription(String jid) throws ProtocolException
   {
      sendStanza("<presence type='subscribe' to='" + escape(jid) + "'/>");
   }

   public void unsubscribe(String jid) throws ProtocolException
   {
      sendStanza("<presence type='unsubscribe' to='" + escape(jid) + "'/>");
   }

   public void denySubscription(String jid) throws ProtocolException
   {
      sendStanza("<presence type='unsubscribed' to='" + escape(jid) + "'/>");
   }

   /**
    * Adds the contact to the roster, in the given group, and asks for its presence.
    */
   public void addBuddy(String group, String jid, String name) throws ProtocolException
   {
      query("set", null, "jabber:iq:roster", rosterItem(jid, name, group, null));
      requestSubscription(jid);
   }

   public void removeBuddy(String group, String jid, String name) throws ProtocolException
   {
      query("set", null, "jabber:iq:roster", rosterItem(jid, name, group, "remove"));
   }

   /**
    * Sends a roster update for an entry whose group was changed.
    */
   void updateRosterItem(ResultInfo item)
   {
      if (!loggedIn || !isConnected() || item.jid == null)
         return;
      try
      {
         sendStanza("<iq type='set' id='" + nextId("roster") + "'><query xmlns='jabber:iq:roster'>"
            + rosterItem(item.jid.userHost, item.nickName, item.group, null) + "</query></iq>");
      }
      catch (ProtocolException e)
      {
         setError(e);
      }
   }

   public void changePassword(String newPassword) throws ProtocolException
   {
      query("set", domain(), "jabber:iq:register",
         "<username>" + escape(user) + "</username><password>" + escape(newPassword) + "</password>");
      password = StringUtil.normalize(newPassword);
   }

   /**
    * Asks a server for its registration fields; they fill the user info map.
    */
   public void requestRegistration(String server) throws ProtocolException
   {
      Element reply = query("get", server, "jabber:iq:register", "");
      Element q = child(reply, "query");
      if (q != null)
      {
         userInfo.clear();
         NodeList nodes = q.getChildNodes();
         for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element)
            {
               Element e = (Element) nodes.item(i);
               userInfo.put(e.getTagName(), new UserInfo(e.getTagName(), e.getTextContent()));
            }
      }
   }

   /**
    * Registers with the user info fields set before.
    */
   public void register(String server) throws ProtocolException
   {
      StringBuffer sb = new StringBuffer();
      for (java.util.Enumeration e = userInfo.elements(); e.hasMoreElements();)
      {
         UserInfo f = (UserInfo) e.nextElement();
         if (f.getField().equals("instructions") || f.getField().equals("registered"))
            continue;
         sb.append('<').append(f.getField()).append('>').append(escape(f.getValue())).append("</").append(f.getField()).append('>');
      }
      query("set", server, "jabber:iq:register", sb.toString());
   }

   public void unregister() throws ProtocolException
   {
      query("set", domain(), "jabber:iq:register", "<remove/>");
   }

   public void sendRaw(String data) throws ProtocolException
   {
      sendStanza(data);
   }

   /**
    * Offers LocalFile, or the send stream when one is set, to the given JID (XEP-0096) and, once
    * it is accepted, sends the data over an in-band bytestream (XEP-0047).
    */
   @Override
   public void sendFile(String jid) throws ProtocolException
   {
      begin();
      InputStream in = null;
      try
      {
         checkLoggedIn();
         String name = sendStreamName;
         long size;
         String date = "";
         if (sendStream != null)
         {
            // The offer carries the size, so the stream is read first.
            byte[] all = readAll(sendStream);
            in = new ByteArrayInputStream(all);
            size = all.length;
         }
         else
         {
            File f = new File(localFile);
            in = new FileInputStream(f);
            name = f.getName();
            size = f.length();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = format.format(new Date(f.lastModified()));
         }
         String sid = nextId("file");
         setIq(jid, "<si xmlns='" + NS_SI + "' id='" + sid + "' profile='" + NS_FILE + "'><file xmlns='" + NS_FILE
            + "' name='" + escape(name) + "' size='" + size + "'" + (date.length() > 0 ? " date='" + date + "'" : "")
            + "/><feature xmlns='" + NS_FEATURE + "'><x xmlns='jabber:x:data' type='form'><field var='stream-method' "
            + "type='list-single'><option><value>" + NS_IBB + "</value></option></field></x></feature></si>");
         AddressParts to = new AddressParts(jid);
         String[] file = { sendStream != null ? name : localFile };
         boolean[] accept = { true };
         boolean[] cancel = { false };
         if (listener != null)
            listener.fireStartTransfer(0, sid, to.user, to.host, to.path, file, date, size, accept);
         boolean ok = false;
         try
         {
            if (accept[0])
            {
               setIq(jid, "<open xmlns='" + NS_IBB + "' sid='" + sid + "' block-size='" + BLOCK_SIZE + "' stanza='iq'/>");
               byte[] block = new byte[BLOCK_SIZE];
               long count = 0;
               int n;
               for (int seq = 0; !cancel[0] && (n = in.read(block)) > 0; seq++)
               {
                  byte[] chunk = StringUtil.copyRange(block, 0, n);
                  setIq(jid, "<data xmlns='" + NS_IBB + "' sid='" + sid + "' seq='" + (seq & 0xFFFF) + "'>"
                     + Base64.getEncoder().encodeToString(chunk) + "</data>");
                  count += n;
                  if (listener != null)
                     listener.fireTransfer(0, sid, file[0], count, percent(count, size), chunk, cancel);
               }
               setIq(jid, "<close xmlns='" + NS_IBB + "' sid='" + sid + "'/>");
               ok = !cancel[0];
            }
         }
         finally
         {
            if (listener != null)
               listener.fireEndTransfer(0, sid, file[0], ok);
         }
      }
      catch (IOException e)
      {
         throw new ProtocolException(303, "Could not open file: " + ProtocolException.describe(e));
      }
      finally
      {
         try
         {
            if (in != null)
               in.close();
         }
         catch (IOException e) {}
         end();
      }
   }

   @Override
   public void reset()
   {
      messageHtml = "";
      messageOther = "";
      messageSubject = "";
      messageText = "";
      messageThread = "";
      messageType = 0;
      buddies.removeAllElements();
      userInfo.clear();
   }

   // Stream negotiation ---------------------------------------------------------------------------------------------

   private void begin() throws ProtocolException
   {
      synchronized (syncObject)
      {
         if (actionState != 0)
            throw new ProtocolException(323, "Busy performing current action.");
         resetWaiter();
         actionState = 1;
      }
   }

   private void end() throws ProtocolException
   {
      synchronized (syncObject)
      {
         try
         {
            if (error != null)
            {
               if (error.getErrorCode() == 201)
                  closeStream();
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

   private void checkLoggedIn() throws ProtocolException
   {
      if (!loggedIn || !isConnected())
         throw new ProtocolException(601, "Not logged in.");
   }

   private String domain()
   {
      if (serverDomain.length() > 0)
         return serverDomain;
      if (userDomain.length() > 0)
         return userDomain;
      return getRemoteHost();
   }

   private void openStream() throws ProtocolException
   {
      if (!isConnected())
      {
         if (getRemoteHost().length() == 0)
            setRemoteHost(domain());
         synchronized (syncObject)
         {
            pendingBytes = new byte[0];
            replies.clear();
            parser = null;
            onStatus("Connecting to XMPP server.");
            openConnection(true, true);
         }
      }
      restartStream();
      if (getSslMode() == 2 && child(features, "starttls") != null)
      {
         negotiation = null;
         send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
         Element r = awaitNegotiation();
         if (!"proceed".equals(r.getTagName()))
            throw new ProtocolException(602, "The server refused STARTTLS.");
         startSsl();
         restartStream();
      }
   }

   private void restartStream() throws ProtocolException
   {
      synchronized (syncObject)
      {
         parser = new XmlStreamHandler(this, new Object());
         features = null;
         streamOpen = false;
      }
      send("<?xml version='1.0'?><stream:stream to='" + escape(domain())
         + "' xmlns='jabber:client' xmlns:stream='" + NS_STREAMS + "' version='1.0'>");
      while (features == null)
         waitStep();
   }

   private void authenticate() throws ProtocolException
   {
      Vector offered = new Vector();
      Element mechanisms = child(features, "mechanisms");
      if (mechanisms != null)
      {
         NodeList list = mechanisms.getElementsByTagName("mechanism");
         for (int i = 0; i < list.getLength(); i++)
            offered.addElement(list.item(i).getTextContent().trim().toUpperCase());
      }
      boolean any = authMethods.trim().equals("*") || authMethods.trim().length() == 0;
      boolean wanted = any || ("," + authMethods.toUpperCase().replace(" ", "") + ",").indexOf(",PLAIN,") >= 0;
      if (!wanted || !offered.contains("PLAIN"))
         throw new ProtocolException(604, "No authentication mechanism in common with the server.");

      String authzid = authDomain.length() > 0 ? user + "@" + authDomain : "";
      byte[] token = StringUtil.concat(StringUtil.toUtf8(authzid + "\0" + user + "\0"), StringUtil.toUtf8(password));
      negotiation = null;
      send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + StringUtil.toBase64(token) + "</auth>");
      Element r = awaitNegotiation();
      if (!"success".equals(r.getTagName()))
      {
         Element reason = firstChild(r);
         throw new ProtocolException(605, "Authentication failed" + (reason == null ? "" : ": " + reason.getTagName()) + ".");
      }
      restartStream();
   }

   private void bindResource() throws ProtocolException
   {
      String body = resource.length() > 0 ? "<resource>" + escape(resource) + "</resource>" : "";
      String id = nextId("bind");
      sendStanza("<iq type='set' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>" + body + "</bind></iq>");
      Element reply = awaitReply(id);
      Element jid = child(child(reply, "bind"), "jid");
      if (jid != null)
      {
         AddressParts bound = new AddressParts(jid.getTextContent().trim());
         resource = bound.path;
      }
      if (child(features, "session") != null)
      {
         id = nextId("sess");
         sendStanza("<iq type='set' id='" + id + "'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
         awaitReply(id);
      }
   }

   private void fetchRoster() throws ProtocolException
   {
      Element reply = query("get", null, "jabber:iq:roster", "");
      synchronized (syncObject)
      {
         buddies.removeAllElements();
      }
      Element q = child(reply, "query");
      if (q != null)
      {
         NodeList items = q.getElementsByTagName("item");
         for (int i = 0; i < items.getLength(); i++)
            updateBuddy((Element) items.item(i));
      }
      if (listener != null)
         listener.fireSync();
   }

   private void sendPresence(int code, String status) throws ProtocolException
   {
      StringBuffer sb = new StringBuffer("<presence");
      if (code == 0)
         sb.append(" type='unavailable'");
      sb.append(">");
      if (code > 1)
         sb.append("<show>").append(SHOW_VALUES[code]).append("</show>");
      if (status.length() > 0)
         sb.append("<status>").append(escape(status)).append("</status>");
      sb.append("</presence>");
      sendStanza(sb.toString());
   }

   /**
    * Sends an IQ with one query element of the given namespace and waits for its result.
    */
   private Element query(String type, String to, String namespace, String content) throws ProtocolException
   {
      checkLoggedIn();
      String id = nextId("iq");
      sendStanza("<iq type='" + type + "' id='" + id + "'" + (to == null || to.length() == 0 ? "" : " to='" + escape(to) + "'")
         + "><query xmlns='" + namespace + "'>" + content + "</query></iq>");
      return awaitReply(id);
   }

   /**
    * Sends an IQ set with the given content and waits for its result.
    */
   private Element setIq(String to, String content) throws ProtocolException
   {
      String id = nextId("iq");
      sendStanza("<iq type='set' id='" + id + "' to='" + escape(to) + "'>" + content + "</iq>");
      return awaitReply(id);
   }

   private static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[BLOCK_SIZE];
      for (int n; (n = in.read(b)) > 0;)
         out.write(b, 0, n);
      return out.toByteArray();
   }

   private static int percent(long count, long size)
   {
      return size > 0 ? (int) (count * 100 / size) : 100;
   }

   private static String rosterItem(String jid, String name, String group, String subscription)
   {
      StringBuffer sb = new StringBuffer("<item jid='").append(escape(jid)).append("'");
      if (name != null && name.length() > 0)
         sb.append(" name='").append(escape(name)).append("'");
      if (subscription != null)
         sb.append(" subscription='").append(subscription).append("'");
      sb.append(">");
      if (group != null && group.length() > 0)
         sb.append("<group>").append(escape(group)).append("</group>");
      return sb.append("</item>").toString();
   }

   private String nextId(String prefix)
   {
      synchronized (syncObject)
      {
         return prefix + "_" + (++idCounter);
      }
   }

   // Waiting --------------------------------------------------------------------------------------------------------

   private void waitStep() throws ProtocolException
   {
      throwPendingError();
      if (!isConnected())
         throw error == null ? new ProtocolException(32000, "Connection closed.") : error;
      waitRemaining();
   }

   private Element awaitNegotiation() throws ProtocolException
   {
      while (negotiation == null)
         waitStep();
      Element r = negotiation;
      negotiation = null;
      return r;
   }

   private Element awaitReply(String id) throws ProtocolException
   {
      Element reply;
      while ((reply = (Element) replies.remove(id)) == null)
         waitStep();
      if ("error".equals(reply.getAttribute("type")))
      {
         Element err = child(reply, "error");
         Element condition = firstChild(err);
         throw new ProtocolException(606, "XMPP error" + (condition == null ? "" : ": " + condition.getTagName()) + ".");
      }
      return reply;
   }

   // Sending --------------------------------------------------------------------------------------------------------

   private void sendStanza(String xml) throws ProtocolException
   {
      if (!streamOpen || !isConnected())
         throw new ProtocolException(601, "Not logged in.");
      send(xml);
   }

   private void send(String xml) throws ProtocolException
   {
      if (listener != null)
         listener.firePITrail(0, xml);
      sendSegmented(StringUtil.toUtf8(xml), 1);
   }

   private void closeStream()
   {
      streamOpen = false;
      loggedIn = false;
      synchronized (syncObject)
      {
         try
         {
            openConnection(false, false);
         }
         catch (ProtocolException e) {}
      }
   }

   // Receiving ------------------------------------------------------------------------------------------------------

   @Override
   public void fireDataInEvent(byte[] data, boolean eol)
   {
      byte[] all = StringUtil.concat(pendingBytes, data);
      // A UTF-8 sequence cut at the end of the chunk waits for the next one.
      int end = all.length;
      int back = 0;
      while (back < 3 && end - back - 1 >= 0 && (all[end - back - 1] & 0xC0) == 0x80)
         back++;
      if (end - back - 1 >= 0)
      {
         int lead = all[end - back - 1] & 0xFF;
         int need = lead >= 0xF0 ? 3 : lead >= 0xE0 ? 2 : lead >= 0xC0 ? 1 : 0;
         if (need > back)
            end = end - back - 1;
      }
      pendingBytes = StringUtil.copyRange(all, end, all.length - end);
      String text = StringUtil.decodeCharset(all, 0, end, "UTF-8");
      if (text.length() == 0 || parser == null)
         return;
      if (listener != null)
         listener.firePITrail(1, text);
      try
      {
         parser.append2(text);
      }
      catch (ProtocolException e)
      {
         setError(e);
      }
   }

   void onStreamStart(String text)
   {
      streamOpen = true;
   }

   void onStreamEnd(String text)
   {
      streamOpen = false;
      loggedIn = false;
      NetworkUtils.notifyAllWaiters(syncObject);
   }

   /**
    * Handles one complete top-level element of the stream.
    */
   void processIncoming(String text)
   {
      Element e;
      try
      {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(false);
         e = f.newDocumentBuilder().parse(new ByteArrayInputStream(StringUtil.toUtf8(text.trim()))).getDocumentElement();
      }
      catch (Exception ex)
      {
         setError(new ProtocolException(603, "XML data is invalid: " + ex.getMessage()));
         return;
      }
      String name = localName(e.getTagName());
      try
      {
         if (name.equals("features"))
            features = e;
         else if (name.equals("proceed") || name.equals("success") || name.equals("failure"))
            negotiation = e;
         else if (name.equals("error") && e.getTagName().startsWith("stream"))
         {
            Element condition = firstChild(e);
            setError(new ProtocolException(607, "Stream error" + (condition == null ? "" : ": " + condition.getTagName()) + "."));
         }
         else if (name.equals("iq"))
            processIq(e, text);
         else if (name.equals("message"))
            processMessage(e);
         else if (name.equals("presence"))
            processPresence(e);
      }
      catch (ProtocolException ex)
      {
         setError(ex);
      }
      NetworkUtils.notifyAllWaiters(syncObject);
   }

   private void processIq(Element e, String text) throws ProtocolException
   {
      String type = e.getAttribute("type");
      String id = e.getAttribute("id");
      String from = e.getAttribute("from");
      if (type.equals("result") || type.equals("error"))
      {
         replies.put(id, e);
         return;
      }
      Element q = firstChild(e);
      String ns = q == null ? "" : q.getAttribute("xmlns");
      if (type.equals("set") && ns.equals("jabber:iq:roster"))
      {
         NodeList items = q.getElementsByTagName("item");
         for (int i = 0; i < items.getLength(); i++)
            updateBuddy((Element) items.item(i));
         send("<iq type='result' id='" + escape(id) + "'/>");
         return;
      }
      if (type.equals("get") && q != null && q.getTagName().equals("ping"))
      {
         send("<iq type='result' id='" + escape(id) + "'" + (from.length() > 0 ? " to='" + escape(from) + "'" : "") + "/>");
         return;
      }
      if (type.equals("set") && ns.equals(NS_SI) && child(q, "file") != null)
      {
         receiveOffer(q, id, from);
         return;
      }
      if (type.equals("set") && ns.equals(NS_IBB) && transfers.containsKey(q.getAttribute("sid")))
      {
         receiveData(q, id, from);
         return;
      }
      boolean[] ignore = { false };
      if (listener != null)
         listener.fireIQ(text.trim(), id, from, type, ignore);
      if (!ignore[0])
         send("<iq type='error' id='" + escape(id) + "'" + (from.length() > 0 ? " to='" + escape(from) + "'" : "")
            + "><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
   }

   /**
    * Answers a file offer (XEP-0096): StartTransfer decides, and an accepted file comes over IBB to
    * the local file the handler leaves, or to the receive stream.
    */
   private void receiveOffer(Element si, String id, String fromJid) throws ProtocolException
   {
      Element f = child(si, "file");
      AddressParts from = new AddressParts(fromJid);
      String sid = si.getAttribute("id");
      String name = new File(f.getAttribute("name")).getName();
      long size = Long.parseLong(f.getAttribute("size"));
      String[] file = { downloadPath.length() > 0 ? new File(downloadPath, name).getPath() : name };
      boolean[] accept = { false };
      if (listener != null)
         listener.fireStartTransfer(1, sid, from.user, from.host, from.path, file, f.getAttribute("date"), size, accept);
      IncomingFile t = new IncomingFile();
      t.name = file[0];
      t.size = size;
      t.out = receiveStream;
      try
      {
         if (accept[0] && t.out == null)
            t.out = new FileOutputStream(file[0]);
      }
      catch (IOException ex)
      {
         accept[0] = false;
         setError(new ProtocolException(303, "Could not open file: " + ProtocolException.describe(ex)));
      }
      String to = fromJid.length() > 0 ? " to='" + escape(fromJid) + "'" : "";
      if (!accept[0])
      {
         send("<iq type='error' id='" + escape(id) + "'" + to
            + "><error type='cancel'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
         return;
      }
      t.ownStream = t.out != receiveStream;
      transfers.put(sid, t);
      send("<iq type='result' id='" + escape(id) + "'" + to + "><si xmlns='" + NS_SI + "'><feature xmlns='" + NS_FEATURE
         + "'><x xmlns='jabber:x:data' type='submit'><field var='stream-method'><value>" + NS_IBB
         + "</value></field></x></feature></si></iq>");
   }

   /**
    * Takes the open, data and close of an accepted file's in-band bytestream (XEP-0047).
    */
   private void receiveData(Element q, String id, String fromJid) throws ProtocolException
   {
      String sid = q.getAttribute("sid");
      IncomingFile t = (IncomingFile) transfers.get(sid);
      String tag = localName(q.getTagName());
      boolean[] cancel = { false };
      try
      {
         if (tag.equals("data"))
         {
            byte[] chunk = Base64.getMimeDecoder().decode(q.getTextContent());
            t.out.write(chunk);
            t.count += chunk.length;
            if (listener != null)
               listener.fireTransfer(1, sid, t.name, t.count, percent(t.count, t.size), chunk, cancel);
         }
      }
      catch (IOException ex)
      {
         cancel[0] = true;
         setError(new ProtocolException(303, "Could not write file: " + ProtocolException.describe(ex)));
      }
      String to = fromJid.length() > 0 ? " to='" + escape(fromJid) + "'" : "";
      if (tag.equals("close") || cancel[0])
      {
         transfers.remove(sid);
         try
         {
            if (t.ownStream)
               t.out.close();
            else
               t.out.flush();
         }
         catch (IOException ex) {}
         if (listener != null)
            listener.fireEndTransfer(1, sid, t.name, !cancel[0] && t.count == t.size);
      }
      if (cancel[0])
         send("<iq type='error' id='" + escape(id) + "'" + to
            + "><error type='cancel'><not-acceptable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
      else
         send("<iq type='result' id='" + escape(id) + "'" + to + "/>");
   }

   /** An accepted incoming file. */
   private static class IncomingFile
   {
      String name;
      OutputStream out;
      boolean ownStream;
      long size;
      long count;
   }

   private void processMessage(Element e)
   {
      AddressParts from = new AddressParts(e.getAttribute("from"));
      String type = e.getAttribute("type");
      int code = 0;
      for (int i = 0; i < MESSAGE_TYPES.length; i++)
         if (MESSAGE_TYPES[i].equals(type))
            code = i;
      Element html = child(e, "html");
      StringBuffer other = new StringBuffer();
      NodeList nodes = e.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
         Node n = nodes.item(i);
         if (n instanceof Element)
         {
            String tag = ((Element) n).getTagName();
            if (!tag.equals("body") && !tag.equals("subject") && !tag.equals("thread") && !tag.equals("html"))
               other.append(serialize(n));
         }
      }
      if (listener != null)
         listener.fireMessageIn(e.getAttribute("id"), from.user, from.host, from.path, code, text(e, "subject"),
            text(e, "thread"), text(e, "body"), html == null ? "" : innerXml(child(html, "body")), other.toString());
   }

   private void processPresence(Element e) throws ProtocolException
   {
      String type = e.getAttribute("type");
      String fromJid = e.getAttribute("from");
      AddressParts from = new AddressParts(fromJid);
      if (type.equals("subscribe"))
      {
         boolean[] accept = { true };
         if (listener != null)
            listener.fireSubscriptionRequest(from.user, from.host, accept);
         send("<presence type='" + (accept[0] ? "subscribed" : "unsubscribed") + "' to='" + escape(from.userHost) + "'/>");
         return;
      }
      if (type.length() > 0 && !type.equals("unavailable"))
         return;
      int availability = 0;
      if (type.length() == 0)
      {
         availability = 1;
         String show = text(e, "show");
         for (int i = 2; i < SHOW_VALUES.length; i++)
            if (SHOW_VALUES[i].equals(show))
               availability = i;
      }
      if (listener != null)
         listener.firePresence(from.user, from.host, from.path, availability, text(e, "status"));
   }

   /**
    * Adds, changes or (subscription "remove") drops one roster entry and reports its index.
    */
   private void updateBuddy(Element item)
   {
      AddressParts jid = new AddressParts(item.getAttribute("jid"));
      int index = -1;
      ResultInfo entry = null;
      synchronized (syncObject)
      {
         for (int i = 0; i < buddies.size(); i++)
            if (((ResultInfo) buddies.elementAt(i)).jid.userHost.equalsIgnoreCase(jid.userHost))
            {
               index = i;
               entry = (ResultInfo) buddies.elementAt(i);
            }
         String subscription = item.getAttribute("subscription");
         if (subscription.equals("remove"))
         {
            if (index >= 0)
               buddies.removeElementAt(index);
         }
         else
         {
            if (entry == null)
            {
               entry = new ResultInfo(this);
               buddies.addElement(entry);
               index = buddies.size() - 1;
            }
            entry.jid = jid;
            entry.nickName = item.getAttribute("name");
            entry.group = text(item, "group");
            entry.subscription = 0;
            for (int i = 0; i < SUBSCRIPTIONS.length; i++)
               if (SUBSCRIPTIONS[i].equals(subscription))
                  entry.subscription = i;
         }
      }
      if (listener != null && index >= 0)
         listener.fireBuddyUpdate(index);
   }

   // XML helpers ----------------------------------------------------------------------------------------------------

   private static String localName(String tag)
   {
      int i = tag.indexOf(':');
      return i < 0 ? tag : tag.substring(i + 1);
   }

   static Element child(Element parent, String name)
   {
      if (parent == null)
         return null;
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
         if (nodes.item(i) instanceof Element && localName(((Element) nodes.item(i)).getTagName()).equals(name))
            return (Element) nodes.item(i);
      return null;
   }

   private static Element firstChild(Element parent)
   {
      if (parent == null)
         return null;
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
         if (nodes.item(i) instanceof Element && !((Element) nodes.item(i)).getTagName().equals("text"))
            return (Element) nodes.item(i);
      return null;
   }

   private static String text(Element parent, String name)
   {
      Element e = child(parent, name);
      return e == null ? "" : e.getTextContent();
   }

   private static String innerXml(Element e)
   {
      if (e == null)
         return "";
      StringBuffer sb = new StringBuffer();
      NodeList nodes = e.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
         sb.append(serialize(nodes.item(i)));
      return sb.toString();
   }

   private static String serialize(Node n)
   {
      if (!(n instanceof Element))
         return n.getNodeType() == Node.TEXT_NODE ? escape(n.getNodeValue()) : "";
      Element e = (Element) n;
      StringBuffer sb = new StringBuffer("<").append(e.getTagName());
      for (int i = 0; i < e.getAttributes().getLength(); i++)
      {
         Node a = e.getAttributes().item(i);
         sb.append(' ').append(a.getNodeName()).append("='").append(escape(a.getNodeValue())).append('\'');
      }
      if (!e.hasChildNodes())
         return sb.append("/>").toString();
      return sb.append('>').append(innerXml(e)).append("</").append(e.getTagName()).append('>').toString();
   }

   static String escape(String s)
   {
      if (s == null)
         return "";
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '\'': sb.append("&apos;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   // Events ---------------------------------------------------------------------------------------------------------

   private void onStatus(String message)
   {
      if (listener != null)
         listener.fireConnectionStatus(message, 0, "OK");
   }

   @Override
   public void fireConnectedEvent(int statusCode, String description)
   {
      if (listener != null)
         listener.fireConnected(statusCode, description);
   }

   @Override
   public void fireDisconnectedEvent(int statusCode, String description)
   {
      streamOpen = false;
      loggedIn = false;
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
