/*
 * Passed to the Webdav listener's endTransfer with the transfer direction.
 */
package teltetix;

public class WebdavEndTransferEvent extends java.util.EventObject{

   public int direction = 0;

   WebdavEndTransferEvent(Object source) {
      super(source);
   }

}
