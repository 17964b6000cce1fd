/*
 * Event data that fireDisconnected fills with connection id, status code and description for the
 * listener's disconnected method.
 */
package teltetix;

public class IpdaemonDisconnectedEvent extends java.util.EventObject
{
  public String connectionId;  
  public int statusCode;  
  public String description;  

  IpdaemonDisconnectedEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.statusCode = 0;
    this.description = null;

  }
}
