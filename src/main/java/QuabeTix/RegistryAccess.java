/*
 * readString accepts only the two root constants, picks the matching Preferences root, and
 * dispatches to an int-handle or long-handle variant. Each variant opens the key, queries the
 * value and closes the key, then falls back to running "reg query" when the query returns null.
 * Static fields initialize in textual order, so userRootPrefs and prefsClass are set before the
 * static block looks up the registry methods. The block tries int-handle signatures first and, on
 * the first failure, long-handle ones.
 */
package QuabeTix;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads registry values through the private registry methods of the platform
 * Preferences implementation, looked up by reflection with either int or long
 * key handles. When a value cannot be read that way, the "reg query" command
 * is used instead.
 */
public class RegistryAccess {
  private RegistryAccess() {
  }

  /**
   * Any hkey other than the two constants throws ProtocolException with code 0.
   */
  public static String readString(int hkey, String subKey, String valueName) throws ProtocolException {
    switch (hkey) {
      case HKEY_CURRENT_USER:
        return readStringDispatch(userRootPrefs, hkey, subKey, valueName);

      case HKEY_LOCAL_MACHINE:
        return readStringDispatch(systemRootPrefs, hkey, subKey, valueName);
    }

    throw new ProtocolException(0, "Registry is not supported. (hkey=" + hkey + ")");
  }

  private static String readStringDispatch(Preferences root, int rootKey, String subKey, String value) throws ProtocolException {
    // useLongHandles stays false both when the int lookups succeeded and when both attempts
    // failed. In the second case the int method fields can be null, and the resulting exception is
    // reported as a ProtocolException.
    if (!useLongHandles) {
      return readStringInt(root, rootKey, subKey, value);
    }
    else {
      return readStringLong(root, rootKey, subKey, value);
    }
  }

  private static String readStringInt(Preferences root, int rootKey, String subKey, String value) throws ProtocolException {
    try {
      // The open call returns a two-element array, a handle at index 0 and a status at index 1;
      // the third argument is an access mask passed as is.
      int[] HKEY = (int[]) regOpenKeyInt.invoke(root, new Object[] {new Integer(rootKey), toRegBytes(subKey), new Integer(131097)});
      // A non-zero status skips the read entirely, and the method returns null without trying the
      // reg query fallback.
      if (HKEY[1] == 0) {
        byte[] valueRaw = (byte[]) regQueryValueInt.invoke(root, new Object[] {new Integer(HKEY[0]), toRegBytes(value)});
        // The key is closed before the result is examined, so the handle is released on both the
        // direct and the fallback path.
        regCloseKeyInt.invoke(root, new Object[] {new Integer(HKEY[0])});

        // The bytes are decoded with the platform default charset, and trim also strips the
        // trailing zero byte, since trim removes characters up to U+0020.
        if (valueRaw != null)
          return new String(valueRaw).trim();
        else
          return queryRegCommand(rootKey, subKey, value);
      }
    }
    catch (Exception e) {
      // Any reflection or invocation failure becomes a ProtocolException with code 0 carrying the
      // cause's message.
      throw new ProtocolException(0, "Failed to readString. (" + e.getMessage() + ")");
    }

    return null;
  }

  private static String readStringLong(Preferences root, int rootKey, String subKey, String value) throws ProtocolException {
    try {
      // The int root constant is sign-extended to long, so HKEY_CURRENT_USER is passed as
      // 0xFFFFFFFF80000001.
      long[] HKEY = (long[]) regOpenKeyLong.invoke(root, new Object[] {new Long(rootKey), toRegBytes(subKey), new Integer(131097)});
      if (HKEY[1] == 0) {
        byte[] valueRaw = (byte[]) regQueryValueLong.invoke(root, new Object[] {new Long(HKEY[0]), toRegBytes(value)});
        regCloseKeyLong.invoke(root, new Object[] {new Long(HKEY[0])});

        if (valueRaw != null)
          return new String(valueRaw).trim();
        else
          return queryRegCommand(rootKey, subKey, value);
      }
    }
    catch (Exception e) {
      throw new ProtocolException(0, "Failed to readString. (" + e.getMessage() + ")");
    }

    return null;
  }

