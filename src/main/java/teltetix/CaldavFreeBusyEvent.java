/*
 * Event object with public busy type and busy range strings, both starting null.
 */
package teltetix;

public class CaldavFreeBusyEvent extends java.util.EventObject {

  public String busyType;
  public String busyRange;

  /* Generic constructor. */
  CaldavFreeBusyEvent(Object source) {
    super(source);
    busyType = null;
    busyRange = null;
  }

}
