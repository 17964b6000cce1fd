package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * HTTP/1.1 client engine on the secure socket client: builds the request from its properties, sends
 * it, parses the status line, headers and body (content length, chunked or until close; gzip and
 * deflate decoded), keeps cookies and follows redirects as FollowRedirects says. Events go to the
 * event target when it is an HttpEventSink; the engines built on this one override the notify hooks.
 * perform codes: 1 GET, 2 POST, 3 HEAD, 4 reset, 5 PUT, 6 DELETE.
 */
public class HttpClient extends SecureSocketClient {
	public static final byte[] emptyBytes = EMPTY_BYTES;

	private HttpEventSink sink = null;
	public boolean constructing = false;

	private String accept = "";
	private boolean allowCompression = true;
	private String attachedFile = "";
	private String authorization = "";
	private int authScheme = 0;
	private String httpMethod = "";
	private String contentType = "";
	private Vector cookies = new Vector();
	private int followRedirects = 0;
	private String from = "";
	private String httpVersion = "1.1";
	private String ifModifiedSince = "";
	private String localFile = "";
	private String otherHeaders = "";
	private String password = "";
	private byte[] postData = EMPTY_BYTES;
	private String pragma = "";
	private ProxySettings proxy = new ProxySettings();
	private String range = "";
	private String referer = "";
	private long transferLimit = 0L;
	private String userName = "";
	private String scheme = "http";
	private String host = "";
	private int port = 80;
	private String path = "/";
	private OutputStream downloadStream = null;
	private InputStream uploadStream = null;

	private String statusLine = "";
	private String responseHeaders = "";
	private Vector parsedHeaders = new Vector();
	private byte[] responseBody = EMPTY_BYTES;
	private boolean busy = false;

	// receive state: 0 status line, 1 headers, 2 body by length, 3 chunk size, 4 chunk data,
	// 5 chunk trailer, 6 body until close, 7 done
	protected int parseState = 7;
	private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
	private ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
	private long remaining = 0L;
	private long received = 0L;
	private long expectedLength = -1L;
	private boolean headRequest = false;
	private String contentEncoding = "";
	private boolean closeAfter = false;
	private ProtocolException bodyError = null;
	// upgrade mode (WebSocket): no "Connection: close", and the socket stays open after a 101 reply
	private boolean upgradeRequest = false;
	protected String protocolName = "HTTP";
	protected String schemeName = "HTTP";
	protected String secureSchemeName = "HTTPS";

	public HttpClient(Object eventTarget, Object owner) {
		super(eventTarget, owner);
		if (eventTarget instanceof HttpEventSink)
			sink = (HttpEventSink) eventTarget;
	}

	// PROPERTIES --------------------------------------------------------------

