/*
 * Carries transfer progress to transfer handlers: the direction, byte count, percent done and the
 * text bytes, as Ftp copied them.
 */
package teltetix;

import java.util.EventObject;

public class FtpTransferEvent extends EventObject
{
	public int direction;
	public long bytesTransferred;
	public int percentDone;
	public byte[] text;

	FtpTransferEvent(Object source)
	{
		super(source);
		try
		{
			this.direction = (0);
			this.bytesTransferred = 0;
			this.percentDone = (0);
			this.text = (null);
		}
		finally
		{
		}
	}
}
