/*
 * Event object with a location string and a public accept flag that starts false.
 */
package teltetix;

public class CaldavRedirectEvent extends java.util.EventObject {

  public String location;
  public boolean accept;

  /* Generic constructor. */
  CaldavRedirectEvent(Object source) {
    super(source);
    location = null;
    accept = false;
  }

}
