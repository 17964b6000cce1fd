/*
 * Event data that fireConnected fills with connection id, status code and description before
 * calling the listener's connected method.
 */
package teltetix;

public class IpdaemonConnectedEvent extends java.util.EventObject
{
  public String connectionId;  
  public int statusCode;  
  public String description;  

  IpdaemonConnectedEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.statusCode = 0;
    this.description = null;

  }
}
