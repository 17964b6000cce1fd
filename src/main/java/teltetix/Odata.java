/*
 * Exposes an OData client as property getters and setters plus action methods, all of which
 * delegate to one TextUtils instance created in the constructor. Setters and action methods catch
 * ProtocolException and rethrow it wrapped in the package's own exception type, while getters pass
 * engine values straight through or wrap non-null settings objects in fresh adapter objects. The
 * action methods (config through updateProperty, but not dispose) run a one-time runtime license
 * check before their engine call. That check may log, throw, or show a blocking Android dialog
 * built on the Context given at construction. Engine callbacks arrive on the fire methods, which
 * copy their arguments into event objects for the listener and turn any handler failure into an
 * error event plus an engine error.
 */
package teltetix;

import QuabeTix.ClientEventListener4;
import QuabeTix.CertHandle;
import QuabeTix.EntityDescriptor;
import QuabeTix.FirewallSettings;
import QuabeTix.ProtocolException;
import QuabeTix.LicenseManager;
import QuabeTix.ProxySettings;
import QuabeTix.SchemaAssociation;
import QuabeTix.SchemaProperty;
import QuabeTix.TextUtils;
import QuabeTix.AtomFeed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Wraps a TextUtils engine: public getters and setters delegate to it, and engine
 * ProtocolException failures are rethrown as TelteTixException. The engine calls back through
 * ClientEventListener4, and each callback is forwarded to the single registered
 * OdataEventListener.
 */
public class Odata implements ClientEventListener4, Serializable {

	/**
	 * The authorization scheme for the service.
	 *
	 * Possible values for this property are:
	 *
	 * <ul>
	 * <li>0 (default authBasic) Basic.</li>
	 * <li>1 authDigest Digest.</li>
	 * <li>2 authProprietary Proprietary.</li>
	 * <li>3 authNone No authentication.</li>
	 * <li>4 authNTLM NTLM.</li>
	 * <li>5 authNegotiate Negotiate.</li>
	 * <li>6 authOAuth OAuth.</li>
	 * </ul>
	 */
	public static final int authBasic			= 0;
	/**
	 * Scheme codes are passed to engine.setAuthScheme unchanged and are not range-checked here;
	 * the constructor selects authBasic.
	 */
	public static final int authDigest			= 1;
	public static final int authProprietary		= 2;
	public static final int authNone			= 3;
	public static final int authNtlm			= 4;
	public static final int authNegotiate		= 5;
	public static final int authOAuth			= 6;

	/**
	 * The OData version.
	 *
	 * Possible values for this property are:
	 *
	 * <ul>
	 * <li>0 odV2 OData version 2.0.</li>
	 * <li>1 odV3 OData version 3.0.</li>
	 * <li>2 odV4 OData version 4.0.</li>
	 * <li>3 odAuto Auto detect.</li>
	 * </ul>
	 */
	public static final int odV2				= 0;
	/**
	 * These codes reach the engine's setMaxVersion through setODataVersion unchanged; the
	 * constructor sets no version, so the initial value is whatever the engine starts with.
	 */
	public static final int odV3				= 1;
	public static final int odV4				= 2;
	public static final int odAuto				= 3;


	/**
	 * Used only for the license notice. checkLicense rethrows instead of showing a dialog when it
	 * is null, and showMessageDialog builds the dialog on it. checkLicense also clears it in its
	 * finally block, so it is not kept after the first check.
	 */
	private Context context;



	/**
	 * 	A descriptive summary of all the modules in the product.
	 */
	public String getAbout() { 
		// The text comes from AboutPropertyEditor, not from the engine.
		return AboutPropertyEditor.getAboutText();
	}
	/**
	 * Discards its argument, so getAbout is unaffected by any call here.
	 */
	public void setAbout(String s) { }

	private transient String cachedValue = null;

	/**
	 * Assigned in the constructor and read by nearly every member; dispose closes it but leaves
	 * the field set.
	 */
	private TextUtils engine = null;
	/**
	 * Single listener slot. Being transient, it is null after deserialization, so no events are
	 * forwarded until a listener is added again.
	 */
	private transient OdataEventListener eventListener = null;

	/**
	 * Key handed to the runtime license check. When it is null or empty, getRuntimeLicense tries
	 * to obtain one from LicenseManager.checkMachineKey and stores the result here.
	 */
	private String runtimeLicense = null;
	/**
	 * Once true, the action methods skip the license check for the life of this instance; it stays
	 * false after any check that throws.
	 */
	private boolean evaluationNotified = false;

