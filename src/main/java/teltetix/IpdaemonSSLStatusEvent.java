/*
 * Carries one SSL status message for a connection, passed to the listener's SSLStatus method.
 */
package teltetix;

public class IpdaemonSSLStatusEvent extends java.util.EventObject
{
  public String connectionId;  
  public String message;  

  IpdaemonSSLStatusEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.message = null;

  }
}
