package teltetix;

/**
 * Event carrying the structure of one message part; every attribute except size is kept as a
 * string.
 */
public class ImapMessagePartEvent extends java.util.EventObject {
  /**
  * The part's ID. 
  */
  public String partId;

  /**
  * The part's size.
   */
  public long size;

  /**
  * The part's content type.
   */
  public String contentType;

  /**
  * The part's filename.
   */
  public String filename;

  /**
  * The part's content encoding.
   */
  public String contentEncoding;

  /**
  * The part's parameters.
   */
  public String parameters;

  /**
  * The multiparts mode.
   */
  public String multipartMode;

  /**
  * The part's content ID.
   */
  public String contentId;

  /**
  * The part's content disposition.
   */
  public String contentDisposition;

  /**
   * Only code in this package creates it; every field starts at zero or null.
   */
  ImapMessagePartEvent( Object source )
  {
    super( source );
    partId = null;
    size = 0;
    contentType = null;
    filename = null;
    contentEncoding = null;
    parameters = null;
    multipartMode = null;
    contentId = null;
    contentDisposition = null;
  }

}
