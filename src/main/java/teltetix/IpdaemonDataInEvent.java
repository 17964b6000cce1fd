/*
 * Carries the bytes received on one connection plus the EOL flag, as fireDataIn hands them to the
 * listener.
 */
package teltetix;

public class IpdaemonDataInEvent extends java.util.EventObject
{
  public String connectionId;  
  public byte[] text;  
  public boolean EOL;  

  IpdaemonDataInEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.text = null;
    this.EOL = false;

  }
}
