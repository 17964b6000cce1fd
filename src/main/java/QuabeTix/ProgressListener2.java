package QuabeTix;

/**
 * Receives the progress and error events of a MultiFormatCodec.
 */
public interface ProgressListener2 {
  public void fireError(int errorCode, String description);

  public void fireProgress(int percentDone);
}