  /**
   * Builds a zero-terminated byte array with one byte per character, keeping only the low 8 bits,
   * so "Software" becomes 9 bytes ending in 0.
   */
  private static byte[] toRegBytes(String s) {
    int len = s.length() + 1;

    byte[] rb = new byte[len];
    for (int i = 0; i < s.length(); i++) {
      rb[i] = (byte) s.charAt(i);
    }

    rb[s.length()] = 0;
    return rb;
  }

  /**
   * Prefixes the root name to the subkey, runs reg query for the named value, and parses its
   * standard output. It returns null if the process fails to run or be waited on, "" if no "REG_"
   * appears after the start or no space follows it, and " " if parsing throws.
   */
  private static final String queryRegCommand(int hkey, String subKey, String value) {
    if (hkey == HKEY_CURRENT_USER)
      subKey = "HKEY_CURRENT_USER\\" + subKey;
    if (hkey == HKEY_LOCAL_MACHINE)
      subKey = "HKEY_LOCAL_MACHINE\\" + subKey;

    Process p;
    StreamGobbler outDrainer;

    try {
      p = Runtime.getRuntime().exec("reg query \"" + subKey + "\" /v " + value);
      // Standard output is drained on its own thread while the process runs, and joining after
      // waitFor ensures the whole output is collected before parsing. Standard error is not read.
      outDrainer = new StreamGobbler(p.getInputStream());
      outDrainer.start();
      p.waitFor();
      outDrainer.join();
    }
    catch (Exception e) {
      return null;
    }

    try {
      String output = outDrainer.getOutput();
      int idx = output.indexOf("REG_");
      if (idx <= 0)
        return "";

      int idx2 = output.indexOf(" ", idx);
      if (idx2 <= 0)
        return "";

      String type = output.substring(idx, idx2).trim();
      // The type is the token that starts at "REG_", and the data is everything after it, trimmed,
      // including any later output lines.
      String data = output.substring(idx2).trim();

      if (type.equals("REG_DWORD") && (data.startsWith("0x") || data.startsWith("0X"))) {
        // A hex DWORD is rewritten in decimal, so "0x1f" becomes "31".
        data = "" + StringUtil.parseHex(data.substring(2));
      }

      return data;
    }

    catch (Exception e) {
      return " ";
    }
  }

  /**
   * Root key constants accepted by readString and recognized by queryRegCommand when it builds the
   * command.
   */
  public static final int HKEY_CURRENT_USER = 0x80000001;
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;

  /**
   * Copies an InputStream into a StringWriter byte by byte until end of stream, one char per byte,
   * so multi-byte text is not decoded. A read error ends the copy silently, and getOutput is meant
   * to be read after join.
   */
  static class StreamGobbler extends Thread {
    private InputStream input;
    private StringWriter buffer;

    public StreamGobbler(InputStream input) {
      this.buffer = new StringWriter();
      this.input = input;
    }

    @Override
    public void run() {
      try {
        while (true) {
          int c = input.read();
          if (c == -1)
            break;

          buffer.write(c);
        }
      }
      catch (Exception e) {
      }
    }

    public String getOutput() {
      return buffer.toString();
    }
  }

  private static Preferences userRootPrefs = Preferences.userRoot();
  private static Preferences systemRootPrefs = Preferences.systemRoot();
  /**
   * The registry methods are looked up on the class of userRoot, and the same Method objects are
   * invoked on either root.
   */
  private static Class<? extends Preferences> prefsClass = userRootPrefs.getClass();

  /**
   * Each registry operation has an int-handle field and a long-handle field, both filled only by
   * the static block.
   */
  private static Method regOpenKeyInt = null;
  private static Method regOpenKeyLong = null;
  private static Method regCloseKeyInt = null;
  private static Method regCloseKeyLong = null;
  private static Method regQueryValueInt = null;
  private static Method regQueryValueLong = null;
  private static Method regEnumValueInt = null;
  private static Method regEnumValueLong = null;
  private static Method regQueryInfoInt = null;
  private static Method regQueryInfoLong = null;
  private static Method regEnumKeyInt = null;
  private static Method regEnumKeyLong = null;
  private static Method regCreateKeyInt = null;
  private static Method regCreateKeyLong = null;
  private static Method regSetValueInt = null;
  private static Method regSetValueLong = null;
  private static Method regDeleteKeyInt = null;
  private static Method regDeleteKeyLong = null;
  private static Method regDeleteValueInt = null;
  private static Method regDeleteValueLong = null;

