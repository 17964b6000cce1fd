/*
 * Event object carrying one SSL status message string, null until set.
 */
package teltetix;

public class HtmlmailerSSLStatusEvent extends java.util.EventObject {
  public String message;

  HtmlmailerSSLStatusEvent( Object source )
  {
    super( source );
    message = null;
  }

}
