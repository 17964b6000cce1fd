package teltetix;

/**
 * Fields of the SSLServerAuthentication event of the Odata component, filled in before the listener is called.
 */
public class OdataSSLServerAuthenticationEvent extends java.util.EventObject {

  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  public boolean accept;

  OdataSSLServerAuthenticationEvent(Object source) {
    super(source);
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;
  }
}
