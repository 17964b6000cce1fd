package QuabeTix;

/**
 *  Proxy settings.
 */

public class ProxySettings extends BaseRecord2 { 
  public String authorization = "";
  private String password = "";
  private int port = 80;
  private String server = "";
  private int ssl = 0;
  private String username = "";
  private int authScheme = 0;
  private String customHeader = "";
  private boolean autoDetect = false;
  private boolean enabled = true;
  private String realm = "";
  private String domain = "";
  private String workstation = "";
  private boolean preauthenticate = false;

  public ProxySettings() {
  }

  public ProxySettings(String server, int port, String username, String password, int ssl, boolean autoDetect) {
    setServer(server);
    setPassword(password);
    setPort(port);
    setSsl(ssl);
    setUsername(username);
    setAutoDetect(autoDetect);
  }

  public ProxySettings(String server, int port) {
    this(server, port, "", "", 0, false);
  }

  public ProxySettings(String server, int port, String username, String password) {
    this(server, port, username, password, 0, false);
  }

     
  public String getAuthSchemeName() { return toSchemeName(authScheme); }
  


  /**
   *  The authentication scheme to use with the proxy.
   */

  public int getAuthScheme() { return authScheme; }


     
  public String getAuthorization() { return authorization; }
  


  /**
   *  The password for proxy authentication.
   */

  public String getPassword() { return password; }
  


  /**
   *  The TCP port for the proxy server.
   */

  public int getPort() { return port; }
  


  /**
   *  The name or address of a proxy through which to establish connections.
   */

  public String getServer() { return server; }
  
  /**
   * An SSL value of 0 under a system proxy is reported as 3. Any other value is returned as set.
   */
  public int getEffectiveSsl(boolean isSystemProxy) {
    if (ssl == 0 && isSystemProxy == true) {
      return 3;
    }
    return ssl;
  }

  /**
   *  When SSL is used through the proxy: 0 automatic, 1 always, 2 never, 3 tunnel.
   */

  public int getSsl() { return ssl; }


     
  /**
   *  The user name for proxy authentication.
   */

  public String getUsername() { return username; }

  /**
   *  If true, the system attempts to detect the proxy automatically.
   */

  public boolean isAutoDetect() { return autoDetect; }
  

  /**
   *  Provides access to a custom HTTP request header.
   */
  public String getCustomHeader() { return customHeader; }
  
	/**
	 * The realm to use for authentication with this proxy. 
	 */
	public String getRealm()
	{
		return realm;
	}

	/**
	 * The domain name to use for this proxy. 
	 */
	public String getDomain()
	{
		return domain;
	}


	/**
	 * Determines whether the component preauthenticates with the proxy.
	 */
	public boolean isPreauthenticate()
	{
		return preauthenticate;
	}

	/**
  * The name of the workstation from which you are connecting to the proxy.
  */
  public String getWorkstation() { return workstation; }


     
  /**
  * The authentication scheme to use with the Proxy.
  * @param authScheme A possible proxy authentication scheme. 0 <i>authBasic</i><br/>
  * 1 <i>authDigest</i><br/>
  * 4 <i>authNTLM</i><br/>
  * 5 <i>authNegotiate</i><br/>
  * 6 <i>authAuto</i>
  */
	public void setAuthScheme(int authScheme) {
    // Changing the scheme drops any stored authorization. Scheme 3 ("None" in toSchemeName) also
    // clears the username and password. Setting the same scheme again keeps everything.
    if (this.authScheme != authScheme) {
			this.authorization = "";
			if (authScheme == 3) {
				this.password = "";
				this.username = "";
			}
		}
		this.authScheme = authScheme;
	}

     
	/**
	 * Sets the authorization parameters and switches to the proprietary scheme.
	 * @param authorization Authorization parameters.
	 */
	public void setAuthorization(String authorization) {
		// A null value is stored as an empty string. The scheme is forced to 2 ("Proprietary"), so
		// calling setAuthScheme afterwards with another value clears this string again.
		this.authorization = authorization == null ? "" : authorization;
		authScheme = 2;
	}
	
