package teltetix;

/**
 * Event carrying one header field and its value; only code in this package creates it.
 */
public class OauthHeaderEvent extends java.util.EventObject {
  /**
  * The information for this header field. 
  */
  public String field;

  /**
  * The value of this header field. 
  */
  public String value;

  OauthHeaderEvent( Object source )
  {
    super( source );
    field = null;
    // Both strings stay null until the firing code sets them.
    value = null;
  }

}
