/*
 * Carries one SSL status message, set by Ftp, to SSLStatus handlers.
 */
package teltetix;

import java.util.EventObject;

public class FtpSSLStatusEvent extends EventObject
{
	public String message;

	FtpSSLStatusEvent(Object source)
	{
		super(source);
		try
		{
			this.message = (null);
		}
		finally
		{
		}
	}
}
