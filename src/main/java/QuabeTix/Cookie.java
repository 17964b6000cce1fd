package QuabeTix;

/**
 * One HTTP cookie: name and value, and the domain, expiration, path and secure flag the server set.
 */
public class Cookie implements Cloneable {
	private String name = "";
	private String value = "";
	private String domain = "";
	private String expiration = "";
	private String path = "";
	private boolean secure = false;

	public Cookie() {
	}

	public Cookie(String name, String value) {
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
	}

	public Cookie(String name, String value, String expiration, String domain, String path, boolean secure) {
		this(name, value);
		this.expiration = expiration == null ? "" : expiration;
		this.domain = domain == null ? "" : domain;
		this.path = path == null ? "" : path;
		this.secure = secure;
	}

	public String getName() { return name; }

	public void setName(String name) throws ProtocolException { this.name = name == null ? "" : name; }

	public String getValue() { return value; }

	public void setValue(String value) throws ProtocolException { this.value = value == null ? "" : value; }

	public String getDomain() { return domain; }

	public String getExpiration() { return expiration; }

	public String getPath() { return path; }

	public boolean getSecure() { return secure; }

	@Override
	public Object clone() {
		return new Cookie(name, value, expiration, domain, path, secure);
	}
}
