package teltetix;

/**
 * Holds an error code and description for the error callback of RestEventListener.
 */
public class RestErrorEvent extends java.util.EventObject {

  public int errorCode = 0;

  public String description = null;

  RestErrorEvent(Object source) {
    super(source);
  }
}
