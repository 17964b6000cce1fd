/*
 * Carries the server certificate's encoding, subject, issuer and status to SSLServerAuthentication
 * handlers. accept is seeded from the engine and read back afterward, so it carries the handler's
 * answer.
 */
package teltetix;

import java.util.EventObject;

public class FtpSSLServerAuthenticationEvent extends EventObject
{
	public byte[] certEncoded;
	public String certSubject;
	public String certIssuer;
	public String status;
	public boolean accept;

	FtpSSLServerAuthenticationEvent(Object source)
	{
		super(source);
		try
		{
			this.certEncoded = (null);
			this.certSubject = (null);
			this.certIssuer = (null);
			this.status = (null);
			this.accept = (false);
		}
		finally
		{
		}
	}
}
