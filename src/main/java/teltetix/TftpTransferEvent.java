/*
 * Event fireTransfer fills with direction, byte count, percent done and the caller's text bytes.
 */
package teltetix;

public class TftpTransferEvent extends java.util.EventObject{

   public int direction = 0;
   public long bytesTransferred = 0;
   public int percentDone = 0;
   public byte[] text = null;

   TftpTransferEvent(Object source) {
      super(source);
   }

}
