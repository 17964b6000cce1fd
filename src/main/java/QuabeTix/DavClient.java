/*
 * WebDAV client on top of HttpClient. Each operation calls copySettingsToBase to reset the base
 * request while keeping host, port, scheme, authorization, cookies, proxy and credentials. It then
 * builds headers starting from the user's extra headers, sets the method, URL and body, and calls
 * perform. Method and body are cleared again in finally blocks. PROPFIND and PROPPATCH go through
 * sendRequest, which raises parseResponses so that notifyTransfer passes incoming bytes of 2xx
 * responses to the MultiStatusParser. Lock, depth, property and namespace fields are shared
 * between the setters and the XML builders, and reset clears them. Events go to a DavListener when
 * the message target implements one.
 */
package QuabeTix;

public class DavClient extends HttpClient {
	/**
	 * Indexed by a property's operation: 1 emits a set block, 2 a remove block, 0 is skipped by the
	 * PROPPATCH builder.
	 */
	private static final String[] updateOperations = new String[] { "", "set", "remove" };
	/**
	 * Kept here rather than in the base request, because copySettingsToBase resets the base before
	 * every request. newRequestBuffer puts these headers first in each request's header block.
	 */
	private String otherHeaders = "";
	private String credentials = "";
	private String lockToken = "";
	private String lockScope = "";
	private String lockType = "write";
	private String lockOwner = "";
	/**
	 * Holds header text rather than a number: "" means no Timeout header, otherwise "Infinite" or
	 * "Second-N". After a lock it holds whatever the server returned.
	 */
	private String lockTimeout = "";
	/**
	 * 0 sends no Depth header. Codes 1, 2 and 3 send Depth 0, 1 and infinity.
	 */
	private int depth = 0;
	public boolean propfindActive = false;
	/**
	 * 1 only while sendRequest's perform call runs. notifyTransfer parses incoming data only in
	 * that window.
	 */
	private int parseResponses = 0;
	private MultiStatusParser responseParser = null;
	protected java.util.Vector namespaces = new java.util.Vector();

	private java.util.Vector properties = new java.util.Vector();

	private java.util.Vector resources = new java.util.Vector();
	public StringList queryNames = new StringList();
	/**
	 * -1 stores every listed resource. A positive value caps how many addDirectoryEntry keeps. 0
	 * or any other negative value keeps none.
	 */
	private int maxResources = -1;
	private boolean overwrite = false;
	private boolean encodeUrl = false;
	protected String localFile = "";
	private String userName = "";
	private String password = "";

	private DavListener listener = null;

	/**
	 * The listener is set only when messageTarget implements DavListener, so all fire* overrides
	 * do nothing otherwise. Any exception from reset is ignored here.
	 */
	public DavClient(Object messageTarget, Object parent) {
		super(messageTarget, parent);
		if (messageTarget instanceof DavListener)
			listener = (DavListener) messageTarget;

		try {
			reset();
		} catch (ProtocolException ex) {
		}

		setTransferLimit(0L);
		responseParser = new MultiStatusParser(this, parent);
	}


	@Override
	public void close() {
		if (responseParser != null)
			responseParser.closeOnce();

		super.close();
	}

	@Override
	public void setOtherHeaders(String value) {
		otherHeaders = StringUtil.normalizeValue(value);
	}

	/**
	 * Passes the value straight to the base class's header setter. This bypasses this class's
	 * setOtherHeaders override, which would store it in otherHeaders instead.
	 */
	protected void applyUrl(String value) {
		super.setOtherHeaders(value);
	}

	@Override
	public String getOtherHeaders() {
		return otherHeaders;
	}

