/*
 * Offers a connection's supported cipher suites and signature algorithms; the handler may set the
 * certificate store type, store, password and subject, which fireSSLConnectionRequest writes back
 * into the engine's arrays after the handler returns or throws.
 */
package teltetix;

public class IpdaemonSSLConnectionRequestEvent extends java.util.EventObject
{
  public String connectionId;  
  public String supportedCipherSuites;  
  public String supportedSignatureAlgs;  
  public int certStoreType;  
  public String certStore;  
  public String certPassword;  
  public String certSubject;  

  IpdaemonSSLConnectionRequestEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.supportedCipherSuites = null;
    this.supportedSignatureAlgs = null;
    this.certStoreType = 0;
    this.certStore = null;
    this.certPassword = null;
    this.certSubject = null;

  }
}
