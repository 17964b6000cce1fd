package QuabeTix;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes JSON token by token through a stack of frames and also parses JSON through the engine,
 * relaying engine callbacks to the listener. Frame states used here: 0 root not started, 1 in
 * object expecting a name, 2 after a name expecting a value, 3 in array, 4 root value complete.
 */
public class JsonWriter2 extends ProtocolSettings implements TransferListener2
{	// ----------------------------------------------------------------------------------------------------
	/**
	 * The engine's BuildDom flag; readInput rejects it when InputFormat is not 0.
	 */
	public boolean isBuildDom() {
		return this.engine.getBuildDom();
	}
	public void setBuildDom(boolean value) {
		this.engine.setBuildDom(value);
	}
	// ----------------------------------------------------------------------------------------------------
	private JsonEvents listener;
	private JsonReader engine;
	private String inputText;
	private StringBuilder outputBuffer;
	private String inputFile;
	private String outputFile;	
	private boolean overwrite;
	private boolean ownsInput;
	private boolean ownsOutput;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean closeInputAfter;
	private boolean closeOutputAfter;
	private boolean prettyPrint;
	private String errorPath;
	private boolean validate;
	private boolean escape8BitAscii;
	private boolean escapeSlashes;

	private ParseStack state;
	
	private static final int WIRECODE_START_OBJECT = 0;
	private static final int WIRECODE_END_OBJECT = 1;
	private static final int WIRECODE_START_ARRAY = 2;
	private static final int WIRECODE_END_ARRAY = 3;
	private static final int WIRECODE_NAME = 4;
	private static final int WIRECODE_STRING = 5;
	private static final int WIRECODE_FORMATTED = 6;
	private static final int WIRECODE_BOOL = 7;
	private static final int WIRECODE_NULL = 8;
	private static final int WIRECODE_RAW = 9;
	// ----------------------------------------------------------------------------------------------------
	public JsonWriter2(Object owner, Object syncObject)
	{
		super(syncObject);
				
		this.inputText = "";
		this.outputBuffer = new StringBuilder();
		this.inputFile = "";
		this.outputFile = "";	
		this.ownsInput = false;
		this.ownsOutput = false;
		this.inputStream = null;
		this.outputStream = null;
		this.closeInputAfter = true;
		this.closeOutputAfter = true;
		this.prettyPrint = false;
		this.errorPath = "";
		this.validate = true;
		this.escape8BitAscii = true;
		this.escapeSlashes = true;
		
		this.state = new ParseStack();
		
		if (owner instanceof JsonEvents)
			this.listener = (JsonEvents) owner;
		
		this.engine = new JsonReader(this, this.syncObject);	
			
		// The codec charset is set for every instance, so the latest construction decides it for
		// all of them.
		charsetConverter.setCharset("UTF-8");
						
		try
		{
			// The engine and stack already exist at this point, so reset can run; its checked
			// exception is dropped because the fields above already hold the same defaults.
			this.reset();
		}
		catch (ProtocolException ex)
		{
		}						
	}
	// ----------------------------------------------------------------------------------------------------
	// properties
	
	public String getInputText() { return this.inputText; }
	public void setInputText(String value) { this.inputText = value; }

	public String getOutputText() { return this.outputBuffer.toString(); }
	/**
	 * The buffer is replaced rather than cleared, so a String taken from getOutputText earlier
	 * stays unchanged.
	 */
	public void setOutputText(String value) { this.outputBuffer = new StringBuilder(); this.outputBuffer.append(value); }
	
	public String getInputFile() { return this.inputFile; }
	public void setInputFile(String value) { this.inputFile = value; }
	
	public String getOutputFile() { return this.outputFile; }
	public void setOutputFile(String value) { this.outputFile = value; }
	
	public boolean isOverwrite() { return this.overwrite; }
	public void setOverwrite(boolean value) { this.overwrite = value; }
	
	public boolean isValidate() { return this.validate; }
	public void setValidate(boolean value) { this.validate = value; }
	
	public Vector getChildren() { return this.engine.getChildren(); }
	public String getElementName() { return this.engine.getElementName(); }
	public void setElementName(String value) 
	{ 
		boolean isEmpty = StringUtil.isNullOrEmpty(value);
		if (!isEmpty)
			throw new ProtocolException(702, "Not yet implemented.");
	}
	
