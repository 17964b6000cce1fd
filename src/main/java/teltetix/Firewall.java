package teltetix;

import QuabeTix.FirewallSettings;

/**
 * <p>Defines the properties of a firewall.</p>
 */
public class Firewall implements Cloneable {
	/**
	 * A constant indicating no firewall.
	 */
	public static final int fwNone = 0;
	/**
	 * A constant indicating a SOCKS 4 firewall.
	 */
	public static final int fwSOCKS4 = 2;
	/**
	 * A constant indicating a SOCKS 4A firewall.
	 */
	public static final int fwSOCKS4A = 10;
	/**
	 * A constant indicating a SOCKS 5 firewall.
	 */
	public static final int fwSOCKS5 = 3;
	/**
	 * A constant indicating a Tunneling firewall.
	 */
	public static final int fwTunnel = 1;

	/**
	 * Holds all of this firewall's state. Every getter and setter below only passes through to it.
	 */
	private FirewallSettings core = null;

	public Firewall() {
		core = new FirewallSettings();
		
	}

    /**
     * Wraps the given settings object as is, without copying it. A list that creates this wrapper
     * therefore sees changes made through it.
     */
    Firewall(final FirewallSettings core) {
		this.core = core;
		
	}

    FirewallSettings getCore() {
		return core;
	}


	/**
	 * Whether the component should attempt to detect the firewall settings automatically.
	 */
	public boolean getAutoDetect() {
		return core.isAutoDetect();
	}
	/**
	 * Each setter turns the core's ProtocolException into TelteTixException, so callers only ever
	 * handle the public exception type.
	 */
	public void setAutoDetect(boolean autoDetect) throws TelteTixException {
		try {
			core.setAutoDetect(autoDetect);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * The type of firewall present.
	 */
	public int getFirewallType() {
		return core.getType();
	}
	/**
	 * The expected values are the fw constants above. They are not sequential: fwSOCKS4A is 10,
	 * while the others run from 0 to 3.
	 */
	public void setFirewallType(int type) throws TelteTixException {
		try {
			core.setType(type);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * If a firewall is being used, then the name or address of the firewall host.
	 */
	public String getHost() {
		return core.getHost();
	}
	public void setHost(String host) throws TelteTixException {
		try {
			core.setHost(host);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * If a firewall is being used and it requires authentication, then the password to be sent to the firewall for authentication info.
	 */
	public String getPassword() {
		return core.getPassword();
	}
	public void setPassword(String password) throws TelteTixException {
		try {
			core.setPassword(password);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * If a firewall is being used, then the port of the firewall.
	 */
	public int getPort() {
		return core.getPort();
	}
	public void setPort(int port) throws TelteTixException {
		try {
			core.setPort(port);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * If a firewall is being used and it requires authentication, then the user to be sent to the firewall for authentication info.
	 */
	public String getUser() {
		return core.getUser();
	}
	public void setUser(String user) throws TelteTixException {
		try {
			core.setUser(user);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Wraps a clone of the core rather than the core itself, so the result does not share this
	 * instance's settings object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Firewall((FirewallSettings)core.clone());
	}
}
