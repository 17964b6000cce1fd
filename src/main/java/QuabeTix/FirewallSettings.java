/*
 * Holds firewall connection settings. Most setters refuse changes with code 211 once
 * setConnected(true) has been called; the auto-detect URL and script and the enabled flag can
 * change at any time. Setting the user or password rebuilds the authorization from both, and
 * setType fills in a default port when none is set. equals compares every setting except the
 * connected flag.
 */
package QuabeTix;

/**
  * FirewallSettings holds property values related to firewall settings.
  */

public class FirewallSettings extends BaseRecord2
{
	private boolean connected = false;
	/**
	 * Derived from user and password whenever either is set, so a later setUser or setPassword
	 * replaces a value given to setAuthorization.
	 */
	private String authorization = "";
	private String host = "";
	private String password = "";
	/**
	 * 0 means no port chosen yet; setType replaces it with a default.
	 */
	private int port = 0;
	private int type = 0;
	private String user = "";
	private boolean autoDetect = false;
	private String autoDetectUrl = "";
	private String autoDetectScript = "";
	private boolean enabled = true;

	/**
	 * Returns the encoded authorization string.
	 */
	public String getAuthorization()
	{
		return authorization;
	}

	/**
	 * Identifies the firewall host.
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * The password to be used for authentication.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Identifies the firewall port.
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Identifies the firewall type.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * The user name to be used for authentication.
	 */
	public String getUser()
	{
		return user;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Whether to auto detect the firewall.
	 */
	public boolean isAutoDetect()
	{
		return autoDetect;
	}

	/**
	 * The URL to be used to auto detect the firewall.
	 */
	public String getAutoDetectUrl()
	{
		return autoDetectUrl;
	}

	/**
	 * The script to be used to auto detect the firewall.
	 */
	public String getAutoDetectScript()
	{
		return autoDetectScript;
	}


	public void setAuthorization(String value)
	throws ProtocolException
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall Authorization while connected.");

		authorization = (value == null) ? "" : value;
	}

	public void setHost(String value)
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall Host while connected.");

		host = (value == null) ? "" : value;
	}

	public void setPassword(String value)
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall Password while connected.");

		password = (value == null) ? "" : value;
		encodeAuthorization();
	}

	public void setPort(int port)
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall Port while connected.");

		this.port = port;
	}

	public void setType(int type)
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall Type while connected.");

		this.type = type;

		// An explicit port is kept; with port 0, type 1 gives 80, any other nonzero type gives
		// 1080, and type 0 leaves 0.
		if (port == 0)
		{
			if (type != 0)
				port = (type == 1) ? 80 : 1080;
		}
	}

	public void setUser(String value)
	{
		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall User while connected.");

		user = (value == null) ? "" : value;
		encodeAuthorization();
	}


	public void setAutoDetect(boolean autoDetect)
	{
		// The platform check runs first, so on Android enabling auto-detect fails with 702 even
		// while connected; disabling is never refused by it.
		if (autoDetect && !StringUtil.isNullOrEmpty(ProtocolSettings.androidRelease))
		{
			throw new ProtocolException(702, "Automatic firewall detection functionality is not available in android.");
		}

		if (connected)
			throw new ProtocolException(211, "Cannot change Firewall AutoDetect while connected.");

		this.autoDetect = autoDetect;
	}

	public void setAutoDetectUrl(String autoDetectUrl)
	{
		// Unlike the other string setters, this stores null as given and does not check the
		// connected flag.
		this.autoDetectUrl = autoDetectUrl;
	}

	public void setAutoDetectScript(String autoDetectScript)
	{
		this.autoDetectScript = autoDetectScript;
	}


	private void encodeAuthorization()
	{
		// Runs "user:password" through the codec with format 1 and a 65535 line length and takes
		// the result from its decode buffer; when both are empty the authorization is cleared.
		if (user.length() != 0 || password.length() != 0)
		{
			MultiFormatCodec settings = new MultiFormatCodec(null, new Object());
			settings.setFormat(1);
			settings.setLineLength(65535);
			settings.setEncodeBuffer(
				StringUtil.toBytes(user + ":" + password));
			try
			{
				settings.process(2);
			}
			catch (ProtocolException ex) { }
			authorization = StringUtil.bytesToString(settings.getDecodeBuffer());
		}
		else
		{
			authorization = "";
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setConnected(boolean bConnected) {
		connected = bConnected;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (!(other instanceof FirewallSettings))
			return false;

		FirewallSettings that = (FirewallSettings)other;
		// connected is left out, so settings equal in every other field match whether or not
		// either is connected.
		return !(!this.authorization.equals(that.authorization)
				|| !this.host.equals(that.host)
				|| !this.password.equals(that.password)
				|| !this.user.equals(that.user)
				|| !this.autoDetectUrl.equals(that.autoDetectUrl)
				|| !this.autoDetectScript.equals(that.autoDetectScript)
				|| this.autoDetect != that.autoDetect
				|| this.port != that.port
				|| this.type != that.type
				|| this.enabled != that.enabled);
	}
}
