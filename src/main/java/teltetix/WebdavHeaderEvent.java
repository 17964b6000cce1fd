/*
 * Passed to the header callback with one field name and its value.
 */
package teltetix;

public class WebdavHeaderEvent extends java.util.EventObject{

   public String field = null;
   public String value = null;

   WebdavHeaderEvent(Object source) {
      super(source);
   }

}
