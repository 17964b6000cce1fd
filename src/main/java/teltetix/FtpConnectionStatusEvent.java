/*
 * Carries one connection-status callback from Ftp to connectionStatus handlers; Ftp fills the
 * fields, which start null or zero, before dispatching.
 */
package teltetix;

import java.util.EventObject;

public class FtpConnectionStatusEvent extends EventObject
{
	public String connectionEvent;
	public int statusCode;
	public String description;

	FtpConnectionStatusEvent(Object source)
	{
		super(source);
		try
		{
			this.connectionEvent = (null);
			this.statusCode = (0);
			this.description = (null);
		}
		finally
		{
		}
	}
}
