/*
 * Callback interface that adds per-connection events to the SSL listener, each naming its
 * connection by an id string, for connect, incoming data, disconnect, errors and readiness to
 * send.
 */
package QuabeTix;

public abstract interface ConnectionEventListener3
    extends SslEventListener2 {

  public abstract void fireConnected(String connectionId, int statusCode, String description);

  public abstract void fireConnectionRequest(String connectionId, int remotePort, boolean[] accept);

  public abstract void fireDataIn(String connectionId, byte[] dataIn, boolean eol);

  public abstract void fireDisconnected(String connectionId, int statusCode, String description);

  public abstract void fireError(String connectionId, int errorCode, String description);

  public abstract void fireReadyToSend(String connectionId);
  
}
