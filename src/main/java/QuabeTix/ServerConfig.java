package QuabeTix;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Syslog engine. Over UDP (the default) it sends and receives one message per datagram
 * through UdpControl; with UseTCP the SocketSession carries the messages, optionally over SSL.
 * Messages are sent in RFC 3164 form, "&lt;PRI&gt;Mmm dd hh:mm:ss HOSTNAME MSG" with PRI =
 * facility * 8 + severity, and every received message is parsed and reported by firePacketIn.
 */
public class ServerConfig extends UdpControl {

  private static final String[] FACILITIES = { "kernel", "user", "mail", "daemon", "auth", "syslog", "lpr",
      "news", "uucp", "cron", "authpriv", "ftp", "ntp", "audit", "alert", "clock", "local0", "local1",
      "local2", "local3", "local4", "local5", "local6", "local7" };

  private static final String[] SEVERITIES = { "Emergency", "Alert", "Critical", "Error", "Warning", "Notice",
      "Informational", "Debug" };

  private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
      "Nov", "Dec" };

  private ProtocolEventListener2 listener = null;
  private SocketSession session = null;
  private boolean useTCP = false;

  public ServerConfig(Object listener, Object owner) {
    super(listener, owner);
    if (listener instanceof ProtocolEventListener2) {
      this.listener = (ProtocolEventListener2) listener;
    }
    session = new SocketSession(listener, owner, this);
  }

  public boolean isActive() {
    return useTCP ? session.isActive() : super.isActive();
  }

  public void setActive(boolean active) throws ProtocolException {
    if (useTCP) {
      session.setActive(active);
    } else {
      super.setActive(active);
    }
  }

  public boolean isUseTCP() {
    return useTCP;
  }

  /** The transport can't change while active. */
  public void setUseTCP(boolean value) throws ProtocolException {
    if (isActive()) {
      throw new ProtocolException(104, "Control is already Active.");
    }
    useTCP = value;
  }

  /** No other local port is used for outgoing TCP connections. */
  public int getAltLocalPort() {
    return -1;
  }

  public CertHandle getSSLAcceptServerCert() {
    return session.getAcceptServerCert();
  }

  public void setSSLAcceptServerCert(CertHandle value) {
    session.setAcceptServerCert(value);
  }

  public boolean isSSLAuthenticateClients() {
    return session.isSslAuthenticateClients();
  }

  public void setSSLAuthenticateClients(boolean value) {
    session.setSslAuthenticateClients(value);
  }

  public CertHandle getSSLCert() {
    return session.getSslCert();
  }

  public void setSSLCert(CertHandle value) {
    session.setSslCert(value);
  }

  public boolean isSSLEnabled() {
    return session.isSslEnabled();
  }

  public void setSSLEnabled(boolean value) {
    session.setSslEnabled(value);
  }

  public CertHandle getSSLServerCert() {
    return session.getSslServerCert();
  }

  /** The TCP transport is told too whether the constructing thread has a Looper. */
  @Override
  public void setFallbackMode(boolean value) throws ProtocolException {
    super.setFallbackMode(value);
    // the base constructor calls this before the session exists
    if (session != null) {
      session.setEnabled(value);
    }
  }

  @Override
  public void reset() {
    super.reset();
    useTCP = false;
  }

  /**
   * Sends one message to RemoteHost:RemotePort; over TCP it is framed by its length (RFC 6587
   * octet counting).
   */
  public void sendPacket(int facilityCode, int severityCode, String message) throws ProtocolException {
    if (facilityCode < 0 || facilityCode > 23) {
      throw new ProtocolException(-1, "Invalid facility code: " + facilityCode + ".");
    }
    if (severityCode < 0 || severityCode > 7) {
      throw new ProtocolException(-1, "Invalid severity code: " + severityCode + ".");
    }
    byte[] packet = StringUtil.toBytes("<" + (facilityCode * 8 + severityCode) + ">" + formatTimestamp(Calendar.getInstance())
        + " " + getHostname() + " " + StringUtil.normalize(message));
    if (useTCP) {
      session.sendWithTerminator(packet, 0);
    } else {
      send(packet);
    }
  }

  /** RFC 3164 timestamp: the day is padded with a space, as in "Oct  1 09:05:07". */
  static String formatTimestamp(Calendar c) {
    int day = c.get(Calendar.DAY_OF_MONTH);
    return MONTHS[c.get(Calendar.MONTH)] + (day < 10 ? "  " : " ") + day + " "
        + String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
  }

  private String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      String host = getLocalHost();
      return host.length() == 0 ? "localhost" : host;
    }
  }

  @Override
  public void dispatchData(byte[] data, String remoteHost, int remotePort) {
    logMessage(data, remoteHost, remotePort);
  }

  /**
   * Parses a received message. One with PRI, timestamp and hostname conforms to RFC 3164; without
   * a valid PRI it is reported as user.Notice with the whole text as message; without a valid
   * timestamp the sender's address stands for the hostname (RFC 3164, 4.3.2 and 4.3.3).
   */
  public void logMessage(byte[] packet, String sourceAddress, int sourcePort) {
    String text = StringUtil.bytesToString(packet);
    int facilityCode = 1;
    int severityCode = 5;
    String timestamp = "";
    String hostname = sourceAddress;
    String message = text;
    boolean conforms = false;
    int close = text.indexOf('>');
    int pri = -1;
    if (text.startsWith("<") && close > 1 && close <= 4) {
      try {
        pri = Integer.parseInt(text.substring(1, close));
      } catch (NumberFormatException e) {
        pri = -1;
      }
    }
    if (pri >= 0 && pri <= 191) {
      facilityCode = pri / 8;
      severityCode = pri % 8;
      message = text.substring(close + 1);
      if (isTimestamp(message)) {
        timestamp = message.substring(0, 15);
        String rest = message.length() > 16 ? message.substring(16) : "";
        int space = rest.indexOf(' ');
        if (space > 0) {
          hostname = rest.substring(0, space);
          message = rest.substring(space + 1);
          conforms = true;
        }
      }
    }
    ProtocolEventListener2 l = listener;
    if (l != null) {
      l.firePacketIn(facilityCode, FACILITIES[facilityCode], severityCode, SEVERITIES[severityCode], timestamp,
          hostname, message, conforms, packet, sourceAddress, sourcePort);
    }
  }

  /** "Mmm dd hh:mm:ss " at the start of s. */
  private static boolean isTimestamp(String s) {
    if (s.length() < 16 || s.charAt(15) != ' ') {
      return false;
    }
    boolean month = false;
    for (int i = 0; i < MONTHS.length; i++) {
      month |= s.startsWith(MONTHS[i] + " ");
    }
    return month && (s.charAt(4) == ' ' || Character.isDigit(s.charAt(4))) && Character.isDigit(s.charAt(5))
        && s.charAt(6) == ' ' && s.substring(7, 15).matches("\\d\\d:\\d\\d:\\d\\d");
  }

  @Override
  public void onError(int errorCode, String description) {
    ProtocolEventListener2 l = listener;
    if (l != null) {
      l.fireError(errorCode, description);
    }
  }
}
