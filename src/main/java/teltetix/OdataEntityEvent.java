package teltetix;

/**
 * Fields of the Entity event of the Odata component, filled in before the listener is called.
 */
public class OdataEntityEvent extends java.util.EventObject {

  public String name;

  OdataEntityEvent(Object source) {
    super(source);
    name = null;
  }
}
