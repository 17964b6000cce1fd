package QuabeTix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TextUtils extends HttpClient {

	private ClientEventListener4 listener = null;

	/**
	 * The service root URI.
	 */
	private String serviceRootUri = "";

	/**
	 * Set resource path from ServiceRootURI to query.
	 */
	private String resourcePath = "";

	/**
	 * Assign query option.
	 * The option shold be delimited by & ie: "$skip=12&amp;$top=100"
	 */
	private String queryString = "";

	/**
	 * [String]Assign Odata system query option: $filter.
	 */
	private String filter = "";

	/**
	 * [String]Assign Odata system query option: $orderby.
	 */
	private String orderBy = "";

	/**
	 * [String].Assign Odata system query option: $select.
	 */
	private String select = "";

	/**
	 * [String]Assign Odata system query option: $skip.
	 */
	private String skip = "";

	/**
	 * [String]Assign Odata system query option: $top.
	 */
	private String top = "";

	/**
	 * The SkipToken is a string token that identifies the starting point of the next page of a collection.
	 */
	private String skipToken = "";

	private int entitySetIndex = 0; //[int]current index of Schema Entities (EntitySet in Edmx)

	private int propertyIndex = 0; //[int]current index of entity type properties (EntityType -> Property in Edmx )

	private int complexTypePropertyIndex = 0; //[int]current index of the properties of the current complex type.

	private int navigationIndex = 0; //[int]current index of Navigation Proertys (EntityType -> SchemaAssociation in Edmx).

	private int complexTypeIndex = 0; //[int]current index of schema complex types.

	private AtomFeed channel = new AtomFeed(); //The channel (feed) of the response.

	private int entryIndex = 0; //[int]index of the feed result entries.

	private Vector entries = new Vector(); //The Data Service Feed or Entry collection.

	private int nameFormat = 0; //The name format used for names and email addresses (0 to 2).

	private Vector entitySets = new Vector(); //A vector of EntityDescriptors parsed from the services Edmx schema.

	private Vector entityTypes = new Vector(); //A vector of EntityTypes parsed from the services Edmx schema.

	private Vector complexTypes = new Vector(); //A vector of complex type PropertyLists parsed from the services Edmx schema.

	private ODataEntry emptyEntry = new ODataEntry(); //Entry used when no entry is selected.

	private int totalCount = 0; //Value of the feed's count element.

	private String payload = "";

	private int maxVersionSetting = 3;

	private int odataVersion = 3; //The specific version to use (if known) or 3 to negotiate

	private int requestFormat = 0; //The format to use for requests JSON(0) or XML(1)

	private boolean encodeResourcePath = true; //Indicates if the resource path should be URL encoded on the request (Default = true)

	private XmlParser atomReader;

	private JsonReader jsonReader;

	/**
	 * TextUtils Constructor
	 */
	public TextUtils(Object listener, Object config) {
		super(listener, config);
		if (listener instanceof ClientEventListener4)
			this.listener = (ClientEventListener4)listener;

		atomReader = new XmlParser(null, config);
		jsonReader = new JsonReader(null, config);

		resetState2();
	}

	//Cleanup
	@Override
	public void onFinished(boolean forced) {
		if (atomReader != null) {
			atomReader.closeOnce();
		}
		if (jsonReader != null) {
			jsonReader.release();
		}
		super.onFinished(forced);
	}

	@Override
	public void setOtherHeaders(String s) {
		payload = StringUtil.normalizeValue(s);
	}

	/**
	 * Extra headers to include on requests.
	 */
	@Override
	public String getOtherHeaders() {
		return payload;
	}

	/**
	 * Indicates if the resource path should be URL encoded on the request.
	 *
	 * Default = true
	 * When true, the resource path is URL encoded before it is appended to the service root.
	 */
	public boolean isEncodeResourcePath() {
		return encodeResourcePath;
	}
	public void setEncodeResourcePath(boolean newEncodeResourcePath) {
		encodeResourcePath = newEncodeResourcePath;
	}

	/**
	 * [String]The $skiptoken of the collection.
	 *
	 * When a fetched collection is paged by the server, this property is set with the skiptoken
	 * of the next page and is sent with the next 'FetchEntitySet' request.
	 */
	public void setSkipToken(String newSkipToken) {
		skipToken = newSkipToken;
	}
	public String getSkipToken() {
		return skipToken;
	}

	/**
	 * The channel (feed) of the response.
	 */
	public AtomFeed getChannel() {
		return channel;
	}
	public void setChannel(AtomFeed newChannel) {
		channel = newChannel;
	}

	//Entity id of the current entry
	public String getEntryId() {
		return currentEntry().getId();
	}

	//Sets the entity id of the current entry
	public void setEntryId(String newEntryId) {
		currentEntry().setId(newEntryId);
	}

	//Author of the current entry, by NameFormat
	public String getEntryAuthor() {
		return currentEntry().getAuthorText(nameFormat);
	}

	//Author of the current entry, by NameFormat
	public void setEntryAuthor(String newEntryAuthor) {
		currentEntry().setAuthorText(nameFormat, newEntryAuthor);
	}

	/**
	 * [int]The number of Entries available.
	 */
	public int getEntryCount() {
		return entries.size();
	}

	/**
	 * [String]The Etag value of the current entry, used in Update/Delete operations.
	 */
	public String getEtag() {
		return currentEntry().getEtag();
	}

	public void setEtag(String newEtag) {
		currentEntry().setEtag(newEtag);
	}

	/**
	 * [int]Index of the DataService entry that has the focus.
	 */
	public int getEntryIndex() {
		return entryIndex;
	}

	/**
	 * Method used to select which DataService entry has the focus.
	 * All DataService property methods/properties operate on the entry with current index set by this method.
	 * An index of -1 clears the entries.
	 */
	public void setEntryIndex(int newEntryIndex) {
		// -1 is the only way to clear entries; it also replaces the empty entry so values set on
		// it earlier are discarded.
		if (newEntryIndex == -1) {
			entryIndex = 0;
			entries.clear();
			emptyEntry = new ODataEntry();
		}
		else if (0 <= newEntryIndex && newEntryIndex < getEntryCount()) {
			loadEntry(newEntryIndex);
		}
		else {
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		}
	}

	private void loadEntry(int index) {
		entryIndex = index;
		resourcePath = currentEntry().getEditLink();
	}

	/**
	 * Current Entry
	 */
	private ODataEntry currentEntry() {
		// With no entries, or an index out of range, reads and writes go to a spare empty entry,
		// so getters never see null.
		ODataEntry entry;
		if ((entryIndex >= 0) && (entryIndex < getEntryCount())) {
			entry = (ODataEntry)entries.get(entryIndex);
		}
		else {
			entry = emptyEntry;
		}
		return entry;
	}

	/**
	 * [Link]The links of the current entry.
	 */
	public Vector getEntryLinks() {
		return currentEntry().getLinks();
	}

	/**
	 * [NameValue]Holds the current entry properties.
	 */
	public Vector getEntryProperties() {
		return currentEntry().getProperties();
	}

	/**
	 * [String]The summary of the current entry.
	 */
	public String getEntrySummary() {
		return currentEntry().getSummary();
	}
	public void setEntrySummary(String newEntrySummary) {
		currentEntry().setSummary(newEntrySummary);
	}

	/**
	 * [String]The title of the current entry.
	 */
	public String getEntryTitle() {
		return currentEntry().getTitle();
	}

	/**
	 * [String]Sets the title of the current entry.
	 */
	public void setEntryTitle(String newEntryTitle) {
		currentEntry().setTitle(newEntryTitle);
	}

	/**
	 * [String]The value of the current entry that is sent as @odata.type on JSON patches.
	 */
	public String getEntryType() {
		return currentEntry().getCategoryTerm();
	}

	public void setEntryType(String value) {
		currentEntry().setCategoryTerm(value);
	}

	/**
	 * Sets the resource path.
	 */
	public void setResourcePath(String value) {
		resourcePath = value;
	}

	/**
	 * [String]The updated value of the current entry.
	 */
	public String getEntryUpdated() {
		return currentEntry().getUpdated();
	}

	/**
	 * The path of the current entity resource. This property is appended to
	 * the ServiceRootURI to determine the full URI for the entity resource.
	 */
	public String getResourcePathValue() {
		return resourcePath;
	}

	/**
	 * [String]The XML text of the current entry.
	 */
	public String getEntryXml() {
		return currentEntry().getXml();
	}

	public void setEntryXml(String value) {
		currentEntry().parseXml(value);
	}

	//query options
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String newQueryString) {
		queryString = newQueryString;
	}

	//$filter
	public String getFilter() {
		return filter;
	}
	public void setFilter(String newFilter) {
		filter = newFilter;
	}

	//$orderby
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String newOrderBy) {
		orderBy = newOrderBy;
	}

	//$select
	public String getSelect() {
		return select;
	}
	public void setSelect(String newSelect) {
		select = newSelect;
	}

	//$skip
	public String getSkip() {
		return skip;
	}
	public void setSkip(String newSkip) {
		skip = newSkip;
	}

	//$top
	public String getTop() {
		return top;
	}
	public void setTop(String newTop) {
		top = newTop;
	}

	/**
	 * Sets the maximum OData Version To allow requests.
	 *
	 * Set to 0 for V2 and lower 1 for V3+ 2 for V4 and 3 for highest available
	 */
	public int getMaxVersion() {
		return maxVersionSetting;
	}
	public void setMaxVersion(int v) {
		// Setting the maximum also resets the version in use, so a version learned from response
		// headers is overwritten.
		maxVersionSetting = v;
		odataVersion = v;
	}

	/**
	 * Current Navigation Property (EntityType -> SchemaAssociation in Edmx).
	 */
	public SchemaAssociation getNavigation() {
		SchemaAssociation navigation;
		if (navigationIndex >= 0 && navigationIndex < getNavigationCount())
			navigation = (SchemaAssociation)currentEntityType().getNavigationProperties().get(navigationIndex);
		else
			navigation = null;
		return navigation;
	}

	/**
	 * The number of Navigation Properties available on the current EntityType.
	 */
	public int getNavigationCount() {
		EntityType type = currentEntityType();
		int count;
		if (type == null) {
			count = 0;
		}
		else {
			count = type.getNavigationProperties().size();
		}
		return count;
	}

	/**
	 * Index of the current Navigation Property (EntityType -> SchemaAssociation in Edmx).
	 */
	public int getNavigationIndex() {
		return navigationIndex;
	}
	public void setNavigationIndex(int newNavigationIndex) {
		if (0 <= newNavigationIndex && newNavigationIndex < getNavigationCount()) {
			setNavigationIndexValue(newNavigationIndex);
		}
		else {
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		}
	}

	//Navigation Index
	private void setNavigationIndexValue(int newNavigationIndex) {
		navigationIndex = newNavigationIndex;
	}

	//EntityDescriptor
	public EntityDescriptor getEntitySet() {
		EntityDescriptor entity;
		if ((entitySetIndex >= 0) && (entitySetIndex < getEntitySetCount())) {
			entity = (EntityDescriptor)entitySets.get(entitySetIndex);
		}
		else {
			entity = null;
		}
		return entity;
	}

	//CurrentEntityType
	private EntityType currentEntityType() {
		EntityType eType;
		EntityDescriptor entity = this.getEntitySet();
		if (null == entity) {
			eType = null;
		}
		else {
			// Entity types are looked up by their namespace-qualified name; a descriptor naming an
			// unknown type raises error 903 instead of yielding null.
			int index = findIndexByName(entityTypes, entity.getEntityType(), true);
			if (index < 0)
				throw new ProtocolException(903, "Cannot find entity type: " + entity.getEntityType() + ".");
			eType = (EntityType)entityTypes.get(index);
		}
		return eType;
	}

	//EntitySetCount
	public int getEntitySetCount() {
		return entitySets.size();
	}

	//EntitySetIndex
	public int getEntitySetIndex() {
		return entitySetIndex;
	}
	public void setEntitySetIndex(int newEntitySetIndex) {
		if (0 <= newEntitySetIndex && newEntitySetIndex < getEntitySetCount()) {
			setEntitySetIndexValue(newEntitySetIndex);
		}
		else {
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		}
	}

	//EntitySet Index
	private void setEntitySetIndexValue(int newEntitySetIndex) {
		entitySetIndex = newEntitySetIndex;
		setPropertyIndexValue(0);

		// Fire the properties and so on.
		EntityType type = currentEntityType();
		if (null != type) {
			for (int index = 0; index < type.getProperties().size(); index++) {
				// Each property is fired with its name, type name and nullable flag, in schema
				// order.
				SchemaProperty property = (SchemaProperty)currentEntityType().getProperties().get(index);
				fireProperty(property.getName(), property.getTypeName(), property.isNullable());
			}
		}

		navigationIndex = 0;
	}

	/**
	 * [String]Array of property names that are keys for the current entity set.
	 */
	public String[] getSchemaKeys() {
		EntityType type = currentEntityType();
		return (null == type) ? null : type.getKeyProperties();
	}

	//CurrentProperty
	public SchemaProperty getProperty() {
		SchemaProperty prop;
		if ((propertyIndex >= 0) && (propertyIndex < getPropertyCount())) {
			prop = (SchemaProperty)currentEntityType().getProperties().get(propertyIndex);
		}
		else {
			prop = null;
		}
		return prop;
	}

	//PropertyCount
	public int getPropertyCount() {
		EntityType type = currentEntityType();
		int count;
		if (type == null) {
			count = 0;
		}
		else {
			count = type.getProperties().size();
		}
		return count;
	}

	//PropertyIndex
	public int getPropertyIndex() {
		return propertyIndex;
	}
	public void setPropertyIndex(int newPropertyIndex) {
		if (0 <= newPropertyIndex && newPropertyIndex < getPropertyCount()) {
			setPropertyIndexValue(newPropertyIndex);
		}
		else {
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		}
	}

	//Property Index
	private void setPropertyIndexValue(int newPropertyIndex) {
		if ((newPropertyIndex >= 0) && (newPropertyIndex < getPropertyCount())) {
			propertyIndex = newPropertyIndex;
			SchemaProperty prop = this.getProperty();
			// The complex type index becomes -1 when the property type is not a complex type,
			// which makes getComplexType return null.
			complexTypeIndex = findIndexByName(complexTypes, prop.getTypeName(), true);
			setComplexTypePropertyIndexValue(0);
		}
		else {
			// Out-of-range requests fall back to index 0 without touching the complex type
			// selection.
			propertyIndex = 0;
		}
	}

	//CurrentComplexType
	public PropertyList getComplexType() {
		if (complexTypeIndex >= 0 && complexTypeIndex < complexTypes.size()) {
			return (PropertyList)complexTypes.get(complexTypeIndex);
		}
		else {
			return null;
		}
	}

	/**
	 * Current Selected Complex Type Property (Requires SchemaProperty That Uses ComplexType).
	 */
	public SchemaProperty getComplexTypeProperty() {
		SchemaProperty prop;
		PropertyList complex = getComplexType();
		if (complex == null) {
			prop = null;
		}
		else if (complexTypePropertyIndex >= 0 && complexTypePropertyIndex < complex.getProperties().size()) {
			prop = (SchemaProperty)complex.getProperties().get(complexTypePropertyIndex);
		}
		else {
			prop = null;
		}
		return prop;
	}

	/**
	 * Current Selected Complex Type Property Count (Requires SchemaProperty That Uses ComplexType).
	 */
	public int getComplexTypePropertyCount() {
		PropertyList complex = getComplexType();
		return (null == complex) ? 0 : complex.getProperties().size();
	}

	/**
	 * Index Of The Current Complex Type Property (EntityType -> Property -> ComplexType Definition -> Property).
	 */
	public int getComplexTypePropertyIndex() {
		return complexTypePropertyIndex;
	}
	public void setComplexTypePropertyIndex(int newComplexTypePropertyIndex) {
		if (!(0 <= newComplexTypePropertyIndex && newComplexTypePropertyIndex < getComplexTypePropertyCount())) {
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		}
		setComplexTypePropertyIndexValue(newComplexTypePropertyIndex);
	}

	//ComplexTypePropertyIndex
	private void setComplexTypePropertyIndexValue(int newComplexTypePropertyIndex) {
		complexTypePropertyIndex = newComplexTypePropertyIndex;
	}

	/**
	 * [String]The url of the service root.
	 */
	public String getServiceRootUri() {
		return serviceRootUri;
	}

	public void setServiceRootUri(String newServiceRootUri) {
		serviceRootUri = newServiceRootUri;
	}

	/**
	 * The name format used for names and email addresses.
	 */
	private int getNameFormatValue() {
		return nameFormat;
	}
	private void setNameFormat(int newNameFormat) {
		// Only 0, 1 and 2 are accepted; other values raise error 905 and keep the old format.
		if (0 <= newNameFormat && newNameFormat <= 2)
			nameFormat = newNameFormat;
		else
			throw new ProtocolException(905, "NameAndEmailFormat must be between 0 and 2.");
	}


	private void resetState2() {
		entitySets.clear();
		entityTypes.clear();
		complexTypes.clear();

		entitySetIndex = 0;
		propertyIndex = 0;
		complexTypePropertyIndex = 0;
		navigationIndex = 0;
		complexTypeIndex = 0;

		payload = "";

		channel = new AtomFeed();
		emptyEntry = new ODataEntry();

		entryIndex = 0;
		entries.clear();

		// The readers must exist before this runs, which is why the constructor creates them
		// before calling it.
		atomReader.close2();
		jsonReader.reset();

		totalCount = 0;

		encodeResourcePath = true;
		setMaxVersion(3);

		super.resetHeaders();
	}

	//isnull
	static boolean isNullOrEmpty(String value) {
		boolean isEmpty = true;
		if (null != value && value.length() > 0)
			isEmpty = false;
		return isEmpty;
	}

	//alpaEquals
	static boolean equalsIgnoreCase(String str1, String str2) {
		boolean result;
		if (isNullOrEmpty(str1) || isNullOrEmpty(str2))
			result = false;
		else
			result = str1.equalsIgnoreCase(str2);
		return result;
	}

	private String joinPath(String str1, String str2, boolean doEncode) {
		String result;
		if (isNullOrEmpty(str2))
			result = str1;
		else if (isNullOrEmpty(str1))
			result = str2;
		else {
			String endRoot = str1.endsWith("/") ? "" : "/";
			if (doEncode)
				str2 = encodeValue(str2, false);
			result = str1 + endRoot + str2;
		}
		return result;
	}

	/** Percent-encodes a path segment; a query option value also gets &, + and # encoded. */
	private static String encodeValue(String value, boolean queryValue) {
		String r = StringUtil.encodeUrl(value);
		return queryValue ? r.replace("&", "%26").replace("+", "%2B").replace("#", "%23") : r;
	}

	private String appendQuery(String input, String query) {
		String result;
		if (isNullOrEmpty(query)) {
			result = input;
		}
		else {
			// Uses "&" once the URL already contains "?", so options can be chained in any number.
			String beginWith = input.indexOf("?") >= 0 ? "&" : "?";
			result = input + beginWith + query;
		}
		return result;
	}

	/**
	 * Sends a request with an optional text body.
	 */
	private void sendRequestWithBody(int method, String requestUrl, String body) {
		byte[] bodyData;
		if (isNullOrEmpty(body))
			bodyData = EMPTY_BYTES;
		else
			bodyData = charsetConverter.encodeBytes(body);
		executeRequest(method, requestUrl, bodyData);
	}

	private void executeRequest(int method, String requestUrl, byte[] body) {
		setFollowRedirects(1);
		setRequestUrl(requestUrl);

		setPostData(body);

		// The stored extra headers are appended per request and removed again afterwards, so they
		// are sent on every request without accumulating.
		if (getOtherHeaders().length() > 0)
			super.setOtherHeaders(super.getOtherHeaders() + getOtherHeaders());

		ProtocolException httpFkup = null;
		try {
			super.perform(method);
		}
		catch (ProtocolException e) {
			httpFkup = e;
		}

		// Custom headers must be cleared after every request, whether it failed or not, because
		// the calls that add If-Match and version headers prepend to this string and would
		// otherwise pile up.
		super.setOtherHeaders("");	// remove static payload and any custom headers added for the current request

		byte[] responseData = getResponseBody();
		String responseText;
		// A leading UTF-8 byte order mark is skipped so the parsers never see it as text before
		// the first element or brace.
		if (ByteBuilder.startsWith(responseData, UTF8_BOM))
			responseText = charsetConverter.decode(responseData, UTF8_BOM.length, responseData.length - UTF8_BOM.length);
		else
			responseText = charsetConverter.decode(responseData);

		if (null != httpFkup) {
			// The original protocol error is rethrown when the body is empty, or for error 151
			// with a 4xx status; otherwise the response body becomes the message of error 902.
			if (isNullOrEmpty(responseText) || (httpFkup.getErrorCode() == 151 && getStatusCode(getStatusLine()).startsWith("4"))) {
				throw httpFkup;
			}
			throw new ProtocolException(902, responseText);
		}

		if (!isNullOrEmpty(responseText)) {
			// Only an exact "application/json" content type goes to the JSON parser; anything
			// else, including JSON with parameters if the getter keeps them, is parsed as
			// Atom/XML.
			if (super.getResponseContentType().equals("application/json")) {
				HeaderField header = MimeHeaders.findHeader(getParsedHeaders(), "Content-Type");
				parseJsonResponse(responseText, header.getValue());
			}
			else {
				parseAtomResponse(responseText);
			}
		}
	}

	private void parseJsonResponse(String payload, String contentType) {
		jsonReader.reset();
		jsonReader.setIgnoreExtraChars(true);
		jsonReader.setBuildDom(true);
		jsonReader.parseText(payload);
		jsonReader.setXPath("/");

		int format = ODataEntry.getMetadataMode(contentType);

		// There are two modes, with or without "value", either we have just the entry or for a collection just the values.
		String nodeName = "/json/@odata.context";
		if (jsonReader.tryXPath(nodeName)) {
			String baseUri = jsonReader.getText();
			String origin = "/json/value";
			if (jsonReader.tryXPath(origin)) {
				int nodeType = jsonReader.getElementType();
				if (nodeType == 1) {
					// Entry Collection
					entries.clear();
					skipToken = "";
					// The post-increment in the condition means the body never sees index; each
					// pass selects the next top-level member of the JSON object until selectNode
					// fails.
					for (int index = 1; jsonReader.tryXPath("/json/[" + (index++) + "]");) {
						nodeName = jsonReader.getElementName();
						if (equalsIgnoreCase("value", nodeName)) {
							int j = 1;
							// The first value is selected relative to the "value" node as [1];
							// later ones step back to the parent and pick sibling j, so j stays
							// 1-based and matches the JSON path built for each entry.
							for (String path = "[1]"; jsonReader.tryXPath(path); path = "../[" + j + "]") {
								// The entry path uses entries.size() + 1 so it is 1-based, e.g.
								// the third entry gets "/json/value/[3]/".
								ODataEntry entry = new ODataEntry(jsonReader.current, j, jsonReader.getSubTree(), "/json/value/[" + (entries.size() + 1) + "]/", format, baseUri, resourcePath);
								entries.add(entry);
								fireEntryEvents(entry);
								j++;
							}
						}
						else {
							if (equalsIgnoreCase("@odata.nextLink", nodeName)) {
								String link = jsonReader.getText();
								// Everything after "$skiptoken=" up to the end of the link is
								// kept, including any later parameters.
								int tokenIndex = link.indexOf("$skiptoken=");
								if (tokenIndex >= 0) {
									skipToken = link.substring(tokenIndex + "$skiptoken=".length(), link.length());
								}
							}
						}
					}
				}
				loadEntry(0);
			}
			else {
				// Entry
				entries.clear();
				jsonReader.setXPath("/json");

				ODataEntry entry = new ODataEntry(jsonReader.documentInfo, 1, jsonReader.getSubTree(), "/json/", format, baseUri, resourcePath);
				nodeName = "/json/@odata.etag";
				if (jsonReader.tryXPath(nodeName)) {
					String etag = jsonReader.getText();
					if (!isNullOrEmpty(etag)) {
						entry.setEtag(etag);
					}
				}

				entries.add(entry);
				fireEntryEvents(entry);

				loadEntry(0);
			}
		}
		else {
			nodeName = "/json/error";
			if (jsonReader.tryXPath(nodeName)) {
				String message = "";
				nodeName = "/json/error/code";
				if (jsonReader.tryXPath(nodeName)) {
					message = "Code: " + jsonReader.getText();
				}
				nodeName = "/json/error/message";
				if (jsonReader.tryXPath(nodeName) && !isNullOrEmpty(jsonReader.getText())) {
					if (!isNullOrEmpty(message))
						message += ", ";
					message += "Message: " + jsonReader.getText();
				}

				throw new ProtocolException(902, message);
			}
		}

	}

	//initAtom
	private void parseAtomResponse(String payload) {
		atomReader.close2();
		atomReader.setResolveXPathOnSet(false);
		atomReader.setBuildDom(true);
		atomReader.parseString(payload);
		atomReader.assertXPath("/");

		String nodeName = atomReader.currentNode.getLocalName();
		if (equalsIgnoreCase(nodeName, "edmx")) {
			parseMetadata();
		}
		else if (equalsIgnoreCase(nodeName, "feed")) {
			entries.clear();
			skipToken = "";

			atomReader.assertXPath("/feed");
			channel.setFeed(atomReader.rootNode);

			// Collection of entries
			int index = 0;
			XmlNode node = atomReader.rootNode.getFirstChild();
			while (node != null) {
				nodeName = node.getName();
				if (equalsIgnoreCase("entry", nodeName)) {
					ODataEntry entry = new ODataEntry(node, atomReader.rootNode, index, "", "/feed/entry[" + (entries.size() + 1) + "]");
					entries.add(entry);
					fireEntryEvents(entry);
				}
				else if (equalsIgnoreCase("link", nodeName) && node.hasProperty("rel", "next")) {
					for (int j = 0; j < node.properties.size(); j += 1) {
						XmlAttribute attr = (XmlAttribute)node.properties.get(j);
						if (equalsIgnoreCase(attr.getLocalName(), "href")) {
							String link = attr.getValue();
							int tokenIndex = link.indexOf("$skiptoken=");
							if (tokenIndex >= 0) {
								skipToken = link.substring(tokenIndex + "$skiptoken=".length(), link.length());
							}
							break;
						}
					}
				}
				else if (equalsIgnoreCase("count", nodeName)) {
					try {
						// A count that cannot be parsed leaves the total at 0 instead of failing
						// the whole feed.
						totalCount = (int) StringUtil.parseNumber(atomReader.getNodeContent());
					}
					catch (Exception e) {
						totalCount = 0;
					}
				}
				index += 1;
				node = node.getNextSibling();
			}
			loadEntry(0);
		}
		else if (equalsIgnoreCase(nodeName, "entry")) {
			entries.clear();

			atomReader.assertXPath("/entry");
			ODataEntry entry = new ODataEntry(atomReader.rootNode, atomReader.rootNode, 0, "", "/entry");
			String etag = atomReader.getAttributeValueByName("etag");
			// When the entry element carries no etag attribute, the ETag response header is used.
			if (isNullOrEmpty(etag)) {
				etag = getEtagHeader();
			}
			if (!isNullOrEmpty(etag)) {
				entry.setEtag(etag);
			}

			entries.add(entry);
			fireEntryEvents(entry);
			loadEntry(0);
		}
		else if (equalsIgnoreCase(nodeName, "error")) {
			String message = "";

			String node2 = "/error/code";
			if (atomReader.hasNode(node2) && !isNullOrEmpty(atomReader.getNodeContent())) {
				message = "Code: " + atomReader.getNodeContent();
			}

			node2 = "/error/message";
			if (atomReader.hasNode(node2) && !isNullOrEmpty(atomReader.getNodeContent())) {
				if (!isNullOrEmpty(message))
					message += ", ";
				message += "Message: " + atomReader.getNodeContent();
			}
			throw new ProtocolException(902, message);
		}

	}

	//getEtagHeader
	private String getEtagHeader() {
		String value = "";
		for (int index = 0; index < getParsedHeaders().size(); index++) {
			HeaderField header = (HeaderField)getParsedHeaders().elementAt(index);
			if (equalsIgnoreCase(header.getName(), "etag")) {
				value = header.getValue();
				break;
			}
		}

		return value;
	}

	//getODataVerFromNs
	private static int getODataVersionFromNamespace(String namespace, String version) {
		int ver = 2;
		// Returns 2 only for the OData 4 edmx namespace with Version "4.0"; every other schema
		// counts as 1, which enables association handling below.
		if (!namespace.equals("http://docs.oasis-open.org/odata/ns/edmx") || !version.equals("4.0"))
			ver = 1;
		return ver;
	}

	//loadSchema
	private void parseMetadata() {
		entitySets.clear();
		entityTypes.clear();
		complexTypes.clear();
		Vector associations = new Vector();// vector of StartEndPair
		complexTypePropertyIndex = 0;
		navigationIndex = 0;
		complexTypeIndex = 0;
		propertyIndex = 0;
		entitySetIndex = 0;

		atomReader.assertXPath("/Edmx");
		int totalVersion = getODataVersionFromNamespace(atomReader.getElementUri(), atomReader.getAttributeValueByName("Version"));

		atomReader.assertXPath("/Edmx/DataServices");
		int index = 1;
		while (true) {
			String nodeName = "/Edmx/DataServices/Schema[" + index + "]";
			if (!atomReader.selectNode(nodeName))
				break;
			String schemaNamespace = atomReader.getAttributeValueByName("Namespace");
			int depth = atomReader.getChildren().size();
			// Visits each child of the Schema element by position, 1-based, up to its child
			// count.
			for (int j2 = 1; j2 <= depth; j2 += 1) {
				String elementPath = nodeName + "/[" + j2 + "]";
				atomReader.assertXPath(elementPath);
				if (equalsIgnoreCase(atomReader.currentNode.getLocalName(), "EntityContainer")) {
					int j3 = 1;
					while (true) {
						String entitySetName = elementPath + "/EntitySet[" + j3 + "]";
						if (!atomReader.selectNode(entitySetName))
							break;
						EntityDescriptor e = new EntityDescriptor(schemaNamespace, atomReader, totalVersion);
						fireEntity(e.getName());
						entitySets.add(e);
						j3 += 1;
					}
				}
				else {
					if (equalsIgnoreCase(atomReader.currentNode.getLocalName(), "EntityType")) {
						EntityType e2 = new EntityType(schemaNamespace, atomReader, totalVersion);
						entityTypes.add(e2);
					}
					else {
						if (equalsIgnoreCase(atomReader.currentNode.getLocalName(), "ComplexType")) {
							PropertyList e3 = new PropertyList(schemaNamespace, atomReader, totalVersion);
							complexTypes.add(e3);
						}
						else {
							// Association elements are collected only for pre-4 schemas, since
							// their navigation properties are resolved through them afterwards.
							if ((totalVersion < 2) && equalsIgnoreCase(atomReader.currentNode.getLocalName(), "Association")) {
								// Associations only exist before OData 4
								StartEndPair e4 = new StartEndPair(schemaNamespace, atomReader);
								associations.add(e4);
							}
						}
					}
				}

			}
			index += 1;
		}

		// "Relationship" entities must be hydrated
		if (totalVersion < 2) {
			// We need to populate the navigation properties.
			index = 0;
			// The loop bound tests i but the index read is index; both start at 0 and advance once
			// per pass, so each entity type is visited once in order.
			for (int i = 0; i < entityTypes.size(); index += 1) {
				EntityType et = (EntityType)entityTypes.get(index);
				for (int j = 0; j < et.getNavigationProperties().size(); j += 1) {
					SchemaAssociation np = (SchemaAssociation)et.getNavigationProperties().get(j);
					int assocIndex = findIndexByName(associations, np.getRelationshipName(), true);
					if (assocIndex < 0)
						throw new ProtocolException(903, "Cannot find relationship: " + np.getRelationshipName() + ".");
					StartEndPair ssp = (StartEndPair)associations.get(assocIndex);
					np.setFromEntityType(ssp.getStartType());
					np.setToEntityType(ssp.getEndType());
					AssociationEnd ae = ssp.findByName(np.getFromRole());
					if (ae == null)
						throw new ProtocolException(903, "Cannot find from role: " + np.getFromRole() + ".");
					np.setFromRoleName(ae.getSummary());
					np.setFromMultiplicityValue(ae.getType());
					np.setFromKeyName(ae.getMultiplicity());
					np.setFromOnDelete(ae.getLongDescription());
					if (ae.getOnDeleteAction() != 0)
						np.setOnDeleteAction(ae.getOnDeleteAction());
					ae = ssp.findByName(np.getToRole());
					if (ae == null)
						throw new ProtocolException(903, "Cannot find to role: " + np.getToRole() + ".");
					np.setToRoleName(ae.getSummary());
					np.setToMultiplicityValue(ae.getType());
					np.setToKeyName(ae.getMultiplicity());
					np.setToOnDelete(ae.getLongDescription());
					if (ae.getOnDeleteAction() != 0)
						np.setOnDeleteAction(ae.getOnDeleteAction());
				}
				i += 1;
			}
		}

		// Selecting entity set 0 fires the property events for the first set; with no entity sets
		// it throws the out-of-bounds error.
		setEntitySetIndex(0);
	}

	//getIndex
	private int findIndexByName(Vector list, String value, boolean includePrefix) {
		int r = -1;
		if (!isNullOrEmpty(value))
			for (int i = 0; i < list.size(); i++) {
				DocumentedItem doc = (DocumentedItem)list.get(i);
				// With includePrefix the name is compared as "Namespace.Name", e.g.
				// "Model.Customer"; the compare ignores case and an empty name never matches.
				String nameToMatch = (includePrefix ? doc.getPrefix() + "." : "") + doc.getName();
				if (equalsIgnoreCase(value, nameToMatch)) {
					r = i;
					break;
				}
			}
		return r;
	}

	/*
	 * ====================================================================
	 * xPath
	 * ====================================================================
	 */

	//findEntry
	private ODataEntry findEntryByXPath(String xPath) {
		ODataEntry entry;
		if (isNullOrEmpty(xPath))
			entry = null;
		else {
			// Matching is done on a lowercased copy, but the substrings for the position are taken
			// from that copy too, so only digits may sit between the brackets.
			String find = xPath.toLowerCase();
			int index = find.indexOf("entry[");// Atom
			boolean isJson;
			if (index < 0) {
				// v4
				index = find.indexOf("/json/value/[");
				isJson = true;
			}
			else {
				isJson = false;
			}
			if (index < 0) {
				// Could the XPath be a property?
				if (find.indexOf("entry/") >= 0 || find.indexOf("json/") >= 0) {
					// Apparently we are in single-entry mode, default to first value
					entry = getEntryCount() > 0 ? (ODataEntry)entries.get(0) : emptyEntry;
				}
				else if (find.charAt(0) != '/') {
					// Relative
					entry = currentEntry();
				}
				else {
					entry = null;
				}
			}
			else {
				int closeBracket = find.indexOf("]/");
				if (closeBracket == -1) {
					entry = null;
				}
				else {
					String intValue;
					if (isJson) {
						// Skips the 13 characters of "/json/value/[" so the substring holds only
						// the digits, e.g. "/json/value/[2]/name" gives "2".
						index += 13;
						intValue = find.substring(index, closeBracket);
					}
					else {
						// Skips the 6 characters of "entry[" so the substring holds only the
						// digits, e.g. "/feed/entry[3]/title" gives "3".
						index += 6;
						intValue = find.substring(index, closeBracket);
					}

					int position;
					try {
						position = Integer.parseInt(intValue);
					}
					catch (Exception e) {
						entry = null;
						return entry;
					}
					// JSON and Atom indexes are both one-based (entry[1] and /json/value/[1] are
					// entries[0]); changing either side shifts every lookup by one.
					if (isJson && position > 0 && position <= getEntryCount()) {
						entry = (ODataEntry)entries.get(position - 1);
					}
					else if (!isJson && position > 0 && position <= getEntryCount()) {
						entry = (ODataEntry)entries.get(position - 1);
					}
					else {
						entry = null;
					}
				}
			}
		}

		return entry;
	}

	//resolvePath
	private String resolveXPath(String xPath, ODataEntry entry) {
		String result;
		if (isNullOrEmpty(xPath))
			result = "";
		else if (entry != null && entry.isPreset()) {
			int index = xPath.indexOf("entry[");
			if (index >= 0) {
				// Drops everything up to and including the first "]/" after "entry[", leaving the
				// property path inside the entry.
				result = xPath.substring(xPath.indexOf("]/", index) + 2);
			}
			else if (xPath.indexOf("entry/") >= 0) {
				// Relative
				result = xPath.substring("entry/".length());
			}
			else if (xPath.indexOf("json/value/[") >= 0) {
				int closeBracket = xPath.indexOf("]/", "json/value/[".length());
				if (closeBracket < 0) {
					result = "";
				}
				else {
					result = xPath.substring(closeBracket + 2);
				}
			}
			else {
				// Could the XPath be a property?
				if (xPath.indexOf("json/") >= 0) {
					result = xPath.substring("json/".length());
				}
				else {
					result = xPath;
				}
			}
		}
		else {
			// Find the properties.
			int index = xPath.indexOf("properties/");// Atom
			if (index >= 0) {
				if (xPath.indexOf("content/properties/") >= 0) {
					index = xPath.indexOf("content/properties/");
				}
				result = xPath.substring(index);
			}
			else {
				// XPath could be relative, take the properties path of the first property
				String sub = null;
				if (null != entry && entry.getProperties().size() != 0) {
					EdmProperty prop = (EdmProperty)entry.getProperties().get(0);
					sub = prop.getXPath();
				}

				if (null != sub) {
					int propIndex = sub.indexOf("properties/");
					// Keeps the first property's path up to and including "properties/" and
					// prefixes it to the relative path, then resolves again; the recursion ends
					// because the new path contains "properties/".
					String prefix = sub.substring(0, propIndex + "properties/".length());
					result = resolveXPath(prefix + xPath, entry);
				}
				else {
					result = "";
				}
			}
		}

		return result;
	}

	//setODataVersion
	private void setODataVersion(String ver) {
		if (!StringUtil.isNullOrEmpty(ver)) {
			int cur = odataVersion;
			// Only the prefixes 4.0, 3.0, 2.0, 1.0 and "auto" change the version; any other value
			// leaves it as it is.
			if (ver.startsWith("4.0"))
				cur = 2;
			else if (ver.startsWith("3.0"))
				cur = 1;
			else if (ver.startsWith("2.0") || ver.startsWith("1.0"))
				cur = 0;
			else if (ver.equalsIgnoreCase("auto"))
				cur = 3;
			if (cur != odataVersion) {
				onLog(1, "Changing OData Version to " + ver, "Info");
				odataVersion = cur;
			}
		}
	}

	private void setAcceptHeader() {
		// Atom is requested below version 4 or when format 1 is set; version 4 with JSON asks for
		// full metadata; the remaining JSON case asks for verbose JSON.
		if (odataVersion < 2 || requestFormat == 1) {
			setAccept("application/atom+xml,application/atomsvc+xml,application/xml");
		}
		else if (odataVersion == 2 && requestFormat == 0) {
			setAccept("application/json;odata.metadata=full");
		}
		else if (requestFormat == 0) {
			setAccept("application/json;odata=verbose");
		}
	}

	//setRequestNegotiatonHeaders
	private void setMaxVersionHeaders() {
		// 0 asks for 2.0, 1 for 3.0, 2 for 4.0; any other value, including 3 for negotiate, offers
		// both 4.0 and 3.0 maximums.
		switch (odataVersion) {
			case 0:
				setHeaderIfAbsent("MinDataServiceVersion", "2.0");
				setHeaderIfAbsent("MaxDataServiceVersion", "2.0");
				break;
			case 1:
				setHeaderIfAbsent("MinDataServiceVersion", "3.0");
				setHeaderIfAbsent("MaxDataServiceVersion", "3.0");
				break;
			case 2:
				setHeaderIfAbsent("OData-MaxVersion", "4.0");
				break;
			default:
				setHeaderIfAbsent("OData-MaxVersion", "4.0");
				setHeaderIfAbsent("MaxDataServiceVersion", "3.0");
		}
	}

	//setHeadersIfNotPresent
	private void setHeaderIfAbsent(String name, String value) {
		if (!hasHeader(name)) {
			// New headers are put in front of the existing ones, each ending with CRLF.
			super.setOtherHeaders(name + ": " + value + "\r\n" + super.getOtherHeaders());
		}
	}

	private boolean isJsonMode() {
		boolean isJson = (odataVersion == 2 && requestFormat == 0);
		return isJson;
	}

	/**
	 * Sends the current entry to the current resource path with the POST method code.
	 * When the version is negotiated, the schema is fetched first.
	 */
	public void createEntry() {
		// A value of 3 means the version is still being negotiated, so the schema is fetched
		// first; its response headers can set the version before the request below. The schema is
		// parsed into the same reader, so the entry document's namespaces are copied before it.
		Vector entryNamespaces = new Vector(atomReader.getNamespaces());
		if (odataVersion == 3)
			fetchMetadata();

		ODataEntry entry = this.currentEntry();
		String requestUrl = this.joinPath(serviceRootUri, resourcePath, encodeResourcePath);
		requestUrl = this.appendQuery(requestUrl, queryString);

		setAcceptHeader();
		setMaxVersionHeaders();

		if (isJsonMode()) {
			setContentType("application/json");
			// Method code 2 is the one executeOperation maps to POST.
			executeRequest(2, requestUrl, entry.getPropertiesBytes());
		}
		else {
			setContentType("application/atom+xml");
			executeRequest(2, requestUrl, entry.serializeToAtom(entryNamespaces, false, odataVersion));
		}
	}

	/**
	 * Sends a request with the given HTTP verb (GET if empty) to the given URL.
	 */
	public void executeOperation(String actionVerb, String requestUrl, String body) {
		if (isNullOrEmpty(actionVerb))
			actionVerb = "GET";
		int method;
		boolean customVerb = false;
		actionVerb = actionVerb.toUpperCase();
		if (equalsIgnoreCase(actionVerb, "GET"))
			method = 1;
		else if (equalsIgnoreCase(actionVerb, "DELETE"))
			method = 6;
		else if (equalsIgnoreCase(actionVerb, "HEAD"))
			method = 3;
		else if (equalsIgnoreCase(actionVerb, "POST"))
			method = 2;
		else if (equalsIgnoreCase(actionVerb, "PUT"))
			method = 5;
		else if (equalsIgnoreCase(actionVerb, "MERGE")) {
			// MERGE and unknown verbs are sent with a fixed method code and the verb text is
			// passed to setHttpMethod.
			method = 5;
			setHttpMethod(actionVerb);
			customVerb = true;
		}
		else {
			method = 1;
			setHttpMethod(actionVerb);
			customVerb = true;
		}
		try {
			this.sendRequestWithBody(method, requestUrl, body);
		}
		finally {
			if (customVerb)
				setHttpMethod("");
		}
	}

	/**
	 * Delete Entity
	 *
	 * Deletes the entity at the current resource path and removes the current entry.
	 */
	public void deleteEntity() {
		String eTag = getEtag();

		if (!isNullOrEmpty(eTag) && !hasHeader("If-Match")) {
			super.setOtherHeaders("If-Match:" + eTag + "\r\n" + super.getOtherHeaders());
		}

		String requestUrl = this.joinPath(serviceRootUri, resourcePath, encodeResourcePath);
		requestUrl = this.appendQuery(requestUrl, queryString);
		this.sendRequestWithBody(6, requestUrl, "");

		// Removes the entry that was just deleted on the server; when it was the last one, the
		// index moves to the new last entry, or clears everything when none are left.
		if (entryIndex < entries.size())
			entries.removeElementAt(entryIndex);
		if (entryIndex >= entries.size()) {
			// entries.size() - 1 is -1 when the list became empty, which clears the entries.
			setEntryIndex(entries.size() - 1);
		}
	}

	private boolean hasHeader(String doFind) {
		String headers = super.getOtherHeaders() + payload;
		// The check is a case-insensitive substring search over both header strings, so a header
		// value that contains the name also counts as present.
		boolean hasHeader = !isNullOrEmpty(headers) && headers.toLowerCase().indexOf(doFind.toLowerCase()) >= 0;
		return hasHeader;
	}

	/**
	 * will get the current entry value for you, by allowing to use XPath to navigate the entry.
	 */
	public String getXPathValue(String xPath) {
		ODataEntry entry = findEntryByXPath(xPath);
		String resolvedPath = resolveXPath(xPath, entry);
		String result;
		if (null == entry || isNullOrEmpty(resolvedPath))
			throw new ProtocolException(207, "Invalid xPath, please check if xPath is correct.");
		else
			result = entry.getText(resolvedPath);
		return result;
	}

	//setXPathValue
	public void setXPathValue(String xPath, String value) {
		ODataEntry entry = findEntryByXPath(xPath);
		String resolvedPath = resolveXPath(xPath, entry);
		if (null == entry || isNullOrEmpty(resolvedPath))
			throw new ProtocolException(207, "Invalid xPath, please check if xPath is correct.");
		else
			entry.setText(resolvedPath, value);
	}

	/**
	 * Get entity schema from service root.
	 */
	public void fetchMetadata() {
		if (isNullOrEmpty(serviceRootUri))
			throw new ProtocolException(901, "The ServiceRootURI must be set before get schema.");
		String requestUrl = serviceRootUri;
		// If the URL already names $metadata, just request that
		if (requestUrl.indexOf("$metadata") < 0)
			requestUrl = this.joinPath(requestUrl, "$metadata", false);
		this.sendRequestWithBody(1, requestUrl, "");
	}

	/**
	 * Gets the entity data for an entity set.
	 * Requires: ServiceRootURI
	 */
	public void fetchEntitySet() {
		if (isNullOrEmpty(serviceRootUri))
			throw new ProtocolException(901, "The ServiceRootURI must be set before do action.");

		// Build up the query string
		String requestUrl = this.appendQuery(this.joinPath(serviceRootUri, resourcePath, encodeResourcePath), queryString);

		// Each system query option is added only when not empty and its value is encoded; the
		// first one after a URL without "?" opens the query.
		if (!isNullOrEmpty(filter))
			requestUrl = this.appendQuery(requestUrl, "$filter=" + this.encodeValue(filter, true));
		if (!isNullOrEmpty(orderBy))
			requestUrl = this.appendQuery(requestUrl, "$orderby=" + this.encodeValue(orderBy, true));
		if (!isNullOrEmpty(select))
			requestUrl = this.appendQuery(requestUrl, "$select=" + this.encodeValue(select, true));
		if (!isNullOrEmpty(skip))
			requestUrl = this.appendQuery(requestUrl, "$skip=" + this.encodeValue(skip, true));
		if (!isNullOrEmpty(top))
			requestUrl = this.appendQuery(requestUrl, "$top=" + this.encodeValue(top, true));
		if (!isNullOrEmpty(skipToken))
			requestUrl = this.appendQuery(requestUrl, "$skiptoken=" + this.encodeValue(skipToken, true));

		setAcceptHeader();
		setMaxVersionHeaders();
		this.sendRequestWithBody(1, requestUrl, "");
	}

	@Override
	public void reset() {
		resetState2();
	}

	/*
	 * ====================================================================
	 * DataServiceEntitySchemaExtra
	 * ====================================================================
	 */
	/**
	 * Selects based on name string.
	 */
	public void selectEntitySet(String newEntity) {
		int index = findIndexByName(entitySets, newEntity, false);
		if (index < 0)
			throw new ProtocolException(432, "Could not find schema entity: " + newEntity + ".");
		setEntitySetIndex(index);
	}

	/**
	 * Selects a property of the current entity type by name.
	 */
	public void selectProperty(String newProperty) {
		EntityType entry = currentEntityType();
		int index;
		if (entry == null)
			index = -1;
		else
			index = findIndexByName(entry.getProperties(), newProperty, false);
		if (index < 0)
			throw new ProtocolException(432, "Could not find schema property: " + newProperty + ".");
		setPropertyIndex(index);
	}

	/**
	 * Selects based on name string.
	 */
	public void selectComplexType(String newComplexType) {
		int index = findIndexByName(complexTypes, newComplexType, false);
		if (index < 0)
			throw new ProtocolException(432, "Could not find schema complex type: " + newComplexType + ".");
		complexTypeIndex = index;
		setComplexTypePropertyIndex(0);
	}

	/*
	 * ====================================================================
	 * DataServiceEntryMethods
	 * ====================================================================
	 */
	/**
	 * Updates the data service entity at the current resource path.
	 */
	public void updateEntity() {
		ODataEntry entry = this.currentEntry();
		String requestUrl = this.joinPath(serviceRootUri, this.resourcePath, encodeResourcePath);

		String eTag = this.getEtag();
		if (!isNullOrEmpty(eTag) && !hasHeader("If-Match")) {
			super.setOtherHeaders("If-Match:" + eTag + "\r\n" + super.getOtherHeaders());
		}

		requestUrl = this.appendQuery(requestUrl, this.queryString);

		setAcceptHeader();
		setMaxVersionHeaders();

		if (isJsonMode()) {
			setContentType("application/json");
			executeRequest(5, requestUrl, entry.getPropertiesBytes());
		}
		else {
			setContentType("application/atom+xml");
			executeRequest(5, requestUrl, entry.serializeToAtom(atomReader.getNamespaces(), false, odataVersion));
		}
	}

	/**
	 * Patches a single property of the data service entity.
	 */
	public void patchEntity(String path, String value) {
		// The schema fetch parses into the same reader, so the entry document is kept to look the
		// path up in.
		XmlNode entryDocument = atomReader.rootNode;
		if (odataVersion == 3)
			fetchMetadata();

		boolean updateHere = true;
		byte[] partial;
		String method = "";
		if (isJsonMode()) {
			int nodeType;
			// The JSON path is looked up in the last parsed response to pick the value's node
			// type; an unknown path is sent as a string and is not written back locally.
			if (jsonReader.tryXPath(path)) {
				nodeType = jsonReader.getElementType();
			}
			else {
				// Unknown node: send the value as a string and skip the local update.
				nodeType = 2;
				updateHere = false;
			}

			String typeid = this.getEntryType();
			// The @odata.type value must start with "#", e.g. "Model.Customer" is sent as
			// "#Model.Customer".
			if (!StringUtil.isNullOrEmpty(typeid) && typeid.charAt(0) != '#') {
				// Ensure # prefix
				typeid = "#" + typeid;
			}

			Vector properties = new Vector();

			if (!StringUtil.isNullOrEmpty(typeid))
				properties.add(new PropertyValue("@odata.type", typeid, 2));

			properties.add(new PropertyValue(path, value, nodeType));

			JsonWriter jw = new JsonWriter();
			partial = jw.writeTree(properties);
			setContentType("application/json");
			method = "PATCH";
		}
		else {
			atomReader.setRootNode(entryDocument);
			atomReader.assertXPath(path);
			XmlNode node = atomReader.currentNode;
			XmlWriter xr = new XmlWriter(null, syncObject);
			xr.setIndentString(" ");
			xr.writeXmlDeclaration("1.0", true, true);
			xr.writeStartElement(node.getName(), node.getNamespace());

			// Every namespace of the parsed document is declared on the single element, so its
			// prefixes resolve when it is sent alone.
			for (int k = 0; k < atomReader.getNamespaces().size(); k++) {
				XmlNamespace ns = (XmlNamespace)atomReader.getNamespaces().get(k);
				String prefix = "xmlns";
				if (!isNullOrEmpty(ns.getPrefix()))
					prefix = "xmlns:" + ns.getPrefix();
				xr.writeAttribute(prefix, "", ns.getUri());
			}

			for (int idx = 0; idx < node.properties.size(); idx++) {
				XmlAttribute attr = (XmlAttribute)node.properties.elementAt(idx);
				String prefix = attr.getPrefix();
				if (!isNullOrEmpty(prefix))
					prefix += ":";
				xr.writeAttribute(prefix + attr.getLocalName(), attr.getNamespace(), attr.getValue());
			}

			xr.writeText(value);
			xr.writeEndElement();
			partial = xr.toByteArray();
			setContentType("application/xml");
		}

		String eTag = getEtag();
		if (!isNullOrEmpty(eTag) && !hasHeader("If-Match")) {
			super.setOtherHeaders("If-Match:" + eTag + "\r\n" + super.getOtherHeaders());
		}

		String requestUrl = this.joinPath(serviceRootUri, resourcePath, encodeResourcePath);
		requestUrl = this.appendQuery(requestUrl, queryString);

		// The PATCH verb is set only for the JSON case and is cleared in the finally block, so
		// later requests never keep it even when this one throws.
		if (!StringUtil.isNullOrEmpty(method))
			setHttpMethod(method);
		try {
			executeRequest(5, requestUrl, partial);
		}
		finally {
			if (!StringUtil.isNullOrEmpty(method))
				setHttpMethod("");
		}

		if (updateHere) {
			// Mirror the change in the local entry.
			setXPathValue(path, value);
		}

		// A new ETag from the response replaces the current entry's ETag, so the next update sends
		// the new If-Match value.
		eTag = this.getEtagHeader();
		if (!isNullOrEmpty(eTag))
			setEtag(eTag);
	}

	// Checks whether the parsed Atom document has a node at the given path.
	public boolean hasXPath(String xmlPath) {
		return atomReader.hasNodePath(xmlPath);
	}

	/*
	 * ====================================================================
	 * Protected Overrides
	 * ====================================================================
	 */
	/**
	 * Handles the component specific configuration settings.
	 */
	@Override
	protected String processConfigProperty(ConfigEntry p) throws ProtocolException {
		if (p.matchesName("TransferredHeaders")) {
			if (p.isNameOnly()) {
				return super.getResponseHeaders();
			}
		}
		else if ((p.matchesName("ReadFile") || p.matchesName("ReadJSONFile")) && !p.isNameOnly()) {
			FileInputStream fr = null;
			InputStream se = null;
			ByteBuilder bb = null;
			try {
				bb = new ByteBuilder();
				fr = new FileInputStream(p.getValue());
				se = new BufferedInputStream(fr);
				// Reads in 16384-byte blocks until read returns 0 or -1; the data is then parsed
				// as JSON or Atom depending on the setting name.
				byte[] buf = new byte[16384];
				int r;
				for (; ; ) {
					r = se.read(buf, 0, 16384);
					if (r > 0)
						bb.appendRange(buf, 0, r);
					else
						break;
				}
			}
			catch (IOException ex) {
				throw new ProtocolException(305, "Can't read file \"" + p.getValue() + "\".");
			}
			finally {
				if (se != null) {
					try {
						se.close();
					}
					catch (IOException ex) {
					}
				}
			}
			if (p.matchesName("ReadJSONFile")) {
				parseJsonResponse(bb.toString(), "");
			}
			else {
				parseAtomResponse(bb.toString());
			}
		}
		else if (p.matchesName("NameAndEmailFormat")) {
			if (p.isNameOnly()) {
				return String.valueOf(getNameFormatValue());
			}
			else {
				setNameFormat(p.getInteger());
			}
		}
		else if (p.matchesName("GenerateEntryXML") && p.isNameOnly()) {
			return StringUtil.bytesToString(currentEntry().serializeToAtom(atomReader.getNamespaces(), true, odataVersion));
		}
		else if (p.matchesName("EncodeResourcePath")) {
			if (p.isNameOnly()) {
				return String.valueOf(isEncodeResourcePath());
			}
			else {
				setEncodeResourcePath(p.getBoolean());
			}
		}
		else if (p.matchesName("RequestFormat")) {
			if (p.isNameOnly())
				return String.valueOf(requestFormat);
			else
				requestFormat = p.getInteger();
		}
		else {
			return super.processConfigProperty(p);
		}

		return "";
	}

	/*
	 * ====================================================================
	 * Protected Overrides - Events
	 * ====================================================================
	 */
	//entitySetNames
	public void fireEntity(String name) {
		if (listener != null)
			listener.fireEntity(name);
	}

	//entityEntry
	private void fireEntryEvents(ODataEntry entry) {
		fireEntry(entry.getId(), entry.getTitle(), entry.getSummary(), entry.getEtag());
	}

	//entityEntry
	public void fireEntry(String entityId, String entityType, String selfLink, String etag) {
		if (listener != null)
			listener.fireEntry(entityId, entityType, selfLink, etag);
	}

	public void fireProperty(String name, String Type, boolean navigable) {
		if (listener != null)
			listener.fireProperty(name, Type, navigable);
	}

	@Override
	public void fireConnectedEvent(int statusCode, String description) {
		if (listener != null)
			listener.fireConnected(statusCode, description);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description) {
		// The base class is notified before the listener.
		super.fireDisconnectedEvent(statusCode, description);
		if (listener != null)
			listener.fireDisconnected(statusCode, description);
	}

	// Reacts to the OData version headers of the response.
	@Override
	public void notifyHeader(String fieldName, String fieldValue) {
		// Both version header names are matched ignoring case, so the version in use follows what
		// the server reports.
		if (fieldName.equalsIgnoreCase("OData-Version") || fieldName.equalsIgnoreCase("DataServiceVersion")) {
			setODataVersion(fieldValue);
		}

		if (listener != null)
			listener.fireHeader(fieldName, fieldValue);
	}
	@Override
	public void notifySetCookie(String newServerName, String newName, String newValue, String newPath, String newDomain, boolean newIsSecure) {
		if (listener != null)
			listener.fireSetCookie(newServerName, newName, newValue, newPath, newDomain, newIsSecure);
	}
	@Override
	public void onProgress(int direction) {
		// Only transfers with direction 1 are passed on to the listener.
		if (direction == 1) {
			if (listener != null)
				listener.fireStartTransfer(direction);
		}
	}
	@Override
	public void notifyTransfer(int direction, long progress, int lineCount, byte[] text) {
		if (direction == 1) {
			if (listener != null)
				listener.fireTransfer(direction, progress, lineCount, text);
		}
	}
	@Override
	public void onLength(int direction) {
		if (direction == 1) {
			if (listener != null)
				listener.fireEndTransfer(direction);
		}
	}
	@Override
	public void onError(int errorCode, String description) {
		if (listener != null)
			listener.fireError(errorCode, description);
	}
	@Override
	public void notifyStatus(String status, int errorCode, String description) {
		if (listener != null)
			listener.fireStatus(status, errorCode, description);
	}
	@Override
	public void onLog(int logLevel, String message, String exception) {
		if (listener != null)
			listener.fireLog(logLevel, message, exception);
	}

	private static final byte[] UTF8_BOM = { (byte)0xef, (byte)0xbb, (byte)0xbf };
}
