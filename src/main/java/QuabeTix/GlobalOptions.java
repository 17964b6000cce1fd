package QuabeTix;

/**
 * Process-wide switch for the library's global options; a component that relies on them turns it on
 * when it is created (the rexec/rsh session does).
 */
public class GlobalOptions {
  static boolean enabled = false;

  public static void setEnabled(boolean value) {
    enabled = value;
  }
}
