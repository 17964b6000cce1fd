package teltetix;

import java.util.EventObject;

/**
 * This event is fired every time the RSS control receives a certificate during the SSL handshake.
 *
 */
public class RssSSLServerAuthenticationEvent extends EventObject
{
  /**
   * The encoded certificate received from the server.
   */
  public byte[] certEncoded = null;

  /**
   * The name of the server.
   */
  public String certSubject = null;

  /**
   * The name of the entity that signed the certificate.
   */
  public String certIssuer = null;

  /**
   * Contains a human-readable status statement describing the status of the certificate.
   */
  public String status = null;

  /**
   * Indicates the result of the validation process.
   */
  public boolean accept = false;

  /**
   * accept starts false; a handler sets it to true to accept a certificate that failed validation.
   */
  RssSSLServerAuthenticationEvent(Object source)
  {
    super(source);
  }
}
