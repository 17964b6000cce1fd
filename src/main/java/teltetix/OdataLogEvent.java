package teltetix;

/**
 * Fields of the Log event of the Odata component, filled in before the listener is called.
 */
public class OdataLogEvent extends java.util.EventObject {

  public int logLevel;
  public String message;
  public String logType;

  OdataLogEvent(Object source) {
    super(source);
    logLevel = 0;
    message = null;
    logType = null;
  }
}
