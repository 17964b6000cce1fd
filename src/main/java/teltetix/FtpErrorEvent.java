/*
 * Carries an error code and description to error handlers, including failures thrown by other
 * handlers.
 */
package teltetix;

import java.util.EventObject;

public class FtpErrorEvent extends EventObject
{
	public int errorCode;
	public String description;

	FtpErrorEvent(Object source)
	{
		super(source);
		try
		{
			this.errorCode = (0);
			this.description = (null);
		}
		finally
		{
		}
	}
}