	public String getAccept() { return accept; }
	public void setAccept(String value) { accept = StringUtil.normalize(value); }
	public boolean getAllowCompression() { return allowCompression; }
	public void setAllowCompression(boolean value) { allowCompression = value; }
	public String getAttachedFile() { return attachedFile; }
	public void setAttachedFile(String value) { attachedFile = StringUtil.normalize(value); }
	public String getAuthorization() { return authorization; }
	public void setAuthorization(String value) { authorization = StringUtil.normalize(value); }
	public int getAuthScheme() { return authScheme; }
	public void setAuthScheme(int value) { authScheme = value; }
	public String getHttpMethod() { return httpMethod; }
	public void setHttpMethod(String value) { httpMethod = StringUtil.normalize(value); }
	public String getContentType() { return contentType; }
	public void setContentType(String value) { contentType = StringUtil.normalize(value); }
	public Vector getCookies() { return cookies; }
	public int getFollowRedirects() { return followRedirects; }
	public void setFollowRedirects(int value) { followRedirects = value; }
	public String getFrom() { return from; }
	public void setFrom(String value) { from = StringUtil.normalize(value); }
	public String getHttpVersion() { return httpVersion; }
	public void setHttpVersion(String value) { httpVersion = StringUtil.normalize(value); }
	public String getIfModifiedSince() { return ifModifiedSince; }
	public void setIfModifiedSince(String value) { ifModifiedSince = StringUtil.normalize(value); }
	public String getLocalFile() { return localFile; }
	public void setLocalFile(String value) { localFile = StringUtil.normalize(value); }
	public String getOtherHeaders() { return otherHeaders; }
	public void setOtherHeaders(String value) { otherHeaders = StringUtil.normalize(value); }
	public String getPassword() { return password; }
	public void setPassword(String value) { password = StringUtil.normalize(value); }
	public byte[] getPostData() { return postData; }
	public void setPostData(byte[] value) { postData = value == null ? EMPTY_BYTES : value; }
	public String getPragma() { return pragma; }
	public void setPragma(String value) { pragma = StringUtil.normalize(value); }
	public ProxySettings getProxy() { return proxy; }
	public void setProxy(ProxySettings value) { proxy = value; }
	public void setFirewall(FirewallSettings value) throws ProtocolException { setFirewallSettings(value == null ? new FirewallSettings() : value); }
	public String getRange() { return range; }
	public void setRange(String value) { range = StringUtil.normalize(value); }
	public String getReferer() { return referer; }
	public void setReferer(String value) { referer = StringUtil.normalize(value); }
	public long getTransferLimit() { return transferLimit; }
	public void setTransferLimit(long value) { transferLimit = value; }
	public String getUserName() { return userName; }
	public void setUserName(String value) { userName = StringUtil.normalize(value); }
	public String getScheme() { return scheme; }
	public void setScheme(String value) { scheme = StringUtil.normalize(value).toLowerCase(); }
	public String getHost() { return host; }
	public void setHost(String value) { host = StringUtil.normalize(value); }
	public int getPort() { return port; }
	public void setPort(int value) { port = value; }
	public String getPath() { return path; }
	public void setPath(String value) { path = StringUtil.normalize(value).length() == 0 ? "/" : value; }
	public String getStatusLine() { return statusLine; }
	public String getResponseHeaders() { return responseHeaders; }
	/** The headers of the last response, parsed into HeaderField entries. */
	public Vector getParsedHeaders() { return parsedHeaders; }
	public byte[] getResponseBody() { return responseBody; }
	public String getResponseContentType() { return headerValue("Content-Type"); }
	public void setUpgradeRequest(boolean value) { upgradeRequest = value; }
	/** The status code of a status line ("HTTP/1.1 101 Switching Protocols" gives "101"). */
	public String getStatusCode(String line) { String[] p = StringUtil.normalize(line).trim().split(" ", 3); return p.length > 1 ? p[1] : ""; }
	/** The reason phrase of a status line. */
	public String getStatusMessage(String line) { String[] p = StringUtil.normalize(line).trim().split(" ", 3); return p.length > 2 ? p[2] : ""; }
	public boolean isIdle() { return !busy; }
	public void setMainThread(boolean value) { setUseMasterThread(value); }
	public void downloadStream(OutputStream stream) { downloadStream = stream; }
	public void uploadStream(InputStream stream) { uploadStream = stream; }
	protected InputStream getUploadStream() { return uploadStream; }

	public String getUrl() {
		if (host.length() == 0)
			return "";
		boolean defaultPort = ("https".equals(scheme) && port == 443) || (!"https".equals(scheme) && port == 80);
		return scheme + "://" + host + (defaultPort ? "" : ":" + port) + path;
	}