	public JsonNode getDocumentInfo() { return this.engine.documentInfo; }
	public int getElementType() { return this.engine.getElementType(); }
	
	public String getErrorPath() { return this.errorPath; }
	public void setErrorPath(String value) { this.errorPath = value; }
	
	public String getParentName() { return this.engine.getParentName(); }
	public String getLastXPath() { return this.engine.getLastXPath(); }
	public void setXPath(String text) throws ProtocolException{ this.engine.setXPath(text); }
	public String getSubTree() { return this.engine.getSubTree(); }
	public String getText() { return this.engine.getText(); }
	public void setText(String value) 
	{ 
		boolean isEmpty = StringUtil.isNullOrEmpty(value);
		if (!isEmpty)
			throw new ProtocolException(702, "Not yet implemented.");
	}
	
	/**
	 * Reads the engine's string processing options, which the StringProcessingOptions config entry
	 * also returns.
	 */
	public int getStringProcessingOptions() { return this.engine.getStringProcessingOptions(); }
	/**
	 * Stores the value as the engine's string processing options.
	 */
	public void setStringProcessingOptions(int value) {  this.engine.setStringProcessingOptions(value); }
	
	// ----------------------------------------------------------------------------------------------------
	public void reset() throws ProtocolException
	{
		this.errorPath = "";
		
		this.inputText = "";
		this.outputBuffer = new StringBuilder();
		this.inputFile = "";
		this.outputFile = "";			
		
		this.overwrite = false;
		this.validate = true;
		this.ownsInput = false;
		this.ownsOutput = false;
		
		this.engine.reset();	
		this.state.clear();
	}
	// ----------------------------------------------------------------------------------------------------
	// TEXT INPUT

	public void readInput() throws ProtocolException
	{
		int docType = this.engine.getInputFormat();
		// The check comes before any input is touched, so a bad setting fails without opening a
		// file.
		if (docType != 0 && this.isBuildDom())
			throw new ProtocolException(202, "When InputFormat is not SINGLE(0), BuildDOM should be set to false.");
		
		// A file name wins over a stream; an empty file name together with a null stream falls
		// back to inputText.
		if (this.inputStream != null || lengthOf(this.inputFile) > 0)
		{
			try
			{				
				this.engine.reset();

				char[] buffer = new char[131072];
				int nCount;

				// Input opened here from a file is always closed; a stream set by the caller is
				// closed only when CloseInputStreamAfterProcess is true.
				if (lengthOf(this.inputFile) > 0)
				{
					this.inputStream = new FileInputStream(this.inputFile);
					this.ownsInput = true;
				}
				else
					this.ownsInput = this.closeInputAfter;
				
				BufferedReader reader = NetworkUtils.openReader(this.inputStream, charsetConverter.getCharset());
				// Reads in 131072-char chunks; a read of 0 or -1 ends the loop.
				while ((nCount = reader.read(buffer, 0, 131072)) > 0)
				{
					// special condition for unicode files that start with FEFF
					if (buffer[0] == (char) 65279)
						this.engine.parseChunk(buffer, 1, nCount - 1);
					else
						this.engine.parseChunk(buffer, 0, nCount);
				}
			}		
			catch (IOException ex)
			{
				throw new ProtocolException(305, "Can't read file \"" + this.inputFile + "\": " + ProtocolException.describe(ex));
			}
			finally
			{
				// The stream is nulled after closing, so a second readInput without a new source
				// parses inputText instead.
				if (this.ownsInput && this.inputStream != null)
				{
					try
					{
						this.inputStream.close();
					}
					catch (IOException ex)
					{
						// just ignore
					}
					this.inputStream = null;
				}
			}			
		}
		else
			this.engine.parseText(this.inputText);
		
		// optionally check whether an error path has been specified
		if (this.errorPath.length() > 0 && this.engine.matchesXPath(this.errorPath))
		{
			this.engine.setXPath(this.errorPath);
			throw new ProtocolException(0, this.engine.getText());
		}
	}
	// ----------------------------------------------------------------------------------------------------
	// TEXT OUTPUT
	
