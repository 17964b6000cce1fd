package teltetix;

import QuabeTix.ProxySettings;

/**
 * This type is an object-oriented wrapper for the native ProxySettings type.
 * This is a class that groups together the properties that affect
 * the connection to a server through a proxy (firewall).
 * 
 * Different firewalls are described using the following properties.
 * Server describes the host name or address of the firewall itself. Port describes 
 * the port on which the firewall accepts connections. User and Password are 
 * the credentials the user is required to submit to authenticate itself to the firewall.
 */
public class Proxy implements Cloneable {
	/**
	 * Basic authentication.
	 */
	public static final int authBasic = 0;

	/**
	 * Digest authentication.
	 */
	public static final int authDigest = 1;

	/**
	 * Proprietary authentication.
	 */
	public static final int authProprietary = 2;

	/**
	 * No authentication.
	 */
	public static final int authNone = 3;

	/**
	 * NTLM authentication.
	 */
	public static final int authNtlm = 4;

	/**
	 * NEGOTIATE authentication.
	 */
	public static final int authNegotiate = 5;

	/**
	 * Values for the SSL property. setSSL passes them to the delegate unchanged, and getSSL reads
	 * them back from it.
	 */
	public static final int psAutomatic = 0;

	public static final int psAlways = 1;

	public static final int psNever = 2;

	public static final int psTunnel = 3;

	

  // private delegate
	private ProxySettings delegate = null;


  /**
	 * Default constructor.
	 */
	public Proxy() {
		delegate = new ProxySettings();
	}
 
  
  // internal constructor
	Proxy(ProxySettings delegate) {
		// The wrapper shares the given delegate and does not copy it. Changes made through this
		// Proxy are seen by every other holder of the same ProxySettings, such as a ProxyList's
		// backing list.
		this.delegate = delegate;
	}
  	

	public Proxy(String server, int port) {
		delegate = new ProxySettings(server, port);
	}

	public Proxy(String server, int port, String user, String password) {
		delegate = new ProxySettings(server, port, user, password);
	}

  // internal
  ProxySettings getDelegate() {
    // Returns the live delegate, not a copy. ProxyList unwraps elements through this, so writes to
    // the result reach this Proxy.
    return delegate;
  }  

	public int getAuthScheme() {
		return delegate.getAuthScheme();
	}

	/**
	 * The value is handed on as is, so any range check belongs to the delegate. Its
	 * ProtocolException is rethrown as TelteTixException, the same as in every setter here.
	 */
	public void setAuthScheme(int value) throws TelteTixException {
		try {
			delegate.setAuthScheme(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}


	public boolean getAutoDetect() {
		return delegate.isAutoDetect();
	}

	public void setAutoDetect(boolean value) throws TelteTixException {
		try {
			delegate.setAutoDetect(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

   public String getPassword() {
		return delegate.getPassword();
	}

	public void setPassword(String value) throws TelteTixException {
		try {
			delegate.setPassword(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getPort() {
		return delegate.getPort();
	}

	public void setPort(int value) throws TelteTixException {
		try {
			delegate.setPort(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

  public String getServer() {
		return delegate.getServer();
	}

	public void setServer(String value) throws TelteTixException {
		try {
			delegate.setServer(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

  public int getSSL() {
		return delegate.getSsl();
	}

	public void setSSL(int value) throws TelteTixException {
		try {
			delegate.setSsl(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

  public String getUser() {
		return delegate.getUsername();
	}

	public void setUser(String value) throws TelteTixException {
		try {
			delegate.setUsername(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Clones the delegate so that the copy and this Proxy can be changed independently.
    return new Proxy((ProxySettings) delegate.clone());
  }
                                  
}
