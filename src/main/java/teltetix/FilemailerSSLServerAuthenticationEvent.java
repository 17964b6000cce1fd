package teltetix;

/**
  The SSLServerAuthentication event of the Filemailer component.
**/
public class FilemailerSSLServerAuthenticationEvent extends java.util.EventObject {
	/**
  The server certificate presented for authentication.
**/
public byte[] certEncoded = null;
	/**
  The subject of the certificate presented by the server in the SSL handshake.
**/
public String certSubject = null;
	/**
  The issuer of the certificate presented by the server in the SSL handshake.
**/
public String certIssuer = null;
	/**
  A text description of the status of the certificate.
**/
public String status = null;
	/**
  Set this parameter to True to accept the certificate being presented by the server.
**/
public boolean accept = false;

	//The constructor.
	FilemailerSSLServerAuthenticationEvent(Object source) { super(source); }

}