	/**
	 * Creates an instance of Odata.
	 */
	public Odata(Context context, String runtimeLicense) {
		// The three shorter constructors delegate here with null for whatever they omit. A null
		// context makes license failures throw rather than show a dialog.
		this.runtimeLicense = runtimeLicense;
		this.context = context;

		// Defaults are applied with initializing set to true, and the flag is cleared after the
		// try block. If a setter throws ProtocolException, the remaining defaults are skipped
		// silently. If the TextUtils constructor itself throws, engine stays null and line 109
		// throws NullPointerException.
		try {
			// The engine is built before any default is applied, so the setters below run against
			// a fresh engine; both arguments are this instance.
			engine = new TextUtils(this, this);
			// disabled stays true only while the defaults below are written.
			engine.disabled = true;
			if (engine.isReusable()) {
				// Looper.myLooper() is non-null only on a thread that has prepared a Looper, such
				// as the Android main thread. The engine is told this only when isReusable()
				// returns true.
				engine.setMainThread(Looper.myLooper() != null);
			}
			// Defaults: empty authorization, password and user name, basic scheme and a timeout of
			// 60. Any later setter call overrides each of them.
			engine.setAuthorization("");
			engine.setAuthScheme(authBasic);
			engine.setPassword("");
			engine.setTimeout(60);
			engine.setUserName("");
		} catch (ProtocolException ex) {
		}
		// Runs whether or not one of the default setters threw.
		engine.disabled = false;
	}

	public Odata() {
		// With neither context nor key, license failures throw, and a key is looked up only if
		// getRuntimeLicense is called.
		this(null, null);
	}

	public Odata(Context context) {
		// Keeps the context for the evaluation dialog but has no key. The first action method
		// therefore checks with a null license unless getRuntimeLicense ran earlier and stored a
		// machine key.
		this(context, null);
	}

	public Odata(String runtimeLicense) {
		// Supplies a key but no context, so a failed license check always throws instead of
		// showing the dialog.
		this(null, runtimeLicense);
	}

	/**
	 * Used to set authorization for the service.
	 */
	public String getAuthorization() {
		// Getters read the engine directly with no license check; only setters and action methods
		// translate ProtocolException.
		return engine.getAuthorization();
	}

