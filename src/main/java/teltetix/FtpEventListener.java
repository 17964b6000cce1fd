/*
 * Receives Ftp's events, one method per event class; Ftp catches anything a method throws and
 * reports it through error, except throws from error itself.
 */
package teltetix;

import java.util.EventListener;

public interface FtpEventListener extends EventListener
{
	void connectionStatus(FtpConnectionStatusEvent e);
	void dirList(FtpDirListEvent e);
	void endTransfer(FtpEndTransferEvent e);
	void error(FtpErrorEvent e);
	void PITrail(FtpPITrailEvent e);
	void SSLServerAuthentication(FtpSSLServerAuthenticationEvent e);
	void SSLStatus(FtpSSLStatusEvent e);
	void startTransfer(FtpStartTransferEvent e);
	void transfer(FtpTransferEvent e);
}