  /**
   * Set only after every long-handle lookup in the static block succeeds.
   */
  private static boolean useLongHandles = false;

  static {
    Class<Integer> intClass = Integer.TYPE;
    Class<Long> longClass = Long.TYPE;

    Class<?> byteArrayClass = new byte[]{}.getClass();

    // getDeclaredMethod throws NoSuchMethodException when a signature is absent, so the first
    // failing int lookup jumps to the long attempt. Int fields set before that failure stay set.
    try {
      regOpenKeyInt = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] {intClass, byteArrayClass, intClass});
      if (regOpenKeyInt != null) {
        regOpenKeyInt.setAccessible(true);
      }

      regCloseKeyInt = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] {intClass});
      if (regCloseKeyInt != null) {
        regCloseKeyInt.setAccessible(true);
      }

      regQueryValueInt = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {intClass, byteArrayClass});
      if (regQueryValueInt != null) {
        regQueryValueInt.setAccessible(true);
      }

      regEnumValueInt = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[] {intClass, intClass, intClass});
      if (regEnumValueInt != null) {
        regEnumValueInt.setAccessible(true);
      }

      regQueryInfoInt = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] {intClass});
      if (regQueryInfoInt != null) {
        regQueryInfoInt.setAccessible(true);
      }

      regEnumKeyInt = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] {intClass, intClass, intClass});
      if (regEnumKeyInt != null) {
        regEnumKeyInt.setAccessible(true);
      }

      regCreateKeyInt = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[] {intClass, byteArrayClass});
      if (regCreateKeyInt != null) {
        regCreateKeyInt.setAccessible(true);
      }

      regSetValueInt = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[] {intClass, byteArrayClass, byteArrayClass});
      if (regSetValueInt != null) {
        regSetValueInt.setAccessible(true);
      }

      regDeleteValueInt = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[] {intClass, byteArrayClass});
      if (regDeleteValueInt != null) {
        regDeleteValueInt.setAccessible(true);
      }

      regDeleteKeyInt = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[] {intClass, byteArrayClass});
      if (regDeleteKeyInt != null) {
        regDeleteKeyInt.setAccessible(true);
      }
    }
    catch (Exception e) {
      try {
        regOpenKeyLong = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] {longClass, byteArrayClass, intClass});
        if (regOpenKeyLong != null) {
          regOpenKeyLong.setAccessible(true);
        }

        regCloseKeyLong = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] {longClass});
        if (regCloseKeyLong != null) {
          regCloseKeyLong.setAccessible(true);
        }

        regQueryValueLong = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {longClass, byteArrayClass});
        if (regQueryValueLong != null) {
          regQueryValueLong.setAccessible(true);
        }

        regEnumValueLong = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[] {longClass, intClass, intClass});
        if (regEnumValueLong != null) {
          regEnumValueLong.setAccessible(true);
        }

        regQueryInfoLong = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] {longClass});
        if (regQueryInfoLong != null) {
          regQueryInfoLong.setAccessible(true);
        }

        regEnumKeyLong = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] {longClass, intClass, intClass});
        if (regEnumKeyLong != null) {
          regEnumKeyLong.setAccessible(true);
        }

        regCreateKeyLong = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[] {longClass, byteArrayClass});
        if (regCreateKeyLong != null) {
          regCreateKeyLong.setAccessible(true);
        }

        regSetValueLong = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[] {longClass, byteArrayClass, byteArrayClass});
        if (regSetValueLong != null) {
          regSetValueLong.setAccessible(true);
        }

        regDeleteValueLong = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[] {longClass, byteArrayClass});
        if (regDeleteValueLong != null) {
          regDeleteValueLong.setAccessible(true);
        }

        regDeleteKeyLong = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[] {longClass, byteArrayClass});
        if (regDeleteKeyLong != null) {
          regDeleteKeyLong.setAccessible(true);
        }

        // Reached only when all ten long lookups succeed. A failure in them is swallowed and
        // leaves readString on the int path.
        useLongHandles = true;
      }
      catch (Exception ignore) {
      }
    }
  }
}