	public void setAuthorization(String authorization)
			throws TelteTixException {
		try {
			// Every setter follows this pattern. The value goes to the engine unchanged, and a
			// ProtocolException comes back wrapped, so callers handle one checked exception type.
			engine.setAuthorization(authorization);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The authorization scheme for the service.
	 *
	 * Possible values for this property are:
	 *
	 * <ul>
	 * <li>0 (default authBasic) Basic.</li>
	 * <li>1 authDigest Digest.</li>
	 * <li>2 authProprietary Proprietary.</li>
	 * <li>3 authNone No authentication.</li>
	 * <li>4 authNTLM NTLM.</li>
	 * <li>5 authNegotiate Negotiate.</li>
	 * <li>6 authOAuth OAuth.</li>
	 * </ul>
	 *
	 */
	public int getAuthScheme() {
		return engine.getAuthScheme();
	}

	public void setAuthScheme(int authScheme) throws TelteTixException {
		try {
			// The int is passed on as is, with no comparison against the auth constants above.
			engine.setAuthScheme(authScheme);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Used to browse the selected channel.
	 */
	public AtomChannel getChannel() {
		AtomFeed ret = engine.getChannel();
		// A null engine channel yields null. Otherwise a new AtomChannel wraps it on every call,
		// so two calls return distinct wrapper objects around the same feed.
		return (ret != null) ? new AtomChannel(ret) : null;
	}

	public void setChannel(AtomChannel channel)
			throws TelteTixException {
		try {
			// Unwraps to the engine's AtomFeed; null is passed through as null.
			engine.setChannel((channel != null) ? channel.getChannel() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Collection of cookies sent by the server.
	 */
	public HTTPCookieList getCookies() {
		// Builds a new list wrapper around the engine's cookies on each call. The second argument
		// is false here but true in getParsedHeaders.
		return new HTTPCookieList(engine.getCookies(), false);
	}

	/**
	 * Name of the author of a new entry.
	 */
	public String getEntryAuthor() {
		return engine.getEntryAuthor();
	}

	public void setEntryAuthor(String entryAuthor)
			throws TelteTixException {
		try {
			engine.setEntryAuthor(entryAuthor);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The number of Entry items in the Entries collection.
	 */
	public int getEntryCount() {
		return engine.getEntryCount();
	}

	/**
	 * ETag of a selected or a new Atom entry.
	 */
	public String getEntryETag() {
		// The entry ETag is the engine's etag value; getEtag and setEtag are the engine members
		// behind this pair.
		return engine.getEtag();
	}

	public void setEntryETag(String entryETag)
			throws TelteTixException {
		try {
			engine.setEtag(entryETag);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Id of an entry selected for processing.
	 */
	public String getEntryId() {
		return engine.getEntryId();
	}

	public void setEntryId(String entryId)
			throws TelteTixException {
		try {
			engine.setEntryId(entryId);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Index of an entry selected for processing.
	 */
	public int getEntryIndex() {
		return engine.getEntryIndex();
	}

	public void setEntryIndex(int entryIndex)
			throws TelteTixException {
		try {
			// The index goes to the engine unchanged, with no bounds check against getEntryCount
			// here.
			engine.setEntryIndex(entryIndex);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public ODataEntryLinkList getEntryLinks() {
		// Wraps the engine's link collection with false as the second argument, as is done for
		// entry properties and cookies.
		return new ODataEntryLinkList(engine.getEntryLinks(), false);
	}

	/**
	 * List of properties of an Odata entry.
	 */
	public ODataEntryPropertyList getEntryProperties() {
		return new ODataEntryPropertyList(engine.getEntryProperties(), false);
	}

	/**
	 * The Summary value of a selected or a new Atom entry.
	 */
	public String getEntrySummary() {
		return engine.getEntrySummary();
	}

	public void setEntrySummary(String entrySummary)
			throws TelteTixException {
		try {
			engine.setEntrySummary(entrySummary);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The Title of a selected or a new Atom entry.
	 */
	public String getEntryTitle() {
		return engine.getEntryTitle();
	}

	public void setEntryTitle(String entryTitle)
			throws TelteTixException {
		try {
			engine.setEntryTitle(entryTitle);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The entry type.
	 */
	public String getEntryType() {
		return engine.getEntryType();
	}

	public void setEntryType(String entryType)
			throws TelteTixException {
		try {
			engine.setEntryType(entryType);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The last update time of a selected or a new Atom entry.
	 */
	public String getEntryUpdated() {
		// Read-only: there is no setter for the update time.
		return engine.getEntryUpdated();
	}

	/**
	 * XML response received from the OData service (single entry).
	 */
	public String getEntryXML() {
		// The engine member is spelled getEntryXml, and setEntryXML writes the same value through
		// setEntryXml.
		return engine.getEntryXml();
	}

	public void setEntryXML(String entryXML)
			throws TelteTixException {
		try {
			engine.setEntryXml(entryXML);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * A set of properties related to firewall access.
	 */
	public Firewall getFirewall() {
		FirewallSettings ret = engine.getFirewallSettings();
		return (ret != null) ? new Firewall(ret) : null;
	}

	public void setFirewall(Firewall firewall)
			throws TelteTixException {
		try {
			// Unwraps through getCore, whereas Proxy and Certificate use getDelegate; null is
			// passed through as null.
			engine.setFirewall((firewall != null) ? firewall.getCore() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The current state of the Odata control.
	 */
	public boolean isIdle() {
		// Answers from the engine's state; nothing in this class tracks whether an operation is
		// running.
		return engine.isIdle();
	}

	/**
	 * The local host or IP address used for connections.
	 */
	public String getLocalHost() {
		return engine.getLocalHost();
	}

	public void setLocalHost(String localHost)
			throws TelteTixException {
		try {
			engine.setLocalHost(localHost);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The OData version to use.
	 */
	public int getODataVersion() {
		// The property is named ODataVersion but maps to the engine's max version and holds one of
		// the odV2 to odAuto codes.
		return engine.getMaxVersion();
	}

	public void setODataVersion(int ODataVersion)
			throws TelteTixException {
		try {
			engine.setMaxVersion(ODataVersion);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Other headers as a string to be added to the request.
	 */
	public String getOtherHeaders() {
		return engine.getOtherHeaders();
	}

	public void setOtherHeaders(String otherHeaders)
			throws TelteTixException {
		try {
			engine.setOtherHeaders(otherHeaders);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Other query options as a string to be added to the request.
	 */
	public String getOtherQueryOptions() {
		// Maps to the engine's query string, not to a separate options field.
		return engine.getQueryString();
	}

	public void setOtherQueryOptions(String otherQueryOptions)
			throws TelteTixException {
		try {
			engine.setQueryString(otherQueryOptions);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The parsed headers in HeaderList format.
	 */
	public HeaderList getParsedHeaders() {
		// The second argument is true here, unlike the false used for cookies and entry
		// collections.
		return new HeaderList(engine.getParsedHeaders(), true);
	}

	/**
	 * The password for the service authentication.
	 */
	public String getPassword() {
		return engine.getPassword();
	}

	public void setPassword(String password)
			throws TelteTixException {
		try {
			engine.setPassword(password);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * A set of properties related to a proxy Server.
	 */
	public Proxy getProxy() {
		ProxySettings ret = engine.getProxy();
		return (ret != null) ? new Proxy(ret) : null;
	}

	public void setProxy(Proxy proxy)
			throws TelteTixException {
		try {
			// Unwraps through getDelegate; null is passed through as null.
			engine.setProxy((proxy != null) ? proxy.getDelegate() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Used to filter the responses by specific rules.
	 */
	public String getQueryFilter() {
		return engine.getFilter();
	}

	public void setQueryFilter(String queryFilter)
			throws TelteTixException {
		try {
			engine.setFilter(queryFilter);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Used to order the collection returned from the server by the named property (in ascending or descending order).
	 */
	public String getQueryOrderBy() {
		return engine.getOrderBy();
	}

	public void setQueryOrderBy(String queryOrderBy)
			throws TelteTixException {
		try {
			engine.setOrderBy(queryOrderBy);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Used to specify the properties that should be returned for each entry.
	 */
	public String getQuerySelect() {
		return engine.getSelect();
	}

	public void setQuerySelect(String querySelect)
			throws TelteTixException {
		try {
			engine.setSelect(querySelect);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Indicates the number of items in the queried collection that are to be skipped and not included in the result.
	 */
	public String getQuerySkip() {
		// Skip and top are kept as strings end to end, so no numeric parsing or validation happens
		// in this class.
		return engine.getSkip();
	}

	public void setQuerySkip(String querySkip)
			throws TelteTixException {
		try {
			engine.setSkip(querySkip);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Value of skiptoken used for server-driven paging.
	 */
	public String getQuerySkipToken() {
		return engine.getSkipToken();
	}

	public void setQuerySkipToken(String querySkipToken)
			throws TelteTixException {
		try {
			engine.setSkipToken(querySkipToken);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Indicates the number of items in the queried collection to be included in the result.
	 */
	public String getQueryTop() {
		return engine.getTop();
	}

	public void setQueryTop(String queryTop)
			throws TelteTixException {
		try {
			engine.setTop(queryTop);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The path of the resource in the OData Service.
	 */
	public String getResourcePath() {
		// The engine getter is getResourcePathValue while the setter is setResourcePath, so both
		// must be kept in step if either engine name changes.
		return engine.getResourcePathValue();
	}

	public void setResourcePath(String resourcePath)
			throws TelteTixException {
		try {
			engine.setResourcePath(resourcePath);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public ODataSchemaAssociation getSchemaAssociation() {
		// Associations are the engine's navigation collection. This getter, the count and the
		// index all read navigation members, and the item returned follows the index last set.
		SchemaAssociation ret = engine.getNavigation();
		return (ret != null) ? new ODataSchemaAssociation(ret) : null;
	}

	public int getSchemaAssociationCount() {
		return engine.getNavigationCount();
	}

	/**
	 * The index of the current association in the collection of available associations.
	 */
	public int getSchemaAssociationIndex() {
		return engine.getNavigationIndex();
	}

	public void setSchemaAssociationIndex(int ODataSchemaAssociationIndex)
			throws TelteTixException {
		try {
			engine.setNavigationIndex(ODataSchemaAssociationIndex);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public ODataSchemaEntity getSchemaEntity() {
		// Entities map to the engine's entity sets. The item returned follows getEntitySetIndex,
		// and setSchemaEntity selects one by name instead.
		EntityDescriptor ret = engine.getEntitySet();
		return (ret != null) ? new ODataSchemaEntity(ret) : null;
	}

	public int getSchemaEntityCount() {
		return engine.getEntitySetCount();
	}

	/**
	 * The index of the current entity in the collection of available entities for the service.
	 */
	public int getSchemaEntityIndex() {
		return engine.getEntitySetIndex();
	}

	public void setSchemaEntityIndex(int ODataSchemaEntityIndex)
			throws TelteTixException {
		try {
			engine.setEntitySetIndex(ODataSchemaEntityIndex);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The name of an entity identifying property if available.
	 */
	public String[] getSchemaKeys() {
		// Returns the array the engine returns, with no wrapping.
		return engine.getSchemaKeys();
	}

	public ODataSchemaProperty getSchemaProperty() {
		// Follows the property index; setSchemaProperty selects a property by name instead.
		SchemaProperty ret = engine.getProperty();
		return (ret != null) ? new ODataSchemaProperty(ret) : null;
	}

	public int getSchemaPropertyCount() {
		return engine.getPropertyCount();
	}

	/**
	 * The index of the current property in the collection of available properties for the entity type.
	 */
	public int getSchemaPropertyIndex() {
		return engine.getPropertyIndex();
	}

	public void setSchemaPropertyIndex(int ODataSchemaPropertyIndex)
			throws TelteTixException {
		try {
			engine.setPropertyIndex(ODataSchemaPropertyIndex);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public ODataSchemaProperty getSchemaTypeField() {
		// Type fields are the engine's complex type properties; setSchemaType selects the complex
		// type they belong to.
		SchemaProperty ret = engine.getComplexTypeProperty();
		return (ret != null) ? new ODataSchemaProperty(ret) : null;
	}

	public int getSchemaTypeFieldCount() {
		return engine.getComplexTypePropertyCount();
	}

	/**
	 * The index of the current property in the collection of available properties for the complex type.
	 */
	public int getSchemaTypeFieldIndex() {
		return engine.getComplexTypePropertyIndex();
	}

	public void setSchemaTypeFieldIndex(int ODataSchemaTypeFieldIndex)
			throws TelteTixException {
		try {
			engine.setComplexTypePropertyIndex(ODataSchemaTypeFieldIndex);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The base URI of the OData service.
	 */
	public String getServiceRootURI() {
		return engine.getServiceRootUri();
	}

	public void setServiceRootURI(String serviceRootURI)
			throws TelteTixException {
		try {
			engine.setServiceRootUri(serviceRootURI);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The server certificate to accept.
	 */
	public Certificate getSSLAcceptServerCert() {
		CertHandle ret = engine.getAcceptServerCert();
		return (ret != null) ? new Certificate(ret) : null;
	}

	public void setSSLAcceptServerCert(Certificate sslAcceptServerCert)
			throws TelteTixException {
		try {
			// Unwraps through getDelegate; null is passed through as null.
			engine.setAcceptServerCert((sslAcceptServerCert != null) ? sslAcceptServerCert.getDelegate() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The certificate to be used during client authentication.
	 */
	public Certificate getSSLCert() {
		CertHandle ret = engine.getSslCertificate();
		return (ret != null) ? new Certificate(ret) : null;
	}

	public void setSSLCert(Certificate sslCert)
			throws TelteTixException {
		try {
			engine.setSslCertificate((sslCert != null) ? sslCert.getDelegate() : null);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The server certificate for the last successful connection.
	 */
	public Certificate getSSLServerCert() {
		// Read-only; it reflects the certificate the engine kept from its last connection.
		CertHandle ret = engine.getServerCertificate();
		return (ret != null) ? new Certificate(ret) : null;
	}

	/**
	 * The timeout for operations.
	 */
	public int getTimeout() {
		return engine.getTimeout();
	}

	public void setTimeout(int timeout)
			throws TelteTixException {
		try {
			// The constructor starts this at 60.
			engine.setTimeout(timeout);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The transferred data.
	 */
	public byte[] getTransferredData() {
		// Returns the engine's response body array as is.
		return engine.getResponseBody();
	}

	/**
	 * The name of the user for the service authentication.
	 */
	public String getUser() {
		// Maps to the engine's user name.
		return engine.getUserName();
	}

	public void setUser(String user)
			throws TelteTixException {
		try {
			engine.setUserName(user);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Retrieves the runtime license key of the current instance.
	 */
	public String getRuntimeLicense() {
		// A stored non-empty key wins. For example, after setRuntimeLicense("abc") this returns
		// "abc" without any lookup.
		if (runtimeLicense != null && runtimeLicense.length() > 0) {
			return runtimeLicense;
		}

		try {
			// Any exception from the machine key lookup is swallowed. The result, even null, is
			// stored in the field, so a non-empty value is returned directly on the next call.
			runtimeLicense = LicenseManager.checkMachineKey(81, Odata.class, new int[1]);
		} catch (Exception e) { }

		// Callers get an empty string rather than null when no key is known.
		return runtimeLicense == null ? "" : runtimeLicense;
	}

	/**
	 * Sets the runtime license key of the current instance.
	 */
	public void setRuntimeLicense(String key) {
		// Null and empty keys are ignored, keeping the previous key. For example, "-" is
		// non-empty, so it is stored first and then cleared to null by the next check, leaving the
		// key unset.
		if (key != null && key.length() > 0) {
			runtimeLicense = key;
		}
		if ("-".equals(key)) {
			runtimeLicense = null;
		}
	}

	/**
	 * Checks the runtime license and shows the evaluation notice when needed.
	 */
	private void checkLicense() {
		try {
			// Checks the field itself, not getRuntimeLicense, so no machine key lookup happens
			// here unless getRuntimeLicense ran earlier.
			LicenseManager.checkRuntimeKey(81, Odata.class, runtimeLicense);
		} catch (RuntimeException e) {
			Log.e("TelteTix 2020", e.getMessage());
			// Without a context the notice cannot be shown, so the failure propagates as an
			// unchecked exception out of the calling action method.
			if (context == null) {
				throw e;
			}
			// Failures whose message contains either of these codes are rethrown even when a
			// context exists. Only other failures lead to the evaluation notice.
			if (e.getMessage().contains("code: N") || e.getMessage().contains("code: O")) {
				throw e;
			}
			String msg = "TelteTix 2020 (Odata component).\r\n";
			msg += "This application uses an evaluation version of the component. ";
			msg += "You may test it for a period of 30 days as specified in the Licensing ";
			msg += "Agreement.  Further use requires a license.  For more information, ";
			msg += "please visit www.componentvendor.example.";

			// After the dialog the method returns normally, so the calling action method goes on
			// to its engine call.
			showMessageDialog(msg);
			evaluationNotified = true;
		} finally {
			// Runs on every path, so the context is dropped after the first check. A check that
			// threw leaves evaluationNotified false, and the retry in the next action method then
			// rethrows because the context is gone.
			context = null;
		}
	}

	private void showMessageDialog(final String message) {
		// True when the calling thread has no Looper. Such a thread needs one to host the Handler
		// and the dialog, and it then blocks until the dialog is dismissed.
		final boolean quitLooper = Looper.myLooper() == null;

		if (quitLooper)
			Looper.prepare();

		// The context is non-null here, because checkLicense calls this only after confirming it
		// is set.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Binds to the current thread's Looper, which is why prepare must run first on a thread
		// without one.
		final Handler handler = new Handler();

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Only the temporary looper is stopped. Quitting is posted, so it runs after the
				// click handling returns; on a thread that already had a looper, dismissing does
				// nothing more.
				if (quitLooper) {
					handler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
				}
			}
		};

		// Not cancelable, so only OK dismisses the dialog, and only OK ends the temporary loop.
		builder.setMessage(message).setCancelable(false).setPositiveButton("OK", buttonListener);

		if (quitLooper) {
			// Showing is posted rather than done directly, so it runs inside the loop started
			// below.
			handler.post(new Runnable() {
				public void run() {
					builder.show();
				}
			});
			// Blocks this thread until the OK handler quits the looper. The license check, and the
			// action method that triggered it, resume only after the user taps OK.
			Looper.loop();
			Log.d("SSL", "Out of looper!");
		} else {
			// With an existing looper, the dialog is shown and this method returns at once without
			// waiting.
			builder.show();
		}
	}

	/**
	 * Each action method begins with this one-time license check. A RuntimeException from
	 * checkLicense is not caught by the ProtocolException handler and reaches the caller
	 * unwrapped.
	 */
	public String config(String configurationString)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				// Reached only when checkLicense returned normally, so a check that threw is
				// repeated on the next call.
				evaluationNotified = true;
			}
			// Passes the string to getConfigProperty and returns the engine's answer.
			return engine.getConfigProperty(configurationString);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void createEntry()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.createEntry();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The three arguments go to executeOperation in the order received.
	 */
	public void customRequest(String method, String url,
			String content)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.executeOperation(method, url, content);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Maps to the engine's deleteEntity.
	 */
	public void deleteEntry()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.deleteEntity();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The argument is passed to getXPathValue, which supplies the returned value.
	 */
	public String getEntryProperty(String XPath)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			return engine.getXPathValue(XPath);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Maps to fetchMetadata and returns nothing; results are read afterwards through the schema
	 * getters.
	 */
	public void getSchema()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.fetchMetadata();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Reports the engine's hasXPath result for the given path.
	 */
	public boolean hasXPath(String XPath)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			return engine.hasXPath(XPath);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Maps to fetchEntitySet; entries are then read through the entry getters and the entity
	 * events.
	 */
	public void queryService()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.fetchEntitySet();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Even reset runs the license check the first time it is called.
	 */
	public void reset()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.reset();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Both arguments go to setXPathValue in the order received.
	 */
	public void setEntryProperty(String propertyValueType, String propertyValue)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.setXPathValue(propertyValueType, propertyValue);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Selects by name through selectEntitySet, which is distinct from setting the entity index.
	 */
	public void setSchemaEntity(String entitySetNameSpace)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.selectEntitySet(entitySetNameSpace);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Selects by name through selectProperty.
	 */
	public void setSchemaProperty(String schemaPropertyNameSpace)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.selectProperty(schemaPropertyNameSpace);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Selects by name through selectComplexType, which determines what the type field getters
	 * report.
	 */
	public void setSchemaType(String complexTypeNameSpace)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.selectComplexType(complexTypeNameSpace);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Maps to the engine's updateEntity.
	 */
	public void updateEntry()  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.updateEntity();
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Maps to patchEntity with the name and value as given.
	 */
	public void updateProperty(String propertyName, String propertyValue)  throws TelteTixException  {

		try {
			if (!evaluationNotified) {
				checkLicense();
				evaluationNotified = true;
			}
			engine.patchEntity(propertyName, propertyValue);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * No license check is made here, so disposing never shows the notice. The null guard matters
	 * because a finalizer can run on an object whose constructor threw before engine was assigned.
	 */
	public void dispose()  throws TelteTixException  {

		try {
			if (engine != null) {
				engine.close();
			}
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// A wrapped exception from close propagates out of the finalizer, but super.finalize
			// still runs.
			dispose();
		} finally {
			super.finalize();
		}
	}

	/* ClientEventListener4 implementation */
	@Override
	public void fireConnected(int statusCode, String description) {
		// Events are built only when a listener is registered; otherwise the callback does
		// nothing.
		if (eventListener != null) {
			OdataConnectedEvent e = new OdataConnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.connected(e);
			} catch (Throwable exc) {
				// Any Throwable from the handler, including errors, becomes a ProtocolException
				// with code -1 and a message naming the event.
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Connected event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				// The listener's error handler is told first, then the engine receives the same
				// exception through setError. An exception thrown by error() here is not caught.
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireDisconnected(int statusCode, String description) {
		if (eventListener != null) {
			// Mirrors fireConnected, with the status code and description copied as received.
			OdataDisconnectedEvent e = new OdataDisconnectedEvent(this);
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.disconnected(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Disconnected event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireEndTransfer(int direction) {
		if (eventListener != null) {
			OdataEndTransferEvent e = new OdataEndTransferEvent(this);
			// The direction value is copied as received; its pairing with start and transfer
			// events is decided by the engine.
			e.direction = direction;
			try {
				eventListener.endTransfer(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the EndTransfer event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireEntity(String namespace) {
		if (eventListener != null) {
			OdataEntityEvent e = new OdataEntityEvent(this);
			// The engine's namespace argument becomes the event's name field.
			e.name = namespace;
			try {
				eventListener.entity(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Entity event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireEntry(String id, String title, String summary, String etag) {
		if (eventListener != null) {
			OdataEntryEvent e = new OdataEntryEvent(this);
			e.id = id;
			e.title = title;
			e.summary = summary;
			// The etag argument lands in the upper-case ETag field.
			e.ETag = etag;
			try {
				eventListener.entry(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Entry event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireError(int errorCode, String description) {
		if (eventListener != null) {
			OdataErrorEvent e = new OdataErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;
			try {
				// Delivers the engine's own error code and text rather than a wrapped code.
				eventListener.error(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Error event handler: " + exc.getMessage());
				// When the error handler itself fails, no second error event is sent, since that
				// would call the same failing handler. Only the engine is told.
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireHeader(String field, String value) {
		if (eventListener != null) {
			OdataHeaderEvent e = new OdataHeaderEvent(this);
			e.field = field;
			// Fired once per header field and value pair the engine reports.
			e.value = value;
			try {
				eventListener.header(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Header event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireLog(int logLevel, String message, String logType) {
		if (eventListener != null) {
			OdataLogEvent e = new OdataLogEvent(this);
			// Level, message and type are copied as received, with no filtering by level here.
			e.logLevel = logLevel;
			e.message = message;
			e.logType = logType;
			try {
				eventListener.log(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Log event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireProperty(String name, String type, boolean key) {
		if (eventListener != null) {
			OdataPropertyEvent e = new OdataPropertyEvent(this);
			e.name = name;
			e.typeName = type;
			e.nullable = key;
			try {
				eventListener.property(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Property event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireSetCookie(String name, String value, String expires,
			String domain, String path, boolean secure) {
		if (eventListener != null) {
			// All six cookie attributes are copied as received, including the expiry string
			// unparsed.
			OdataSetCookieEvent e = new OdataSetCookieEvent(this);
			e.name = name;
			e.value = value;
			e.expires = expires;
			e.domain = domain;
			e.path = path;
			e.secure = secure;
			try {
				eventListener.setCookie(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the SetCookie event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject,
			String certIssuer, String status, boolean[] accept) {
		if (eventListener != null) {
			OdataSSLServerAuthenticationEvent e = new OdataSSLServerAuthenticationEvent(this);
			e.certEncoded = certEncoded;
			e.certSubject = certSubject;
			e.certIssuer = certIssuer;
			e.status = status;
			// accept is a one-element array used for input and output. The handler sees the
			// engine's starting value and may change e.accept.
			e.accept = accept[0];
			try {
				eventListener.SSLServerAuthentication(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the SSLServerAuthentication event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
			// Copied back even when the handler threw. For example, if the engine passes false and
			// the handler sets e.accept to true, accept[0] becomes true; with no listener,
			// accept[0] is left untouched.
			accept[0] = e.accept;
		}
	}

	@Override
	public void fireSSLStatus(String message) {
		if (eventListener != null) {
			OdataSSLStatusEvent e = new OdataSSLStatusEvent(this);
			e.message = message;
			try {
				// Carries only the message text.
				eventListener.SSLStatus(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the SSLStatus event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireStartTransfer(int direction) {
		if (eventListener != null) {
			OdataStartTransferEvent e = new OdataStartTransferEvent(this);
			e.direction = direction;
			try {
				// The direction value is copied as received, matching fireEndTransfer.
				eventListener.startTransfer(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the StartTransfer event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireStatus(String httpVersion, int statusCode, String description) {
		if (eventListener != null) {
			OdataStatusEvent e = new OdataStatusEvent(this);
			// Carries the HTTP version string along with the status code and description.
			e.HTTPVersion = httpVersion;
			e.statusCode = statusCode;
			e.description = description;
			try {
				eventListener.status(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Status event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}

	@Override
	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
		if (eventListener != null) {
			OdataTransferEvent e = new OdataTransferEvent(this);
			e.direction = direction;
			e.bytesTransferred = bytesTransferred;
			e.percentDone = percentDone;
			// bytesTransferred is a long and percentDone an int. text is assigned by reference, so
			// the handler sees the engine's array itself.
			e.text = text;
			try {
				eventListener.transfer(e);
			} catch (Throwable exc) {
				ProtocolException exc1 = new ProtocolException(exc, -1,
						"An unhandled error occurred in the Transfer event handler: " + exc.getMessage());
				OdataErrorEvent se = new OdataErrorEvent(this);
				se.errorCode = exc1.getErrorCode();
				se.description = exc1.getMessage();
				eventListener.error(se);
				engine.setError(exc1);
			}
		}
	}


	public synchronized void addOdataEventListener(OdataEventListener l)
			throws TooManyListenersException {
		// Replaces any previous listener without notice; TooManyListenersException is declared but
		// never thrown here.
		eventListener = l;
	}


	public synchronized void removeOdataEventListener(OdataEventListener l) {
		// Clears the slot whatever is passed, even a listener other than the one registered.
		eventListener = null;
	}

}