	public void setRequestUrl(String url) throws ProtocolException {
		url = StringUtil.normalize(url).trim();
		if (url.length() == 0) {
			host = "";
			path = "/";
			return;
		}
		int p = url.indexOf("://");
		if (p > 0) {
			setScheme(url.substring(0, p));
			url = url.substring(p + 3);
			port = ("https".equals(scheme) || secureSchemeName.equalsIgnoreCase(scheme)) ? 443 : 80;
			int slash = url.indexOf('/');
			String authority = slash < 0 ? url : url.substring(0, slash);
			path = slash < 0 ? "/" : url.substring(slash);
			int at = authority.lastIndexOf('@');
			if (at >= 0) {
				String cred = authority.substring(0, at);
				authority = authority.substring(at + 1);
				int c = cred.indexOf(':');
				userName = c < 0 ? cred : cred.substring(0, c);
				password = c < 0 ? "" : cred.substring(c + 1);
			}
			int colon = authority.lastIndexOf(':');
			if (colon > 0 && authority.indexOf(']') < colon) {
				try {
					port = Integer.parseInt(authority.substring(colon + 1));
				} catch (NumberFormatException e) {
					throw new ProtocolException(160, "Invalid port in URL: " + authority);
				}
				authority = authority.substring(0, colon);
			}
			host = authority;
		} else if (url.startsWith("/")) {
			path = url;
		} else {
			// relative to the current path
			int slash = path.lastIndexOf('/');
			path = (slash < 0 ? "/" : path.substring(0, slash + 1)) + url;
		}
	}

	public void setCookie(String name, String value) {
		for (int i = 0; i < cookies.size(); i++) {
			Cookie c = (Cookie) cookies.elementAt(i);
			if (c.getName().equals(name)) {
				cookies.removeElementAt(i);
				break;
			}
		}
		cookies.addElement(new Cookie(name, value));
	}

	public void setConnected(boolean value) throws ProtocolException {
		if (value) {
			if (!isConnected())
				connectTo(host, port);
		} else if (isConnected()) {
			disconnect();
		}
	}

	// ACTIONS -----------------------------------------------------------------

	public void get(String url) throws ProtocolException { setRequestUrl(url); perform(1); }
	public void post(String url) throws ProtocolException { setRequestUrl(url); perform(2); }
	public void head(String url) throws ProtocolException { setRequestUrl(url); perform(3); }
	public void put(String url) throws ProtocolException { setRequestUrl(url); perform(5); }
	public void delete(String url) throws ProtocolException { setRequestUrl(url); perform(6); }
	public void resetRequest() throws ProtocolException { perform(4); }

	public void processEvents() throws ProtocolException {
		pause();
	}

	public void resetHeaders() {
		accept = "";
		authorization = "";
		contentType = "";
		cookies.removeAllElements();
		from = "";
		ifModifiedSince = "";
		otherHeaders = "";
		pragma = "";
		range = "";
		referer = "";
		postData = EMPTY_BYTES;
		attachedFile = "";
	}

	public void close() {
		try {
			if (isConnected())
				disconnect();
		} catch (ProtocolException e) {
		}
	}

	public void perform(int method) throws ProtocolException {
		if (method == 0) {
			interrupt();
			return;
		}
		if (method == 4) {
			resetHeaders();
			userName = "";
			password = "";
			localFile = "";
			httpMethod = "";
			setRequestUrl("");
			statusLine = "";
			responseHeaders = "";
			parsedHeaders = new Vector();
			responseBody = EMPTY_BYTES;
			return;
		}
		synchronized (syncObject) {
			if (busy)
				throw new ProtocolException(143, "Busy performing other action.");
			busy = true;
		}
		try {
			if (host.length() == 0)
				throw new ProtocolException(160, "No URL specified.");
			byte[] body = requestBody(method);
			String verb = httpMethod.length() > 0 ? httpMethod
					: method == 1 ? "GET" : method == 2 ? "POST" : method == 3 ? "HEAD" : method == 5 ? "PUT" : "DELETE";
			for (int hop = 0; ; hop++) {
				exchange(verb, body);
				int code = statusCode();
				String location = headerValue("Location");
				if (code >= 300 && code < 400 && code != 304 && location.length() > 0 && hop < 20) {
					String oldScheme = scheme;
					String oldUrl = getUrl();
					boolean[] accept = new boolean[] { followRedirects == 1 };
					setRequestUrl(location);
					if (followRedirects == 2)
						accept[0] = oldScheme.equals(scheme);
					notifyRedirect(location, accept);
					if (accept[0]) {
						if (code == 303 || ((code == 301 || code == 302) && "POST".equals(verb))) {
							verb = "GET";
							body = null;
						}
						continue;
					}
					setRequestUrl(oldUrl);
				}
				// an HTTP error status is error 151; the status line tells which
				if (code >= 400)
					throw new ProtocolException(151, statusLine.length() > 0 && statusLine.indexOf(' ') > 0 ? statusLine.substring(statusLine.indexOf(' ') + 1) : "HTTP error " + code);
				break;
			}
		} finally {
			busy = false;
		}
	}

