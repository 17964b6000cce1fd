package QuabeTix;

import java.io.File;

/**
 * Contains constants specific to the target environment.
 */
public class EnvironmentConstants {
  public static final byte[] EMPTY_BYTES = new byte[0];

  /** Specifies an empty character array. */
  public static final char[] EMPTY_CHARS = {};

  /** Specifies the carriage return delimiter as bytes */
  public static final byte[] CR_BYTES = { '\r' };

  /** Specifies the line feed delimiter as bytes */
  public static final byte[] LF_BYTES = { '\n' };

  /** Specifies a space character. */
  public static final byte[] SPACE_BYTES = { ' ' };

  /** Specifies a tab delimiter. */
  public static final byte[] TAB_BYTES = { '\t' };

  /** Specifies the carriage return and line feed delimiter. */
  public static final byte[] CRLF_BYTES = { '\r', '\n' };

  /** Two carriage return and line feed pairs. */
  public static final byte[] DOUBLE_CRLF_BYTES = { '\r', '\n', '\r', '\n' };

  /**
   * Environment-specific file separator.
   */
  public static final String FILE_SEPARATOR = File.separator;

  /**
   * Environment-specific line separator.
   */
  public static final String LINE_SEPARATOR = lineSeparator();

  /**
   * Environment-specific line separator in byte format: bytes corresponding to
   * LINE_SEPARATOR
   */
  public static final byte[] LINE_SEPARATOR_BYTES = StringUtil.toBytes(EnvironmentConstants.LINE_SEPARATOR);

  /** Version of the Java Developer Kit being used. */
  public static final String JDK_VERSION_TAG = jdkVersionTag();

  /**
   * Returns the "line.separator" System property, or CRLF if it is not set.
   */
  public static String lineSeparator() {
    // Falls back to CRLF when the property is unset.
    return System.getProperty ("line.separator", "\r\n");
  }

  /**
   * Returns "JDK" followed by the "java.version" System property with
   * everything up to and including the first period removed.
   */
  public static String jdkVersionTag() {
    String version = System.getProperty("java.version", "1.1");
    // Everything up to and including the first period is dropped. For example "1.8.0_292" gives
    // "JDK8.0_292" and "17.0.2" gives "JDK0.2". With no period the whole string is kept.
    return "JDK" + version.substring(version.indexOf(".") + 1);
  }
}
