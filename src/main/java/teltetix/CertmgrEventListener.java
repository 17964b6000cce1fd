/*
 * Callbacks that Certmgr invokes, one per event type; error also receives failures thrown by the
 * other callbacks, wrapped with code -1.
 */
package teltetix;

import java.util.EventListener;

public interface CertmgrEventListener extends EventListener {
  public void certChain(CertmgrCertChainEvent e);
  public void certList(CertmgrCertListEvent e);
  public void error(CertmgrErrorEvent e);
  public void keyList(CertmgrKeyListEvent e);
  public void log(CertmgrLogEvent e);
  public void storeList(CertmgrStoreListEvent e);
}
