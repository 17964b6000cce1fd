package teltetix;

/**
 * The text that every component's read-only About property returns.
 */
public class AboutPropertyEditor {
  public static String getAboutText() {
    return "TelteTix 2020 [Build 8161]";
  }
}
