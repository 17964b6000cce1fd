package teltetix;

/**
 * Fields of the Entry event of the Odata component, filled in before the listener is called.
 */
public class OdataEntryEvent extends java.util.EventObject {

  public String id;
  public String title;
  public String summary;
  public String ETag;

  OdataEntryEvent(Object source) {
    super(source);
    id = null;
    title = null;
    summary = null;
    ETag = null;
  }
}
