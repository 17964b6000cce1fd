/*
 * Accepts directory entries whose names end in ".queued"; the test is case-sensitive and ignores
 * the directory.
 */
package QuabeTix;

import java.io.File;
import java.io.FilenameFilter;

class QueuedFileFilter implements FilenameFilter
{
   @Override
   public boolean accept(File directory, String name)
   {
      return name.endsWith(".queued");
   }
}
