package QuabeTix;

/** Shared TLS constants. */
class TlsUtils {
  /** The encoded value of an accepted-certificate setting of "*": any server certificate is accepted. */
  static final byte[] WILDCARD = StringUtil.toBytes("*");
}
