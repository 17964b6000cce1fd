/*
 * Error event carrying a code and description from Udpport's fire methods.
 */
package teltetix;

public class UdpportErrorEvent extends java.util.EventObject{

   public int errorCode = 0;
   public String description = null;

   UdpportErrorEvent(Object source) {
      super(source);
   }

}
