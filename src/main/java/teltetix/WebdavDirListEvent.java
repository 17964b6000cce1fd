/*
 * Passed to dirList; every listing field, including content length and modification time, is a
 * string that defaults to null.
 */
package teltetix;

public class WebdavDirListEvent extends java.util.EventObject{

   public String resourceURI = null;
   public String displayName = null;
   public String contentLanguage = null;
   public String contentLength = null;
   public String contentType = null;
   public String lastModified = null;

   WebdavDirListEvent(Object source) {
      super(source);
   }

}
