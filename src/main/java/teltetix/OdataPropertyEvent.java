package teltetix;

/**
 * Fields of the Property event of the Odata component, filled in before the listener is called.
 */
public class OdataPropertyEvent extends java.util.EventObject {

  public String name;
  public String typeName;
  public boolean nullable;

  OdataPropertyEvent(Object source) {
    super(source);
    name = null;
    typeName = null;
    nullable = false;
  }
}