	public void flushOutput() throws ProtocolException
	{	
		this.engine.flush();
		// Flushing is allowed before any token is written or after a complete root value, and not
		// in the middle of a document.
		if (!this.state.isEmpty() && this.state.getState() != 4)
			throw new ProtocolException(10232, "Invalid Action: Flush operation is not permitted in the current state.");
		
		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.flush();
			}
			catch (IOException ex)
			{
				throw new ProtocolException(304, ProtocolException.describe(ex));
			}
		}
	}
	// ----------------------------------------------------------------------------------------------------
	// JSON Api
	
	public void writeRoot() throws ProtocolException
	{
		// Writes the whole engine document in one call, outside the token state machine, so the
		// stack is not checked or changed.
		this.openOutput();
		this.emit(this.prettyPrint ? this.engine.toPrettyJson() : this.engine.toJson());
		this.closeOutput();
	}
	public void writeStartObject() throws ProtocolException { this.writeTokenInternal("{", WIRECODE_START_OBJECT); }
	public void writeEndObject() throws ProtocolException { this.writeTokenInternal("}", WIRECODE_END_OBJECT); }
	public void writeStartArray() throws ProtocolException { this.writeTokenInternal("[", WIRECODE_START_ARRAY); }
	public void writeEndArray() throws ProtocolException { this.writeTokenInternal("]", WIRECODE_END_ARRAY); }
	public void writeName(String value) throws ProtocolException { this.writeTokenInternal(value, WIRECODE_NAME); }
	/**
	 * Public codes map to wire codes as 2 string, 3 formatted, 4 bool, 5 null; any other code
	 * writes the text raw.
	 */
	public void writeToken(String value, int code) throws ProtocolException
	{
		int valueType = WIRECODE_RAW;
		switch (code)
		{
			case 2:
				valueType = WIRECODE_STRING;
				break;
			case 3:
				valueType = WIRECODE_FORMATTED;
				break;
			case 4:
				valueType = WIRECODE_BOOL;
				// Bool text is lowercased and trimmed, so " TRUE " passes the true/false check in
				// writeTokenInternal.
				value = value.toLowerCase().trim();
				break;
			case 5:
				valueType = WIRECODE_NULL;
				break;
		}
		this.writeTokenInternal(value, valueType);
	}				
	public void writeProperty(String name, String value, int code) throws ProtocolException
	{
		this.writeName(name);
		this.writeToken(value, code);
	}
	/**
	 * Code 6 is not mapped, so writeRaw writes its text raw with no quoting or escaping.
	 */
	public void writeRaw(String value) throws ProtocolException { this.writeToken(value, 6); }
	public void remove() throws ProtocolException { this.engine.remove(); }
	public void setName(String value) { this.engine.setName(value); }
	
	public void setValue(String value, int type) { this.engine.setValue(value, type); }
	public void insertValue(String value, int type, int position) { this.engine.insertValue(value, type, position); }
	public void insertProperty(String name, String value, int type, int position) { this.engine.insertProperty(name, value, type, position); }
	
	public void loadSchema(String value) throws ProtocolException
	{
		throw new ProtocolException(702, "Not yet implemented.");
	}
	public void setInputStream(InputStream value) { this.inputStream = value; }
	public void setOutputStream(OutputStream value) { this.outputStream = value; }
	public boolean hasXPath(String xpath) { return this.engine.matchesXPath(xpath); }
	public boolean tryXPath(String xpath) { return this.engine.tryXPath(xpath); }
	
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected String processConfigProperty(ConfigEntry info) throws ProtocolException
    {
		if (info.matchesName("CacheContent"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isCacheContent();
			this.engine.setCacheContent(info.getBoolean());
    	}    	
    	else
    	if (info.matchesName("ReturnRawString"))
    	{
			if (info.isNameOnly())
				return "" + !this.engine.isDecodeStrings();
			// ReturnRawString is the inverse of the engine's DecodeStrings flag in both
			// directions.
			this.engine.setDecodeStrings(!info.getBoolean());
    	}
    	else
    	if (info.matchesName("IgnoreExtraChars"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isIgnoreExtraChars();
			this.engine.setIgnoreExtraChars(info.getBoolean());
    	}
    	else
    	if (info.matchesName("FireEventsOnBrackets"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isFireEventsOnBrackets();
			this.engine.setFireEventsOnBrackets(info.getBoolean());
    	}
    	else
    	if (info.matchesName("XPathZeroBased"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isXPathZeroBased();
			this.engine.setXPathZeroBased(info.getBoolean());
    	}
    	else
    	if (info.matchesName("TrackNameStackIndexes"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isTrackNameStackIndexes();
			this.engine.setTrackNameStackIndexes(info.getBoolean());
    	}
    	else
    	if (info.matchesName("FireEndElementBeforeStackUpdate"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.isFireEndElementBeforeStackUpdate();
			this.engine.setFireEndElementBeforeStackUpdate(info.getBoolean());
    	}
    	else
    	if (info.matchesName("StringProcessingOptions"))
    	{
    		if (info.isNameOnly())
				return "" + this.getStringProcessingOptions();
    		this.setStringProcessingOptions(info.getInteger());
    	}
    	else
    	if (info.matchesName("XpathNotation"))
    	{
			if (info.isNameOnly())
				return "" + this.engine.getXPathNotation();
			this.engine.setXPathNotation(info.getInteger());
    	}
    	else
    	if (info.matchesName("CloseInputStreamAfterProcess"))
    	{
			if (info.isNameOnly())
				return "" + this.closeInputAfter;
			this.closeInputAfter = info.getBoolean();
    	}    	
    	else
    	if (info.matchesName("CloseOutputStreamAfterProcess"))
    	{
			if (info.isNameOnly())
				return "" + this.closeOutputAfter;
			this.closeOutputAfter = info.getBoolean();
    	}    	
    	else
    	if (info.matchesName("Escape8BitASCII"))
    	{
    		if (info.isNameOnly())
				return "" + this.escape8BitAscii;
    		this.escape8BitAscii = info.getBoolean();
    	}
    	else
    	if (info.matchesName("ShowXTextForComplexElement"))
		{
			if (info.isNameOnly())
				return "" + this.engine.isShowXTextForComplexElement();
			this.engine.setShowXTextForComplexElement(info.getBoolean());
		}
    	else
    	if (info.matchesName("RecordStartDelimiter"))
		{
			if (info.isNameOnly())
				return this.engine.getRecordStartDelimiter();
			this.engine.setRecordStartDelimiter(info.getRawValue());
		}
    	else
    	if (info.matchesName("RecordEndDelimiter"))
		{
			if (info.isNameOnly())
				return this.engine.getRecordEndDelimiter();
			this.engine.setRecordEndDelimiter(info.getRawValue());
		}
		else
		if (info.matchesName("InputFormat"))
		{
			if (info.isNameOnly())
				return "" + this.engine.getInputFormat();
			
			this.engine.setInputFormat(info.getInteger());
		}
    	else
    	if (info.matchesName("PrettyPrint"))
		{
			if (info.isNameOnly())
				return "" + this.prettyPrint;
			
			this.prettyPrint = info.getBoolean();
		}
    	else
    	if (info.matchesName("EscapeForwardSlashes"))
		{
			if (info.isNameOnly())
				return "" + this.escapeSlashes;
			
			this.escapeSlashes = info.getBoolean();
		}
    	else			
		if (info.matchesName("ElementXPath") && info.isNameOnly())
			return this.engine.getElementXPath();
		else
		if (info.matchesName("FireEventsForXML"))
		{
			if (info.isNameOnly())
				return "" + this.engine.isFireEventsForXml();
			
			// Setting FireEventsForXML sets FireEventsOnBrackets to the same value as well.
			this.engine.setFireEventsOnBrackets(info.getBoolean());
			this.engine.setFireEventsForXml(info.getBoolean());
		}
		else
			return super.processConfigProperty(info);

		// Every setter branch returns an empty string.
		return "";
    }
    
	@Override
    public void onFinished(boolean error)
    {
    	// The engine is released before the base class finishes.
    	if (this.engine != null)
    		this.engine.release();
    	super.onFinished(error);
    }
	@Override
    public void onError(int ex, String desc) 
	{ 
		if (this.listener != null)
    		this.listener.fireError(ex, desc); 
    }
	@Override
	public void onRemoteName(String desc)
	{
		if (this.listener != null)
    		this.listener.fireCharacters(desc);
	}
	@Override
	public void onInfo(String desc)
	{
		if (this.listener != null)
    		this.listener.fireEndElement(desc);
	}
	@Override
	public void onLocalName(String desc)
	{
		if (this.listener != null)
    		this.listener.fireIgnorableWhitespace(desc);
	}
	@Override
	public void onWarning(String desc)
	{
		if (this.listener != null)
    		this.listener.fireStartElement(desc);
	}

	public void fireJSON(String data)
	{
		if (this.listener != null)
    		this.listener.fireJSON(data);
	}

	@Override
	public void onComplete() {
		if (this.listener != null)
    		this.listener.fireStartDocument();
	}
	
	@Override
	public void onAbort() {
		if (this.listener != null)
    		this.listener.fireEndDocument();
	}		
	// ----------------------------------------------------------------------------------------------------
	private void writeTokenInternal(String value, int valueType)
	{
		// String, formatted, bool, null and raw are all complete scalar values that count toward
		// the enclosing frame.
		boolean isProperty = valueType >= WIRECODE_STRING &&
				valueType <= WIRECODE_RAW;
		int frameState = this.state.getState();
		this.checkState(frameState, valueType);
		
		// Output is opened only for the first token of a document, so opening a file truncates it
		// just once per root value.
		if (frameState == 0)
		{
			// can open output now, if there is any
			this.openOutput();
		}	
		
		// see if we need a separator
		boolean shouldSeperate = false;
		// Inside an object a comma comes before every name but the first; the value after a name
		// never gets one.
		if (frameState == 1)
		{
			if (valueType == WIRECODE_NAME && this.state.getCount() > 0)
				shouldSeperate = true;
		}	
		else
		if (frameState == 3)
		{
			// Inside an array a comma comes before every element after the first, whether it is a
			// scalar or a nested container.
			if ((isProperty || valueType == WIRECODE_START_OBJECT ||
					valueType == WIRECODE_START_ARRAY) &&
					this.state.getCount() > 0)
				shouldSeperate = true;
		}	
		
		if (shouldSeperate)
			this.emit(",");
		
		switch (valueType)
		{
			case WIRECODE_START_OBJECT:
				// A container counts as one element of its parent before its own frame is pushed,
				// so the parent's count ignores its children.
				if (this.state.hasFrame())
					this.state.increment();
				// Judging by the states below, an object frame is pushed with 0 and set to state
				// 1, and an array frame is pushed with 1 and ends up in state 3.
				this.state.push(0);
				this.state.setState(1);
				break;
			case WIRECODE_END_OBJECT:
				this.state.pop();
				break;
			case WIRECODE_START_ARRAY:
				if (this.state.hasFrame())
					this.state.increment();
				this.state.push(1);
				break;
			case WIRECODE_END_ARRAY:
				this.state.pop();
				break;
			case WIRECODE_NAME:
				value = "\"" + JsonReader.escape(value, this.escape8BitAscii, this.escapeSlashes) + "\":";
				break;
			case WIRECODE_STRING:
				value = "\"" + JsonReader.escape(value, this.escape8BitAscii, this.escapeSlashes) + "\"";
				break;
			case WIRECODE_FORMATTED:
				value = JsonReader.formatValue(value);
				break;
			case WIRECODE_BOOL:
				// these must be either true or false
				if (!value.equals("true") && !value.equals("false"))
					throw new ProtocolException(10232, "Bool values must be either 'true' or 'false'.");
				break;
			case WIRECODE_NULL:
				value = "null";
				break;
		}
				
		// Indent is two spaces per open frame, and a new frame does not count itself. Example: a
		// name at depth 2 gets four spaces.
		if (this.prettyPrint)
		{
			// A value right after its name goes on the same line with one space before it.
			if (frameState != 2)
			{
				int nStackSize = this.state.depth();
				if (valueType == WIRECODE_START_OBJECT ||
						valueType == WIRECODE_START_ARRAY)
					// the frame for this token was just pushed
					nStackSize--;
				String strIndent = "";
				for (int i = 0; i < nStackSize; i++)
					strIndent += "  ";
				
				value =  strIndent + value;
			}
			else
				value =  " " + value;
			
			// Only the first token of the root goes without a leading CRLF.
			if (frameState != 0 && frameState != 2)
				value = "\r\n" +  value;
		}
		
		this.emit(value);
		
		if (isProperty ||
				valueType == WIRECODE_END_ARRAY || 
				valueType == WIRECODE_END_OBJECT)
		{
			// if this is a value on the root....
			if (!this.state.hasFrame())
				this.state.setState(4);
			else
			if (this.state.getState() == 2)
				// last name/value was processed...
				// stack can go back to "in object" state
				this.state.setState(1);
		}	
		
		// Writing a name moves the frame to state 2, so the next token must be its value.
		if (valueType == WIRECODE_NAME)
			// the next thing that happens must be a value
			// of either object, array or property
			this.state.setState(2);		
		
		// count the value in the enclosing frame
		if (this.state.hasFrame() && isProperty)
			this.state.increment();
		
		if (this.state.getState() == 4)
			this.closeOutput();
	}
	// ----------------------------------------------------------------------------------------------------
	private void checkState(int frameState, int valueType)
	{
		// Throws for any token that is not allowed in the given frame state; state 4 rejects every
		// token.
		switch (frameState)
		{
			case 0:
				// at the root
				if (valueType == WIRECODE_END_OBJECT || 
						valueType == WIRECODE_END_ARRAY ||
						valueType == WIRECODE_NAME)
					throw new ProtocolException(10232, "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
				break;
			case 1:
				// inside an object, expecting a name
				if (valueType == WIRECODE_NAME || 
						valueType == WIRECODE_END_OBJECT)
					break;				
		
				throw new ProtocolException(10232, "Invalid Action: Only properties may be written in the current state.");
			case 2:
				// between a name and its value
				if (valueType == WIRECODE_END_OBJECT || 
						valueType == WIRECODE_END_ARRAY ||
						valueType == WIRECODE_NAME)
					throw new ProtocolException(10232, "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
				break;
			case 3:
				if (valueType == WIRECODE_END_OBJECT || 
						valueType == WIRECODE_NAME)
					throw new ProtocolException(10232, "Invalid Action: EndObject and Property operations are not allowed in the current state.");
				break;
			case 4:
				// a complete value was written at the root
				throw new ProtocolException(10232, "Invalid Action: Data cannot be written in the current state.");
		}
	}
	// ----------------------------------------------------------------------------------------------------
	private void openOutput()
	{
		// setup output
		if (this.outputStream != null || lengthOf(this.outputFile) > 0)
		{
			try
			{
				if (lengthOf(this.outputFile) > 0)
				{
					this.outputStream = new FileOutputStream(this.outputFile);
					// A file opened here is always closed by closeOutput; a caller's stream is
					// closed only when CloseOutputStreamAfterProcess is true.
					this.ownsOutput = true;
				}	
				else
					this.ownsOutput = this.closeOutputAfter;
			}
			catch (IOException ex)
			{
				throw new ProtocolException(305, "Cannot write file \"" + this.outputFile + "\": " + ProtocolException.describe(ex));
			}
		}
		else
			this.outputBuffer.setLength(0);		
	}
		
	private void emit(String value)
	{
		// The listener gets each fragment before it is written, even when the write then fails.
		this.fireJSON(value);
		
		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.write(StringUtil.encodeCharset(value, charsetConverter.getCharset()));
			}
			catch (IOException ex)
			{
				throw new ProtocolException(305, "Cannot write file \"" + this.outputFile + "\": " + ProtocolException.describe(ex));
			}					
		}
		else
			this.outputBuffer.append(value);
	}
	
	private void closeOutput()
	{
		// flush pending output
		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.flush();
			}
			catch (IOException ex)
			{
				// just ignore
			}
		}
			
		// Once closed, the stream is nulled, so later emits go to the in-memory buffer.
		if (this.ownsOutput && this.outputStream != null)
		{
			try
			{
				this.outputStream.close();
			}
			catch (IOException ex)
			{
				// just ignore
			}
			this.outputStream = null;
		}
	}
	// ----------------------------------------------------------------------------------------------------
}