  /**
  * The password for proxy authentication.
  */
  public void setPassword(String password) {
    // Recomputes the Basic authorization, so the order of setUsername and setPassword does not
    // matter.
    this.password = StringUtil.normalize(password);
    updateAuthorization();
  }


     
  /**
  * The TCP port for the proxy server.
  */
  public void setPort(int port) {
    this.port = port;
  }


     
  /**
  * The name or address of a proxy through which to establish connections.
  */
  public void setServer(String server) {
    this.server = server == null ? "" : server;
  }


     
  /**
  * When SSL is used through the proxy: 0 automatic, 1 always, 2 never, 3 tunnel.
  */
  public void setSsl(int ssl) {
    this.ssl = ssl;
  }

     
  /**
  * The user name for proxy authentication.
  */
  public void setUsername(String username) {
    this.username = StringUtil.normalize(username);
    updateAuthorization();
  }

  /**
  * If true, the system attempts to detect the proxy automatically.
  */
  public void setAutoDetect(boolean autoDetect) {
    // Any non-empty Android release value causes an exception, even when autoDetect is false.
    if (!StringUtil.isNullOrEmpty(ProtocolSettings.androidRelease)) {
			throw new ProtocolException(702, "Automatic proxy detection functionality is not available in android.");
		}

    this.autoDetect = autoDetect;
  }

