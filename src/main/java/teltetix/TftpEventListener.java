package teltetix;

import java.util.EventListener;

/**
 * Only one listener is registered at a time. An exception thrown by any method other than error is
 * forwarded to error.
 */
public interface TftpEventListener extends EventListener {

	public void endTransfer(TftpEndTransferEvent arg);

	public void error(TftpErrorEvent arg);

	public void startTransfer(TftpStartTransferEvent arg);

	public void transfer(TftpTransferEvent arg);

}