	private byte[] requestBody(int method) throws ProtocolException {
		if (method != 2 && method != 5)
			return null;
		try {
			InputStream in = uploadStream;
			if (in == null && attachedFile.length() > 0)
				in = new FileInputStream(attachedFile);
			if (in == null)
				return postData;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			if (uploadStream == null)
				in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new ProtocolException(e, 305, "Could not read the upload data: " + e.getMessage());
		}
	}

	protected void appendHeaders(StringBuffer sb) {
	}

	private void exchange(String verb, byte[] body) throws ProtocolException {
		StringBuffer sb = new StringBuffer();
		sb.append(verb).append(' ').append(path).append(" HTTP/").append(httpVersion).append("\r\n");
		boolean defaultPort = ("https".equals(scheme) && port == 443) || (!"https".equals(scheme) && port == 80);
		sb.append("Host: ").append(host).append(defaultPort ? "" : ":" + port).append("\r\n");
		if (accept.length() > 0) sb.append("Accept: ").append(accept).append("\r\n");
		if (allowCompression) sb.append("Accept-Encoding: gzip, deflate\r\n");
		if (authorization.length() > 0) {
			sb.append("Authorization: ").append(authorization).append("\r\n");
		} else if (userName.length() > 0 && authScheme == 0) {
			sb.append("Authorization: Basic ").append(java.util.Base64.getEncoder().encodeToString(StringUtil.encodeCharset(userName + ":" + password, "UTF-8"))).append("\r\n");
		}
		if (from.length() > 0) sb.append("From: ").append(from).append("\r\n");
		if (ifModifiedSince.length() > 0) sb.append("If-Modified-Since: ").append(ifModifiedSince).append("\r\n");
		if (pragma.length() > 0) sb.append("Pragma: ").append(pragma).append("\r\n");
		if (range.length() > 0) sb.append("Range: ").append(range.startsWith("bytes=") ? range : "bytes=" + range).append("\r\n");
		if (referer.length() > 0) sb.append("Referer: ").append(referer).append("\r\n");
		StringBuffer cookieLine = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie c = (Cookie) cookies.elementAt(i);
			String d = c.getDomain().toLowerCase().replaceFirst("^\\.", "");
			if (d.length() > 0 && !host.equalsIgnoreCase(d) && !host.toLowerCase().endsWith("." + d))
				continue;
			if (c.getSecure() && !"https".equals(scheme))
				continue;
			cookieLine.append(cookieLine.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
		}
		if (cookieLine.length() > 0) sb.append("Cookie: ").append(cookieLine).append("\r\n");
		if (body != null) {
			sb.append("Content-Type: ").append(contentType.length() > 0 ? contentType : "application/x-www-form-urlencoded").append("\r\n");
			sb.append("Content-Length: ").append(body.length).append("\r\n");
		}
		appendHeaders(sb);
		if (otherHeaders.length() > 0) {
			sb.append(otherHeaders);
			if (!otherHeaders.endsWith("\r\n")) sb.append("\r\n");
		}
		if (!upgradeRequest)
			sb.append("Connection: close\r\n");
		sb.append("\r\n");

		synchronized (syncObject) {
			statusLine = "";
			responseHeaders = "";
			parsedHeaders = new Vector();
			responseBody = EMPTY_BYTES;
			lineBuffer.reset();
			bodyBuffer.reset();
			received = 0L;
			expectedLength = -1L;
			contentEncoding = "";
			closeAfter = false;
			bodyError = null;
			headRequest = "HEAD".equals(verb);
			parseState = 0;
		}
		resetWaiter();
		// the socket itself, not an override's Connected handling (WebSocketClient)
		if (isConnected())
			super.doConnect(false);
		setSslEnabled("https".equals(scheme) || secureSchemeName.equalsIgnoreCase(scheme));
		setRemoteHost(host);
		setRemotePort(port);
		super.doConnect(true);
		fireConnectionStatusEvent("Connected to " + host + ".", 0, "OK", "");
		// raw bytes on the socket, past any override of sendDataRange (WebSocketClient frames what it sends)
		byte[] head = StringUtil.toBytes(sb.toString());
		super.sendDataRange(head, 0, head.length);
		if (body != null && body.length > 0) {
			onProgress(0);
			int sent = 0;
			while (sent < body.length) {
				int n = Math.min(8192, body.length - sent);
				super.sendDataRange(body, sent, n);
				sent += n;
				notifyTransfer(0, sent, (int) (sent * 100L / body.length), StringUtil.copyRange(body, sent - n, n));
			}
			onLength(0);
		}
		try {
			while (parseState != 7) {
				if (!isConnected()) {
					synchronized (syncObject) {
						if (parseState == 6 || (parseState == 2 && expectedLength < 0))
							finishBody();
					}
					if (parseState != 7)
						throw error != null ? error : new ProtocolException(32000, "Connection closed before the response was complete.");
					break;
				}
				waitRemaining();
			}
			if (bodyError != null)
				throw bodyError;
		} finally {
			if (isConnected() && !(upgradeRequest && statusCode() == 101)) {
				try {
					super.doConnect(false);
				} catch (ProtocolException e) {
				}
			}
		}
	}

