/*
 * Filled by fireConnectionRequest with the peer address and port; the handler's accept value is
 * copied back to the engine.
 */
package teltetix;

public class IpdaemonConnectionRequestEvent extends java.util.EventObject
{
  public String address;  
  public int port;  
  public boolean accept;  

  IpdaemonConnectionRequestEvent(Object src)
  {
    super(src);

    this.address = null;
    this.port = 0;
    this.accept = false;

  }
}
