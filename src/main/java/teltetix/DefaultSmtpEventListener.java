/*
 * Supplies no-op bodies for the SmtpEventListener callbacks, so subclasses override only the
 * events they handle.
 */
package teltetix;

public class DefaultSmtpEventListener 
implements SmtpEventListener	{

	public void PITrail(SmtpPITrailEvent e){}

	public void SSLServerAuthentication(SmtpSSLServerAuthenticationEvent e){}

	public void SSLStatus(SmtpSSLStatusEvent e){}

	public void connectionStatus(SmtpConnectionStatusEvent e){}

	public void endTransfer(SmtpEndTransferEvent e){}

	/**
	 * Override this to see errors; the default ignores them.
	 */
	public void error(SmtpErrorEvent e){}

	public void expand(SmtpExpandEvent e){}

	public void startTransfer(SmtpStartTransferEvent e){}

	public void transfer(SmtpTransferEvent e){}

}