	// RECEIVE -----------------------------------------------------------------

	@Override
	public void fireDataInEvent(byte[] data, boolean eol) {
		synchronized (syncObject) {
			try {
				int i = 0;
				while (i < data.length && parseState != 7) {
					switch (parseState) {
					case 0: case 1: case 3: case 5: {
						int nl = -1;
						for (int j = i; j < data.length; j++) {
							if (data[j] == '\n') { nl = j; break; }
						}
						if (nl < 0) {
							lineBuffer.write(data, i, data.length - i);
							i = data.length;
							break;
						}
						lineBuffer.write(data, i, nl - i);
						i = nl + 1;
						String line = StringUtil.bytesToString(lineBuffer.toByteArray());
						lineBuffer.reset();
						if (line.endsWith("\r"))
							line = line.substring(0, line.length() - 1);
						onLine(line);
						break;
					}
					case 2: case 4: case 6: {
						int n = data.length - i;
						if (parseState != 6 && n > remaining)
							n = (int) remaining;
						bodyBuffer.write(data, i, n);
						received += n;
						remaining -= n;
						i += n;
						byte[] chunk = new byte[n];
						System.arraycopy(data, i - n, chunk, 0, n);
						if (contentEncoding.length() == 0)
							notifyTransfer(1, received, expectedLength > 0 ? (int) (received * 100 / expectedLength) : 0, chunk);
						if (parseState == 2 && remaining == 0)
							finishBody();
						else if (parseState == 4 && remaining == 0)
							parseState = 5;
						break;
					}
					}
				}
			} catch (ProtocolException e) {
				setError(e);
				bodyError = e;
				parseState = 7;
			}
			NetworkUtils.notifyAllWaiters(syncObject);
		}
	}

