/*
 * Holds the namespace, element name, QName and isEmpty flag for the endElement callback.
 */
package teltetix;

public class RestEndElementEvent extends java.util.EventObject {

  public String namespace = null;

  public String element = null;

  public String QName = null;

  public boolean isEmpty = false;

  RestEndElementEvent(Object source) {
    super(source);
  }
}
