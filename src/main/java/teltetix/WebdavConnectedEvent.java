/*
 * Passed to WebdavEventListener.connected with a status code and description.
 */
package teltetix;

public class WebdavConnectedEvent extends java.util.EventObject{

   public int statusCode = 0;
   public String description = null;

   WebdavConnectedEvent(Object source) {
      super(source);
   }

}
