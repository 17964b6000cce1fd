/*
 * No-op TftpEventListener: each callback is empty, so a subclass overrides only the events it
 * needs.
 */
package teltetix;

public class DefaultTftpEventListener 
implements TftpEventListener	{

	public void endTransfer(TftpEndTransferEvent e){}

	public void error(TftpErrorEvent e){}

	public void startTransfer(TftpStartTransferEvent e){}

	public void transfer(TftpTransferEvent e){}

}
