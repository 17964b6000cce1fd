/*
 * Connects an XmlParser for reading and an XmlWriter for writing, and relays parser events to an
 * optional XmlEventListener owner. Input comes from a file name, a caller-set input stream or
 * xmlText, in that order of preference, and loadInput feeds it to parser.parseString in chunks.
 * Every write method first goes through prepareOutput, which configures the writer target once per
 * output session and may emit the XML declaration. finish ends the session. processConfigProperty
 * maps named settings onto the parser, the writer or this class's own flags.
 */
package QuabeTix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class XmlProcessor extends ProviderSettings implements ProgressListener, XmlListener {

    /**
     * Supplies version, encoding and standalone for the XML declaration; reset restores its
     * defaults.
     */
    private XmlOptions options = new XmlOptions();

    /**
     * Parsed by loadInput only when there is neither a file name nor an input stream.
     */
    private String xmlText = "";

    private StringBuilder buffer = new StringBuilder();

    /**
     * A non-empty name wins over inputStream in loadInput, and the file is always closed after
     * reading.
     */
    private String file = "";

    /**
     * Checked against overwrite only on the first write of a session.
     */
    private String outputFile = "";

    private boolean overwrite;

    /**
     * True when loadInput must close the input stream after reading.
     */
    private boolean inputOpened = false;
    /**
     * Set by the caller; loadInput sets it back to null once it closes it.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Applies only to caller-supplied input streams. Files opened here are closed regardless.
     */
    private boolean closeInputAfterProcess = true;
    /**
     * Handed to the writer as its close-stream setting at the start of each output session.
     */
    private boolean closeOutputAfterProcess = true;
    /**
     * Whether prepareOutput has configured the writer since the last reset or finish.
     */
    private boolean started = false;
    private boolean doXmlDeclaration = true;

    /**
     * Set only when the owner implements XmlEventListener; otherwise parser events are dropped.
     */
    private XmlEventListener listener = null;

    private XmlParser parser;

    private XmlWriter writer;

    public XmlProcessor(Object owner, Object context) {
        super(context);
        if (owner instanceof XmlEventListener) {
            this.listener = (XmlEventListener) owner;
        }
        // Parser and writer receive this object, so their events return through the on* methods
        // below.
        this.parser = new XmlParser(this, context);
        this.writer = new XmlWriter(this, context);
        // Any ProtocolException from the initial reset is swallowed, so construction does not fail
        // on it.
        try {
            reset();
        } catch (ProtocolException e) {
        }
    }

    @Override
    public void onFinished(boolean value) {
        // The finished state goes to the parser, then the writer, then the superclass.
        this.parser.onFinished(value);
        this.writer.onFinished(value);
        super.onFinished(value);
    }

    public boolean isBuildDom() {
        return this.parser.getBuildDom();
    }

    public void setBuildDom(boolean value) {
        this.parser.setBuildDom(value);
    }

    public String getXmlText() {
        return this.xmlText;
    }

    public void setXmlText(String text) {
        this.xmlText = text;
    }

    public String getXmlString() {
        // Decodes the writer's accumulated bytes with the current charset converter.
        return this.charsetConverter.decode(this.writer.toByteArray());
    }

    public void setBuffer(String text) {
        // Replaces the buffer rather than appending to the old one.
        this.buffer = new StringBuilder();
        this.buffer.append(text);
    }

    public String getFileName() {
        return this.file;
    }

    public void setFileName(String fileName) {
        this.file = fileName;
    }

    public String getOutputFileName() {
        return this.outputFile;
    }

    public void setOutputFileName(String fileName) {
        this.outputFile = fileName;
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    public boolean isTrackElements() {
        return this.parser.getTrackElements();
    }

    public void setTrackElements(boolean value) {
        this.parser.setTrackElements(value);
    }

    public Vector getChildren() {
        return this.parser.getChildren();
    }

    public Vector getEmptyVector() {
        // Returns a new empty Vector on each call.
        return new Vector();
    }

    public String getElementName() {
        return this.parser.getElementName();
    }

    public void setElementName(String value) {
        // Only null or empty is accepted; any other value throws error 702. setElementPrefix,
        // setElementUri and setNodeText follow the same rule.
        if (!StringUtil.isNullOrEmpty(value)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }

    public String getParentName() {
        return this.parser.getParentName();
    }

    public String getXPathResult() {
        return this.parser.getXPathResult();
    }

    public void assertXPath(String xpath) throws ProtocolException {
        this.parser.assertXPath(xpath);
    }

    public String getTagText() {
        return this.parser.getTagText();
    }

    public String getNodeContent() {
        return this.parser.getNodeContent();
    }

    public void setElementPrefix(String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }

    public String getElementUri() {
        return this.parser.getElementUri();
    }

    public String getElementPrefix() {
        return this.parser.getElementPrefix();
    }

    public void setElementUri(String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }

    public String getNodeText() {
        return this.parser.getNodeText();
    }

    public void setNodeText(String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            throw new ProtocolException(702, "Not yet implemented.");
        }
    }

    public Vector getNamespaces() {
        return this.parser.getNamespaces();
    }

    public Vector getAttributes() {
        return this.parser.getAttributes();
    }

    public XmlOptions getOptions() {
        return this.options;
    }

    public void setOptions(XmlOptions xmlOptions) {
        this.options = xmlOptions;
    }

    /**
     * Clears input and output names, the flags and the option defaults, and resets parser and
     * writer. inputStream, outputStream, the listener and both close settings are left as they
     * are.
     */
    public void reset() throws ProtocolException {
        this.xmlText = "";
        this.buffer = new StringBuilder();
        this.file = "";
        this.outputFile = "";
        this.options.resetDefaults();
        this.overwrite = false;
        this.inputOpened = false;
        this.started = false;
        this.doXmlDeclaration = true;
        this.parser.resetParser();
        this.writer.reset();
    }

    /**
     * A file name opens a new stream, which is always closed afterwards. A caller stream is closed
     * only if closeInputAfterProcess is set. With neither, xmlText is parsed in one call.
     */
    public void loadInput() throws ProtocolException {
        boolean closeAfterRead;
        if (this.inputStream != null || lengthOf(this.file) > 0) {
            try {
                this.parser.resetParser();
                if (lengthOf(this.file) > 0) {
                    this.inputStream = new FileInputStream(this.file);
                    closeAfterRead = true;
                } else {
                    closeAfterRead = this.closeInputAfterProcess;
                }
                this.inputOpened = closeAfterRead;
                // Reads up to 131072 characters at a time, and each chunk goes to parseString on
                // its own, so the parser receives the document in pieces.
                char[] chars = new char[131072];
                BufferedReader reader = NetworkUtils.openReader(this.inputStream, this.charsetConverter.getCharset());
                while (true) {
                    int read = reader.read(chars, 0, 131072);
                    // A return of -1 at end of input, or 0, ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    String text = new String(chars, 0, read);
                    // skip a byte order mark
                    if (text.startsWith("\ufeff")) {
                        text = text.substring(1);
                    }
                    this.parser.parseString(text);
                }
            } catch (IOException e) {
                // Read failures become error 305 naming the file; the name is empty when reading a
                // caller stream.
                throw new ProtocolException(305, "Can't read file \"" + this.file + "\": " + ProtocolException.describe(e));
            } finally {
                // Runs after success or failure. Once the stream is closed and set to null,
                // another stream-based load needs setInputStream again.
                if (this.inputOpened && this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    } catch (IOException e) {
                    }
                    this.inputStream = null;
                }
            }
        } else {
            this.parser.parseString(this.xmlText);
        }
    }

    /**
     * Clearing started means the next write configures the writer again and may emit a fresh
     * declaration.
     */
    public void finish() throws ProtocolException {
        this.writer.finish();
        this.started = false;
    }

    public void writeStartElement(String prefix, String name) throws ProtocolException {
        // Each write method calls prepareOutput first, so the target and declaration are set up
        // before the first content is written.
        prepareOutput();
        this.writer.writeStartElement(prefix, name);
    }

    public void writeEndElement() throws ProtocolException {
        prepareOutput();
        this.writer.writeEndElement();
    }

    public void writeAttribute(String prefix, String name, String value) throws ProtocolException {
        prepareOutput();
        this.writer.writeAttribute(prefix, name, value);
    }

    public void writeCData(String text) throws ProtocolException {
        prepareOutput();
        this.writer.writeCData(text);
    }

    public void writeComment(String text) throws ProtocolException {
        prepareOutput();
        this.writer.writeComment(text);
    }

    public void writeElement(String prefix, String name, String value) throws ProtocolException {
        prepareOutput();
        this.writer.writeElement(prefix, name, value);
    }

    public void writeRaw(String text) throws ProtocolException {
        prepareOutput();
        this.writer.writeRaw(text);
    }

    public void writeText(String text) throws ProtocolException {
        prepareOutput();
        this.writer.writeText(text);
    }

    /**
     * Throws error 702 for any file; removeAttribute behaves the same way for any name.
     */
    public void loadSchema(String file) throws ProtocolException {
        throw new ProtocolException(702, "Not yet implemented.");
    }

    public void removeElement() throws ProtocolException {
        // removeElement passes true and removeChildren passes false to the same parser call.
        this.parser.removeNode(true);
    }

    public void removeChildren() throws ProtocolException {
        this.parser.removeNode(false);
    }

    public void removeAttribute(String name) throws ProtocolException {
        throw new ProtocolException(702, "Not yet implemented.");
    }

    public void loadXml(String fileName) throws ProtocolException {
        this.parser.loadXml(fileName);
    }

    public void saveDom(String fileName) throws ProtocolException {
        this.parser.saveDom(fileName);
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public boolean hasNode(String xpath) {
        return this.parser.hasNode(xpath);
    }

    public boolean selectNodeIfExists(String xpath) {
        return this.parser.selectNodeIfExists(xpath);
    }

    public String getAttribute(String name) {
        return this.parser.getAttribute(name);
    }

    public void endDocument() {
        this.parser.endDocument();
    }

    @Override
    protected String processConfigProperty(ConfigEntry configEntry) throws ProtocolException {
        // Each setting follows one pattern: with a value it sets and returns an empty string, and
        // given by name alone it returns the current value as text. These six names are handled
        // entirely by the parser.
        if (configEntry.matchesName("HTMLComments") || configEntry.matchesName("ErrorOnEmptyAttr") || configEntry.matchesName("CheckPendingException") || configEntry.matchesName("CurrentElementOffset") || configEntry.matchesName("ValidateLessThanSign") || configEntry.matchesName("AllowReservedCharacters")) {
            return this.parser.processConfigProperty(configEntry);
        }
        if (configEntry.matchesName("IgnoreBadAttributePrefixes")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setIgnoreBadAttributePrefixes(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getIgnoreBadAttributePrefixes();
        }
        if (configEntry.matchesName("IgnoreBadElementPrefixes")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setIgnoreBadElementPrefixes(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getIgnoreBadElementPrefixes();
        }
        if (configEntry.matchesName("CacheContent")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setCacheContent(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getCacheContent();
        }
        if (configEntry.matchesName("ResolveXPathOnSet")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setResolveXPathOnSet(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getResolveXPathOnSet();
        }
        // Write-only: each value adds a namespace to the parser, and reading returns an empty
        // string.
        if (configEntry.matchesName("CustomNamespace")) {
            if (configEntry.isNameOnly()) {
                return "";
            }
            this.parser.addCustomNamespace(configEntry.getValue());
            return "";
        }
        if (configEntry.matchesName("PreserveWhitespace")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setPreserveWhitespace(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getPreserveWhitespace();
        }
        // Only with a value, and it returns "true" or "false" from a parser query on that value.
        // Given by name alone it falls through to the superclass.
        if (configEntry.matchesName("HasXPath") && !configEntry.isNameOnly()) {
            return "" + this.parser.hasNode(configEntry.getValue());
        }
        if (configEntry.matchesName("AllowLeadingDigit")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setAllowLeadingDigit(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getAllowLeadingDigit();
        }
        // FlushOnEOL drives the parser's emit-whitespace setting.
        if (configEntry.matchesName("FlushOnEOL")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setEmitWhitespace(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getEmitWhitespace();
        }
        // Read-only; with a value it falls through to the superclass. RawText below works the same
        // way.
        if (configEntry.matchesName("XContents") && configEntry.isNameOnly()) {
            return this.parser.getContentText();
        }
        if (configEntry.matchesName("CloseInputStreamAfterProcess")) {
            if (!configEntry.isNameOnly()) {
                this.closeInputAfterProcess = configEntry.getBoolean();
                return "";
            }
            return "" + this.closeInputAfterProcess;
        }
        // CloseStream and CloseOutputStreamAfterProcess are two names for the same flag.
        if (configEntry.matchesName("CloseStream") || configEntry.matchesName("CloseOutputStreamAfterProcess")) {
            if (!configEntry.isNameOnly()) {
                this.closeOutputAfterProcess = configEntry.getBoolean();
                return "";
            }
            return "" + this.closeOutputAfterProcess;
        }
        if (configEntry.matchesName("QuoteChar")) {
            if (!configEntry.isNameOnly()) {
                // Only the first character of the value is used.
                this.writer.setQuoteChar(configEntry.getValue().charAt(0));
                return "";
            }
            return "" + this.writer.getQuoteChar();
        }
        if (configEntry.matchesName("EOL")) {
            if (!configEntry.isNameOnly()) {
                this.writer.setNewLine(configEntry.getValue());
                return "";
            }
            return "" + this.writer.getNewLine();
        }
        if (configEntry.matchesName("IncludeXMLDeclaration")) {
            if (!configEntry.isNameOnly()) {
                this.doXmlDeclaration = configEntry.getBoolean();
                return "";
            }
            return "" + this.doXmlDeclaration;
        }
        if (configEntry.matchesName("Indent")) {
            if (!configEntry.isNameOnly()) {
                this.writer.setIndentString(configEntry.getValue());
                return "";
            }
            return "" + this.writer.getIndentString();
        }
        if (configEntry.matchesName("ExtraSpaceChars")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setWhitespaceChars(configEntry.getValue());
                return "";
            }
            return "" + this.parser.getWhitespaceChars();
        }
        // ExtraNameChars maps to the parser's name-start characters.
        if (configEntry.matchesName("ExtraNameChars")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setNameStartChars(configEntry.getValue());
                return "";
            }
            return "" + this.parser.getNameStartChars();
        }
        // Read-only character count from the parser; setting a value is ignored and returns an
        // empty string.
        if (configEntry.matchesName("Offset")) {
            if (configEntry.isNameOnly()) {
                return "" + this.parser.getCharCount();
            }
            return "";
        }
        // IncludeElementPrefix toggles the parser's namespace awareness, and FireAttributeEvent
        // below toggles its markup reporting.
        if (configEntry.matchesName("IncludeElementPrefix")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setNamespaceAware(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getNamespaceAware();
        }
        if (configEntry.matchesName("DisableEvalEntityEvent")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setDisableEntityEvent(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getDisableEntityEvent();
        }
        if (configEntry.matchesName("FireAttributeEvent")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setReportMarkup(configEntry.getBoolean());
                return "";
            }
            return "" + this.parser.getReportMarkup();
        }
        if (configEntry.matchesName("StringProcessingOptions")) {
            if (!configEntry.isNameOnly()) {
                this.parser.setEntityMode(configEntry.getInteger());
                return "";
            }
            return "" + this.parser.getEntityMode();
        }
        if (configEntry.matchesName("RawText") && configEntry.isNameOnly()) {
            return this.parser.getRawText();
        }
        // Any name not matched above goes to the superclass.
        return super.processConfigProperty(configEntry);
    }

    /**
     * Runs its body once per output session. Example: with outputFile "out.xml" existing and
     * overwrite false, it throws error 304 before anything is written. The writer gets both the
     * file name and the stream. The declaration is written only when the options hold a version
     * and doXmlDeclaration is set, and it flags the encoding only when one is set.
     */
    private void prepareOutput() throws ProtocolException {
        if (!this.started) {
            if (lengthOf(this.outputFile) > 0) {
                File file = new File(this.outputFile);
                if (!this.overwrite && file.exists()) {
                    throw new ProtocolException(304, "OutputFile already exists and Overwrite is False.");
                }
            }
            this.writer.setFileName(this.outputFile);
            this.writer.setOutputStream(this.outputStream);
            this.writer.setCloseStream(this.closeOutputAfterProcess);
            if (!this.options.isVersionEmpty() && this.doXmlDeclaration) {
                this.writer.writeXmlDeclaration(this.options.getVersion(), !StringUtil.isNullOrEmpty(this.options.getEncoding()), this.options.isStandalone());
            }
            this.started = true;
        }
    }

    /**
     * Each on* callback passes the parser event to the listener when one is set, and otherwise
     * drops it.
     */
    @Override
    public void onCharacters(String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireCharacters(text);
        }
    }

    @Override
    public void onStartPrefixMapping(String prefix, String uri) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireStartPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void onEndPrefixMapping(String prefix) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireEndPrefixMapping(prefix);
        }
    }

    @Override
    public void onIgnorableWhitespace(String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireIgnorableWhitespace(text);
        }
    }

    @Override
    public void onEvalEntity(String entity, String[] value) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireEvalEntity(entity, value);
        }
    }

    @Override
    public void onStartElement(String namespace, String element, String qualifiedName, boolean isEmpty) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireStartElement(namespace, element, qualifiedName, isEmpty);
        }
    }

    @Override
    public void onEndElement(String namespace, String element, String qualifiedName, boolean isEmpty) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireEndElement(namespace, element, qualifiedName, isEmpty);
        }
    }

    @Override
    public void onPI(String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.firePI(text);
        }
    }

    @Override
    public void onComment(String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireComment(text);
        }
    }

    @Override
    public void onSpecialSection(String sectionId, String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireSpecialSection(sectionId, text);
        }
    }

    @Override
    public void onMeta(String text) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireMeta(text);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        XmlEventListener xmlEventListener = this.listener;
        if (xmlEventListener != null) {
            xmlEventListener.fireError(errorCode, description);
        }
    }
}
