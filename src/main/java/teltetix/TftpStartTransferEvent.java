/*
 * Event that fireStartTransfer fills with the direction of the starting transfer.
 */
package teltetix;

public class TftpStartTransferEvent extends java.util.EventObject{

   public int direction = 0;

   TftpStartTransferEvent(Object source) {
      super(source);
   }

}