	private void onLine(String line) throws ProtocolException {
		switch (parseState) {
		case 0:
			if (line.length() == 0)
				return;
			statusLine = line;
			int sp = line.indexOf(' ');
			int sp2 = sp < 0 ? -1 : line.indexOf(' ', sp + 1);
			notifyStatus(sp < 0 ? line : line.substring(0, sp), statusCode(),
					sp2 < 0 ? "" : line.substring(sp2 + 1));
			parseState = 1;
			break;
		case 1:
			if (line.length() == 0) {
				int code = statusCode();
				if (code >= 100 && code < 200 && code != 101) {
					responseHeaders = "";
					parsedHeaders = new Vector();
					parseState = 0;
					return;
				}
				contentEncoding = headerValue("Content-Encoding").toLowerCase();
				if ("identity".equals(contentEncoding))
					contentEncoding = "";
				String te = headerValue("Transfer-Encoding").toLowerCase();
				String len = headerValue("Content-Length");
				if (headRequest || code == 204 || code == 304 || code == 101) {
					finishBody();
					return;
				}
				onProgress(1);
				if (te.indexOf("chunked") >= 0) {
					parseState = 3;
				} else if (len.length() > 0) {
					expectedLength = Long.parseLong(len.trim());
					remaining = expectedLength;
					parseState = 2;
					if (remaining == 0)
						finishBody();
				} else {
					parseState = 6;
				}
				return;
			}
			if ((line.startsWith(" ") || line.startsWith("\t")) && parsedHeaders.size() > 0) {
				((HeaderField) parsedHeaders.lastElement()).appendValue(" " + line.trim());
				responseHeaders += line + "\r\n";
				return;
			}
			responseHeaders += line + "\r\n";
			int colon = line.indexOf(':');
			String name = colon < 0 ? line : line.substring(0, colon).trim();
			String value = colon < 0 ? "" : line.substring(colon + 1).trim();
			parsedHeaders.addElement(new HeaderField(name, value));
			notifyHeader(name, value);
			if (name.equalsIgnoreCase("Set-Cookie"))
				parseSetCookie(value);
			break;
		case 3: {
			int semi = line.indexOf(';');
			String size = (semi < 0 ? line : line.substring(0, semi)).trim();
			if (size.length() == 0)
				return;
			remaining = Long.parseLong(size, 16);
			parseState = remaining == 0 ? 5 : 4;
			if (remaining == 0)
				expectedLength = -2L;
			break;
		}
		case 5:
			// the CRLF after chunk data, or the trailer after the last chunk
			if (expectedLength == -2L) {
				if (line.length() == 0)
					finishBody();
			} else {
				parseState = 3;
			}
			break;
		}
	}

