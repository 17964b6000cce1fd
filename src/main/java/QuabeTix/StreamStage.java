package QuabeTix;

/**
 * StreamStage describes the contract that a section of a series of stream
 * filters must satisfy to be used.
 */
interface StreamStage {
  public int read(byte[] bytes, int startPos, int length)
      throws ProtocolException;

  public void write(byte[] buffer);

  /**
   * Sets up the stage from a key slice (startPos, size) and two extra int values.
   */
  public void init(byte[] key, int startPos, int size, int aux, int state)
      throws ProtocolException;

  public void reset();

  public void setCompleted(boolean aux);

  public void flush();

  /**
   * Receives errors raised while the stage runs.
   */
  public void onError(ProtocolException ex);
}
