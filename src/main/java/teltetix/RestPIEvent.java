package teltetix;

/**
 * Holds a text string for the PI callback of RestEventListener.
 */
public class RestPIEvent extends java.util.EventObject {

  public String text = null;

  RestPIEvent(Object source) {
    super(source);
  }
}
