package teltetix;

/**
 * Holds one header field name and its value for the header callback.
 */
public class RestHeaderEvent extends java.util.EventObject {

  public String field = null;

  public String value = null;

  RestHeaderEvent(Object source) {
    super(source);
  }
}
