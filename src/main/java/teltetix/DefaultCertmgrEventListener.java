/*
 * Provides empty bodies for all CertmgrEventListener callbacks, so a subclass overrides only the
 * ones it needs.
 */
package teltetix;

public class DefaultCertmgrEventListener implements CertmgrEventListener{

  @Override
  public void storeList(CertmgrStoreListEvent e){
  }

  @Override
  public void certList(CertmgrCertListEvent e){
  }

  @Override
  public void certChain(CertmgrCertChainEvent e){
  }

  @Override
  public void keyList(CertmgrKeyListEvent e){
  }

  @Override
  public void error(CertmgrErrorEvent e){
  }

  @Override
  public void log(CertmgrLogEvent e){
  }

 
}
