/*
 * Passed to disconnected with a status code and description text.
 */
package teltetix;

public class WebdavDisconnectedEvent extends java.util.EventObject{

   public int statusCode = 0;
   public String description = null;

   WebdavDisconnectedEvent(Object source) {
      super(source);
   }

}
