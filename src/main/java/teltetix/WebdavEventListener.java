/*
 * Callback contract with one method per Webdav event type, each receiving its own event object. An
 * implementer must define all sixteen methods, including the SSL, cookie, redirect and logging
 * callbacks.
 */
package teltetix;

public interface WebdavEventListener extends java.util.EventListener {

   void connected(WebdavConnectedEvent e);

   void connectionStatus(WebdavConnectionStatusEvent e);

   void disconnected(WebdavDisconnectedEvent e);

   void dirList(WebdavDirListEvent e);

   void endTransfer(WebdavEndTransferEvent e);

   void error(WebdavErrorEvent e);

   void header(WebdavHeaderEvent e);

   void log(WebdavLogEvent e);

   void redirect(WebdavRedirectEvent e);

   void resourceProperties(WebdavResourcePropertiesEvent e);

   void SSLServerAuthentication(WebdavSSLServerAuthenticationEvent e);

   void SSLStatus(WebdavSSLStatusEvent e);

   void setCookie(WebdavSetCookieEvent e);

   void startTransfer(WebdavStartTransferEvent e);

   void status(WebdavStatusEvent e);

   void transfer(WebdavTransferEvent e);

}
