package teltetix;

/**
 * Holds a section id and its text for the specialSection callback.
 */
public class RestSpecialSectionEvent extends java.util.EventObject {

  public String sectionId = null;

  public String text = null;

  RestSpecialSectionEvent(Object source) {
    super(source);
  }
}
