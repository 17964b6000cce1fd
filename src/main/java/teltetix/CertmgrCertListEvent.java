/*
 * Holds one listed certificate's bytes, subject, issuer, serial number and private-key flag,
 * filled in by Certmgr.fireCertList.
 */
package teltetix;

import java.util.EventObject;

public class CertmgrCertListEvent extends EventObject {

  public byte[] certEncoded = null; 
  public String certSubject = null;
  public String certIssuer = null;
  public String certSerialNumber = null;
  public boolean hasPrivateKey = false;

  CertmgrCertListEvent(Object source) {super(source);}
}
