/*
 * Encoded certificate bytes, subject, issuer and status text, plus a public accept flag that a
 * handler can change.
 */
package teltetix;

public class NntpSSLServerAuthenticationEvent extends java.util.EventObject {

    public byte[] certEncoded = null;
    public String certSubject = null;
    public String certIssuer = null;
    public String status = null;
    public boolean accept = false;


    NntpSSLServerAuthenticationEvent(Object source) {
        super(source);
    }

}