  /**
  *If the record is enabled.
  */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }


  /**
	 * Provides access to a custom HTTP request header.
	 * @param constraints The custom header.
	 */
	public void setCustomHeader(String constraints)
	{
		customHeader = constraints;
	}

	/**
	 * The realm to use for authentication with this proxy. 
	 */
	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	/**
	 * The domain name to use for this proxy. 
	 */
	public void setDomain(String domain)
	{
		this.domain = domain;
	}


	/**
	 * Determines whether the component preauthenticates with the proxy.
	 */
	public void setPreauthenticate(boolean preauthenticate)
	{
		this.preauthenticate = preauthenticate;
	}

	/**
  * The name of the workstation from which you are connecting to the proxy.
  */
  public void setWorkstation(String workstation) {
    this.workstation = workstation;
  }


  /**
   * Returns true if the ProxyEnable value in the Windows registry is "1".
   * @param checkAll If true, failures throw an exception; otherwise false is returned.
   * @return Value from the Windows system registry.
   */
  public static boolean readWindowsProxyEnable(boolean checkAll) throws ProtocolException {
    // On any OS other than Windows this returns false without reading anything, whatever checkAll
    // is.
    if (!ProtocolSettings.isOsName("windows")) {
      return false;
    }

    try {
      // Only the exact string "1" counts as enabled.
      return Messages.localize("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable").equals("1");
    } catch (Exception ex) {
      if (checkAll) {
        throw new ProtocolException(0, ProtocolException.describe(ex));
      }

      return false;
    }
  }


  /**
   * Queries the Windows system registry for a default proxy server.
   * @param checkAll If false, returns an empty string in the event that the function fails. Otherwise, exceptions will be thrown.
   * @return An address of a Window system proxy server.
   * @throws ProtocolException If `checkAll` is true and the function fails.
   */
  public static String readWindowsProxyServer(boolean checkAll) throws ProtocolException {
    if (!ProtocolSettings.isOsName("windows")) {
      return "";
    }

    try {
      return Messages.localize("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
    } catch (Exception ex) {
      if (checkAll) {
        throw new ProtocolException(0, ProtocolException.describe(ex));
      }

      return "";
    }
  }


  /**
   * Determines whether the address, port or scheme is bypassed by a system proxy on the Windows machine.
   * @param address The IP address or domain name to check.
   * @param port The port number to check.
   * @param scheme The scheme (i.e. "http://") to check.
   * @return True if the address, port or scheme specified is bypassed by the local system proxy, false otherwise.
   */
  public static boolean isBypassedByWindows(String address, int port, String scheme) {
    if (!ProtocolSettings.isOsName("windows")) {
      return false;
    }

    try {
      // Any failure while reading or matching is treated as not bypassed.
      String proxyOverride = Messages.localize("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");

      return matchesProxyOverride(proxyOverride, address, port, scheme);
    } catch (Exception ex) {
      return false;
    }
  }


  /**
   * Check whether the address, port, or scheme is affected by the proxy override string.
   * @param proxyOverride The proxy override list, delimited by semicolons.
   * @param address The IP address or domain name to check.
   * @param port The port number to check.
   * @param scheme The scheme (i.e. "http://") to check.
   * @return True if the address, port or scheme specified is bypassed by the given proxy override string, false otherwise.
   */
  public static boolean matchesProxyOverride(String proxyOverride, String address, int port, String scheme) {
    try {
      if (proxyOverride == null || proxyOverride.trim().length() == 0) {
        return false;
      }

      // '*' matches any sequence of zero or more characters.

      String[] bypassFilters = proxyOverride.split(";");
      for (int i = 0; i < bypassFilters.length; i++) {
        bypassFilters[i] = bypassFilters[i].trim().toLowerCase();
      }

      // split always returns at least one element, so this branch is not reached once the blank
      // check above has passed.
      if (bypassFilters.length == 0) {
        return false;
      }

      // Check the scheme.
      if (scheme != null && scheme.trim().length() > 0) {
        String prefix = scheme.trim().toLowerCase();
        if (!prefix.endsWith("://")) {
          prefix += "://";
        }
        for (int i = 0; i < bypassFilters.length; i++) {
          if (bypassFilters[i].equals(prefix)) {
            return true;
          }
        }
      }

      // Check the port.
      if (port > 0) {
        for (int i = 0; i < bypassFilters.length; i++) {
          if (bypassFilters[i].equals("" + port)) {
            return true;
          }
        }
      }

      // Check the host or address.
      if (address != null && address.trim().length() > 0) {
        String host = address.trim().toLowerCase();

        for (int i = 0; i < bypassFilters.length; i++) {
          // Check plain matches.
          if (bypassFilters[i].toLowerCase().equals(host)) {
            return true;
          }

          // Check wildcard matches.
          if (bypassFilters[i].contains("*")) {
            boolean serialMatches = false;
            String serie = bypassFilters[i];
            String data = host;

            char anyCharacters = '*';
            while (data.length() > 0 && serie.length() > 0) {
              // This is a reference comparison, so it is usually false for substrings. A lone "*"
              // is still matched by the star-consuming branch below.
              if (serie == "*") {
                serialMatches = true;
                break;
              }
              else if (serie.charAt(0) != anyCharacters) {
                int pos = serie.indexOf("*");
                if (pos < 0) {
                  // With no '*' left, the rest of the filter must equal the rest of the host
                  // exactly.
                  serialMatches = serie.equals(data);
                  break;
                }
                // When the host is shorter than pos, the parts cannot be equal and this filter
                // does not match.
                String dataPart = data.substring(0, Math.min(pos, data.length()));
                String filterPart = serie.substring(0, pos);
                if (dataPart.equals(filterPart)) {
                  data = data.substring(pos);
                  serie = serie.substring(pos);
                }
                else {
                  break;
                }
              } else {
                // Consume the multiple "*"
                while (serie.length() > 0 && serie.charAt(0) == anyCharacters) {
                  serie = serie.substring(1);
                }
                if (serie.length() == 0) {
                  serialMatches = true;
                  break;
                }

                // Skip until the next characters.
                int pos = serie.indexOf("*");
                String nextChars = (pos >= 0) ? serie.substring(0, pos) : serie;
                // A middle part jumps to its first occurrence. The last part must end the host,
                // so it jumps to its last occurrence.
                int restart = (pos >= 0) ? data.indexOf(nextChars) : data.lastIndexOf(nextChars);
                if (restart >= 0) {
                  data = data.substring(restart);
                } else {
                  break;
                }
              }
            }

            if (serialMatches) {
              return true;
            }
          }
        }
      }

    } catch (Exception ex) {
      // The check failed, so assume that the address is not bypassed.
      return false;
    }

    return false;
  }

  /**
   * Blank credentials clear the value, but under scheme 0 it is then rebuilt from the blank parts.
   * For example, an empty user and password give "Basic " plus the base64 of ":".
   */
  private void updateAuthorization() {
    if (this.username.length() == 0 || this.password.length() == 0){
      this.authorization = "";
    }

    if (authScheme == 0) {
      authorization = "Basic " + StringUtil.base64Encode(1, username + ":" + password);
    }
  }
  
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  /**
   * Maps scheme codes to display names. Unknown codes give an empty string.
   */
  public static String toSchemeName(int scheme) {
    switch (scheme) {
      case 0: return "Basic";
      case 1: return "Digest";
      case 2: return "Proprietary";
      case 3: return "None";
      case 4: return "NTLM";
      case 5: return "Negotiate";
      case 6: return "Automatic";
      default: return "";
    }
  }
}
