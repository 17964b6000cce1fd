package QuabeTix;

import java.text.MessageFormat;

/**
 * Licence checks of the components, resting on the key arithmetic of LicenseCheck. No licence file
 * is looked for and no key is made: every check refuses with the no-licence message, whose code is
 * N.
 */
public class LicenseManager extends LicenseCheck {
  /** The no-licence code; as a letter ('A' + 13) it is the N of the message. */
  static final int NO_LICENSE = 13;

  public static String checkMachineKey(int product, Class component, int[] status) {
    return checkMachineKey(product, component, status, new String[1], true);
  }

  public static String checkMachineKey(int product, Class component, int[] status, String[] path, boolean verify) {
    if (status != null && status.length > 0) status[0] = NO_LICENSE;
    throw noLicense(component);
  }

  public static void checkRuntimeKey(int product, Class component, String key) {
    throw noLicense(component);
  }

  static ProtocolException noLicense(Class component) {
    String name = component == null ? "TelteTix 2020" : "TelteTix 2020 (" + component.getSimpleName() + " component)";
    return new ProtocolException(MessageFormat.format(MESSAGE_DEFAULT, name, "www.vendor.example",
        "support@vendor.example", String.valueOf((char) ('A' + NO_LICENSE)), LIC_GETNODEID()));
  }
}
