package teltetix;

/**
 * Holds the whitespace text passed to the ignorableWhitespace callback of RestEventListener.
 */
public class RestIgnorableWhitespaceEvent extends java.util.EventObject {

  public String text = null;

  RestIgnorableWhitespaceEvent(Object source) {
    super(source);
  }
}
