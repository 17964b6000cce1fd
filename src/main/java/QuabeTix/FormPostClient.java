/*
 * Sends form fields over HTTP in one of three encodings, on top of HttpClient. addFormVar collects
 * fields in formVars. submit and submitTo go through runAction, which lets only one action run at
 * a time by using state under syncObject. runAction then builds a URL-encoded body, a multipart
 * body from the MimeMessage, or a query string added to the URL, and calls perform. resetForm
 * clears the fields and the multipart message and returns the encoding to name=value. Callbacks
 * from the base client are forwarded to the HttpEventListener when the target is one.
 */
package QuabeTix;

import java.util.Vector;

public class FormPostClient extends HttpClient {

	/**
	 * Creates a form posting client.
	 * 
	 * @param target
	 *            Event listener; used when it is an HttpEventListener.
	 * @param user
	 *            User object passed to the base client and to the multipart message.
	 */
	public FormPostClient(Object target, Object user) {
		super(target, user);
		// If the target is not an HttpEventListener, listener stays null and every forwarding
		// callback below does nothing.
		if (target instanceof HttpEventListener)
			listener = (HttpEventListener) target;
		multipart = new MimeMessage(null, user);
		multipart.setMaxParts(-1);
	}

	@Override
	public void onFinished(boolean timeout) {
		// The multipart message is told that the operation finished before the base client is
		// told.
		if (multipart != null)
			multipart.onFinished(timeout);
		super.onFinished(timeout);
	}

	private int state = 0; // 0 = idle, otherwise the running action
	private int encType = 0; // 0 = name=value, 1 = multipart/form-data, 2 = GET query
	private Vector formVars = new Vector();
	private MimeMessage multipart = null;
	private HttpEventListener listener = null;

	public void addFormVar(String name, String value) throws ProtocolException {
		formVars.add(new FormDataPart2(name, value));
	}

	@Override
	public void interrupt() throws ProtocolException {
		// Action 0 skips the busy check in runAction, so an interrupt can be issued while a submit
		// or reset is still running.
		runAction(0);
	}

	public void resetForm() throws ProtocolException {
		runAction(2);
	}

	public void submit() throws ProtocolException {
		runAction(1);
	}

	public void submitTo(String url) throws ProtocolException {
		setRequestUrl(url);
		runAction(1);
	}

