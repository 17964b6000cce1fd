/*
 * Fetches, edits and publishes Atom feeds and entries over HTTP, building on HttpClient. Bytes
 * from getFeed, getResource, setBody or readFile are parsed by feedReader into feedDocument and
 * the entries list, and both sets of changed flags are then cleared. getProperty and setProperty
 * read and edit that tree, and getBody rebuilds the feed text only when something is marked
 * changed. postResource and putResource send either an attached file or the serialized
 * currentEntry, then parse the server's reply through entryReader as the new entry. Transport
 * callbacks are passed on to an optional HttpEventListener.
 */
package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class AtomPublisher extends HttpClient {

	/**
	 * parseDocument compares the start of incoming bytes against this array and skips its length
	 * before decoding when it matches.
	 */
	private static final byte[] UTF8_BOM = new byte[] {
			(byte) 0xef, (byte) 0xbb, (byte) 0xbf };

	/**
	 * This prefix marks the default namespace: serializeFeed writes a bare xmlns attribute for it
	 * instead of xmlns:prefix.
	 */
	private static String XMLNS = "xmlns";
	
	/**
	 * These namespace declarations are written on the root feed element. reset clears the list,
	 * and each parse replaces it with the parser's own list.
	 */
	private Vector namespaces = new Vector();
	private AtomFeed feedDocument = new AtomFeed();
	/**
	 * Holds the entries found under the parsed root. It is rebuilt on every parse and cut down to
	 * the single returned entry after a post or put.
	 */
	private AttributeList2 entries = null;
	private XmlEntry currentEntry = new XmlEntry();
	private String slug = "";
	private String headers = "";
	private String contentType = "";
	private String updateFile = "";
	
	/**
	 * Holds the last raw bytes received or parsed, or the bytes produced by serializeFeed.
	 */
	private byte[] body = emptyBytes;

	/**
	 * A value of -1 means no limit; any other value caps how many entry children a parse keeps. It
	 * is set through the MaxEntries config setting.
	 */
	private int maxEntries = -1;

	protected XmlParser feedReader = null;
	protected XmlParser entryReader = null;

	/**
	 * Stays null when the constructor's listener is not an HttpEventListener. In that case the
	 * forwarding overrides below do nothing beyond what they pass to the base class.
	 */
	private HttpEventListener eventListener2 = null;
	
	
	
	/**
	 * The same listener goes to the base class, and it is also kept here when it is an
	 * HttpEventListener.
	 */
	public AtomPublisher(Object eventListener, Object overallTransferSource) {
		super(eventListener, overallTransferSource );

		if(eventListener instanceof HttpEventListener){
			this.eventListener2 = (HttpEventListener) eventListener;
		}
	
		setTransferLimit(0L);

		// Both parsers must exist before reset runs, because reset closes them and sets them up
		// again.
		this.feedReader = new XmlParser(this, overallTransferSource );
		this.entryReader = new XmlParser(this,overallTransferSource );
		charsetConverter.setCharsetPair("UTF-8");
	
		// A ProtocolException from reset is discarded, so construction never fails because of it.
		try {
			reset();
		} catch (ProtocolException pex){
		}
	}

	@Override
	public void onFinished(boolean direction) {
		if (this.feedReader != null) {
			this.feedReader.closeOnce();
		}
		if (this.feedReader != null) {
			this.entryReader.closeOnce();
		}
		super.onFinished(direction);
	}
	
	
	
	@Override
	public void reset() throws ProtocolException {
		
		this.feedDocument = new AtomFeed();
		this.entries = new AttributeList2(this.feedDocument.getFeed());
		this.currentEntry = new XmlEntry();
		this.body = emptyBytes;
		this.namespaces.clear();

		this.feedReader.close2();
		this.feedReader.setBuildDom(true);
		this.entryReader.close2();
		this.entryReader.setBuildDom(true);
		
		this.feedReader.onText("http://www.w3.org/2005/Atom");
		this.entryReader.onText("http://www.w3.org/2005/Atom");	
	}

	/**
	 * Runs the bytes through StringUtil.copyBytes and parses them as a feed or entry, which
	 * replaces all parsed state.
	 */
	public void setBody(byte[] data) throws ProtocolException {
		
		byte[] feed = StringUtil.copyBytes(data);
		parseDocument(feed);
	}

	/** Returns the feed bytes, rebuilding them first when the feed or an entry has changed. */
	public byte[] getBody() {
		
		if (this.isChanged()) {
			try{
			this.serializeFeed();
			} catch(ProtocolException pex){
				// A serialization failure does not propagate: the body becomes the encoded error
				// message instead.
				this.body = this.charsetConverter.encodeBytes(pex.getMessage());
			}
		}
		return this.body;
	}

	// true when the feed or any entry is marked as changed
	private boolean isChanged() {
		
		if (this.feedDocument.changed)
			return true;
		// The loop stops at the first dirty entry. With no entries, the result depends on the feed
		// flag alone.
		int f = 0;
		while (f < this.entries.size()) {
			XmlEntry entry = (XmlEntry) this.entries.elementAt(f);
			if (entry.dirty == true)
				return true;
			f++;
		}
		return false;
	}

	// sets the changed flag on the feed and on every entry
	private void setChanged(boolean changed) {
		this.feedDocument.changed = changed;
		int f = 0;
		while (f < this.entries.size()) {
			XmlEntry entry = (XmlEntry) this.entries.elementAt(f);
			entry.dirty = changed;
			f++;
		}
	}

	public Vector getNamespaces() {
		return this.namespaces;
	}

	/** Returns the feed document. */
	public AtomFeed getFeedDocument() {
			
		return this.feedDocument;
	}

	public void setFeedDocument(AtomFeed feedDoc) {
	
		// Marking the new feed as changed makes the next getBody serialize it again.
		this.feedDocument = feedDoc;
		this.feedDocument.changed = true;
	}

	@Override
	public void setContentType(String mediaType) {
		
		this.contentType = mediaType;
	}

	@Override
	public String getContentType() {
		
		return this.contentType;
	}

	public Vector getEntries() {
		
		return this.entries;
	}

	@Override
	public void setOtherHeaders(String allHeaders) {
		
		this.headers = StringUtil.formatHeaders(allHeaders);
	}

	@Override
	public String getOtherHeaders() {
		
		return this.headers;
	}

	public String getSlug() {
		
		return this.slug;
	}

	public void setSlug(String slugName) {
		
		this.slug = slugName;
	}

	public XmlEntry getEntry() {
		
		return this.currentEntry;
	}

	public void setEntry(XmlEntry entryVal) {
		
		this.currentEntry = entryVal;
	}

	public String getUpdateFile() {
		
		return this.updateFile;
	}

	public void setUpdateFile(String filePathName) {
		
		this.updateFile = filePathName;
	}

	@Override
	protected String processConfigProperty(ConfigEntry setting) throws ProtocolException {
		// A bare MaxEntries name returns the current limit as text, for example "-1". A name with
		// a value sets the limit, and every other setting goes to the base class.
		if (setting.matchesName("MaxEntries")) {
			if (setting.isNameOnly()) {
				return "" + maxEntries;
			}
			maxEntries = setting.getInteger();
			return "";
		}
		return super.processConfigProperty(setting);
	}
	
	public void addNamespace(String defaultNameSpace, String nameSpace) {
		
		// The arguments are swapped into XmlNamespace's order, which matches ensureAtomNamespace:
		// it passes the URI first and the prefix second.
		this.namespaces.add( new XmlNamespace(nameSpace, defaultNameSpace) );
	}

	public void deleteResource(String url) {
		
		applyOtherHeaders();
		super.setContentType(contentType);
		super.setPostData(HttpClient.emptyBytes);
		super.delete(url);
	}

	
	// passes the other headers, plus the Slug header when set, to the HTTP client
	private void applyOtherHeaders() {
		
		StringBuffer sb2 = new StringBuffer(headers);
		if (slug.length() > 0) {
			// Each header line ends in CRLF; for example, slug "post" appends "Slug: post"
			// followed by CRLF.
			sb2.append("Slug: " + slug + "\r\n");
		}
		super.setOtherHeaders(sb2.toString());
	}

	public String getProperty(String propertyName) {
		
		XmlAttribute xmlAttribute2;
		
		String res = "";
		String arrProp = "";
		int f = 0;
		
		// When nothing has been parsed yet, the parser is pointed at the feed node, for example
		// one built only through setProperty.
		if (feedReader.rootNode == null) {
			feedReader.setRootNode(feedDocument.getFeed());
		}

		if (propertyName.startsWith("/") && ( ! propertyName.startsWith("/feed/") && ! propertyName.startsWith("/entry/"))) {
			throw new ProtocolException(501, "Invalid property name");
		}

		// When the @ is not directly after a [, it begins the attribute name: /feed/link@href
		// gives path /feed/link and attribute href. When it follows a [, that first @ belongs to a
		// predicate, so the split happens at the second @: /feed/link[@rel='self']@href gives
		// attribute href. An @ at index 0 is never split.
		if (propertyName.indexOf( "@") > 0) {
			if (!"[".equals(StringUtil.substring(propertyName, (propertyName.indexOf("@") - 1), (propertyName.indexOf("@"))))) {
				arrProp = StringUtil.dropFirst(propertyName, propertyName.indexOf("@") + 1);
				propertyName = StringUtil.substring( propertyName, 0, propertyName.indexOf("@"));
			} else if (propertyName.indexOf("@", propertyName.indexOf("@") + 1) > propertyName.indexOf("@")) {
				f = propertyName.indexOf("@", propertyName.indexOf("@") + 1);
				arrProp = StringUtil.dropFirst(propertyName, f + 1);
				propertyName =StringUtil.substring( propertyName, 0, f);
			}
		}
		
		try {
			// Any failure to resolve the path is reported as the same 501 error.
			feedReader.assertXPath(propertyName);
		} catch(Exception err){
			throw new ProtocolException(501, "Invalid property name");
		}
		
		 if (arrProp.length() > 0) {
		      // The match uses the local name only, so a prefixed attribute is found by its name
		      // without the prefix.
		      xmlAttribute2 = this.findByName( feedReader.attributeList, arrProp );
		      if (null == xmlAttribute2) {
		        throw new ProtocolException( 501, "Invalid property name");
		      }
		      res = xmlAttribute2.getValue();
		    }
		    else {
		      res = feedReader.getNodeContent();
		    }

		    // reset to rootNode
		    feedReader.assertXPath("/" );
		    return(res);
		  }//end: getProperty
	
	/**
	 * Scans the list in order and returns the first attribute whose local name equals attrName, or
	 * null when none matches.
	 */
	private XmlAttribute findByName( Vector attributes, String attrName ){
		for(int i = 0; i < attributes.size(); i++){
			if((((XmlAttribute) attributes.elementAt(i)).getLocalName()).equals(attrName)){
				return (XmlAttribute) attributes.elementAt(i);
			}
		}
		return null;
	}
	
	
	public void getResource(String url){
		
		applyOtherHeaders();
		super.setContentType(contentType);
		get(url);
		this.body = getResponseBody();
		
		HeaderField hf = null;
		for (int i = 0; i < getParsedHeaders().size(); i++) {
			hf = (HeaderField) getParsedHeaders().elementAt(i);
			if (hf != null && StringUtil.equalsIgnoreCase(hf.getName(),"content-type") && StringUtil.equalsIgnoreCase(hf.getValue(),"application/atom+xml")) {
				parseDocument(getResponseBody());
			}
		}
	}

	// picks the request content type from the explicit value or the file extension
	private void applyContentType() {
		
		if (contentType.length() > 0)  {
			super.setContentType(contentType);
		} else if (updateFile.length() > 0 && new File(updateFile).exists()) {
			// The extension is the text after the last dot, lowercased, so photo.JPG gives jpg. A
			// path with no dot yields the whole path. An extension not listed here leaves the
			// client's content type unchanged.
			String extension = updateFile.substring(updateFile.lastIndexOf('.') + 1).toLowerCase();
			if (extension.equals("htm")) {
				super.setContentType("text/html");
			} else if (extension.equals("txt")) {
				super.setContentType("text/plain");
			} else if (extension.equals("jpg")) {
				super.setContentType("image/jpg");
			} else if (extension.equals("gif")) {
				super.setContentType("image/gif");
			} else if (extension.equals("bmp")) {
				super.setContentType("image/bmp");
			} else if (extension.equals("png")) {
				super.setContentType("image/png");
			} else if (extension.equals("exe")) {
				super.setContentType("application/stream");
			}
		} else if (updateFile.length() > 0) {
			// contentType is empty in this branch, so a path to a missing file sets an empty
			// content type.
			super.setContentType(contentType);
		} else {
			// With neither an explicit content type nor an update file, the request is marked as
			// an Atom document.
			super.setContentType("application/atom+xml");
		}
	}//end: applyContentType

	public void postResource(String linkUrl ) {
		
		applyOtherHeaders();
		applyContentType();
		if (updateFile.length() > 0) {
			if (! ( new File(updateFile).exists())) {
				throw new ProtocolException( 303, "Cannot find file \""
						+ updateFile + "\".");
			}
			super.setAttachedFile(updateFile);
			super.setPostData(HttpClient.emptyBytes);
			super.post(linkUrl);
			// Clearing the attachment makes later requests send their post data again.
			super.setAttachedFile("");
		} else {
			ensureAtomNamespace();
			// The entry gets a clone, so it does not share the publisher's vector.
			currentEntry.setNamespaces((Vector) namespaces.clone());
			ByteBuilder bb = new ByteBuilder();
			currentEntry.writeTo(bb);
			super.setPostData( bb.toArray() ); 
			super.post(linkUrl);
			// Two separate XmlEntry objects are created to wrap the same parsed root node.
			entryReader.parseString(this.charsetConverter.decode(getResponseBody()));
			currentEntry = new XmlEntry(entryReader.rootNode, entryReader.rootNode.getParent(), -1, entryReader.getContentText());
			entries.clear();
	        entries.add(new XmlEntry(entryReader.rootNode, entryReader.rootNode.getParent(), -1, entryReader.getContentText()));
		}
		body = getResponseBody();
	}

	public void putResource( String linkUrl ) {
		
		applyOtherHeaders();
		applyContentType();
		if (updateFile.length() > 0) {
			if ( !(new File(updateFile).exists()) ) {
				throw new ProtocolException( 303, "Cannot find file \""+ updateFile + "\".");
			}
			super.setAttachedFile(updateFile);
			super.setPostData(HttpClient.emptyBytes);
			super.put(linkUrl);
			super.setAttachedFile("");
		} else {
			ensureAtomNamespace();
			currentEntry.setNamespaces((Vector) namespaces.clone());
			ByteBuilder bb = new ByteBuilder();
			currentEntry.writeTo(bb);
			super.setPostData( bb.toArray() );
			super.put(linkUrl);

			entryReader.parseString(this.charsetConverter.decode(getResponseBody()));

			currentEntry = new XmlEntry(	entryReader.rootNode, entryReader.rootNode.getParent(), -1, entryReader.getContentText());
			entries.clear();
			entries.add(new XmlEntry(entryReader.rootNode, entryReader.rootNode.getParent(),	-1, entryReader.getContentText()));
		}
		body = getResponseBody();
	}

	public void setProperty(String propertyName, String value) {
		
		if (propertyName.startsWith("/")) {
			if (!propertyName.startsWith("/feed/")) {
				throw new ProtocolException( 501, "Invalid property name" );
			}
			propertyName = propertyName.substring( 6 );
		}
		feedDocument.setValue(propertyName, value );
	}

	public void saveToFile(String localFile) {
		
		OutputStream fs2;
		
		serializeFeed();
		try {
			fs2 = new BufferedOutputStream(new FileOutputStream(localFile));
			// serializeFeed has just cleared the flags, so getBody returns the fresh bytes without
			// serializing again.
			byte[] bd = getBody();
			fs2.write(bd, 0, bd.length );
			fs2.close();
			
		} catch (IOException ex) {
			throw new ProtocolException( 304, "Can't write to file \""+ localFile + "\".");
		}
	}

	public void readFile(String fileName) {
		
		reset();
		this.setChanged(false);
		feedReader.loadXml(fileName);
		feedReader.assertXPath( "/");
		namespaces = feedReader.getNamespaces();
		feedReader.assertXPath("/feed");
		feedDocument.setFeed(feedReader.rootNode);
		entries = new AttributeList2(feedReader.rootNode);
		int f = 0;
		XmlNode curNode = feedReader.rootNode.getFirstChild();
		while (curNode != null) {
			// f counts every child, not only entries, so each entry records its position among the
			// feed's children: with children title, id, entry, that entry gets index 2. Once
			// maxEntries entries are kept, later ones are skipped, but the walk still finishes.
			if ("entry".equalsIgnoreCase(curNode.getName()) && ( maxEntries == -1 || entries.size() < maxEntries)) {
				entries.addRaw(new XmlEntry(curNode,	feedReader.rootNode, f,	""));
			}
			f++;
			curNode = curNode.getNextSibling();
		}
		this.setChanged(false);
	}

	public void getFeed(String url) throws ProtocolException {
		// Parses any non-empty response, whatever its content type. An empty response leaves the
		// previously parsed state in place.
		applyOtherHeaders();
		super.setContentType(contentType);
		
		get(url);
		
		body = getResponseBody();

		if (body != null && body.length > 0) {
			parseDocument(body);
		}
	}

	
	// parses a feed or entry document, skipping a leading UTF-8 byte order mark
	protected void parseDocument(byte[] feedBytes) throws ProtocolException {
		// Because reset runs first, a parse failure leaves an empty feed rather than the previous
		// one. body then holds the raw bytes, including any leading byte order mark.
		reset();

		body = feedBytes;
		if (ByteBuilder.startsWith(feedBytes, UTF8_BOM)) {
			parseDocumentText(this.charsetConverter.decode(feedBytes,	UTF8_BOM.length, feedBytes.length - UTF8_BOM.length));
		} else {
			parseDocumentText(this.charsetConverter.decode(feedBytes));
		}
	}

	private void parseDocumentText(String t) throws ProtocolException {
		
		setChanged( false );
		feedReader.parseString( t );
		feedReader.assertXPath( "/");
		namespaces = feedReader.getNamespaces();
		if ( feedReader.getElementName().equals("entry") ) {
			feedReader.assertXPath("/entry");
			entries = new AttributeList2(feedReader.rootNode);
			entries.addRaw(new XmlEntry(feedReader.rootNode,
							feedReader.rootNode, 0, ""));
		} else {
			try {
				feedReader.assertXPath("/feed");
			} catch (Exception pex) {
				throw new ProtocolException("Invalid feed: feed element not found.");
			}
			feedDocument.setFeed(feedReader.rootNode);
			entries = new AttributeList2(feedReader.rootNode);
			int f = 0;
			XmlNode curNode = feedReader.rootNode.getFirstChild();
			while (curNode != null) {
				if ("entry".equalsIgnoreCase(curNode.getName()) && (maxEntries == -1 || entries.size() < maxEntries)) {
					entries.addRaw(new XmlEntry(curNode,
								feedReader.rootNode, f,""));
				}
				f++;
				curNode = curNode.getNextSibling();
			}
		}
		setChanged(false);
	}

	
	// adds the default Atom namespace unless it is already registered
	private void ensureAtomNamespace() {
		
		boolean found = false;
		// A namespace counts as present when its URI is the Atom URI or its prefix is xmlns, so
		// any other default namespace also stops Atom from being added.
		for( int i = 0; i < namespaces.size(); i++ ){
			if("http://www.w3.org/2005/Atom".equals(( (XmlNamespace) namespaces.get(i)).getUri() )
			    || "xmlns".equals( ( (XmlNamespace) namespaces.get(i)).getPrefix() )){
				found = true;
				break;
			}
		}
		
		if ( ! found){
			namespaces.add( new XmlNamespace("http://www.w3.org/2005/Atom", "xmlns") );
		}
		
		
	}//end : ensureAtomNamespace//
	
	
	// serializes the feed document into body
	private void serializeFeed() {
		
		ByteBuilder bb = new ByteBuilder();
		// The feed element and its namespace attributes are written here; feedDocument.writeTo
		// supplies only the children.
		bb.appendText("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<feed");
		
		this.ensureAtomNamespace();
		
		for (int curLevel = 0; curLevel < namespaces.size(); curLevel++) {
			XmlNamespace ns = (XmlNamespace) namespaces.elementAt(curLevel);
			bb.appendEncoded( " xmlns" );
			// For example, prefix media with URI U produces xmlns:media="U", while the xmlns
			// prefix produces xmlns="U".
			if ( ! ns.getPrefix().equals(AtomPublisher.XMLNS) ) {
				bb.appendEncoded( ":" );
				bb.appendEncoded( ns.getPrefix() );
			}
			bb.appendEncoded( "=\"" );
			bb.appendEncoded( ns.getUri() );
			bb.appendEncoded( "\"" );
		}
		bb.appendEncoded( ">" );
		
		feedDocument.writeTo(bb);
		
		bb.appendEncoded( "\r\n</feed>" );
		body = bb.toArray();
		// Clearing the flags stops getBody from serializing again until something changes.
		setChanged(false);
	}//end : serializeFeed//
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	@Override
	public void fireConnectedEvent(int statusCode, String statusText) {
		
		// Like most callbacks below, this one is forwarded only when an HttpEventListener was
		// given, and the base class is not called.
		if (this.eventListener2 != null ) {
			this.eventListener2.fireConnected( statusCode, statusText );
		}
		return ;
	}//end : Connected Event//
	
	
	@Override
	public void fireConnectionStatusEvent(String connectionEvent,
			int statusCode, String statusText, String statusText1) {

		if (this.eventListener2 != null) {
			// The fourth status argument is not passed on to the listener.
			this.eventListener2.fireConnectionStatus( connectionEvent, statusCode, statusText );
		}
	}//end: ConnectionStatus Event


	@Override
	public void fireDisconnectedEvent(int statusCode, String statusText) {
		
		// Unlike the other callbacks, this one lets the base class handle the disconnect before
		// notifying the listener.
		super.fireDisconnectedEvent(statusCode, statusText);
		if (this.eventListener2 != null ) {
			this.eventListener2.fireDisconnected( statusCode, statusText );
		}
	}//end : Disconnected Event//
	


	@Override
	public void onProgress(int direction ) {
		
		if (eventListener2 != null ) {
			// Progress is reported to the listener as the start of a transfer.
			eventListener2.fireStartTransfer( direction );
		}
		
	}//end: onProgress


	@Override
	public void notifyTransfer(int direction, long chunkSize, int percentDone, byte[] chunkData ) {
		if (eventListener2 != null ) {
			eventListener2.fireTransfer( direction, chunkSize, percentDone, chunkData );
		}
	}
	

	
	@Override
	public void onLength( int rowNumber ) {
		  if (this.eventListener2 != null ) {
		    // The row number is reported to the listener as the end of a transfer.
		    eventListener2.fireEndTransfer( rowNumber );
		  }
		}//end: onLength
	
	
	@Override
	public void onError(int errorCode, String description ) {
		
		if (eventListener2 != null ) {
			eventListener2.fireError( errorCode, description );
		}
		return ;
	}

	@Override
	public void notifyHeader(String fieldName, String fieldValue ) {

		if (eventListener2 != null ) {
			eventListener2.fireHeader( fieldName, fieldValue );
		}		
	}
	
	


	@Override
	public void notifyRedirect(String location, boolean[] doNotContinue ) {

		if (eventListener2 != null ) {
			// The same array is passed on, so any value the listener stores in it is seen by the
			// caller.
			eventListener2.fireRedirect( location, doNotContinue );
		}
	}
	
	

	@Override
	public void notifySetCookie( String cookieName, String cookieValue,
			String expires, String domain, String path, boolean secure ) {
		if (eventListener2 != null ) {
			eventListener2.fireSetCookie( cookieName, cookieValue, expires, domain, path, secure );
		}		
	}
	

	
	@Override
	public void notifyStatus(String statusCode, int statusCodeInt, String description ) {

		if (eventListener2 != null ) {
			this.eventListener2.fireStatus( statusCode, statusCodeInt , description );
		}
		return;
	}
	
	@Override
	public void onLog(	int logLevel, String message, String logType ) {
		
		if (eventListener2 != null ) {
			eventListener2.fireLog( logLevel, message,logType );
		}
		return;
	}

}
