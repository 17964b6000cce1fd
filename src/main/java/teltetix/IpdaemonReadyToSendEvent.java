/*
 * Names the connection that fireReadyToSend reports to the listener.
 */
package teltetix;

public class IpdaemonReadyToSendEvent extends java.util.EventObject
{
  public String connectionId;  

  IpdaemonReadyToSendEvent(Object src)
  {
    super(src);

    this.connectionId = null;

  }
}
