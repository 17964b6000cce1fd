/*
 * Field-less event that fireReadyToSend hands to the readyToSend handler.
 */
package teltetix;

public class UdpportReadyToSendEvent extends java.util.EventObject{


   UdpportReadyToSendEvent(Object source) {
      super(source);
   }

}
