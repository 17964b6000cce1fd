/*
 * Carries one protocol trail message and its direction to PITrail handlers.
 */
package teltetix;

import java.util.EventObject;

public class FtpPITrailEvent extends EventObject
{
	public int direction;
	public String message;

	FtpPITrailEvent(Object source)
	{
		super(source);
		try
		{
			this.direction = (0);
			this.message = (null);
		}
		finally
		{
		}
	}
}
