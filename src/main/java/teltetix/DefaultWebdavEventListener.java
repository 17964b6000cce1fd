/*
 * Each WebdavEventListener callback has an empty body. A subclass overrides only the events it
 * must handle; the rest are received and ignored.
 */
package teltetix;

/**
 * Concrete and non-final, so it works directly as a listener that ignores everything, or as a base
 * to extend.
 */
public class DefaultWebdavEventListener 
implements WebdavEventListener	{

	public void SSLServerAuthentication(WebdavSSLServerAuthenticationEvent e){}

	public void SSLStatus(WebdavSSLStatusEvent e){}

	public void connected(WebdavConnectedEvent e){}

	public void connectionStatus(WebdavConnectionStatusEvent e){}

	public void dirList(WebdavDirListEvent e){}

	public void disconnected(WebdavDisconnectedEvent e){}

	public void endTransfer(WebdavEndTransferEvent e){}

	/**
	 * Errors go nowhere here; a subclass must override this method to see them.
	 */
	public void error(WebdavErrorEvent e){}

	public void header(WebdavHeaderEvent e){}

	public void log(WebdavLogEvent e){}

	public void redirect(WebdavRedirectEvent e){}

	public void resourceProperties(WebdavResourcePropertiesEvent e){}

	public void setCookie(WebdavSetCookieEvent e){}

	public void startTransfer(WebdavStartTransferEvent e){}

	public void status(WebdavStatusEvent e){}

	public void transfer(WebdavTransferEvent e){}

}
