/*
 * Event object reporting an error as a numeric code plus description text.
 */
package teltetix;

public class HttpErrorEvent extends java.util.EventObject {
  public int errorCode;

  public String description;

  HttpErrorEvent( Object source )
  {
    super( source );
    errorCode = 0;
    description = null;
  }

}