	public void setDepth(int value) {
		depth = value;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Translates the depth code into a header. For example, depth 2 appends "Depth: 1". Codes
	 * other than 1 to 3 add nothing.
	 */
	private void appendDepthHeader(StringBuffer sb) {
		switch (depth) {
		case 1:
			sb.append("Depth: 0\r\n");
			break;
		case 2:
			sb.append("Depth: 1\r\n");
			break;
		case 3:
			sb.append("Depth: infinity\r\n");
			break;
		}
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String value) {
		userName = StringUtil.normalizeValue(value);
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String value) {
		password = StringUtil.normalizeValue(value);
	}

	@Override
	public String getLocalFile() {
		return localFile;
	}

	@Override
	public void setLocalFile(String value) {
		synchronized (syncObject) {
			localFile = StringUtil.normalizeValue(value);
		}
	}

	@Override
	public void downloadStream(java.io.OutputStream value) {
		super.downloadStream(value);
		// A stream target replaces the file name, so the name is cleared to keep getResource from also
		// writing to a file.
		if (value != null)
			localFile = "";
	}

	/**
	 * As with downloadStream, clearing the name makes putResource attach an empty file name so the
	 * stream is used.
	 */
	@Override
	public void uploadStream(java.io.InputStream value) {
		super.uploadStream(value);
		if (value != null)
			localFile = "";

	}

	public void setLockToken(String value) {
		lockToken = value == null ? "" : value;
	}

	public String getLockToken() {
		return lockToken;
	}

	public void setLockScope(String value) {
		lockScope = value == null ? "" : value;
	}

	public String getLockScope() {
		return lockScope;
	}

	public void setLockType(String value) {
		lockType = value == null ? "" : value;
	}

	public String getLockType() {
		return lockType;
	}

	public void setLockOwner(String value) {
		lockOwner = value == null ? "" : value;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	/**
	 * 0 clears the timeout, -1 gives "Infinite", and any other value N gives "Second-N". For
	 * example, 600 gives "Second-600".
	 */
	public void setLockTimeout(int value) {
		lockTimeout = value == 0 ? "" : value == -1 ? "Infinite" : "Second-" + value;
	}

	/**
	 * The prefix check ignores case because the stored text may come from a server. "Second-600"
	 * gives 600, "Infinite" gives -1, and anything else gives 0. Non-digit text after the prefix
	 * makes parseLong throw, and values beyond int range are truncated by the cast.
	 */
	public int getLockTimeoutSeconds() {
		if (lockTimeout.toLowerCase().startsWith("second-"))
			return (int) Long.parseLong(lockTimeout.substring("second-".length()));
		if (lockTimeout.toLowerCase().equals("infinite"))
			return -1;
		return 0;
	}

	public java.util.Vector getNamespaces() {
		return namespaces;
	}

	/**
	 * Adds DAV: as the default namespace, with prefix "xmlns", only when no namespace already uses
	 * that URI.
	 */
	protected void ensureDavNamespace() {
		for (int _i_ = 0; _i_ < namespaces.size(); _i_++)
			if (("DAV:").equals(((XmlNamespace) namespaces.get(_i_)).getUri()))
				return;

		namespaces.add(new XmlNamespace("DAV:", "xmlns"));
	}

	/**
	 * Every namespace is rendered with a leading space for use inside an opening tag. A
	 * ProtocolException from toString is swallowed, so the attributes gathered before it are still
	 * returned.
	 */
	protected String namespaceAttributes() {
		StringBuffer attrs = new StringBuffer();
		ensureDavNamespace();
		try {
			for (int i = 0; i < namespaces.size(); i++)
				attrs.append(" " + ((XmlNamespace) namespaces.elementAt(i)).toString());

		} catch (ProtocolException ex) {
		}
		return attrs.toString();
	}

	/**
	 * An index outside the list throws error 202.
	 */
	public DavProperty getProperty(int index) throws ProtocolException {
		ensurePropertyAt(index);
		return (DavProperty) properties.elementAt(index);
	}

	void ensurePropertyAt(int index) throws ProtocolException {
		if (index < 0 || index >= properties.size())
			throw new ProtocolException(202, "Invalid DAVPropertyIndex.");
		if (properties.elementAt(index) == null)
			properties.setElementAt(new DavResource(), index);
	}

	void clearProperties() {
		properties.clear();
	}

	public java.util.Vector getProperties() {
		return properties;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/**
	 * A smaller count truncates the list. A larger count pads it with blank DavProperty objects.
	 */
	void setPropertyCount(int value) {
		if (value <= properties.size())
			properties.setSize(value);
		else {
			for (int i = properties.size(); i < value; i++)
				properties.addElement(new DavProperty());

		}
	}

	private void ensureResourceAt(int index) throws ProtocolException {
		if (index < 0 || index >= getResourceCount())
			throw new ProtocolException(202, "Invalid DAVResourceIndex.");
		if (resources.elementAt(index) == null)
			resources.setElementAt(new DavResource(), index);
	}

	public java.util.Vector getResources() {
		return resources;
	}

	public int getResourceCount() {
		return resources.size();
	}

	@Override
	protected String processConfigProperty(ConfigEntry entrySettings) throws ProtocolException {
		if (entrySettings.matchesName("MaxResources")) {
			if (!entrySettings.isNameOnly()) {
				maxResources = entrySettings.getInteger();
				return "";
			}
			return maxResources + "";
		}
		else if (entrySettings.matchesName("IsDir") && entrySettings.isNameOnly()) {
			int index = entrySettings.getIndex();
			ensureResourceAt(index);
			return ((DavResource) resources.get(index)).isDirectory() + "";
		}
		else if (entrySettings.matchesName("QueryPropertyNames")) {
			int i = 0;
			String[] queries;
			if (!entrySettings.isNameOnly()) {
				queryNames.clearAll();
				queries = StringUtil.split(entrySettings.getRawValue(), ",", true);
				for (; i < queries.length; i++)
					queryNames.addString(queries[i]);

				return "";
			}
			StringBuilder result = new StringBuilder();
			if (queryNames.size() > 0) {
				// i is still 0 here, because the write branch has already returned.
				result.append(queryNames.getString(i));
				for (int j = 1; j < queryNames.size(); j++) {
					result.append(",");
					result.append(queryNames.getString(j));
				}
			}
			return result.toString();
		}
		return super.processConfigProperty(entrySettings);
	}

	/**
	 * The name match ignores case, and the first match wins. Returns -1 when nothing matches.
	 */
	public int indexOfProperty(String name) throws ProtocolException {
		for (int _i_ = 0; _i_ < properties.size(); _i_++)
			if (name.equalsIgnoreCase(getProperty(_i_).getName()))
				return _i_;

		return (-1);
	}

	public int indexOfEmptyProperty() throws ProtocolException {
		for (int _i_ = 0; _i_ < properties.size(); _i_++)
			if ("".equalsIgnoreCase(getProperty(_i_).getName()))
				return _i_;

		return (-1);
	}

	/**
	 * A property whose name matches, ignoring case, gets its name and value replaced. Otherwise
	 * the first unnamed property is reused only if its value is empty. For example, [("", "")]
	 * reuses index 0. If neither applies, a new property is appended.
	 */
	public void setProperty(String name, String value) throws ProtocolException {
		int i;

		i = indexOfProperty(name);
		if (i == -1) {
			// reuse an unnamed slot that has no value yet
			for (int j = 0; j < properties.size(); j++) {
				j = indexOfEmptyProperty();
				if (j == -1)
					break;

				if (getProperty(j).getValue().equals("")) {
					i = j;
					break;
				}
				break;
			}
		}
		if (i == -1)
			properties.addElement(new DavProperty("DAV:", name, 0, "", value, ""));
		else {
			getProperty(i).setName(name);
			getProperty(i).setValue(value);
		}
	}

	/**
	 * XmlNamespace takes the URI first, so the two arguments are passed in swapped order.
	 */
	public void addNamespace(String prefix, String uri) throws ProtocolException {
		namespaces.add(new XmlNamespace(uri, prefix));
	}

	/**
	 * Unlike indexOfProperty, this match is case-sensitive. Error 472 is thrown when no property
	 * matches.
	 */
	public String getPropertyValue(String name) throws ProtocolException {
		for (int _i_ = 0; _i_ < properties.size(); _i_++)
			if (getProperty(_i_).getName().equals(name))
				return getProperty(_i_).getValue();

		throw new ProtocolException(472, "No such property: " + name + ".");
	}

	@Override
	public void reset() throws ProtocolException {
		resetDavState();
	}

	/**
	 * resources and maxResources are not touched here.
	 */
	protected void resetDavState() throws ProtocolException {
		// Clears base request state as well as every DAV field; the lock type returns to its default
		// of "write".
		super.resetRequest();
		lockTimeout = "";
		lockOwner = "";
		lockType = "write";
		lockScope = "";
		lockToken = "";
		credentials = "";
		otherHeaders = "";
		localFile = "";
		depth = 0;
		overwrite = false;
		properties.clear();
		namespaces.clear();
		queryNames.clearAll();
	}

	/**
	 * With no lock token, a lockinfo XML body is sent. With a token, an If header is sent instead
	 * and no body. Only status 200 or 201 is accepted, and anything else throws 9999. The type,
	 * scope, owner and timeout fields are then overwritten with the server's values, or with ""
	 * when absent. A response without a lock token throws 476.
	 */
	public void lock(String url) throws ProtocolException {
		StringBuffer headers = newRequestBuffer();
		appendDepthHeader(headers);
		if (lockTimeout.length() > 0) {
			headers.append("Timeout: ");
			headers.append(lockTimeout);
			headers.append("\r\n");
		}
		if (lockToken.length() > 0) {
			headers.append("If: (<");
			headers.append(lockToken);
			headers.append(">)\r\n");
		}

		// copySettingsToBase resets the base request, so it has to run before the URL, method,
		// headers and body are set. Otherwise they would be wiped.
		copySettingsToBase();
		super.setRequestUrl(url);
		setHttpMethod("LOCK");
		super.setOtherHeaders(headers.toString());
		if (lockToken.length() == 0)
			setPostData(StringUtil.toBytes(buildLockXml()));

		try {
			super.perform(2);
		} finally {
			setHttpMethod("");
			setPostData(EMPTY_BYTES);
		}

		if (!getStatusCode(getStatusLine()).equals("200") && !getStatusCode(getStatusLine()).equals("201"))
			throw new ProtocolException(9999, "Unknown server response: " + getStatusLine() + ".");

		XmlParser xmlParser = new XmlParser(null, syncObject);
		xmlParser.parseFragment(charsetConverter.decode(getResponseBody()), true);

		if (xmlParser.hasNode("/prop/lockdiscovery/activelock/locktype/[1]")) {
			xmlParser.assertXPath("/prop/lockdiscovery/activelock/locktype/[1]");
			// Drops any namespace prefix: "D:write" becomes "write". A name without a colon is
			// kept whole, since indexOf gives -1 and substring(0) is used.
			lockType = xmlParser.getElementName().substring(xmlParser.getElementName().indexOf(':') + 1);
		}
		else
			lockType = "";
		if (xmlParser.hasNode("/prop/lockdiscovery/activelock/lockscope/[1]")) {
			xmlParser.assertXPath("/prop/lockdiscovery/activelock/lockscope/[1]");
			lockScope = xmlParser.getElementName().substring(xmlParser.getElementName().indexOf(':') + 1);
		}
		else
			lockScope = "";
		if (xmlParser.hasNode("/prop/lockdiscovery/activelock/owner/href")) {
			xmlParser.assertXPath("/prop/lockdiscovery/activelock/owner/href");
			lockOwner = xmlParser.getNodeContent();
		}
		else
			lockOwner = "";

		if (xmlParser.hasNode("/prop/lockdiscovery/activelock/timeout")) {
			xmlParser.assertXPath("/prop/lockdiscovery/activelock/timeout");
			lockTimeout = xmlParser.getNodeContent();
		}
		else
			lockTimeout = "";

		if (!xmlParser.hasNode("/prop/lockdiscovery/activelock/locktoken/href"))
			throw new ProtocolException(476, "Server did not return a locktokens value.");
		xmlParser.assertXPath("/prop/lockdiscovery/activelock/locktoken/href");
		lockToken = xmlParser.getNodeContent();

	}

	/**
	 * Sends the current token in a Lock-Token header. No response status is checked here.
	 */
	public void unlock(String url) throws ProtocolException {
		StringBuffer headers = newRequestBuffer();
		if (lockToken.length() > 0) {
			headers.append("Lock-Token: <");
			headers.append(lockToken);
			headers.append(">\r\n");
		}
		copySettingsToBase();
		super.setOtherHeaders(headers.toString());
		super.setRequestUrl(url);
		setHttpMethod("UNLOCK");
		try {
			super.perform(2);
		} finally {
			setHttpMethod("");
		}
	}

	public void makeCollection(String url) throws ProtocolException {
		copySettingsToBase();
		super.setOtherHeaders(newRequestBuffer().toString());
		super.setRequestUrl(url);
		setHttpMethod("MKCOL");
		try {
			super.perform(2);
		} finally {
			setHttpMethod("");
		}
		// A 207 multistatus response means some part failed, so it is raised as error 471. Other
		// statuses are not checked here.
		if (getStatusCode(getStatusLine()).equals("207"))
			throw new ProtocolException(471, "Server error: " + getStatusLine());

	}

	/**
	 * localFile is handed to the base only for this request and cleared in finally, so later
	 * requests do not write to it.
	 */
	public void getResource(String url) throws ProtocolException {
		try {
			copySettingsToBase();
			super.setLocalFile(localFile);
			super.setOtherHeaders(newRequestBuffer().toString());
			super.setRequestUrl(url);
			super.perform(1);
		} finally {
			super.setLocalFile("");
		}
	}

	/**
	 * The body is cleared afterwards so that later requests do not resend it.
	 */
	public void postToResource(String url, byte[] bytes) throws ProtocolException {
		copySettingsToBase();
		setPostData(bytes);
		super.setOtherHeaders(newRequestBuffer().toString());
		try {
			super.post(url);
		} finally {
			setPostData(EMPTY_BYTES);
		}
	}

	public void putResource(String url) throws ProtocolException {
		try {
			copySettingsToBase();
			setAttachedFile(localFile);
			super.setOtherHeaders(newRequestBuffer().toString());
			super.put(url);
		} finally {
			setAttachedFile("");
		}
	}

	public void copy(String url, String dest) throws ProtocolException {
		sendCopyOrMove("COPY", url, dest);
	}

	public void move(String url, String dest) throws ProtocolException {
		sendCopyOrMove("MOVE", url, dest);
	}

	public void deleteResource(String url) throws ProtocolException {
		copySettingsToBase();
		super.setOtherHeaders(newRequestBuffer().toString());
		super.setRequestUrl(url);
		setHttpMethod("DELETE");
		try {
			super.perform(2);
		} finally {
			setHttpMethod("");
		}
		if (getStatusCode(getStatusLine()).equals("207"))
			throw new ProtocolException(471, "Server error: " + getStatusLine());

	}

	public void propfindPropertyNames(String url) throws ProtocolException {
		String prefix = getNamespacePrefix();
		sendRequest(url, "PROPFIND", "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + prefix + "propfind" + namespaceAttributes() + "><" + prefix + "propname/></"
				+ prefix + "propfind>");
	}

	public void propfindProperties(String url) throws ProtocolException {
		sendRequest(url, "PROPFIND", buildPropfindXml());
	}

	public void proppatch(String url) throws ProtocolException {
		sendRequest(url, "PROPPATCH", buildProppatchXml());
	}

	/**
	 * Clears resources before the listing starts. With no query names the body is empty. Otherwise
	 * allprop is sent plus each query name as an empty element written as given, so "Z:foo"
	 * becomes <Z:foo/> and needs its own namespace declared.
	 */
	public void propfindAll(String url) throws ProtocolException {
		propfindActive = true;
		resources.clear();
		String body = "";
		if (queryNames.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			String prefix = getNamespacePrefix();
			sb.append("<" + prefix + "propfind" + namespaceAttributes() + ">");
			sb.append("<" + prefix + "allprop/>");
			for (int _i_ = 0; _i_ < queryNames.size(); _i_++) {
				sb.append("<");
				sb.append(queryNames.getString(_i_));
				sb.append("/>");
			}
			sb.append("</" + prefix + "propfind>");
			body = sb.toString();
		}
		sendRequest(url, "PROPFIND", body);
		propfindActive = false;
	}

	/**
	 * Whether the Destination of COPY and MOVE is URL-encoded before it is sent.
	 */
	public boolean getEncodeUrl() {
		return encodeUrl;
	}

	public void setEncodeUrl(boolean value) {
		encodeUrl = value;
	}

	/**
	 * Starts from the user's extra headers. "Cache-Control: no-cache" is added whenever a proxy
	 * server is configured.
	 */
	protected StringBuffer newRequestBuffer() {
		StringBuffer newHeaders = new StringBuffer(otherHeaders);
		if (this.getProxy().getServer().length() > 0)
			newHeaders.append("Cache-Control: no-cache\r\n");

		return newHeaders;
	}

	/**
	 * The Destination value is URL-encoded only when encodeUrl is set. The Overwrite header is
	 * sent only when overwrite is true, so it is always "T". A non-empty credentials string
	 * becomes the request body. A 207 status is raised as error 471.
	 */
	private void sendCopyOrMove(String action, String url, String dest) throws ProtocolException {
		StringBuffer headers = newRequestBuffer();
		headers.append("Destination: ");
		headers.append(getEncodeUrl() ? StringUtil.encodeUrl(dest) : dest);
		headers.append("\r\n");

		appendDepthHeader(headers);
		if (overwrite) {
			headers.append("Overwrite: ");
			headers.append(overwrite ? "T" : "F");
			headers.append("\r\n");
		}
		if (lockToken.length() > 0) {
			headers.append("If: (<");
			headers.append(lockToken);
			headers.append(">)\r\n");
		}
		if (credentials.length() > 0)
			setPostData(StringUtil.toBytes(credentials));

		copySettingsToBase();
		setHttpMethod(action);
		super.setRequestUrl(url);
		super.setOtherHeaders(headers.toString());
		try {
			super.perform(2);
		} finally {
			setHttpMethod("");
		}
		if (getStatusCode(getStatusLine()).equals("207"))
			throw new ProtocolException(471, "Server error: " + getStatusLine());

	}

	/**
	 * The scope values "exclusive" and "shared" and the type "write" get the DAV prefix. Other
	 * values are used as given. Example with prefix "D:" and scope "exclusive":
	 * <D:lockscope><D:exclusive/></D:lockscope>. The owner element is always written, even when
	 * lockOwner is empty.
	 */
	private String buildLockXml() {
		StringBuffer sb = new StringBuffer();
		String prefix = getNamespacePrefix();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<" + prefix + "lockinfo" + namespaceAttributes() + ">");
		if (lockScope.length() > 0) {
			String elementName = lockScope;
			if (elementName.equals("exclusive") || elementName.equals("shared"))
				elementName = prefix + elementName;

			sb.append("<" + prefix + "lockscope>");
			sb.append("<");
			sb.append(elementName);
			sb.append("/>");
			sb.append("</" + prefix + "lockscope>");
		}
		if (lockType.length() > 0) {
			String elementName = lockType;
			if (elementName.equals("write"))
				elementName = prefix + elementName;

			sb.append("<" + prefix + "locktype>");
			sb.append("<");
			sb.append(elementName);
			sb.append("/>");
			sb.append("</" + prefix + "locktype>");
		}
		sb.append("<" + prefix + "owner>");
		sb.append("<" + prefix + "href>");
		sb.append(lockOwner);
		sb.append("</" + prefix + "href>");
		sb.append("</" + prefix + "owner>");
		sb.append("</" + prefix + "lockinfo>");
		return sb.toString();
	}

	/**
	 * The last DAV: namespace with a real prefix wins: addNamespace("D", "DAV:") gives "D:". If
	 * DAV: is only the default namespace, the result is "" and elements stay unprefixed.
	 */
	protected String getNamespacePrefix() {
		String prefix = "";
		XmlNamespace ns;
		for (int _i_ = 0; _i_ < namespaces.size(); _i_++) {
			ns = (XmlNamespace) namespaces.get(_i_);
			if (ns.getUri().equals("DAV:") && ns.getPrefix().length() > 0 && !ns.getPrefix().equals("xmlns"))
				prefix = ns.getPrefix() + ":";

		}
		return prefix;
	}

	/**
	 * With no properties an allprop request is built. Otherwise each property uses the prefix of
	 * its own namespace URI, or the DAV prefix when it has none. Example with prefix "D:": a
	 * property "getetag" with no namespace gives <D:getetag/>.
	 */
	private String buildPropfindXml() throws ProtocolException {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		String prefix = getNamespacePrefix();
		sb.append("<" + prefix + "propfind" + namespaceAttributes() + ">");
		if (properties.size() == 0)
			sb.append("<" + prefix + "allprop/>");
		else {
			sb.append("<" + prefix + "prop>");
			for (int _i_ = 0; _i_ < properties.size(); _i_++) {
				DavProperty prp = this.getProperty(_i_);
				sb.append("<");
				sb.append(prp.getNamespace().length() > 0 ? getPrefixForUri(prp.getNamespace()) : prefix);
				sb.append(prp.getName() + "/>");
			}
			sb.append("</" + prefix + "prop>");
		}
		sb.append("</" + prefix + "propfind>");

		return sb.toString();
	}

	/**
	 * Returns the first non-default prefix declared for uri. Returns "" when the URI is unknown or
	 * only the default, leaving the element unprefixed.
	 */
	private String getPrefixForUri(String uri) {
		XmlNamespace ns;
		for (int _i_ = 0; _i_ < namespaces.size(); _i_++) {
			ns = (XmlNamespace) namespaces.get(_i_);
			if (ns.getUri().equals(uri) && !ns.getPrefix().equals("xmlns"))
				return ns.getPrefix() + ":";
		}
		return "";
	}

	/**
	 * Each property with a non-zero operation gets its own set or remove block. Example with
	 * operation 1, name "author", value "x" and prefix "D:":
	 * <D:set><D:prop><D:author>x</D:author></D:prop></D:set>. An empty value gives a self-closing
	 * element.
	 */
	private String buildProppatchXml() throws ProtocolException {
		StringBuffer sb = new StringBuffer();
		String prefix = getNamespacePrefix();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<" + prefix + "propertyupdate" + namespaceAttributes() + ">");
		int operation;
		boolean found = false;
		DavProperty prp;
		for (int _i_ = 0; _i_ < properties.size(); _i_++) {
			operation = this.getProperty(_i_).getOperation();
			if (operation != 0) {
				prp = this.getProperty(_i_);
				sb.append("<" + prefix + updateOperations[operation] + ">");
				sb.append("<" + prefix + "prop>");
				sb.append("<");
				sb.append(prp.getNamespace().length() > 0 ? getPrefixForUri(prp.getNamespace()) : prefix);
				sb.append(prp.getName());
				if (prp.getValue().length() > 0) {
					sb.append(">" + prp.getValue() + "</");
					sb.append(prp.getNamespace().length() > 0 ? getPrefixForUri(prp.getNamespace()) : prefix);
					sb.append(prp.getName() + ">");
				}
				else
					sb.append("/>");
				sb.append("</" + prefix + "prop>");
				sb.append("</" + prefix + updateOperations[operation] + ">");
				found = true;
			}
		}
		// Error 477 when every property has operation 0, since an empty propertyupdate would be sent.
		if (!found)
			throw new ProtocolException(477, "PatchProperties cannot be performed when no property operations are specified.");
		sb.append("</" + prefix + "propertyupdate>");
		return sb.toString();
	}

	/**
	 * Callers build the body as the data argument before this runs. That order matters, because
	 * properties and namespaces are emptied here, before the request is sent. The response parser
	 * is reset at the same time.
	 */
	protected void sendRequest(String url, String method, String data) throws ProtocolException {
		copySettingsToBase();
		StringBuffer headers = newRequestBuffer();
		appendDepthHeader(headers);
		super.setOtherHeaders(headers.toString());
		setContentType("text/xml; charset=\"utf-8\"");
		setHttpMethod(method);
		super.setRequestUrl(url);
		setPostData(StringUtil.toBytes(data));
		parseResponses = 1;
		properties.setSize(0);
		namespaces.clear();
		responseParser.resetParser();
		try {
			super.perform(2);
		} finally {
			setPostData(EMPTY_BYTES);
			setHttpMethod("");
			// Lowered in finally so that transfers from later, unrelated requests are not fed to
			// the parser.
			parseResponses = 0;
		}
	}

	/**
	 * Authorization, port, scheme, host, cookies and a clone of the proxy are saved, then the base
	 * request is reset and they are restored. The stored user name and password are applied as
	 * well. Cookies are copied out before the reset. If cloning the proxy fails, the proxy is left
	 * as the reset leaves it.
	 */
	protected void copySettingsToBase() throws ProtocolException {
		String headers = super.getAuthorization();
		int port = super.getPort();
		String scheme = super.getScheme();
		String host = super.getHost();
		java.util.Vector cookies = new java.util.Vector();
		ProxySettings proxy = null;
		try {
			proxy = (ProxySettings) this.getProxy().clone();
		} catch (Exception e) {
		}
		cookies.addAll(super.getCookies());

		super.resetRequest();
		super.setAuthorization(headers);
		super.setUserName(userName);
		super.setPassword(password);
		super.setPort(port);
		super.setScheme(scheme);
		super.setHost(host);
		super.getCookies().addAll(cookies);

		if (proxy != null)
			setProxy(proxy);
	}

	@Override
	public void notifyTransfer(int direction, long total, int percentDone, byte[] bytes) {
		if (this.listener != null)
			this.listener.fireTransfer(direction, total, percentDone, bytes);

		// incoming data of a successful PROPFIND/PROPPATCH goes to the multistatus parser
		if (direction == 1) {
			try {
				if (parseResponses == 1 && getStatusCode(getStatusLine()).startsWith("2"))
					try {
						String strBody = StringUtil.bytesToString(bytes);
						responseParser.append2(strBody);
					} catch (ProtocolException ex) {
						setError(ex);
					}
			} catch (ProtocolException ex) {
			}
		}
	}

	@Override
	public void fireConnectionStatusEvent(String host, int port, String connectionEvent, String statusCode) {
		if (this.listener == null)
			return;
		this.listener.fireConnectionStatus(host, port, connectionEvent);
	}

	@Override
	public void fireConnectedEvent(int statusCode, String description) {
		if (this.listener == null)
			return;
		this.listener.fireConnected(statusCode, description);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description) {
		// Unlike the other events, the base class handler runs first, even when no listener is
		// set.
		super.fireDisconnectedEvent(statusCode, description);
		if (this.listener == null)
			return;
		this.listener.fireDisconnected(statusCode, description);

	}

	@Override
	public void notifyHeader(String field, String value) {
		if (this.listener == null)
			return;
		// Header and cookie events are suppressed once an error has been recorded.
		if (error != null)
			return;
		listener.fireHeader(field, value);
	}

	@Override
	public void notifyRedirect(String url, boolean[] accept) {
		if (this.listener == null)
			return;
		this.listener.fireRedirect(url, accept);
	}

	@Override
	public void notifyStatus(String code, int statusCode, String description) {
		if (this.listener == null)
			return;
		this.listener.fireStatus(code, statusCode, description);
	}

	@Override
	public void onLog(int logLevel, String message, String logType) {
		if (this.listener == null)
			return;
		this.listener.fireLog(logLevel, message, logType);
	}

	@Override
	public void onProgress(int direction) {
		if (this.listener == null)
			return;
		this.listener.fireStartTransfer(direction);
	}

	@Override
	public void onLength(int direction) {
		if (this.listener == null)
			return;
		this.listener.fireEndTransfer(direction);
	}

	@Override
	public void onError(int errorCode, String description) {
		if (this.listener == null)
			return;
		this.listener.fireError(errorCode, description);
	}

	@Override
	public void notifySetCookie(String name, String value, String domain, String expiration, String path, boolean secure) {
		if (this.listener == null)
			return;
		if (error != null)
			return;
		this.listener.fireSetCookie(name, value, domain, expiration, path, secure);
	}

	public void notifyResourceProperties(String resourceUri, String resourceProperties) {
		if (this.listener == null)
			return;
		this.listener.fireResourceProperties(resourceUri, resourceProperties);

	}

	/**
	 * Stores the entry only when maxResources is -1, or is positive and not yet reached. The
	 * listener is told either way. Example: with maxResources 2, a third entry is not stored but
	 * fireDirList still runs for it.
	 */
	public void addDirectoryEntry(String resourceUri, String displayName, String contentLanguage, String contentLength, String contentType, String lastModified, boolean isCollection) {
		if (maxResources == -1 || maxResources > 0 && resources.size() < maxResources) {
			DavResource entry = new DavResource(resourceUri, displayName, contentLanguage, contentLength, contentType, lastModified, isCollection);
			resources.addElement(entry);
		}
		if (this.listener == null)
			return;
		this.listener.fireDirList(resourceUri, displayName, contentLanguage, contentLength, contentType, lastModified);
	}

}
