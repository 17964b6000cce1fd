/*
 * Carries one directory-listing callback to dirList handlers: the entry text, file name, directory
 * flag, size and time, as Ftp copied them.
 */
package teltetix;

import java.util.EventObject;

public class FtpDirListEvent extends EventObject
{
	public String dirEntry;
	public String fileName;
	public boolean isDir;
	public long fileSize;
	public String fileTime;

	FtpDirListEvent(Object source)
	{
		super(source);
		try
		{
			this.dirEntry = (null);
			this.fileName = (null);
			this.isDir = (false);
			this.fileSize = 0;
			this.fileTime = (null);
		}
		finally
		{
		}
	}
}
