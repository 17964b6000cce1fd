/*
 * Event carrying the error code and description passed to Tftp's fireError.
 */
package teltetix;

public class TftpErrorEvent extends java.util.EventObject{

   public int errorCode = 0;
   public String description = null;

   TftpErrorEvent(Object source) {
      super(source);
   }

}
