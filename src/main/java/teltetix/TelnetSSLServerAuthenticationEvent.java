package teltetix;

import java.util.EventObject;

/**
 * The server's certificate; setting accept to true takes it even if status reports a problem.
 */
public class TelnetSSLServerAuthenticationEvent extends EventObject {

	public byte[] certEncoded = null;

	public String certSubject = null;

	public String certIssuer = null;

	public String status = null;

	public boolean accept = false;

	TelnetSSLServerAuthenticationEvent(Object source) {
		super(source);
	}

}
