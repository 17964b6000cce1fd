package teltetix;

import java.util.EventObject;

/**
 * Carries one server certificate to a handler; the handler decides acceptance by setting accept,
 * which starts false unless the firing code copies in another value.
 */
public class SmppSSLServerAuthenticationEvent extends EventObject {


  SmppSSLServerAuthenticationEvent(Object source) {
    super(source);
  }


  /**
	* The encoded server certificate.
	*/
  public byte[] certEncoded = null;
  
  /**
	* The server certificate's subject.
	*/
  public String certSubject = null;
  
  /**
	* The server certificate's issuer.
	*/
  public String certIssuer = null;
  
  /**
	* The status of the server certificate.
	*/
  public String status = null;
  
  /**
	* Whether to accept the server certificate.
	*/
  public boolean accept = false;
  
}
