package teltetix;

import java.util.EventObject;

/**
 * Event raised during SSL negotiation; a handler inspects the certificate fields and sets accept
 * to allow or refuse the server.
 */
public class WebformSSLServerAuthenticationEvent extends EventObject {
  // The encoded bytes of the server certificate received during the SSL negotiations.
  public byte[] certEncoded = null;
  // The subject of the received certificate.
  public String certSubject = null;
  // The issuer of the received certificate.
  public String certIssuer = null;
  // The validity status of the certificate.
  public String status = null;
  // Indicates whether the current certificate should be accepted.
  public boolean accept = false;

  WebformSSLServerAuthenticationEvent(Object source) {
	  super(source);
  }
}
