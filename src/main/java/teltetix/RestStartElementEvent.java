package teltetix;

/**
 * Holds the namespace, element name, QName and isEmpty flag for the startElement callback.
 */
public class RestStartElementEvent extends java.util.EventObject {

  public String namespace = null;

  public String element = null;

  public String QName = null;

  public boolean isEmpty = false;

  RestStartElementEvent(Object source) {
    super(source);
  }
}
