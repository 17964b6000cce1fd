package teltetix;

import java.util.EventObject;

/**
 * Carries an encoded certificate as bytes, along with subject, issuer and status strings and a
 * public accept flag that starts false.
 */
public class XmppSSLServerAuthenticationEvent extends EventObject
{
    public byte[] certEncoded = null;
    public String certSubject = null;
    public String certIssuer = null;
    public String status = null;
    public boolean accept = false;

    XmppSSLServerAuthenticationEvent(Object source)
    {
        super(source);
    }
}
