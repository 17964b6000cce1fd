package QuabeTix;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the client's NTLM messages: a NEGOTIATE message first, then the AUTHENTICATE message
 * answering the server's CHALLENGE, with NTLMv2 or NTLMv1 responses. Kerberos (and Negotiate)
 * tokens and the Kerberos security layer (sign/unseal) need a Kerberos library, which this
 * runtime does not have; they are refused.
 */
class NtlmAuthenticator {
  private static final byte[] SIGNATURE = StringUtil.toBytes("NTLMSSP\0");
  private static final int NEGOTIATE_UNICODE = 0x00000001;
  private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;

  private final boolean useSystemSspi;
  private final boolean extendedProtection;
  private boolean ntlmV2 = false;
  private boolean useNtlmResponse = true;
  private CertHandle channelCertificate = null;
  private String kerberosConfig = "";
  private String kerberosKeytab = "";
  private String kerberosPrincipal = "";
  private boolean useSystemCredentials = false;
  private StringBuilder log = new StringBuilder();

  NtlmAuthenticator(boolean server, boolean useSystemSspi, boolean extendedProtection) {
    this.useSystemSspi = useSystemSspi;
    this.extendedProtection = extendedProtection;
  }

  void setNtlmV2(boolean value) { ntlmV2 = value; }
  /** With NTLMv1, true sends the NT response in the LM field too, so no LM hash leaves. */
  void setUseNtlmResponse(boolean value) { useNtlmResponse = value; }
  /** The server's certificate, bound into NTLMv2 responses under extended protection. */
  void setChannelBindings(CertHandle serverCertificate) { channelCertificate = serverCertificate; }
  void setKerberosConfig(String value) { kerberosConfig = value; }
  void setKerberosKeytab(String value) { kerberosKeytab = value; }
  void setKerberosPrincipal(String value) { kerberosPrincipal = value; }
  void setUseSystemCredentials(boolean value) { useSystemCredentials = value; }

  String getLog() {
    return log.toString();
  }

  /**
   * The next token: with no challenge the NEGOTIATE message, else the AUTHENTICATE message for
   * the server's CHALLENGE.
   */
  byte[] getAuthToken(String method, String user, String domain, String password, String host,
      byte[] challenge, Object sessionKey) throws Exception {
    if (!"NTLM".equalsIgnoreCase(method)) {
      throw new ProtocolException(702, method + " authentication is not supported on this platform.");
    }
    if (challenge == null || challenge.length == 0) {
      log.append("Sending NTLM negotiate message.\r\n");
      return negotiate();
    }
    log.append("Answering NTLM challenge.\r\n");
    return authenticate(StringUtil.normalize(user), StringUtil.normalize(domain),
        StringUtil.normalize(password), challenge);
  }

  byte[] sign(byte[] data, int flag, boolean[] result) throws Exception {
    throw new ProtocolException(702, "The Kerberos security layer is not supported on this platform.");
  }

  byte[] unsealEmpty(byte[] data, int flag, boolean result) throws Exception {
    throw new ProtocolException(702, "The Kerberos security layer is not supported on this platform.");
  }

  private static byte[] negotiate() {
    byte[] m = new byte[32];
    System.arraycopy(SIGNATURE, 0, m, 0, 8);
    putInt(m, 8, 1);
    // unicode, OEM, request target, NTLM, always sign, extended session security, 128, 56
    putInt(m, 12, 0xA0088207);
    return m;
  }

