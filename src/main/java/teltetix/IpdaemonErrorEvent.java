/*
 * Error report from fireError or from a failing event handler; errors from failing handlers leave
 * connectionId null.
 */
package teltetix;

public class IpdaemonErrorEvent extends java.util.EventObject
{
  public String connectionId;  
  public int errorCode;  
  public String description;  

  IpdaemonErrorEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.errorCode = 0;
    this.description = null;

  }
}