	private void parseSetCookie(String value) {
		String[] parts = value.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0)
			return;
		String name = parts[0].substring(0, eq).trim();
		String val = parts[0].substring(eq + 1).trim();
		String expires = "", domain = "", cpath = "";
		boolean secure = false;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			int e = p.indexOf('=');
			String k = (e < 0 ? p : p.substring(0, e)).trim().toLowerCase();
			String v = e < 0 ? "" : p.substring(e + 1).trim();
			if (k.equals("expires")) expires = v;
			else if (k.equals("domain")) domain = v;
			else if (k.equals("path")) cpath = v;
			else if (k.equals("secure")) secure = true;
		}
		for (int i = 0; i < cookies.size(); i++) {
			if (((Cookie) cookies.elementAt(i)).getName().equals(name)) {
				cookies.removeElementAt(i);
				break;
			}
		}
		cookies.addElement(new Cookie(name, val, expires, domain.length() > 0 ? domain : host, cpath, secure));
		notifySetCookie(name, val, expires, domain, cpath, secure);
	}

	private void finishBody() throws ProtocolException {
		if (parseState == 7)
			return;
		boolean hadBody = parseState >= 2;
		parseState = 7;
		byte[] body = bodyBuffer.toByteArray();
		bodyBuffer.reset();
		if (contentEncoding.length() > 0 && body.length > 0) {
			body = decode(body, contentEncoding);
			notifyTransfer(1, body.length, 100, body);
		}
		try {
			if (downloadStream != null) {
				downloadStream.write(body);
				downloadStream.flush();
			} else if (localFile.length() > 0) {
				FileOutputStream out = new FileOutputStream(localFile);
				out.write(body);
				out.close();
			} else {
				if (transferLimit > 0 && body.length > transferLimit)
					body = StringUtil.copyRange(body, 0, (int) transferLimit);
				responseBody = body;
			}
		} catch (java.io.IOException e) {
			throw new ProtocolException(e, 305, "Could not write the response body: " + e.getMessage());
		}
		if (hadBody)
			onLength(1);
	}

	private static byte[] decode(byte[] body, String encoding) throws ProtocolException {
		try {
			InputStream in;
			if (encoding.indexOf("gzip") >= 0) {
				in = new GZIPInputStream(new ByteArrayInputStream(body));
			} else if (encoding.indexOf("deflate") >= 0) {
				// zlib-wrapped deflate as the RFC says; raw deflate from servers that send it
				boolean zlib = body.length > 1 && (body[0] & 0x0f) == 8 && (((body[0] & 0xff) << 8) | (body[1] & 0xff)) % 31 == 0;
				in = new InflaterInputStream(new ByteArrayInputStream(body), new Inflater(!zlib));
			} else {
				return body;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new ProtocolException(e, 306, "Could not decode the " + encoding + " response body: " + e.getMessage());
		}
	}

	int statusCode() {
		int sp = statusLine.indexOf(' ');
		if (sp < 0)
			return 0;
		String rest = statusLine.substring(sp + 1).trim();
		int end = rest.indexOf(' ');
		try {
			return Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	String headerValue(String name) {
		for (int i = 0; i < parsedHeaders.size(); i++) {
			HeaderField h = (HeaderField) parsedHeaders.elementAt(i);
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();
		}
		return "";
	}

	// EVENT HOOKS -------------------------------------------------------------

	@Override
	public void fireConnectedEvent(int statusCode, String description) {
		if (sink != null) sink.fireConnected(statusCode, description);
	}

	@Override
	public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventParam) {
		if (sink != null) sink.fireConnectionStatus(connectionEvent, statusCode, description);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description) {
		synchronized (syncObject) {
			NetworkUtils.notifyAllWaiters(syncObject);
		}
		if (sink != null) sink.fireDisconnected(statusCode, description);
	}

	@Override
	public void onError(int errorCode, String description) {
		if (sink != null) sink.fireError(errorCode, description);
	}

	@Override
	public void onLog(int level, String message, String logType) {
		if (sink != null) sink.fireLog(level, message, logType);
	}

	/** Start of a transfer: direction 0 is the request body, 1 the response body. */
	@Override
	public void onProgress(int direction) {
		if (sink != null) sink.fireStartTransfer(direction);
	}

	/** End of a transfer. */
	public void onLength(int direction) {
		if (sink != null) sink.fireEndTransfer(direction);
	}

	public void onChunk(int direction, long bytesTransferred, byte[] text) {
	}

	public void notifyTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
		onChunk(direction, bytesTransferred, text);
		if (sink != null) sink.fireTransfer(direction, bytesTransferred, percentDone, text);
	}

	public void notifyHeader(String field, String value) {
		if (sink != null) sink.fireHeader(field, value);
	}

	public void notifyRedirect(String location, boolean[] accept) {
		if (sink != null) sink.fireRedirect(location, accept);
	}

	public void notifySetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
		if (sink != null) sink.fireSetCookie(name, value, expires, domain, path, secure);
	}

	public void notifyStatus(String httpVersion, int statusCode, String description) {
		if (sink != null) sink.fireStatus(httpVersion, statusCode, description);
	}
}