  private byte[] authenticate(String user, String domain, String password, byte[] challenge) throws Exception {
    if (challenge.length < 32 || !StringUtil.bytesEqual(StringUtil.copyRange(challenge, 0, 8), SIGNATURE)
        || getInt(challenge, 8) != 2) {
      throw new ProtocolException(301, "Invalid NTLM challenge.");
    }
    int flags = getInt(challenge, 20);
    byte[] serverChallenge = StringUtil.copyRange(challenge, 24, 8);
    byte[] targetInfo = new byte[0];
    if (challenge.length >= 48) {
      int len = getShort(challenge, 40);
      int off = getInt(challenge, 44);
      if (len > 0 && off + len <= challenge.length) {
        targetInfo = StringUtil.copyRange(challenge, off, len);
      }
    }
    byte[] clientChallenge = CryptoFactory.randomBytes(8);
    byte[] lm;
    byte[] nt;
    byte[] ntHash = md4(utf16(password));
    if (ntlmV2) {
      byte[] v2Hash = hmacMd5(ntHash, utf16(user.toUpperCase() + domain));
      if (extendedProtection && channelCertificate != null) {
        targetInfo = withChannelBindings(targetInfo, channelCertificate.getX509Certificate());
      }
      byte[] blob = new byte[28 + targetInfo.length + 4];
      blob[0] = 1;
      blob[1] = 1;
      long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
      for (int i = 0; i < 8; i++) {
        blob[8 + i] = (byte) (time >>> (8 * i));
      }
      System.arraycopy(clientChallenge, 0, blob, 16, 8);
      System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
      byte[] proof = hmacMd5(v2Hash, StringUtil.concat(serverChallenge, blob));
      nt = StringUtil.concat(proof, blob);
      lm = StringUtil.concat(hmacMd5(v2Hash, StringUtil.concat(serverChallenge, clientChallenge)), clientChallenge);
    } else if ((flags & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0) {
      byte[] hash = MessageDigest.getInstance("MD5").digest(StringUtil.concat(serverChallenge, clientChallenge));
      nt = desl(ntHash, StringUtil.copyRange(hash, 0, 8));
      lm = StringUtil.concat(clientChallenge, new byte[16]);
    } else {
      nt = desl(ntHash, serverChallenge);
      lm = useNtlmResponse ? nt : desl(lmHash(password), serverChallenge);
    }
    boolean unicode = (flags & NEGOTIATE_UNICODE) != 0;
    byte[] d = unicode ? utf16(domain) : StringUtil.toBytes(domain.toUpperCase());
    byte[] u = unicode ? utf16(user) : StringUtil.toBytes(user.toUpperCase());
    byte[] w = unicode ? utf16(localName()) : StringUtil.toBytes(localName().toUpperCase());
    byte[] m = new byte[64 + lm.length + nt.length + d.length + u.length + w.length];
    System.arraycopy(SIGNATURE, 0, m, 0, 8);
    putInt(m, 8, 3);
    int off = 64;
    off = putField(m, 12, lm, off);
    off = putField(m, 20, nt, off);
    off = putField(m, 28, d, off);
    off = putField(m, 36, u, off);
    off = putField(m, 44, w, off);
    putField(m, 52, new byte[0], off);
    putInt(m, 60, flags & ~0x40000000);
    return m;
  }

  private static String localName() {
    try {
      String name = java.net.InetAddress.getLocalHost().getHostName();
      int dot = name.indexOf('.');
      return dot > 0 ? name.substring(0, dot) : name;
    } catch (Exception e) {
      return "";
    }
  }

  /** Adds MsvAvChannelBindings (the MD5 of the tls-server-end-point bindings) to the target info. */
  private static byte[] withChannelBindings(byte[] targetInfo, X509Certificate cert) throws Exception {
    if (cert == null) {
      return targetInfo;
    }
    String sigAlg = cert.getSigAlgName().toUpperCase();
    String hashAlg = sigAlg.startsWith("SHA384") ? "SHA-384" : sigAlg.startsWith("SHA512") ? "SHA-512" : "SHA-256";
    byte[] appData = StringUtil.concat(StringUtil.toBytes("tls-server-end-point:"),
        MessageDigest.getInstance(hashAlg).digest(cert.getEncoded()));
    byte[] bindings = new byte[20 + appData.length];
    putInt(bindings, 16, appData.length);
    System.arraycopy(appData, 0, bindings, 20, appData.length);
    byte[] hash = MessageDigest.getInstance("MD5").digest(bindings);
    // the pairs up to (not including) MsvAvEOL
    int end = 0;
    while (end + 4 <= targetInfo.length && getShort(targetInfo, end) != 0) {
      end += 4 + getShort(targetInfo, end + 2);
    }
    byte[] pair = new byte[4 + 16];
    pair[0] = 0x0A;
    pair[2] = 16;
    System.arraycopy(hash, 0, pair, 4, 16);
    return StringUtil.concat(StringUtil.concat(StringUtil.copyRange(targetInfo, 0, Math.min(end, targetInfo.length)), pair), new byte[4]);
  }

  private static int putField(byte[] m, int at, byte[] value, int offset) {
    m[at] = (byte) value.length;
    m[at + 1] = (byte) (value.length >> 8);
    m[at + 2] = m[at];
    m[at + 3] = m[at + 1];
    putInt(m, at + 4, offset);
    System.arraycopy(value, 0, m, offset, value.length);
    return offset + value.length;
  }

  private static void putInt(byte[] b, int at, int v) {
    for (int i = 0; i < 4; i++) {
      b[at + i] = (byte) (v >>> (8 * i));
    }
  }

  private static int getInt(byte[] b, int at) {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
  }

  private static int getShort(byte[] b, int at) {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
  }

  private static byte[] utf16(String s) {
    return StringUtil.encodeCharset(s, "UTF-16LE");
  }

  private static byte[] md4(byte[] data) throws ProtocolException {
    return new Md4Digest().digest(data);
  }

  private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }

  /** DESL: the 16-byte key padded to 21 bytes, three DES keys of 7 bytes each over the data. */
  private static byte[] desl(byte[] key16, byte[] data) throws Exception {
    byte[] k = new byte[21];
    System.arraycopy(key16, 0, k, 0, Math.min(16, key16.length));
    byte[] r = new byte[24];
    for (int i = 0; i < 3; i++) {
      System.arraycopy(des(StringUtil.copyRange(k, i * 7, 7), data), 0, r, i * 8, 8);
    }
    return r;
  }

  private static byte[] lmHash(String password) throws Exception {
    byte[] p = new byte[14];
    byte[] src = StringUtil.toBytes(password.toUpperCase());
    System.arraycopy(src, 0, p, 0, Math.min(14, src.length));
    byte[] magic = StringUtil.toBytes("KGS!@#$%");
    return StringUtil.concat(des(StringUtil.copyRange(p, 0, 7), magic), des(StringUtil.copyRange(p, 7, 7), magic));
  }

  /** DES-ECB of one block under a 56-bit key given as 7 bytes. */
  private static byte[] des(byte[] key7, byte[] block) throws Exception {
    byte[] key = new byte[8];
    key[0] = key7[0];
    key[1] = (byte) (key7[0] << 7 | (key7[1] & 0xFF) >>> 1);
    key[2] = (byte) (key7[1] << 6 | (key7[2] & 0xFF) >>> 2);
    key[3] = (byte) (key7[2] << 5 | (key7[3] & 0xFF) >>> 3);
    key[4] = (byte) (key7[3] << 4 | (key7[4] & 0xFF) >>> 4);
    key[5] = (byte) (key7[4] << 3 | (key7[5] & 0xFF) >>> 5);
    key[6] = (byte) (key7[5] << 2 | (key7[6] & 0xFF) >>> 6);
    key[7] = (byte) (key7[6] << 1);
    Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
    return c.doFinal(block);
  }
}
