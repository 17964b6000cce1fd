/*
 * Carries the direction of a starting transfer, set by Ftp, to startTransfer handlers.
 */
package teltetix;

import java.util.EventObject;

public class FtpStartTransferEvent extends EventObject
{
	public int direction;

	FtpStartTransferEvent(Object source)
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
