/*
 * Passed to the Webdav listener's error method with a code and description.
 */
package teltetix;

public class WebdavErrorEvent extends java.util.EventObject{

   public int errorCode = 0;
   public String description = null;

   WebdavErrorEvent(Object source) {
      super(source);
   }

}
