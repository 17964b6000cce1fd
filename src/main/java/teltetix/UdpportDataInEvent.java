/*
 * Event fireDataIn fills with a received datagram, its source address and port.
 */
package teltetix;

public class UdpportDataInEvent extends java.util.EventObject{

   public byte[] datagram = null;
   public String sourceAddress = null;
   public int sourcePort = 0;

   UdpportDataInEvent(Object source) {
      super(source);
   }

}
