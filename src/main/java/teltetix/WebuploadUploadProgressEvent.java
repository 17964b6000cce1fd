package teltetix;

/**
 * Fired when upload data is sent to the server.
 */
public class WebuploadUploadProgressEvent extends java.util.EventObject {
 
  /**
   * Defaults to 0 until the component reports upload progress.
   */
  public int percentDone = 0;

  /**
   * Creates a new WebuploadUploadProgressEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadUploadProgressEvent(Object source) {
    super(source);
  }
}
