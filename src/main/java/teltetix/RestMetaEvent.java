package teltetix;

/**
 * Holds a text string for the meta callback of RestEventListener.
 */
public class RestMetaEvent extends java.util.EventObject {

  public String text = null;

  RestMetaEvent(Object source) {
    super(source);
  }
}
