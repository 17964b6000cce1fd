/*
 * Event object carrying an HTTP version string, an integer status code and a description, starting
 * null, zero and null.
 */
package teltetix;

public class CaldavStatusEvent extends java.util.EventObject {

  public String HTTPVersion;
  public int statusCode;
  public String description;

  /* Generic constructor. */
  CaldavStatusEvent(Object source) {
    super(source);
    HTTPVersion = null;
    statusCode = 0;
    description = null;
  }

}
