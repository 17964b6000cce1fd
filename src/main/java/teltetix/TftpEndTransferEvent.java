/*
 * Event that fireEndTransfer fills with the direction of the finished transfer.
 */
package teltetix;

public class TftpEndTransferEvent extends java.util.EventObject{

   public int direction = 0;

   TftpEndTransferEvent(Object source) {
      super(source);
   }

}
