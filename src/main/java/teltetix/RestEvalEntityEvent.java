package teltetix;

/**
 * Holds an entity name and its value string for the evalEntity callback.
 */
public class RestEvalEntityEvent extends java.util.EventObject {

  public String entity = null;

  public String value = null;

  RestEvalEntityEvent(Object source) {
    super(source);
  }
}
