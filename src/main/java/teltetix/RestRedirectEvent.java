package teltetix;

/**
 * Holds a redirect location and a writable accept flag, which defaults to false.
 */
public class RestRedirectEvent extends java.util.EventObject {

  public String location = null;

  public boolean accept = false;

  RestRedirectEvent(Object source) {
    super(source);
  }
}
