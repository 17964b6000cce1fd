package teltetix;

/**
 * Holds a message string for the SSLStatus callback of RestEventListener.
 */
public class RestSSLStatusEvent extends java.util.EventObject {

  public String message = null;

  RestSSLStatusEvent(Object source) {
    super(source);
  }
}