	/**
	 * Fields are joined as name=value pairs separated by '&', with no trailing '&'. Both sides go
	 * through StringUtil.encode mode 3, and an empty field list yields an empty string.
	 */
	private String encodeFormVars() throws ProtocolException {
		StringBuffer sb = new StringBuffer();
		// Builds name=value pairs joined by '&'. getName is used as the field name and
		// getValue as the value.
		for (int i = 0; i < getFormVarCount(); i++) {
			FormDataPart2 var = getFormVar(i);
			sb.append(StringUtil.encode(3, var.getName()));
			sb.append('=');
			sb.append(StringUtil.encode(3, var.getValue()));
			if (i < getFormVarCount() - 1) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	/**
	 * The usePlatformURLEncoder setting is not available here: querying it returns "false".
	 */
	@Override
	protected String processConfigProperty(ConfigEntry cfg) throws ProtocolException {
		// isNameOnly decides between the reported value "false" and an empty result; other names
		// fall through to the base client.
		if (cfg.matchesName("usePlatformURLEncoder"))
			return cfg.isNameOnly() ? "false" : "";
		return super.processConfigProperty(cfg);
	}

	@Override
	public void get(String requestURL) throws ProtocolException {
		// get, head, post and delete call perform directly, so they neither check nor set state
		// and send no form fields.
		setRequestUrl(requestURL);
		super.perform(1);
	}

	@Override
	public void head(String requestURL) throws ProtocolException {
		setRequestUrl(requestURL);
		super.perform(3);
	}

	@Override
	public void post(String requestURL) throws ProtocolException {
		setRequestUrl(requestURL);
		super.perform(2);
	}

	@Override
	public void delete(String requestURL) throws ProtocolException {
		setRequestUrl(requestURL);
		super.perform(6);
	}

	public void runAction(int action) throws ProtocolException {
		if (action == 0) {
			super.interrupt();
			return;
		}
		// The check and the set of state happen under one lock, so two threads cannot both start
		// an action. A second caller gets error 143.
		synchronized (syncObject) {
			if (state != 0)
				throw new ProtocolException(143, "Busy performing other action.");
			state = action;
		}
		
		try {
			// A reset empties the field list, restarts the multipart message with action 5,
			// performs base action 4, and then calls setEncType(0), which also restores the
			// urlencoded content type.
			if (action == 2) {
				formVars.clear();
				multipart.startAction(5);
				super.perform(4);
				setEncType(0);
			} else {
				switch (encType) {
				case 0: {
					// Name=value mode posts the encoded field string as the request body.
					setPostData(StringUtil.toBytes(encodeFormVars()));
					super.perform(2);
				}
					break;
				case 1: {
					multipart.startAction(5);
					Vector v = multipart.getParts();
					// Each field becomes a MIME part whose content is its value bytes, with
					// encoding index 0 and a form-data Content-Disposition header carrying its
					// name.
					for (int i = 0; i < getFormVarCount(); i++) {
						FormDataPart2 var = getFormVar(i);
						var.setContent(StringUtil.toBytes(var.getValue()));
						var.setEncodingIndex(0);
						var.loadHeadersFromText("Content-Disposition: form-data; name=\"" + var.getName()
								+ "\"\r\n");
						v.add(var);
					}
					multipart.startAction(4);
					
					// This replaces the plain multipart/form-data type set by setEncType(1) with
					// one that carries the message boundary.
					setContentType("multipart/form-data; boundary=\"" + multipart.getBoundary() + "\"");
					setPostData(multipart.getData());
					super.perform(2);
				}
					break;
				case 2: {
					// The query is added to the current URL for this send only; the stored URL is
					// set back afterwards.
					String baseUrl = getUrl();
					// A '?' already in the URL makes the fields follow an '&', otherwise a '?'.
					// The finally block puts the original URL back even when perform throws.
					setRequestUrl(baseUrl + (baseUrl.indexOf('?') >= 0 ? "&" : "?") + encodeFormVars());
					try {
						super.perform(1);
					} finally {
						setRequestUrl(baseUrl);
					}
				}
					break;
				// Any other encType sends nothing, yet state is still reset below.
				default:
					break;
				}
			}
		} finally {
			synchronized (syncObject) {
				// Resetting state in finally keeps a failed perform from leaving the client
				// permanently busy.
				state = 0;
			}
		}
	}

	/**
	 * encType is stored even for values outside 0 to 2, but then the content type is left
	 * unchanged. Mode 2 clears it because the fields travel in the URL.
	 */
	public void setEncType(int encType) throws ProtocolException {
		this.encType = encType;
		switch (encType) {
		case 0: {
			setContentType("application/x-www-form-urlencoded");
		}
			break;
		case 1: {
			setContentType("multipart/form-data");
		}
			break;
		case 2: {
			setContentType("");
		}
			break;
		}
	}

	public int getEncType() {
		return encType;
	}

	public FormDataPart2 getFormVar(int formVarIndex) throws ProtocolException {
		// Throws error 202 when the index is outside the list. A null slot is replaced by an empty
		// FormDataPart2, so callers never receive null.
		ensureFormVar(formVarIndex);
		return (FormDataPart2) formVars.elementAt(formVarIndex);
	}

	void ensureFormVar(int formVarIndex) throws ProtocolException {
		if (formVarIndex < 0 || formVarIndex >= formVars.size()) {
			throw new ProtocolException(202, "Invalid FormVarIndex.");
		}
		if (formVars.elementAt(formVarIndex) == null)
			formVars.setElementAt(new FormDataPart2(), formVarIndex);
	}

	public Vector getFormVars() {
		// The live list is returned, so callers' changes affect the next submit.
		return formVars;
	}

	public int getFormVarCount() {
		return formVars.size();
	}

	@Override
	public void fireConnectedEvent(int statusCode, String description) {
		if (listener != null)
			listener.fireConnected(statusCode, description);
	}

	@Override
	public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description,
			String host) {
		if (listener != null)
			listener.fireConnectionStatus(connectionEvent, statusCode, description);
	}

	@Override
	public void notifyRedirect(String location, boolean[] cancel) {
		if (listener != null)
			listener.fireRedirect(location, cancel);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description) {
		// Unlike the other callbacks, the base handler runs before the listener is told.
		super.fireDisconnectedEvent(statusCode, description);
		if (listener != null)
			listener.fireDisconnected(statusCode, description);
	}

	@Override
	public void notifyHeader(String field, String value) {
		if (listener != null)
			listener.fireHeader(field, value);
	}

	@Override
	public void notifySetCookie(String cookieName, String cookieValue, String cookiePath,
			String cookieDomain, String cookieExpire, boolean cookieSecure) {
		if (listener != null)
			listener.fireSetCookie(cookieName, cookieValue, cookiePath, cookieDomain, cookieExpire, cookieSecure);
	}

	@Override
	public void onProgress(int connectionID) {
		// Progress is reported as a transfer start and onLength below as a transfer end.
		if (listener != null)
			listener.fireStartTransfer(connectionID);
	}

	@Override
	public void notifyTransfer(int connectionID, long bytesTransferred, int percentDone, byte[] chunk) {
		if (listener != null)
			listener.fireTransfer(connectionID, bytesTransferred, percentDone, chunk);
	}

	@Override
	public void onLength(int connectionID) {
		if (listener != null)
			listener.fireEndTransfer(connectionID);
	}

	@Override
	public void onError(int errorCode, String description) {
		if (listener != null)
			listener.fireError(errorCode, description);
	}

	@Override
	public void onLog(int logLevel, String message, String logType) {
		if (listener != null)
			listener.fireLog(logLevel, message, logType);
	}

	@Override
	public void notifyStatus(String message, int connId, String logType) {
		if (listener != null)
			listener.fireStatus(message, connId, logType);
	}

}
