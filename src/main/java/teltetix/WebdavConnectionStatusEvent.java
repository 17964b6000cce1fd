/*
 * Passed to connectionStatus with a connection event string, a status code and a description.
 */
package teltetix;

public class WebdavConnectionStatusEvent extends java.util.EventObject{

   public String connectionEvent = null;
   public int statusCode = 0;
   public String description = null;

   WebdavConnectionStatusEvent(Object source) {
      super(source);
   }

}
