/*
 * Holds one chain certificate's encoded bytes, names, serial number and trust codes, filled in by
 * Certmgr.fireCertChain.
 */
package teltetix;

import java.util.EventObject;

public class CertmgrCertChainEvent extends EventObject {

  public byte[] certEncoded = null; 
  public String certSubject = null;
  public String certIssuer = null;
  public String certSerialNumber = null;
  public int trustStatus = 0;
  public int trustInfo = 0;

  CertmgrCertChainEvent(Object source) {super(source);}
}
