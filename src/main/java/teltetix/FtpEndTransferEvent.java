/*
 * Carries the direction of a finished transfer, set by Ftp, to endTransfer handlers.
 */
package teltetix;

import java.util.EventObject;

public class FtpEndTransferEvent extends EventObject
{
	public int direction;

	FtpEndTransferEvent(Object source)
	{
		super(source);
		try
		{
			this.direction = (0);
		}
		finally
		{
		}
	}
}
