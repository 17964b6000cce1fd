/*
 * Callback contract for connection events: connect, status, disconnect, error, and stdout and
 * stderr byte chunks, each chunk with a complete flag.
 */
package QuabeTix;

public abstract interface ConnectionEventListener
{
  public abstract void fireConnected( int statusCode, String description );

  public abstract void fireConnectionStatus( String connectionEvent, int statusCode, String description );

  public abstract void fireDisconnected( int statusCode, String description );

  public abstract void fireError( int errorCode, String description );

  public abstract void fireStdout( byte[] data, boolean complete );

  public abstract void fireStderr( byte[] data, boolean complete );
}
