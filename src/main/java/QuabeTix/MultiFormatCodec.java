/*
 * Converts data between raw bytes and a range of text encodings: UU, base64 and its URL variant,
 * quoted-printable, URL escaping, yEnc, hex, XML entities, UTF-7, base32, Punycode and an
 * ISO-2022-JP conversion. It also writes MD5, SHA or HMAC digests. A caller sets a format number
 * and a source, then calls encode() or decode(). Both go through runOperation, which picks the
 * working streams from a supplied stream, a file path or an in-memory buffer, runs the one routine
 * for the format, and stores any in-memory result in the opposite buffer. All routines share the
 * working streams, line buffers and cursor fields, so the state field lets only one operation run
 * at a time; progress goes to an optional listener as input is consumed.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Encodes and decodes data in several formats.
 */
public class MultiFormatCodec extends ProtocolSettings {
    /**
     * Base64 encoding alphabet indexed by 6-bit value and filled by initTables(). It is static, so
     * every instance shares it and each initialize() rewrites the same values.
     */
    private static final char[] base64Chars = new char[64];
    /**
     * Holds two base32 alphabets in one array: indexes 0-31 are the standard alphabet and 32-63
     * the extended hex alphabet. encodeBase32 adds 32 to every 5-bit value when
     * useExtendedHexBase32 is set.
     */
    private static final char[] base32Chars = new char[64];
    /**
     * Maps an ASCII code below 128 to its 6-bit base64 value. -1 marks a character outside the
     * alphabet and 99 marks '=' padding, which decodeBase64Stream uses to count how many bytes a
     * group yields.
     */
    private static final byte[] base64DecodeTable = new byte[128];
    /**
     * Base32 reverse table of 256 entries: the lower 128 decode the standard alphabet and the
     * upper 128 the extended hex one. decodeBase32 looks up startIndex + character, with
     * startIndex 0 or 128; -1 and 99 mean the same as in the base64 table.
     */
    private static final byte[] base32DecodeTable = new byte[256];
    private static final int base64DecodeTableSize = base64DecodeTable.length;
    private static final int base32DecodeTableSize = base32DecodeTable.length;
    /**
     * Hex digit characters indexed by a 4-bit value. The lower-case set is used unless upperCase
     * is set, and quoted-printable output always uses the upper-case set.
     */
    private static final char[] hexLowerChars = {
        '0','1','2','3','4','5','6','7',
        '8','9','a','b','c','d','e','f'
    };
    private static final char[] hexUpperChars = {
        '0','1','2','3','4','5','6','7',
        '8','9','A','B','C','D','E','F'
    };
    /**
     * Receives progress and error events. It stays null when the constructor's handler is not a
     * ProgressListener2, and then notifyProgress and fireError do nothing.
     */
    private ProgressListener2 progressListener;

    /**
     * Creates a new instance of MultiFormatCodec.
     */
    public MultiFormatCodec(Object handler, Object eventHandler) {
        super(eventHandler);
        progressListener = handler instanceof ProgressListener2 ? (ProgressListener2) handler : null;
        // initialize() runs last because it builds the line buffers and the shared lookup tables
        // that every codec routine depends on.
        initialize();
    }

    /**
     * Initializes MultiFormatCodec.
     */
    public void initialize() {
        // Returns every per-operation setting and buffer to its default. encodeHash, upperCase and
        // base64LineBreak are not touched here and keep whatever value they had.
        hmacKey = EMPTY_BYTES;
        hmacAlgorithm = "SHA1";
        // 0 means idle; runOperation refuses to start while this holds an operation code.
        state = 0;
        inputStream = null;
        outputStream = null;
    
        progressStep = 1;
        progressIndex = 1;
        totalInputSize = 0;
        // updateProgress needs both handleProgress and a non-zero progressStep, while the 0% event
        // at the start of a run depends on progressStep alone.
        handleProgress = true;
        overwrite = false;
        format = 0;
        fileName = "";
        fileMode = "755";
        decodeBuffer = EMPTY_BYTES;
        encodeBuffer = EMPTY_BYTES;
        outputPath = "";
        inputPath = "";
        inputStreamSource = null;
        outputStreamSource = null;
        closeInput = false;
        closeOutput = false;
        outputIsFile = false;
        // 76 characters per base64 line. encodeBase64Stream writes a CRLF when its running count
        // of output characters equals this value.
        lineLength = 76;
        reserved = false;
    
        maxFileSize = 0;
        bufferIndex = 0;
        readPosition = -1;
        writePosition = -1;
        lineBuffers = null;
        inputLine = null;
        outputLine = null;
    
        splitSize = 0;
        yencLineLength = 128;
        // 0 skips CRC32 entirely. 1 makes the final crc32 check on yEnc decode optional, and 2,
        // the default, requires it.
        crcMode = 2;
        resultCount = 0;
    
        useModifiedUtf7 = false;
        useExtendedHexBase32 = false;
        requireBase64Chars = true;
        urlUnreservedChars = "";
    
        // Two 100-byte line buffers that flushQuotedPrintableLine swaps; between calls outputLine
        // always points at lineBuffers[bufferIndex]. A quoted-printable line never exceeds 80
        // bytes with its CRLF, and a full UU line takes 1 + 60 + 2 = 63.
        lineBuffers = new byte[2][];
        lineBuffers[0] = new byte[100];
        lineBuffers[1] = new byte[100];
        // 63 bytes. parseUuHeader reads through this buffer and leaves the bytes after the begin
        // line in it for decodeUu. encodeUu reads 45-byte chunks into it and needs two spare bytes
        // for zero padding.
        inputLine = new byte[63];
        outputLine = lineBuffers[0];
        initTables();
        // '*' is the default extra character that encodeUrl leaves unescaped, on top of the
        // quotedPrintableSafe table.
        setUrlUnreservedChars("*");
    }

    /**
     * Reinitializes MultiFormatCodec.
     */
    public void reset() {
        initialize();
    }

    @Override
    protected String processConfigProperty(ConfigEntry property)
        throws ProtocolException {
        // Each recognised name acts as a getter when the entry has only a name, returning the
        // value as text, and as a setter otherwise, returning an empty string. Names not matched
        // here are handed to ProtocolSettings.
        if (property.matchesName("MaxFileSize")) {
            if (property.isNameOnly()) {
                return "" + getMaxFileSize();
            }
            setMaxFileSize(property.getLong());
        } else if (property.matchesName("HMACKey")) {
            if (property.isNameOnly()) {
                // Returns the stored key bytes as text, so a key set in "0x" hex form comes back
                // as its raw bytes, not as the hex string.
                return getHmacKey();
            }
            // Goes through setHmacKey, so a value such as "0x0A0B" is stored as the two bytes 0x0A
            // and 0x0B.
            setHmacKey(property.getValue());
        } else if (property.matchesName("HMACAlgorithm")) {
            if (property.isNameOnly()) {
                return getHmacAlgorithm();
            }
            setHmacAlgorithm(property.getValue());
        } else if (property.matchesName("Base64LineLength")) {
            if (property.isNameOnly()) {
                return "" + getLineLength();
            }
            setLineLength(property.getInteger());
        } else if (property.matchesName("Base64LineBreak")) {
            if (property.isNameOnly()) {
                return "" + isBase64LineBreak();
            }
            setBase64LineBreak(property.getBoolean());
        } else if (property.matchesName("UseModifiedUTF7")) {
            if (property.isNameOnly()) {
                return "" + isUseModifiedUtf7();
            }
            setUseModifiedUtf7(property.getBoolean());
        } else if (property.matchesName("UseExtendedHexBase32")) {
            if (property.isNameOnly()) {
                return "" + isUseExtendedHexBase32();
            }
            setUseExtendedHexBase32(property.getBoolean());
        } else if (property.matchesName("RequireBase64Chars")) {
            if (property.isNameOnly()) {
                return "" + isRequireBase64Chars();
            }
            setRequireBase64Chars(property.getBoolean());
        } else if (property.matchesName("HandleProgress")) {
            if (property.isNameOnly()) {
                return "" + handleProgress;
            }
            // Writes the field directly; the setter does the same with no extra checks.
            handleProgress = property.getBoolean();
        } else if (property.matchesName("URLUnreservedChars")) {
            if (property.isNameOnly()) {
                return getUrlUnreservedChars();
            }
            setUrlUnreservedChars(property.getValue());
        } else if (property.matchesName("EncodeHash")) {
            if (property.isNameOnly()) {
                return "" + encodeHash;
            }
            encodeHash = property.getBoolean();
        } else {
            return super.processConfigProperty(property);
        }
        return "";
    }

    /**
     * Clears the streams, buffers and paths set for input and output.
     */
    public void clearData() {
        // Only the data sources and sinks are cleared; format, fileName and the other options stay
        // as they are.
        inputStreamSource = null;
        outputStreamSource = null;
        decodeBuffer = encodeBuffer = EMPTY_BYTES;
        outputPath = "";
        inputPath = "";
    }

    /**
     * Decodes data in the current format.
     *
     * @throws ProtocolException if an error occurs.
     */
    public void decode()
        throws ProtocolException {
        // Runs synchronously. When it returns, the result is in the output stream, in the output
        // file, or in encodeBuffer when neither was set.
        process(1);
    }

    /**
     * Encodes data in the current format.
     *
     * @throws ProtocolException if an error occurs.
     */
    public void encode()
        throws ProtocolException {
        // The in-memory result of encoding lands in decodeBuffer, the mirror image of decode().
        process(2);
    }

    /**
     * Percentage step at which progress events are generated. 0 disables them.
     */
    public int getProgressStep() {
        return progressStep;
    }

    /**
     * Percentage step at which progress events are generated. Values below 0 are stored as 0.
     */
    public void setProgressStep(int progressStep) {
        // A negative step is stored as 0. That turns off all progress events, including the 0%
        // event fired at the start of each operation.
        if (progressStep <= -1) {
            progressStep = 0;
        }
        this.progressStep = progressStep;
    }

    /**
     * Whether progress events should be generated.
     */
    public void setHandleProgress(boolean value) {
        handleProgress = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        // null becomes an empty string. UU decoding treats a name ending in FILE_SEPARATOR as a
        // folder and appends the name from the begin line to it.
        if (value == null) {
            value = "";
        }
        fileName = value;
    }

    /**
     * The buffer from which data is encoded when no input stream is set.
     */
    public void setEncodeBuffer(byte[] value) {
        value = StringUtil.nonNull(value);
        setEncodeBuffer(value, 0, value.length);
    }

    /**
     * The buffer from which data is encoded when no input stream is set.
     */
    public void setEncodeBuffer(byte[] encodeBuffer, int off, int len) {
        encodeBuffer = StringUtil.copyRange(encodeBuffer, off, len);
        this.encodeBuffer = encodeBuffer;
    }

    /**
     * The buffer from which data is encoded; also receives decoded data when no output stream is set.
     */
    public byte[] getEncodeBuffer() {
        // After decode() with no output stream or file, this holds the decoded bytes; the same
        // field also supplies encode()'s input.
        return encodeBuffer;
    }

    /**
     * The buffer from which data is decoded when no input stream is set.
     */
    public void setDecodeBuffer(byte[] value) {
        value = StringUtil.nonNull(value);
        setDecodeBuffer(value, 0, value.length);
    }

    /**
     * The buffer from which data is decoded when no input stream is set.
     */
    public void setDecodeBuffer(byte[] decodeBuffer, int off, int len) {
        decodeBuffer = StringUtil.copyRange(decodeBuffer, off, len);
        this.decodeBuffer = decodeBuffer;
    }

    /**
     * The buffer from which data is decoded; also receives encoded data when no output stream is set.
     */
    public byte[] getDecodeBuffer() {
        return decodeBuffer;
    }

    /**
     * The file decoded data is written to, and the file read when encoding.
     */
    public void setOutputPath(String value) {
        // encode() reads from this path only when the file exists; otherwise it falls back to
        // encodeBuffer without any error.
        outputPath = value;
    }

    /**
     * The file decoded data is written to, and the file read when encoding.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * The file read when decoding, and the file encoded data is written to.
     */
    public void setInputPath(String value) {
        // During encode(), a non-empty value sends the output to a RotatingFileOutputStream opened
        // on this path, with maxFileSize passed along.
        inputPath = value;
    }

    /**
     * The file read when decoding, and the file encoded data is written to.
     */
    public String getInputPath() {
        return inputPath;
    }

    /**
     * A stream to read the data to process from.
     */
    public void setInputStream(InputStream value) {
        inputStreamSource = value;
    }

    /**
     * A stream to write the processed data to.
     */
    public void setOutputStream(OutputStream value) {
        outputStreamSource = value;
    }

    /**
     * Whether to overwrite an existing file during decoding.
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Whether to overwrite an existing file during decoding.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * The data format to encode to or decode from.
     */
    public int getFormat() {
        return format;
    }

    /**
     * The data format to encode to or decode from.
     */
    public void setFormat(int value) {
        // runOperation understands these codes: 0 UU, 1 base64, 2 quoted-printable, 3 URL, 4
        // ISO-2022-JP, 5 yEnc, 6 MD5, 7 SHA1, 8 hex, 9 XML, 10 HMAC, 12 UTF-7, 13 base32, 14
        // base64 URL, 15 SHA-256 and 16 Punycode. Codes 6, 7, 10 and 15 exist only for encoding.
        format = value;
    }

    /**
     * Length of lines (in characters) for base64 encoding.
     */
    public int getLineLength() {
        return lineLength;
    }

    /**
     * Length of lines (in characters) for base64 encoding.
     */
    public void setLineLength(int value) {
        // A break is written only when the running character count, which grows by 4 per group,
        // equals this value exactly. So only multiples of 4 ever produce breaks, and 0 or a
        // negative value means no breaks.
        lineLength = value;
    }

    /**
     * Maximum file size in bytes for split output files.
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Maximum file size in bytes for split output files.
     */
    public void setMaxFileSize(long value)
        throws ProtocolException {
        // Stored without checks and passed to RotatingFileOutputStream when encode() writes to
        // inputPath.
        maxFileSize = value;
    }

    /**
     * Key for message authentication.
     */
    public String getHmacKey() {
        return StringUtil.bytesToString(hmacKey);
    }

    /**
     * Key for message authentication. A value starting with "0x" is treated as hexadecimal.
     */
    public void setHmacKey(String value) {
        if ((value == null) || (value.length() == 0)) {
            hmacKey = EMPTY_BYTES;
        } else {
            // "0x" or "0X" followed by at least one character switches to hex, so "0x4142" becomes
            // the bytes 0x41 0x42. An odd digit count makes hexDecode raise ProtocolException, and
            // "0x" on its own is kept as literal text.
            hmacKey = StringUtil.toBytes(value);
        
            // Look for a format specifier
            if ((hmacKey.length > 2) && (hmacKey[0] == '0') && ((hmacKey[1] == 'x') || (hmacKey[1] == 'X'))) {
                // This is a hexadecimal value.  Eliminate the leading '0x' and parse the rest of the value.
                hmacKey = hexDecode(hmacKey, 2, hmacKey.length - 2);
            }
        }
    }

    /**
     * Algorithm used to generate message authentication hash codes.
     */
    public String getHmacAlgorithm() {
        return hmacAlgorithm;
    }

    /**
     * Algorithm used to generate message authentication hash codes.
     */
    public void setHmacAlgorithm(String value) {
        // Parsed by writeHmac, which accepts "SHA1", "MD5", "RIPEMD160" or "SHA-224/256/384/512".
        // A bit-count suffix such as "SHA1-96" truncates the output.
        hmacAlgorithm = value;
    }

    public String getFileMode() {
        return fileMode;
    }

    public void setFileMode(String value) {
        // encodeUu writes this verbatim after "begin ", and parseUuHeader overwrites it with the
        // mode read from the input.
        if (value == null) {
            value = "";
        }
        fileMode = value;
    }

    /**
     * Whether UTF-7 uses "&" as the shift character and "," instead of "/" as a base64 character.
     */
    public boolean isUseModifiedUtf7() {
        return useModifiedUtf7;
    }

    /**
     * Whether UTF-7 uses "&" as the shift character and "," instead of "/" as a base64 character.
     */
    public void setUseModifiedUtf7(boolean value) {
        useModifiedUtf7 = value;
    }

    /**
     * Whether to use the extended hex alphabet for base32.
     */
    public boolean isUseExtendedHexBase32() {
        return useExtendedHexBase32;
    }

    /**
     * Whether to use the extended hex alphabet for base32.
     */
    public void setUseExtendedHexBase32(boolean value) {
        useExtendedHexBase32 = value;
    }

    /**
     * Whether base64 data being decoded may contain only base64 characters and whitespace.
     */
    public boolean isRequireBase64Chars() {
        return requireBase64Chars;
    }

    /**
     * Whether base64 data being decoded may contain only base64 characters and whitespace.
     */
    public void setRequireBase64Chars(boolean value) {
        // When false, characters outside the alphabet are skipped instead of raising error 26. CR,
        // LF, space and tab are skipped either way.
        requireBase64Chars = value;
    }

    /**
     * Whether hash values are hex-encoded before they are written.
     */
    public void setEncodeHash(boolean value) {
        // Affects writeHash only: true writes the digest as hex text in the case set by upperCase,
        // and false writes the raw digest bytes. writeHmac always writes raw bytes.
        encodeHash = value;
    }

    /**
     * Moves the length characters that begin at start to the front of inputLine, then reads up to
     * 63 - length new bytes behind them. End of stream counts as zero bytes read, so a caller
     * knows the input is exhausted when the returned text holds only the kept characters.
     */
    private String fillInputLine(int start, int length)
        throws IOException, ProtocolException {
        System.arraycopy(inputLine, start, inputLine, 0, length);
    
        int bytesRead = inputStream.read(inputLine, length, 63 - length);
        if (bytesRead == -1) {
            bytesRead = 0;
        }
    
        return StringUtil.bytesToString(inputLine, 0, bytesRead + length);
    }

    /**
     * Scans the input for a UU begin line with a small state machine. State 1 looks for "begin ",
     * state 2 takes the text up to the next space as fileMode, and state 3 gathers the file name
     * up to the line feed across as many refills as needed. It returns the name, appended to
     * fileName when that ends in FILE_SEPARATOR, and leaves the bytes after the header line at the
     * front of inputLine, which is where decodeUu starts. A missing or truncated header raises
     * protocol error 1.
     */
    String parseUuHeader()
        throws IOException, ProtocolException {
        StringBuffer headerBuilder = null;
    
        int pos;
        int headerParseState = 1;
    
        String data = fillInputLine(0, 0);
    
        // Read from the input stream until "begin <mode> <filename>" is found.
        while (true) {
            switch (headerParseState) {
                case (1): // wait for "begin "
                    pos = data.indexOf("begin ");
                    if (pos != -1) {
                        pos += 6;
                        data = fillInputLine(pos, data.length() - pos);
                        headerParseState = 2;
                    } else {
                        // Keeping the last five characters lets a "begin " split across two reads
                        // still be found. If the refill adds nothing, the text stays five long,
                        // meaning the input ended without a header.
                        data = fillInputLine(data.length() - 5, 5);
                        if (data.length() == 5) {
                            throw new ProtocolException(1, "Protocol error.");
                        }
                    }
                    break;
                case (2): // find the file mode
                    pos = data.indexOf(" ");
                    if (pos != -1) {
                        // Get the file permissions setting.
                        fileMode = data.substring(0, pos);
    
                        pos++;
                        headerBuilder = new StringBuffer();
                        // The data after the space is shifted to the front, so state 3 sees only
                        // the file name and what follows it.
                        data = fillInputLine(pos, data.length() - pos);
                        headerParseState = 3;
                    } else {
                        // No file permission bits; look for "begin " again.
                        headerParseState = 1;
                    }
                    break;
                case (3):
                    // Read until you hit the end of the line.
                    pos = data.indexOf("\n");
                    if (pos != -1) {
                        int next = pos + 1;
    
                        // Keep the data after the header line for the decoder.
                        fillInputLine(next, data.length() - next);
    
                        // Strip a CR preceding the LF.
                        int end = (data.indexOf("\r\n") + 1) == pos ? pos - 1 : pos;
    
                        // Pieces of a long name saved by earlier passes are joined with the part
                        // before the line end.
                        data = headerBuilder.toString() + data.substring(0, end);
    
                        // A configured fileName ending in FILE_SEPARATOR acts as a target folder,
                        // so the header name is appended to it instead of replacing it.
                        if (fileName.endsWith(FILE_SEPARATOR)) {
                            fileName += data;
                        } else {
                            fileName = data;
                        }
                        return fileName;
                    } else {
                        // All but the last character go into headerBuilder; the last one stays in
                        // the buffer and is examined again together with the refill.
                        pos = data.length() - 1;
                        // Last character may be a newline.
                        headerBuilder.append(data.substring(0, pos));
    
                        data = fillInputLine(pos, 1);
                        // A refill that adds nothing leaves only that one character, meaning the
                        // input ended before the line feed.
                        if (data.length() == 1) {
                            // Incomplete header.
                            throw new ProtocolException(1, "Protocol error.");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens path for buffered writing into outputStream. It refuses with error 8 when the file
     * exists and overwrite is off, and creates missing parent folders for a new file. A failed
     * open is error 4 if the file exists (it could not be opened) and error 3 if it does not (it
     * could not be created).
     */
    private void openOutputFile(String path)
        throws ProtocolException {
        File outputFile = new File(path);
    
        if (!overwrite && outputFile.exists()) { // Notify the user that the file exists.
            throw new ProtocolException(8,
                "File \"" + path + "\" exists and Overwrite is set to false.");
        }
    
        if (!outputFile.exists()) {
            // Create the missing parent directories.
            File parent = outputFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a failure shows up when the
                // FileOutputStream cannot be created.
                parent.mkdirs();
            }
        }
    
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(path));
            return;
        } catch (IOException e) {
        }
    
        if (outputFile.exists()) {
            throw new ProtocolException(4, "Cannot open file \"" + path + "\".");
        } else {
            throw new ProtocolException(3, "Cannot create file \"" + path + "\".");
        }
    }

    /**
     * Tells whether some ancestor folder of path equals base after both are made canonical; an
     * empty base means the current folder. getCanonicalFile resolves "." and "..", so a merged
     * name that climbs out of base with ".." ends up with a parent chain that never meets it. An
     * I/O error while resolving gives false.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            File baseDir = new File(base.length() > 0 ? base : ".").getCanonicalFile();
            File parent = new File(path).getCanonicalFile().getParentFile();
            while (parent != null) {
                if (parent.equals(baseDir)) {
                    return true;
                }
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private void openSplitOutput(String inputPath)
        throws ProtocolException {
        // Replaces any stream set before. RotatingFileOutputStream also reports getFileIndex,
        // which runOperation copies into resultCount.
        outputStream = new RotatingFileOutputStream(inputPath, maxFileSize, overwrite);
    }

    /**
     * Closes only the streams that runOperation opened itself, as recorded in closeInput and
     * closeOutput, so streams given to setInputStream or setOutputStream stay open for the caller.
     * Close errors are ignored, and both working references are cleared so no later call reuses
     * them.
     */
    private void closeStreams() {
        try {
            if (closeInput && (inputStream != null)) {
                inputStream.close();
            }
        } catch (IOException e) {
            // Do Nothing.
        }
    
        try {
            if (closeOutput && (outputStream != null)) {
                outputStream.close();
            }
        } catch (IOException e) {
            // Do Nothing.
        }
    
        inputStream = null;
        outputStream = null;
    }

    /**
     * Set after an operation from the file index of a WildcardFileInputStream input (decode) or a
     * RotatingFileOutputStream output (encode); otherwise it keeps its earlier value.
     */
    public int getResultCount() {
        return resultCount;
    }

    /**
     * Processes data according to the class settings: 1 decodes, 2 encodes.
     */
    public void process(int operation)
        throws ProtocolException {
        runOperation(operation);
    }

    /**
     * Runs one decode (1) or encode (2) from start to end. It claims the object through state,
     * fires a 0% event, picks the working streams and records which ones it opened, measures the
     * input for progress, dispatches on format, and copies an in-memory result to the opposite
     * buffer. The finally block always closes owned streams and returns state to 0, so a failing
     * routine still leaves the object reusable. IOExceptions are wrapped in ProtocolException.
     */
    private void runOperation(int operation)
        throws ProtocolException {
        synchronized (syncObject) {
            // Testing and setting state inside one synchronized block stops two threads from
            // starting operations on the same instance; the second one gets error 9.
            if (state != 0) {
                throw new ProtocolException(9,
                    "Control is busy.");
            }
            state = operation;
        }
    
        // Fire the first Progress event to allow for any UI initializations.
        if (progressStep != 0) {
            notifyProgress(0);
        }
    
        // progressIndex counts the next multiple of progressStep to report, so each operation
        // starts again from the first step.
        progressIndex = 1;
    
        try {
            // Caller-supplied streams take priority over paths and buffers, and this class never
            // closes them.
            inputStream = inputStreamSource;
            outputStream = outputStreamSource;
            closeOutput = false;
            closeInput = false;
            switch (operation) {
                case 1:
                    if (inputStream == null) {
                        if (inputPath.length() > 0) {
                            // A non-empty inputPath is read through WildcardFileInputStream, whose
                            // file index later becomes resultCount.
                            inputStream = new WildcardFileInputStream(inputPath);
                        } else {
                            inputStream = new ByteArrayInputStream(decodeBuffer);
                        }
                        closeInput = true;
                    }
    
                    // Parse the UU header, which sets the file name.
                    String baseFolder = fileName.endsWith(FILE_SEPARATOR) ? fileName : "";
                    // For UU, parseUuHeader must run before the output is chosen, because the name
                    // on the begin line can decide the output file. It also leaves inputLine
                    // primed for decodeUu.
                    if (format == 0) {
                        fileName = parseUuHeader();
                    }
    
                    if (outputStream == null) {
                        if (outputPath.length() > 0) {
                            openOutputFile(outputPath);
                            outputIsFile = true;
                        } else if ((format == 0) && (fileName.length() > 0)) {
                            // A name taken from the input is written only if it resolves inside
                            // baseFolder, or inside the current folder when none was set;
                            // otherwise error 3 is raised before anything is created.
                            if (!isInsideFolder(baseFolder, fileName)) {
                                throw new ProtocolException(3, "Cannot create file \"" + fileName + "\".");
                            }
                            openOutputFile(fileName);
                            outputIsFile = true;
                        } else {
                            // With no stream, path or UU file name, decoded bytes collect in
                            // memory and end up in encodeBuffer.
                            outputStream = new ByteArrayOutputStream();
                        }
                        closeOutput = true;
                    }
    
                    // Get the input size for progress reporting.
                    if (progressStep != 0) {
                        try {
                            // available() gives the starting size that serves as the 100% mark. If
                            // the stream throws here, error 20 goes to the listener and progress
                            // is not computed.
                            totalInputSize = inputStream.available();
                        } catch (Exception e) {
                            fireError(20, "The specified stream does not support Available().");
                            totalInputSize = 0;
                        }
                    }
                    break;
                case 2:
                    if (inputStream == null) {
                        // Read from the file at outputPath if it exists,
                        // otherwise from encodeBuffer.
                        if (outputPath.length() > 0) {
                            File currentFile = new File(outputPath);
    
                            if (currentFile.exists()) {
                                try {
                                    inputStream = new BufferedInputStream(new FileInputStream(outputPath));
                                } catch (FileNotFoundException e) {
                                    throw new ProtocolException(4,
                                        "Cannot open file \"" + outputPath + "\".");
                                }
                            } else {
                                inputStream = new ByteArrayInputStream(encodeBuffer);
                            }
                        } else {
                            inputStream = new ByteArrayInputStream(encodeBuffer);
                        }
                        closeInput = true;
                    }
    
                    if (outputStream == null) {
                        // A non-empty inputPath sends encoded output to files through
                        // RotatingFileOutputStream. resultCount is zeroed first so that an earlier
                        // run's count is not reported if this one fails.
                        if (inputPath.length() > 0) {
                            resultCount = 0;
                            openSplitOutput(inputPath);
                            outputIsFile = true;
                        } else {
                            outputStream = new ByteArrayOutputStream();
                        }
                        closeOutput = true;
                    }
    
                    // Get the input size for progress reporting.
                    if (progressStep != 0) {
                        try {
                            totalInputSize = inputStream.available();
                        } catch (Exception e) {
                            fireError(20, "The specified stream does not support Available().");
                            totalInputSize = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
    
            switch (operation) {
                case 1:
                    switch (format) {
                        case 0:
                            decodeUu();
                            break;
                        case 1:
                            decodeBase64();
                            break;
                        case 2:
                            decodeQuotedPrintable();
                            break;
                        case 3:
                            decodeUrl();
                            break;
                        case 4:
                            encodeIso2022Jp();
                            break;
                        case 5:
                            decodeYenc();
                            break;
                        case 8:
                            decodeHex();
                            break;
                        case 9:
                            decodeXml();
                            break;
                        case 12:
                            decodeModifiedUtf7(null);
                            break;
                        case 13:
                            decodeBase32();
                            break;
                        case 14:
                            decodeBase64Url();
                            break;
                        case 16:
                            decodePunycode();
                            break;
                        default:
                            // The digest codes 6, 7, 10 and 15, and any other code without a
                            // decoder, end here with error 19.
                            throw new ProtocolException(19, "The current format does not support decoding.");
                    }
                    // Read after decoding, so the count reflects the files the input stream went
                    // through.
                    if (inputStream instanceof WildcardFileInputStream) {
                        resultCount = ((WildcardFileInputStream) inputStream).getFileIndex();
                    }
                    if (outputStream instanceof ByteArrayOutputStream) {
                        // Decoded in-memory output is stored in encodeBuffer, so it can be encoded
                        // again straight away.
                        encodeBuffer = ((ByteArrayOutputStream) outputStream).toByteArray();
                    }
                    break;
                case 2:
                    switch (format) {
                        case 0:
                            // UU needs a name for its begin line. When writing to a file, the
                            // output path (inputPath) doubles as the name; in-memory output with
                            // no name is error 7.
                            if (outputIsFile && (fileName.length() == 0)) {
                                fileName = inputPath;
                            } else if (!outputIsFile && fileName.length() == 0) {
                                throw new ProtocolException(7,
                                    "No FileName is provided.");
                            }
    
                            encodeUu();
                            break;
                        case 1:
                            encodeBase64();
                            break;
                        case 2:
                            encodeQuotedPrintable();
                            break;
                        case 3:
                            encodeUrl();
                            break;
                        case 4:
                            decodeIso2022Jp();
                            break;
                        case 5:
                            encodeYenc();
                            break;
                        case 6:
                            // Digest formats read the whole input and write only the digest.
                            writeHash("MD5");
                            break;
                        case 7:
                            writeHash("SHA1");
                            break;
                        case 8:
                            encodeHex();
                            break;
                        case 9:
                            encodeXml();
                            break;
                        case 10:
                            writeHmac();
                            break;
                        case 12:
                            encodeModifiedUtf7(null);
                            break;
                        case 13:
                            encodeBase32();
                            break;
                        case 14:
                            encodeBase64Url();
                            break;
                        case 15:
                            writeHash("SHA-256");
                            break;
                        case 16:
                            encodePunycode();
                            break;
                        default:
                            // Codes with no encoder, such as 11, end without writing anything and
                            // without an error.
                            break;
                    }
    
                    // Get the result count for array results.
                    if (outputStream instanceof RotatingFileOutputStream) {
                        resultCount = ((RotatingFileOutputStream) outputStream).getFileIndex();
                    }
                    if (outputStream instanceof ByteArrayOutputStream) {
                        // Encoded in-memory output becomes decodeBuffer, so decode() can reverse
                        // it directly.
                        decodeBuffer = ((ByteArrayOutputStream) outputStream).toByteArray();
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // IOExceptions from any routine are wrapped here; ProtocolExceptions pass through
            // unchanged.
            throw new ProtocolException(e);
        } finally {
            closeStreams();
            state = 0;
            outputIsFile = false;
        }
    }

    /**
     * Turns bytes consumed into a percentage, (total - available) * 100 / total, and fires one
     * event for each multiple of progressStep crossed since the last call. Example: total 1000,
     * 250 left, step 10 and progressIndex 1 give 75, so events 10 through 70 fire and
     * progressIndex ends at 8. It does nothing when progress is off, the step is 0 or the size is
     * unknown (0).
     */
    private void updateProgress()
        throws ProtocolException {
        if (!handleProgress || (progressStep == 0)) {
            return;
        }
    
        if (totalInputSize == 0) {
            return;
        }
    
        try {
            int progress = (totalInputSize - inputStream.available()) * 100 / totalInputSize;
            while (progress >= (progressStep * progressIndex)) {
                notifyProgress(progressStep * progressIndex);
                progressIndex++;
            }
        } catch (IOException e) {
            throw new ProtocolException(5,
                "Cannot read from input stream.");
        }
    }

    /**
     * Fills the four static lookup tables used by the base64 and base32 routines. Each
     * reverse-table entry holds the index of that character in its alphabet.
     */
    void initTables() {
        // Initialize base64 encoding table.
        base64Chars[0] = 'A';
        base64Chars[1] = 'B';
        base64Chars[2] = 'C';
        base64Chars[3] = 'D';
        base64Chars[4] = 'E';
        base64Chars[5] = 'F';
        base64Chars[6] = 'G';
        base64Chars[7] = 'H';
        base64Chars[8] = 'I';
        base64Chars[9] = 'J';
        base64Chars[10] = 'K';
        base64Chars[11] = 'L';
        base64Chars[12] = 'M';
        base64Chars[13] = 'N';
        base64Chars[14] = 'O';
        base64Chars[15] = 'P';
        base64Chars[16] = 'Q';
        base64Chars[17] = 'R';
        base64Chars[18] = 'S';
        base64Chars[19] = 'T';
        base64Chars[20] = 'U';
        base64Chars[21] = 'V';
        base64Chars[22] = 'W';
        base64Chars[23] = 'X';
        base64Chars[24] = 'Y';
        base64Chars[25] = 'Z';
        base64Chars[26] = 'a';
        base64Chars[27] = 'b';
        base64Chars[28] = 'c';
        base64Chars[29] = 'd';
        base64Chars[30] = 'e';
        base64Chars[31] = 'f';
        base64Chars[32] = 'g';
        base64Chars[33] = 'h';
        base64Chars[34] = 'i';
        base64Chars[35] = 'j';
        base64Chars[36] = 'k';
        base64Chars[37] = 'l';
        base64Chars[38] = 'm';
        base64Chars[39] = 'n';
        base64Chars[40] = 'o';
        base64Chars[41] = 'p';
        base64Chars[42] = 'q';
        base64Chars[43] = 'r';
        base64Chars[44] = 's';
        base64Chars[45] = 't';
        base64Chars[46] = 'u';
        base64Chars[47] = 'v';
        base64Chars[48] = 'w';
        base64Chars[49] = 'x';
        base64Chars[50] = 'y';
        base64Chars[51] = 'z';
        base64Chars[52] = '0';
        base64Chars[53] = '1';
        base64Chars[54] = '2';
        base64Chars[55] = '3';
        base64Chars[56] = '4';
        base64Chars[57] = '5';
        base64Chars[58] = '6';
        base64Chars[59] = '7';
        base64Chars[60] = '8';
        base64Chars[61] = '9';
        base64Chars[62] = '+';
        base64Chars[63] = '/';
    
        // Initialize base64 decoding table. Characters outside the alphabet map to -1.
        int i;
    
        // Every entry starts at -1, so any byte outside the alphabet is recognised as not base64.
        for (i = 0; i < base64DecodeTableSize; i++) {
            base64DecodeTable[i] = -1;
        }
    
        for (i = 'Z'; i >= 'A'; i--) {
            base64DecodeTable[i] = (byte) (i - 'A');
        }
    
        for (i = 'z'; i >= 'a'; i--) {
            base64DecodeTable[i] = (byte) (i - 'a' + 26);
        }
    
        for (i = '9'; i >= '0'; i--) {
            base64DecodeTable[i] = (byte) (i - '0' + 52);
        }
    
        base64DecodeTable['+'] = 62;
        base64DecodeTable['/'] = 63;
        // 99 can never be a 6-bit value, so it serves as the padding marker that
        // decodeBase64Stream tests for.
        base64DecodeTable['='] = 99;
    
        // Initialize base32 encoding table.
        base32Chars[0] = 'A';
        base32Chars[1] = 'B';
        base32Chars[2] = 'C';
        base32Chars[3] = 'D';
        base32Chars[4] = 'E';
        base32Chars[5] = 'F';
        base32Chars[6] = 'G';
        base32Chars[7] = 'H';
        base32Chars[8] = 'I';
        base32Chars[9] = 'J';
        base32Chars[10] = 'K';
        base32Chars[11] = 'L';
        base32Chars[12] = 'M';
        base32Chars[13] = 'N';
        base32Chars[14] = 'O';
        base32Chars[15] = 'P';
        base32Chars[16] = 'Q';
        base32Chars[17] = 'R';
        base32Chars[18] = 'S';
        base32Chars[19] = 'T';
        base32Chars[20] = 'U';
        base32Chars[21] = 'V';
        base32Chars[22] = 'W';
        base32Chars[23] = 'X';
        base32Chars[24] = 'Y';
        base32Chars[25] = 'Z';
        base32Chars[26] = '2';
        base32Chars[27] = '3';
        base32Chars[28] = '4';
        base32Chars[29] = '5';
        base32Chars[30] = '6';
        base32Chars[31] = '7';
        // Indexes 32-63 hold the extended hex alphabet, digits then A-V, selected by a start index
        // of 32.
        base32Chars[32] = '0';
        base32Chars[33] = '1';
        base32Chars[34] = '2';
        base32Chars[35] = '3';
        base32Chars[36] = '4';
        base32Chars[37] = '5';
        base32Chars[38] = '6';
        base32Chars[39] = '7';
        base32Chars[40] = '8';
        base32Chars[41] = '9';
        base32Chars[42] = 'A';
        base32Chars[43] = 'B';
        base32Chars[44] = 'C';
        base32Chars[45] = 'D';
        base32Chars[46] = 'E';
        base32Chars[47] = 'F';
        base32Chars[48] = 'G';
        base32Chars[49] = 'H';
        base32Chars[50] = 'I';
        base32Chars[51] = 'J';
        base32Chars[52] = 'K';
        base32Chars[53] = 'L';
        base32Chars[54] = 'M';
        base32Chars[55] = 'N';
        base32Chars[56] = 'O';
        base32Chars[57] = 'P';
        base32Chars[58] = 'Q';
        base32Chars[59] = 'R';
        base32Chars[60] = 'S';
        base32Chars[61] = 'T';
        base32Chars[62] = 'U';
        base32Chars[63] = 'V';
    
        // Initialize base32 decoding table.
        for (i = 0; i < base32DecodeTableSize; i++) {
            base32DecodeTable[i] = -1;
        }
    
        for (i = 'Z'; i >= 'A'; i--) {
            base32DecodeTable[i] = (byte) (i - 'A');
        }
    
        for (i = '7'; i >= '2'; i--) {
            base32DecodeTable[i] = (byte) (i - '2' + 26);
        }
    
        // Only upper-case letters are entered, so decodeBase32 skips lower-case input as unknown.
        base32DecodeTable['='] = 99;
    
        // The extended hex alphabet lives in the upper half of the table.
        for (i = '9'; i >= '0'; i--) {
            // The extended hex entries are offset by 128: '0'-'9' give 0-9 and 'A'-'V' give 10-31.
            base32DecodeTable[128 + i] = (byte) (i - '0');
        }
    
        for (i = 'V'; i >= 'A'; i--) {
            base32DecodeTable[128 + i] = (byte) (i - 'A' + 10);
        }
    
        base32DecodeTable[128 + '='] = 99;
    }

    /**
     * Whether base64 output is broken into lines.
     */
    public boolean isBase64LineBreak() {
        return base64LineBreak;
    }

    /**
     * Whether base64 output is broken into lines.
     */
    public void setBase64LineBreak(boolean value) {
        base64LineBreak = value;
    }

    /**
     * The URL variant uses '-' and '_' for the last two values and writes no '=' padding and no
     * line breaks, whatever base64LineBreak says.
     */
    void encodeBase64Url()
        throws IOException {
        encodeBase64Stream(inputStream, outputStream, base64LineBreak, false, true);
    }

    /**
     * Standard base64 with '=' padding, wrapped at lineLength when base64LineBreak is set.
     */
    void encodeBase64()
        throws IOException {
        encodeBase64Stream(inputStream, outputStream, base64LineBreak, true, false);
    }

    /**
     * Maps a 6-bit value to its character; in URL mode only 62 and 63 come out differently.
     */
    private static char base64Char(int byteValue, boolean useUrl) {
        if (useUrl) {
            if (byteValue == 62) {
                return '-';
            } else if (byteValue == 63) {
                return '_';
            }
        }
        return base64Chars[byteValue];
    }

    /**
     * Reads up to three bytes at a time and writes four characters for each full group. A short
     * final group writes two or three characters, plus '=' padding to four unless in URL mode.
     * Example: the single byte 0x41 gives (0x41 >>> 2) & 0x3F = 16 and (0x41 << 4) & 0x30 = 16, so
     * "QQ==". The parameters let UTF-7 reuse it on its own streams without padding or wrapping.
     */
    private void encodeBase64Stream(InputStream input, OutputStream output,
        boolean wrapLines, boolean padWithEquals, boolean urlSafe)
        throws IOException {
        int count = 0;
        int readCount;
        byte[] data = new byte[3];
    
        while (true) {
            readCount = input.read(data);
            // Progress is tracked only on the codec's own streams, not on the temporary streams
            // that UTF-7 passes in.
            if ((input == inputStream) && (output == outputStream)) {
                updateProgress();
            }
    
            switch (readCount) {
                case (-1):
                    // Reached end of input stream
                    return;
                case (0):
                    // Do nothing.
                    break;
                case (1):
                    // The masks undo sign extension: data holds signed bytes, so a byte such as
                    // 0xF0 becomes a negative int before shifting.
                    output.write(base64Char((data[0] >>> 2) & 0x3F, urlSafe));
                    output.write(base64Char((data[0] << 4) & 0x30, urlSafe));
                    if (padWithEquals && !urlSafe) {
                        output.write('=');
                        output.write('=');
                    }
                    break;
                case (2):
                    output.write(base64Char((data[0] >>> 2) & 0x3F, urlSafe));
                    output.write(base64Char(((data[0] << 4) & 0x30) + ((data[1] >>> 4) & 0xF), urlSafe));
                    output.write(base64Char((data[1] << 2) & 0x3C, urlSafe));
                    if (padWithEquals && !urlSafe) {
                        output.write('=');
                    }
                    break;
                case (3):
                    output.write(base64Char((data[0] >>> 2) & 0x3F, urlSafe));
                    output.write(base64Char(((data[0] << 4) & 0x30) + ((data[1] >>> 4) & 0xF), urlSafe));
                    output.write(base64Char(((data[1] << 2) & 0x3C) + ((data[2] >>> 6) & 3), urlSafe));
                    output.write(base64Char(data[2] & 0x3F, urlSafe));
                    break;
                default:
                    break;
            }
            // If wrap lines is set to true and not in URL-safe mode.
            if (wrapLines && !urlSafe) {
                // Increment the count.
                count = count + 4;
                // If the count is equal to the desired line length.
                if (count == lineLength) {
                    // Insert a line break.
                    output.write(CR_BYTES);
                    output.write(LF_BYTES);
                    count = 0;
                }
            }
        }
    }

    void decodeBase64Url()
        throws IOException {
        decodeBase64Stream(inputStream, outputStream, true);
    }

    void decodeBase64()
        throws IOException {
        decodeBase64Stream(inputStream, outputStream, false);
    }

    /**
     * Reads input in 64 KB blocks and collects four 6-bit values per group, skipping CR, LF, space
     * and tab. Other bytes outside the alphabet are skipped too, or raise error 26 when
     * requireBase64Chars is set. Each group writes one, two or three bytes depending on the 99
     * markers in its last two slots. Example: "QQ==" gives 16, 16, 99, 99, so one byte, (16 << 2)
     * | (16 >>> 4) = 65.
     */
    private void decodeBase64Stream(InputStream input, OutputStream output, boolean urlSafe)
        throws IOException {
        byte[] data = new byte[4];
        int c;
        byte inputValue;
        int bytesRead = -1;
        int pos = 0;
        byte[] inputBuffer = new byte[65536];
        int toWrite;
    
        do {
            int i = 0;
            while (i < 4) {
                // Comparing pos with bytesRead shows when the block is used up; bytesRead starts
                // at -1 so the first pass reads.
                if (pos >= bytesRead) {
                    bytesRead = input.read(inputBuffer);
                    pos = 0;
                }
    
                if ((input == inputStream) && (output == outputStream)) {
                    updateProgress();
                }
    
                if (bytesRead > 0) {
                    inputValue = inputBuffer[pos++];
                    // inputValue is a signed byte, so bytes 0x80 and above are negative and fail
                    // the range test.
                    if ((inputValue >= 0) && (inputValue < base64DecodeTableSize) && (base64DecodeTable[inputValue] >= 0)) {
                        data[i++] = base64DecodeTable[inputValue];
                    } else if (urlSafe && ((inputValue == '-') || (inputValue == '_'))) {
                        // In URL mode '-' and '_' stand for 62 and 63. They are checked after the
                        // table lookup because the table does not contain them.
                        data[i++] = (inputValue == '-') ? (byte) 62 : (byte) 63;
                    } else if (isRequireBase64Chars() && ((inputValue != 13) && (inputValue != 10) && (inputValue != 32) && (inputValue != 9))) {
                        throw new ProtocolException(26,
                            "Invalid character in base64 data.");
                    }
                    continue;
                }
    
                // At end of input, a standard stream stops here and drops any incomplete group.
                // URL mode has no padding, so it completes the group with markers instead.
                if (!urlSafe || (i <= 0)) {
                    // end of the data
                    return;
                }
    
                // End of the stream with unpadded characters in the
                // buffer: pad it with equal signs.
                while (i < 4) {
                    data[i++] = 99;
                }
                break;
            }
    
            // c is the number of output bytes: two markers give 1, one gives 2 and none gives 3.
            c = ((data[3] == 99) ? ((data[2] == 99) ? 1 : 2) : 3);
            switch (c) {
                case (1):
                    output.write((((data[0] << 2) | (data[1] >>> 4)) & 0xFF));
                    break;
                case (2):
                    output.write((((data[0] << 2) | (data[1] >>> 4)) & 0xFF));
                    output.write((((data[1] << 4) | (data[2] >>> 2)) & 0xFF));
                    break;
                case (3):
                    output.write((((data[0] << 2) | (data[1] >>> 4)) & 0xFF));
                    output.write((((data[1] << 4) | (data[2] >>> 2)) & 0xFF));
                    toWrite = (((data[2] << 6) | data[3]) & 0xFF);
                    output.write(toWrite);
                    break;
            }
        } while (bytesRead >= 0);
    }

    /**
     * Encodes every five input bytes as eight characters and pads a short final group with '=' to
     * eight. 1 byte gives 2 characters and 6 '=', 2 bytes give 4 and 4, 3 give 5 and 3, and 4 give
     * 7 and 1. Adding startIndex 32 switches every lookup to the extended hex half of base32Chars.
     */
    void encodeBase32()
        throws IOException {
        int cnt;
        int startIndex = 0;
        byte[] data = new byte[5];
    
        if (isUseExtendedHexBase32()) {
            startIndex = 32;
        }
    
        while (true) {
            cnt = inputStream.read(data);
            updateProgress();
    
            switch (cnt) {
                case (-1):
                    // Got it all.
                    return;
                case (0):
                    break;
                case (1):
                    // Example: byte 0xFF gives (0xFF >>> 3) & 0x1F = 31 ('7') and (0xFF << 2) &
                    // 0x1C = 28 ('4'), so "74======".
                    outputStream.write(base32Chars[startIndex + ((data[0] >>> 3) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + ((data[0] << 2) & 0x1C)]);
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    break;
                case (2):
                    outputStream.write(base32Chars[startIndex + ((data[0] >>> 3) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[0] << 2) & 0x1C) + ((data[1] >>> 6) & 3))]);
                    outputStream.write(base32Chars[startIndex + ((data[1] >>> 1) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + ((data[1] << 4) & 0x10)]);
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    break;
                case (3):
                    outputStream.write(base32Chars[startIndex + ((data[0] >>> 3) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[0] << 2) & 0x1C) + ((data[1] >>> 6) & 3))]);
                    outputStream.write(base32Chars[startIndex + ((data[1] >>> 1) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[1] << 4) & 0x10) + ((data[2] >>> 4) & 0xF))]);
                    outputStream.write(base32Chars[startIndex + (((data[2] << 1) & 0x1E))]);
                    outputStream.write('=');
                    outputStream.write('=');
                    outputStream.write('=');
                    break;
                case (4):
                    outputStream.write(base32Chars[startIndex + ((data[0] >>> 3) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[0] << 2) & 0x1C) + ((data[1] >>> 6) & 3))]);
                    outputStream.write(base32Chars[startIndex + ((data[1] >>> 1) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[1] << 4) & 0x10) + ((data[2] >>> 4) & 0xF))]);
                    outputStream.write(base32Chars[startIndex + (((data[2] << 1) & 0x1E) + ((data[3] >>> 7) & 1))]);
                    outputStream.write(base32Chars[startIndex + ((data[3] >>> 2) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[3] << 3) & 0x18))]);
                    outputStream.write('=');
                    break;
                case (5):
                    outputStream.write(base32Chars[startIndex + ((data[0] >>> 3) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[0] << 2) & 0x1C) + ((data[1] >>> 6) & 3))]);
                    outputStream.write(base32Chars[startIndex + ((data[1] >>> 1) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[1] << 4) & 0x10) + ((data[2] >>> 4) & 0xF))]);
                    outputStream.write(base32Chars[startIndex + (((data[2] << 1) & 0x1E) + ((data[3] >>> 7) & 1))]);
                    outputStream.write(base32Chars[startIndex + ((data[3] >>> 2) & 0x1F)]);
                    outputStream.write(base32Chars[startIndex + (((data[3] << 3) & 0x18) + ((data[4] >>> 5) & 7))]);
                    outputStream.write(base32Chars[startIndex + ((data[4]) & 0x1F)]);
                    break;
            }
        }
    }

    /**
     * Collects eight 5-bit values at a time from 64 KB blocks. Any byte not in the selected half
     * of base32DecodeTable is skipped, including whitespace, lower case and bytes above 0x7F. The
     * number of values before '=' padding decides the output: 2, 4, 5, 7 or 8 values give 1 to 5
     * bytes. Input that ends partway through a group returns without writing that group.
     */
    void decodeBase32()
        throws IOException {
        byte[] data = new byte[8];
        int last;
        int inputValue;
        int pos = 0;
        int startIndex = 0;
        int bytesRead = -1;
        byte[] inputBuffer = new byte[65536];
    
        // 128 moves every lookup into the extended hex half of the table.
        if (isUseExtendedHexBase32()) {
            startIndex = 128;
        }
    
        while (true) {
            int i = 0;
            while (i < 8) {
                if (pos >= bytesRead) {
                    bytesRead = inputStream.read(inputBuffer);
                    pos = 0;
                }
    
                updateProgress();
    
                if (bytesRead <= 0) {
                    return;
                }
    
                inputValue = inputBuffer[pos++];
                // Only the lower 128 codes are valid lookups; startIndex then picks the alphabet.
                if ((inputValue >= 0) && (inputValue < (base32DecodeTableSize / 2)) && (base32DecodeTable[startIndex + inputValue] >= 0)) {
                    data[i++] = base32DecodeTable[startIndex + inputValue];
                }
            }
    
            // Count the characters before the padding.
            for (last = 8; data[last - 1] == 99; last--) {
    
            }
    
            // Counts of 1, 3 or 6 cannot come from a whole number of bytes, so they write nothing.
            switch (last) {
                case (2):
                    // Example: "74======" gives 31 and 28, so (31 << 3) | (28 >>> 2) = 248 | 7 =
                    // 255.
                    outputStream.write((((data[0] << 3) | (data[1] >>> 2)) & 0xFF));
                    break;
                case (4):
                    outputStream.write((((data[0] << 3) | (data[1] >>> 2)) & 0xFF));
                    outputStream.write((((data[1] << 6) | (data[2] << 1) | (data[3] >>> 4)) & 0xFF));
                    break;
                case (5):
                    outputStream.write((((data[0] << 3) | (data[1] >>> 2)) & 0xFF));
                    outputStream.write((((data[1] << 6) | (data[2] << 1) | (data[3] >>> 4)) & 0xFF));
                    outputStream.write((((data[3] << 4) | (data[4] >>> 1)) & 0xFF));
                    break;
                case (7):
                    outputStream.write((((data[0] << 3) | (data[1] >>> 2)) & 0xFF));
                    outputStream.write((((data[1] << 6) | (data[2] << 1) | (data[3] >>> 4)) & 0xFF));
                    outputStream.write((((data[3] << 4) | (data[4] >>> 1)) & 0xFF));
                    outputStream.write((((data[4] << 7) | (data[5] << 2) | (data[6] >> 3)) & 0xFF));
                    break;
                case (8):
                    outputStream.write((((data[0] << 3) | (data[1] >>> 2)) & 0xFF));
                    outputStream.write((((data[1] << 6) | (data[2] << 1) | (data[3] >>> 4)) & 0xFF));
                    outputStream.write((((data[3] << 4) | (data[4] >>> 1)) & 0xFF));
                    outputStream.write((((data[4] << 7) | (data[5] << 2) | (data[6] >> 3)) & 0xFF));
                    outputStream.write((((data[6] << 5) | (data[7])) & 0xFF));
                    break;
                default:
                    break;
            }
        }
    }

    public String getUrlUnreservedChars() {
        return urlUnreservedChars;
    }

    /**
     * encodeUrl adds these characters to its unescaped set on each run, ignoring any outside
     * 32-127. A new value replaces the old list, including the default '*'.
     */
    public void setUrlUnreservedChars(String value) {
        urlUnreservedChars = value;
    }

    /**
     * Marks a printable ASCII character as safe or unsafe for URL encoding.
     */
    void setUrlSafeChar(char c, boolean safe) {
        // Changes this instance's quotedPrintableSafe table, which encodeUrl copies at the start
        // of each run. initialize() does not rebuild the table, so the change lasts for the life
        // of the object.
        if (c >= ' ' && c < '\u0080') {
            quotedPrintableSafe[c - 32] = safe;
        }
    }

    // Characters 32-127 that URL encoding leaves unescaped, indexed by (char - 32).
    boolean[] quotedPrintableSafe = {false, false, false, false, false, false, false, false, false, false, false, false, false, true,
            true, false, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false,
            false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, true, false,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, false, false, false, true, false};
    /**
     * Selects upper-case hex for URL escapes, hex output, hex digests and yEnc CRC values.
     */
    private boolean upperCase = false;
    private byte[] hmacKey = EMPTY_BYTES;
    private String hmacAlgorithm = "SHA1";
    /**
     * 0 when idle; otherwise the code of the running operation, set under syncObject.
     */
    private int state = 0;
    /**
     * Working streams for the operation in progress. runOperation picks them and closeStreams
     * clears them, and every format routine reads and writes through them.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    private int progressStep = 1;
    /**
     * The next multiple of progressStep to report; updateProgress moves it past each event it
     * fires.
     */
    private int progressIndex = 1;
    /**
     * Bytes available when the operation started; 0 means unknown and keeps updateProgress silent.
     */
    private int totalInputSize = 0;
    private boolean handleProgress = true;
    private boolean overwrite = false;
    protected int format = 0;
    private String fileName = "";
    private String fileMode = "755";
    private byte[] decodeBuffer = EMPTY_BYTES;
    private byte[] encodeBuffer = EMPTY_BYTES;
    private String inputPath = "";
    private String outputPath = "";
    /**
     * Streams supplied by the caller. They are copied into inputStream and outputStream at the
     * start of each run and are never closed here.
     */
    private InputStream inputStreamSource = null;
    private OutputStream outputStreamSource = null;
    /**
     * True when runOperation opened the matching working stream itself and therefore must close
     * it.
     */
    private boolean closeInput = false;
    private boolean closeOutput = false;
    /**
     * True while the output goes to a file; UU encoding then uses the output path as the header
     * name when fileName is empty.
     */
    private boolean outputIsFile = false;
    private int lineLength = 76;
    private boolean reserved = false;
    private long maxFileSize = 0;
    /**
     * Index into lineBuffers of the buffer that outputLine points at; flushQuotedPrintableLine
     * flips it.
     */
    int bufferIndex = 0;
    /**
     * Cursors into inputLine and outputLine shared by the UU and quoted-printable routines.
     * writePosition also carries a quoted-printable line's length across calls to
     * flushQuotedPrintableLine.
     */
    int readPosition = -1;
    int writePosition = -1;
    byte[][] lineBuffers = null;
    byte[] inputLine = null;
    byte[] outputLine = null;
    /**
     * yEnc part size: input longer than this is written as several parts, and 0 means a single
     * part.
     */
    private long splitSize = 0;
    /**
     * Encoded characters per yEnc line before a CRLF; an escaped byte can push a line one past
     * this.
     */
    private int yencLineLength = 128;
    private int crcMode = 2;
    private int resultCount = 0;
    private boolean useModifiedUtf7 = false;
    private boolean useExtendedHexBase32 = false;
    private boolean requireBase64Chars = true;
    private boolean encodeHash = true;
    private String urlUnreservedChars = "";
    private boolean base64LineBreak = true;

    /**
     * Writes each byte the table marks as unescaped as it is, and every other byte as '%' plus two
     * hex digits. The table used is a private copy of quotedPrintableSafe with the
     * urlUnreservedChars characters added, so these additions never change the instance table.
     * Bytes above 0x7F are negative as Java bytes and are always escaped: 0xE9 becomes "%e9", or
     * "%E9" with upperCase.
     */
    void encodeUrl()
        throws IOException, ProtocolException {
        // Initialize the safe set per the URL unreserved characters
        boolean[] safe = new boolean[quotedPrintableSafe.length];
        System.arraycopy(quotedPrintableSafe, 0, safe, 0, safe.length);
    
        for (int i = 0; i < urlUnreservedChars.length(); i++) {
            int chr = urlUnreservedChars.charAt(i);
            if (chr >= 32 && chr < 128) {
                safe[chr - 32] = true;
            }
        }
    
        char[] hexChars;
    
        if (upperCase) {
            hexChars = hexUpperChars;
        } else {
            hexChars = hexLowerChars;
        }
    
        byte[] data = new byte[4096];
        byte[] encodedData = new byte[3];
        encodedData[0] = (byte) '%';
        int bytesRead;
        int c;
        while ((bytesRead = inputStream.read(data, 0, data.length)) > 0) {
            for (int i = 0; i < bytesRead; i++) {
                c = data[i];
    
                if (c >= 32 && c < 128 && safe[c - 32]) {
                    outputStream.write((byte) c);
                } else {
                    encodedData[1] = (byte) hexChars[(data[i] >> 4) & 0x0f];
                    encodedData[2] = (byte) hexChars[data[i] & 0x0f];
                    outputStream.write(encodedData, 0, 3);
                }
            }
            updateProgress();
        }
    }

    /**
     * Reads the whole input into memory and turns it into a string, then writes one byte per
     * character. '%' followed by two hex digits becomes that byte value, '+' becomes a space, and
     * every other character is written as the low eight bits of its code. Example: "a%41+b" gives
     * "aA b".
     */
    void decodeUrl()
        throws IOException, ProtocolException {
        int i = 0;
        int c;
    
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        String url = StringUtil.bytesToString(raw.toArray());
    
        for (i = 0; i < url.length(); i++) {
            c = url.charAt(i);
            if (c == '%') {
                // Next two characters are hex number (0 - FF)
                try {
                    // A '%' without two parsable hex digits after it, such as "%zz" or a trailing
                    // "%4", is written as a literal '%', and the characters after it are handled
                    // normally.
                    c = Integer.parseInt(url.substring(i + 1, i + 3), 16);
                    i += 2;
                } catch (Exception e) {
                }
            } else if (c == '+') {
                c = ' ';
            }
            outputStream.write(c);
        }
    }

    /**
     * Buffers the whole input, turns it into a string with StringUtil.bytesToString, and writes
     * that string encoded as ISO-2022-JP bytes.
     */
    void decodeIso2022Jp()
        throws IOException, ProtocolException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        byte[] canonicalData = StringUtil.encodeCharset(StringUtil.bytesToString(raw.toArray()), "ISO-2022-JP");
        outputStream.write(canonicalData);
    }

    /**
     * Buffers the whole input, decodes it as ISO-2022-JP into a string, and writes that string out
     * through StringUtil.toBytes.
     */
    void encodeIso2022Jp()
        throws IOException, ProtocolException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
        byte[] canonicalData = raw.toArray();
        String text = StringUtil.decodeCharset(canonicalData, "ISO-2022-JP");
        outputStream.write(StringUtil.toBytes(text));
    }

    /**
     * Writes a begin line with fileMode and fileName, then one line for each read of up to 45
     * input bytes: a length character (count + 32), four characters per three bytes, and CRLF.
     * Each 6-bit value v is written as v + 32, except 0, which is written as '`' (96) so lines
     * contain no spaces. A zero-length line "`" and "end" close the output. Example: a full
     * 45-byte line starts with 'M' (45 + 32 = 77) and has 60 characters before CRLF.
     */
    void encodeUu()
        throws IOException, ProtocolException {
        int bytesRead;
        // Write the begin line.
        String beginHeader = "begin " + fileMode + " " + fileName + "\r\n";
        outputStream.write(StringUtil.toBytes(beginHeader));
    
        int c;
    
        // Process input in lines of a specific set size.
        final int maxInputLine = 45;
        while ((bytesRead = inputStream.read(inputLine, 0, maxInputLine)) != -1) {
            updateProgress();
    
            // Two zero bytes after the data let the last group read three bytes when only one or
            // two remain; their values come out as '`'.
            inputLine[bytesRead] = inputLine[bytesRead + 1] = 0;
    
            // Byte count of line is placed in output line first.
            outputLine[0] = (byte) (bytesRead + 32);
            readPosition = 0;
            writePosition = 1;
    
            while (readPosition < bytesRead) {
                // byte 1 = [0:6]
                c = (inputLine[readPosition] & 0xff) >>> 2;
                outputLine[writePosition++] = (byte) ((c == 0) ? 96 : (32 + c));
    
                // byte 2 = [6:4] + [0:4]
                c = ((inputLine[readPosition] & 0x03) << 4) | ((inputLine[readPosition + 1] & 0xff) >>> 4);
                outputLine[writePosition++] = (byte) ((c == 0) ? 96 : (32 + c));
    
                // byte 3 = [4:2] + [0:6]
                c = ((inputLine[readPosition + 1] & 0x0f) << 2) | ((inputLine[readPosition + 2] & 0xff) >>> 6);
                outputLine[writePosition++] = (byte) ((c == 0) ? 96 : (32 + c));
    
                // byte 4 = [2:6]
                c = inputLine[readPosition + 2] & 0x3f;
                outputLine[writePosition++] = (byte) ((c == 0) ? 96 : (32 + c));
                readPosition += 3;
            }
            // Add a new line.
            outputLine[writePosition++] = '\r';
            outputLine[writePosition++] = '\n';
            outputStream.write(outputLine, 0, writePosition);
        }
    
        // Write the ending lines.
        String footer = "`\r\nend\r\n";
        outputStream.write(StringUtil.toBytes(footer));
    }

    /**
     * Decodes the UU body that parseUuHeader left in inputLine, refilling inputLine as lines are
     * used up. Each line's first character gives its byte count (character - 32). Groups of four
     * characters become three bytes, with '`' counting as 0, and exactly count bytes are written.
     * A malformed line that runs past the buffers surfaces as protocol error 1.
     */
    void decodeUu()
        throws IOException, ProtocolException {
        boolean endFound = false;
        int dataRead;
        // Length of the first line; a shorter line marks the end of the data.
        int lineLimit = 32767;
    
        try {
            // A line starting with '`' has length 0 and ends the data.
            while (inputLine[0] != '`') {
                int count = inputLine[0] - 32;
                // The first line's length is remembered. A later, shorter line is taken as the
                // last data line, so the loop can stop at the next refill that returns nothing.
                if (count < lineLimit) {
                    if (lineLimit == 32767) {
                        lineLimit = count;
                    } else {
                        endFound = true;
                    }
                }
    
                int byte1;
                int byte2;
                int byte3;
                int byte4;
    
                readPosition = 1;
                writePosition = 0;
    
                while (writePosition < count) {
                    // First byte is 6 bits + 2 bits of next
                    byte1 = inputLine[readPosition++];
                    byte1 = (byte1 == '`') ? 0 : (byte1 - 32);
    
                    byte2 = inputLine[readPosition++];
                    byte2 = (byte2 == '`') ? 0 : (byte2 - 32);
                    // Example: "!!!!" is four values of 1, giving (1 << 2) + (1 >>> 4) = 4, then
                    // (1 << 4) + (1 >>> 2) = 16, then (1 << 6) + 1 = 65.
                    outputLine[writePosition++] = (byte) ((byte1 << 2) + (byte2 >>> 4));
    
                    byte3 = inputLine[readPosition++];
                    byte3 = (byte3 == '`') ? 0 : (byte3 - 32);
                    outputLine[writePosition++] = (byte) ((byte2 << 4) + (byte3 >>> 2));
    
                    byte4 = inputLine[readPosition++];
                    byte4 = (byte4 == '`') ? 0 : (byte4 - 32);
                    outputLine[writePosition++] = (byte) ((byte3 << 6) + byte4);
                }
                // Only count bytes are written; the up to two extra bytes from the last group are
                // padding.
                outputStream.write(outputLine, 0, count);
                // Strip the newline.
                if (inputLine[readPosition] == '\n') {
                    readPosition++;
                } else if ((inputLine[readPosition] == '\r') && (inputLine[readPosition + 1] == '\n')) {
                    readPosition += 2;
                }
    
                // Reposition the bytes.
                if (readPosition < inputLine.length) {
                    // The unread tail moves to the front so the next line starts at index 0, and
                    // the stream refills the readPosition bytes freed at the end.
                    System.arraycopy(inputLine, readPosition, inputLine, 0,
                        inputLine.length - readPosition);
                }
    
                dataRead = inputStream.read(inputLine,
                    inputLine.length - readPosition, readPosition);
                updateProgress();
                // The first empty read only sets endFound, so the bytes still buffered get one
                // more pass; a second empty read ends the loop.
                if (dataRead > 0) {
                    // There is more data to process.
                    continue;
                } else if (endFound) {
                    break;
                } else {
                    endFound = true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException(1, "Protocol error.");
        }
    }

    /**
     * Ends the current quoted-printable line and writes it with CRLF. Past 76 bytes, it cuts at
     * the first '=' at index 73 or later, so an escape moves whole to the next line, or at index
     * 75 when there is none. It writes a '=' soft break there and copies the cut-off tail into the
     * other buffer, which becomes outputLine with writePosition as its length. Otherwise the whole
     * line is written, a trailing space or tab becomes =20 or =09, and writePosition returns to 0.
     */
    private void flushQuotedPrintableLine()
        throws IOException {
        // Flipping first makes saveBuffer the buffer not in use, so the copied tail never overlaps
        // the line being written.
        bufferIndex = 1 - bufferIndex;
        byte[] saveBuffer = lineBuffers[bufferIndex];
    
        int pos = 0;
        // Example: 78 bytes with no '=' at 73-75 are cut at 75. The 3 bytes from 75 on move to the
        // other buffer, and the written line is 75 bytes plus '=' and CRLF.
        if (writePosition > 76) {
            // Break at the first '=' from column 73 on, or at column 75.
            pos = 76 - 3;
            while (true) {
                if (pos >= writePosition - 2) {
                    pos = 75;
                    break;
                }
                if (outputLine[pos] == '=') {
                    break;
                }
                pos++;
            }
    
            writePosition -= pos;
            System.arraycopy(outputLine, pos, saveBuffer, 0, writePosition);
            outputLine[pos++] = '=';
        } else if (writePosition > 0) {
            pos = writePosition;
            writePosition = 0;
            // If the last character to output was a space or a tab,
            // we have to encode it.
            int lastByte = outputLine[pos - 1];
            if ((lastByte == 32) || (lastByte == 9)) {
                outputLine[pos - 1] = '=';
                outputLine[pos++] = (byte) hexUpperChars[(lastByte >> 4) & 0x0f];
                outputLine[pos++] = (byte) hexUpperChars[lastByte & 0x0f];
            }
        }
    
        // Output CRLF and then swap our line buffers.
        outputLine[pos++] = '\r';
        outputLine[pos++] = '\n';
        outputStream.write(outputLine, 0, pos);
    
        outputLine = saveBuffer;
    }

    /**
     * Reads one byte at a time, copying bytes that isQuotedPrintableSafe accepts and writing
     * others as '=' plus two upper-case hex digits. A line is flushed whenever it passes 76 bytes.
     * A CRLF pair in the input ends the output line, while a lone CR or LF is escaped as =0D or
     * =0A. The last line is written as it stands, with no CRLF added.
     */
    void encodeQuotedPrintable()
        throws IOException, ProtocolException {
        int c = inputStream.read();
    
        writePosition = 0;
    
        while (c != -1) {
            // 10 is a marker meaning a fresh byte is read next. After a CR that is not followed by
            // LF, lastByte holds the byte read instead, and it becomes the next c so it is not
            // lost.
            int lastByte = 10;
    
            if (c == 13) {
                lastByte = inputStream.read();
                if (lastByte == '\n') {
                    updateProgress();
    
                    // A CRLF in the input ends the output line.
                    flushQuotedPrintableLine();
    
                    c = inputStream.read();
                    updateProgress();
                    continue;
                }
            }
    
            // Encode the character if it is unsafe.
            if (isQuotedPrintableSafe(c)) {
                outputLine[writePosition++] = (byte) c;
            } else {
                outputLine[writePosition++] = '=';
                outputLine[writePosition++] = (byte) hexUpperChars[(c >> 4) & 0x0f];
                outputLine[writePosition++] = (byte) hexUpperChars[c & 0x0f];
            }
    
            if (writePosition > 76) {
                flushQuotedPrintableLine();
            }
    
            if (lastByte == '\n') {
                c = inputStream.read();
            } else {
                c = lastByte;
            }
    
            updateProgress();
        } // while
    
        if (writePosition > 0) {
            outputStream.write(outputLine, 0, writePosition);
        }
    }

    void decodeQuotedPrintable()
        throws IOException, ProtocolException {
        decodeQuotedPrintableStream(false);
    }

    /**
     * Copies bytes through until '=', then reads two more. A CRLF pair is a soft line break and
     * writes nothing, two hex digits in either case become one byte, and anything else is error 1,
     * or with lenient set is copied as '=' plus the two bytes. A '=' directly followed by '=' must
     * be followed by CRLF, and the next byte is then the first character of the escape. Input
     * ending inside an escape is error 1, or in lenient mode writes the '=' and the one byte read.
     */
    void decodeQuotedPrintableStream(boolean lenient)
        throws IOException, ProtocolException {
        int c;
        int lastByte;
        int result;
        byte[] data = new byte[2];
    
        // When lenient is set, invalid escape sequences are copied to the
        // output instead of raising a protocol error.
        while (true) {
            c = inputStream.read();
            if (c == -1) {
                return;
            }
            updateProgress();
            if (c != '=') {
                outputStream.write(c);
                continue;
            }
    
            lastByte = inputStream.read();
            if (lastByte == -1) {
                return;
            }
            updateProgress();
            if (lastByte == '=') {
                result = inputStream.read(data);
                updateProgress();
                try {
                    if (result != 2) {
                        throw new ProtocolException(1, "Protocol error.");
                    }
                    if ((data[0] != 13) || (data[1] != 10)) {
                        throw new ProtocolException(1, "Protocol error.");
                    }
                    lastByte = inputStream.read();
                    if (lastByte == -1) {
                        throw new ProtocolException(1, "Protocol error.");
                    }
                    updateProgress();
                } catch (ProtocolException e) {
                    // Lenient mode forgives only protocol error 1 and writes back the bytes read
                    // so far unchanged.
                    if (!lenient || e.getErrorCode() != 1) {
                        throw e;
                    }
                    outputStream.write(c);
                    outputStream.write(lastByte);
                    outputStream.write(data, 0, result);
                    continue;
                }
            } // if (lastByte == '=')
    
            data[0] = (byte) lastByte;
            int nextByte = inputStream.read();
    
            if (nextByte == -1) {
                break;
            }
            data[1] = (byte) nextByte;
            updateProgress();
    
            // Soft line break.
            if ((data[0] == '\r') && (data[1] == '\n')) {
                continue;
            }
    
            // Only hex digits may follow an escaping equal sign.
            if (((data[0] >= '0' && data[0] <= '9')
                || (data[0] >= 'A' && data[0] <= 'F')
                || (data[0] >= 'a' && data[0] <= 'f')) && ((data[1] >= '0' && data[1] <= '9')
                    || (data[1] >= 'A' && data[1] <= 'F')
                    || (data[1] >= 'a' && data[1] <= 'f'))) {
                // Each digit value is its code minus 87 for a-f, 55 for A-F or 48 for 0-9, so
                // "=3D" gives 3 << 4 | 13 = 61, the '=' character.
                c = (byte) ((((byte) (data[0] - ((data[0] > 96) ? 87
                    : (data[0] > 64) ? 55 : 48))) << 4) & 0xF0) |
                    ((byte) (data[1] - ((data[1] > 96) ? 87
                        : (data[1] > 64) ? 55 : 48)) & 0x0F);
    
                outputStream.write(c);
                continue;
            }
    
            // invalid characters after equal sign
            if (!lenient) {
                throw new ProtocolException(1, "Protocol error.");
            }
            outputStream.write(StringUtil.toBytes("="));
            outputStream.write(data);
        } // while
    
        // The input ended inside an escape sequence.
        if (!lenient) {
            throw new ProtocolException(1, "Protocol error.");
        }
        outputStream.write(StringUtil.toBytes("="));
        outputStream.write(data, 0, 1);
    }

    /**
     * Digests the whole input with the named algorithm and writes either the raw digest or, when
     * encodeHash is set, its hex form in the case chosen by upperCase. Any exception from creating
     * or running the digest is wrapped in a ProtocolException.
     */
    void writeHash(String algo)
        throws ProtocolException {
        try {
            byte[] digest = CryptoFactory.createHash(algo).digestStream(inputStream);
            if (encodeHash) {
                byte[] encodedDigest = hexEncode(digest, upperCase);
                outputStream.write(encodedDigest, 0, encodedDigest.length);
            } else {
                outputStream.write(digest, 0, digest.length);
            }
    
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Use uppercase conversion of hex values.
     */
    public void setUpperCase(boolean value) {
        upperCase = value;
    }

    /**
     * Reads 4 KB blocks and writes two hex characters per byte. The output array is twice the
     * block size, so hexEncodeInto never has to shorten a block.
     */
    private void encodeHex()
        throws ProtocolException {
        try {
            int inputByte;
            byte[] buffer = new byte[4096];
            byte[] encodedData = new byte[buffer.length * 2];
    
            while ((inputByte =
                inputStream.read(buffer, 0, buffer.length)) > 0) {
                updateProgress();
    
                // Encode the data into the buffer to minimize GC overhead.
                int ret = hexEncodeInto(buffer, 0, encodedData, 0, inputByte,
                    upperCase);
    
                // Write the encoded data to the stream.
                outputStream.write(encodedData, 0, ret);
            }
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * HEX Encodes the input buffer into a new buffer that is returned.
     */
    public static byte[] hexEncode(byte[] buffer, boolean upper) {
        return hexEncodeRange(buffer, 0, buffer.length, upper);
    }

    /**
     * HEX Encodes a range within the input buffer into a new buffer that is returned.
     */
    public static byte[] hexEncodeRange(byte[] buffer, int startPos, int len, boolean upper) {
        // A range that runs past the end is shortened: start 2 and length 10 on a 4-byte array
        // encode 2 bytes into 4 characters.
        if (startPos + len > buffer.length) {
            len = buffer.length - startPos;
        }
    
        byte[] encodedBuffer = new byte[len * 2];
        hexEncodeInto(buffer, startPos, encodedBuffer, 0, len, upper);
        return encodedBuffer;
    }

    /**
     * HEX Encodes the input buffer into the output buffer and returns the number of bytes written.
     */
    public static int hexEncodeInto(byte[] inBuffer, int inPos, byte[] outBuffer,
        int outPos, int len, boolean upper) {
        // len is clamped twice: first to the input left after inPos, then to half the output space
        // after outPos. The return value is the number of characters written, so 3 input bytes
        // into a 4-byte output from position 0 give len 2 and a return of 4.
        if (inPos + len > inBuffer.length) {
            len = inBuffer.length - inPos;
        }
    
        if ((len * 2) + outPos > outBuffer.length) {
            len = (outBuffer.length - outPos) / 2;
        }
    
        char[] chars;
        if (upper) {
            chars = hexUpperChars;
        } else {
            chars = hexLowerChars;
        }
    
        for (int i = inPos; i < inPos + len; i++, outPos += 2) {
            // Shifting the signed byte and masking with 0x0f picks the high and low nibbles
            // whatever the sign, so 0xE9 gives 'e' and '9'.
            outBuffer[outPos] = (byte) chars[(inBuffer[i] >> 4) & 0x0f];
            outBuffer[outPos + 1] = (byte) chars[inBuffer[i] & 0x0f];
        }
    
        return len * 2;
    }

    /**
     * Passes this codec so hexDecodeStream can report progress; hexDecode passes null instead.
     */
    private void decodeHex()
        throws ProtocolException {
        hexDecodeStream(inputStream, outputStream, this);
    }

    /**
     * Decodes the data into a new buffer that is returned.
     */
    public static byte[] hexDecode(byte[] buffer, int off, int len) {
        // Decodes from an in-memory stream over the given range; odd-length input raises
        // ProtocolException just as the stream form does.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream is = new ByteArrayInputStream(buffer, off, len);
        try {
            hexDecodeStream(is, bos, null);
            return bos.toByteArray();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }

    /**
     * Decodes the HEX-encoded data in the InputStream, and writes the 
     * data to the OutputStream.
     */
    public static void hexDecodeStream(InputStream is, OutputStream os, MultiFormatCodec codec) {
        // This method declares no checked exceptions yet throws ProtocolException, so that type is
        // unchecked. Every failure, an IOException included, is rewrapped in a ProtocolException.
        try {
            int inputByte;
            byte[] buffer = new byte[4096];
            // Half the input block, since two characters make one byte.
            byte[] decodedData = new byte[buffer.length / 2];
            while ((inputByte = is.read(buffer)) > 0) {
    
                // The even-length check applies to each block returned by read, so each read has
                // to deliver whole character pairs.
                if (inputByte % 2 != 0) {
                    throw new ProtocolException(
                        1, "Invalid HEX-encoded data.");
                }
    
                if (codec != null) {
                    codec.updateProgress();
                }
    
                int len = hexDecodeInto(buffer, 0, decodedData, 0, inputByte);
    
                // Write the decoded hex data
                os.write(decodedData, 0, len);
            }
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Turns len hex characters into len / 2 bytes without checking that they are hex digits, using
     * the same 87/55/48 subtraction as quoted-printable for each nibble. Example: "4f" gives '4' -
     * 48 = 4 and 'f' - 87 = 15, so 0x4F. Returns the number of bytes written.
     */
    private static int hexDecodeInto(byte[] inputData, int inputOffset,
        byte[] outData, int outOffset, int len) {
        int outPos = 0;
    
        for (int i = 0; i < len; i += 2) {
            outData[outOffset + outPos] =
                (byte) (
                    (((byte) (inputData[inputOffset + i] - (inputData[inputOffset + i] > 96
                        ? 87 : ((inputData[inputOffset + i] > 64) ? 55 : 48)))) << 4) & 0xF0);
    
            byte temp = outData[outOffset + outPos];
            outData[outOffset + outPos++] =
                (byte) (temp | ((byte) ((inputData[inputOffset + i + 1] - (inputData[inputOffset + i
                    + 1] > 96 ? 87 : ((inputData[inputOffset + i + 1] > 64) ? 55
                        : 48))) & 0x0F)));
        }
    
        return outPos;
    }

    /**
     * Decodes two bytes of hex data into one byte.
     */
    public static byte hexDecodeByte(byte[] hexdata, int startPos) {
        // Decodes the two characters at startPos; for example, "0A" gives 10.
        byte[] inDat = new byte[1];
        hexDecodeInto(hexdata, startPos, inDat, 0, 2);
        return inDat[0];
    }

    /**
     * Reads the whole input, turns it into a string, and replaces entity references. '&' starts
     * collecting characters up to ';', and the collected name is replaced by a decimal "#NNN" code
     * point or by one of lt, gt, apos, quot or amp, matched in any case. The result is written
     * through charsetConverter. Example: "a&lt;b&#233;" gives "a<bé".
     */
    private void decodeXml()
        throws IOException, ProtocolException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        String temp = StringUtil.bytesToString(raw.toArray());
    
        boolean potentialEntity = false;
        StringBuffer entity = new StringBuffer();
        StringBuffer output = new StringBuffer();
    
        for (int i = 0; i < temp.length(); i++) {
            char current = temp.charAt(i);
    
            if (!potentialEntity) {
                // Check for entity
                if (current == '&') {
                    // Found potential entity
                    potentialEntity = true;
                    continue;
                }
    
                // No Entity found. Add char to current and continue.
                output.append(current);
            } else {
                // Check for end of entity
                if (current == ';') {
                    // Found. Decode the entity
                    String entVal = entity.toString();
    
                    if (entVal.startsWith("#")) {
                        // Decode &#[val];
                        int c2 = Integer.parseInt(entVal.substring(1));
                        // Character.toChars returns a surrogate pair for values above 0xFFFF, so
                        // "&#128512;" becomes two chars.
                        output.append(Character.toChars(c2));
                    } else if (entVal.equalsIgnoreCase("lt")) {
                        output.append('<');
                    } else if (entVal.equalsIgnoreCase("gt")) {
                        output.append('>');
                    } else if (entVal.equalsIgnoreCase("apos")) {
                        output.append('\'');
                    } else if (entVal.equalsIgnoreCase("quot")) {
                        output.append('"');
                    } else if (entVal.equalsIgnoreCase("amp")) {
                        output.append('&');
                    } else if (entVal.equalsIgnoreCase("gt")) {
                        output.append('>');
                    }
    
                    // Reset processing info
                    entity.setLength(0);
                    potentialEntity = false;
                    continue;
                }
    
                entity.append(current);
            }
        }
    
        // Add any remaining entity to output
        if (entity.length() > 0) {
            output.append(entity.toString());
        }
    
        outputStream.write(charsetConverter.encodeBytes(output.toString()));
    }

    /**
     * Decodes the input bytes through charsetConverter, escapes the five XML special characters as
     * named entities, and writes every character above 0x7F as a decimal reference. A null decode
     * writes nothing. The output is therefore pure ASCII by the time StringUtil.toBytes converts
     * it.
     */
    private void encodeXml()
        throws IOException, ProtocolException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        String str = charsetConverter.decode(raw.toArray());
    
        if (str == null) {
            return;
        }
    
        StringBuffer output = new StringBuffer(str.length());
    
        for (int i = 0; i < str.length(); i++) {
            char current = str.charAt(i);
    
            if (current > 0x7f) {
                // Encode the entity, checking for surrogate pairs
                if (current >= 0x100 && i < str.length() - 1) {
                    char next = str.charAt(i + 1);
                    if (Character.isSurrogatePair(current, next)) {
                        int uc = Character.toCodePoint(current, next);
                        output.append("&#" + uc + ";");
                        i++;
                    } else {
                        output.append("&#" + (int) current + ";");
                    }
                } else {
                    output.append("&#" + (int) current + ";");
                }
                continue;
            }
    
            switch (current) {
                case '<':
                    output.append("&lt;");
                    break;
                case '>':
                    output.append("&gt;");
                    break;
                case '&':
                    output.append("&amp;");
                    break;
                case '\'':
                    output.append("&apos;");
                    break;
                case '"':
                    output.append("&quot;");
                    break;
                default:
                    output.append(current);
                    break;
            }
    
        }
    
        // Write the data.
        outputStream.write(StringUtil.toBytes(output.toString()));
    }

    /**
     * Reads the whole input, decodes it to a string through charsetConverter, converts it with
     * punycodeEncode and writes the result back through charsetConverter; a null decode writes
     * nothing. No prefix is added, and dots are not treated as label separators.
     */
    private void encodePunycode()
        throws IOException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        String str = charsetConverter.decode(raw.toArray());
    
        if (str == null) {
            return;
        }
    
        String punycode = punycodeEncode(str);
    
        // Write the data
        outputStream.write(charsetConverter.encodeBytes(punycode));
    }

    /**
     * Mirror of encodePunycode: the whole input is decoded to a string, passed to punycodeDecode,
     * and the result is written through charsetConverter.
     */
    private void decodePunycode()
        throws IOException {
        int c;
        ByteBuilder raw = new ByteBuilder();
        byte[] buffer = new byte[1000];
    
        while ((c = inputStream.read(buffer)) != -1) {
            updateProgress();
            raw.appendRange(buffer, 0, c);
        }
    
        String str = charsetConverter.decode(raw.toArray());
    
        if (str == null) {
            return;
        }
    
        String chars = punycodeDecode(str);
    
        // Write the data.
        outputStream.write(charsetConverter.encodeBytes(chars));
    }

    // Punycode parameters
    static final private int base          =  36;
    static final private int tmin          =   1;
    static final private int tmax          =  26;
    static final private int skew          =  38;
    static final private int damp          = 700;
    static final private int initial_bias  =  72;
    static final private int initial_n     = 128;

    /**
     * Converts a string to Punycode.
     */
    public static String punycodeEncode(String str) {
        // Copies every character below 128 first, followed by '-' if there were any. Each
        // remaining character is then added in increasing order of value as a variable-length
        // base-36 number giving the distance in value-and-position steps since the previous
        // insertion. It works on UTF-16 units, so a character outside the BMP is encoded as its
        // two surrogates. Example: "ü" (252) with no basic characters gives delta (252 - 128) * 1
        // = 124, written as digits 19, 3, 0, that is "tda".
        if (StringUtil.isNullOrEmpty(str)) {
            return "";
        }
    
        int input_length = str.length();
        StringBuilder encodedParts = new StringBuilder();
    
        int n, delta, b, bias, j, h, m, q, k, t;
    
        // Copy the basic (ASCII) code points to the output.
        for (int i = 0; i < input_length; i++) {
            // Characters below 128 are the basic code points and keep their order at the front of
            // the output.
            if (str.charAt(i) < initial_n) {
                encodedParts.append(str.charAt(i));
            }
        }
        b = encodedParts.length();
    
        // b is the number of basic code points, h the number of
        // code points handled so far.
    
        if (b > 0) {
            encodedParts.append('-');
        }
    
        n = initial_n;
        delta = 0;
        bias = initial_bias;
    
        h = b;
        while (h < input_length) {
            // Find the smallest code point >= n
            m = Integer.MAX_VALUE;
            // Each round scans the whole string for the smallest value not yet handled, so
            // characters are processed in value order, not position order.
            for (int i = 0; i < input_length; i++) {
                if ((str.charAt(i) >= n) && (str.charAt(i) < m)) {
                    m = str.charAt(i);
                }
            }
    
            // Increase delta to advance the decoder's
            // <n,i> state to <m,0>, but guard against overflow
            if (m - n > (Integer.MAX_VALUE - delta) / (h + 1)) {
                throw new ProtocolException(202, "Punycode overflow");
            }
    
            delta += (m - n) * (h + 1);
            n = m;
    
            for (j = 0; j < input_length; j++) {
                if (str.charAt(j) < n) {
                    // Bump up delta to account for increase in n
                    delta++;
                    if (delta == 0) {
                        throw new ProtocolException(202, "Punycode overflow");
                    }
                }
    
                if (str.charAt(j) == n) {
                    // Represent delta as a generalized variable-length integer
                    for (q = delta, k = base;; k += base) {
                        // t is the threshold for this digit position: tmin while k is at most
                        // bias, tmax once k reaches bias + tmax, and k - bias in between. A digit
                        // below t ends the number.
                        t =
                            (k <= bias)
                                ? tmin
                                : ((k >= bias + tmax) ? tmax : k - bias);
    
                        if (q < t) {
                            break;
                        }
    
                        // Example for delta 124 and bias 72: t is 1, so the digit is 1 + 123 % 35
                        // = 19 ('t') and q becomes 3. Next comes 1 + 2 % 35 = 3 ('d') with q 0,
                        // and at k 108 t is 26, so 0 ('a') ends the number.
                        encodedParts.append(base36Digit(t + ((q - t) % (base - t))));
                        q = (q - t) / (base - t);
                    }
                    encodedParts.append(base36Digit(q));
                    // The bias adapts after every insertion. h == b marks the first insertion,
                    // which damps delta far more strongly.
                    bias = punycodeAdapt(delta, h + 1, h == b);
                    delta = 0;
                    h++;
                }
            }
    
            // delta steps past the last character with value n before moving on to n + 1, matching
            // the decoder's count.
            delta++;
            n++;
        }
    
        return encodedParts.toString();
    }

    /**
     * Converts a Punycode string back to Unicode.
     */
    public static String punycodeDecode(String str)
        throws ProtocolException {
        // Reverses punycodeEncode. Characters before the last '-' are copied as the basic part.
        // Each base-36 number then adds to a running index i; its quotient by the current length
        // plus one advances the code point n, and its remainder gives the insert position.
        // Non-ASCII before the delimiter, bad digits, truncated numbers and integer overflow all
        // raise error 202.
        if (StringUtil.isNullOrEmpty(str)) {
            return "";
        }
    
        int n, i, bias, j, in, pos, oldi, w, k, digit, t;
    
        StringBuffer oblList = new StringBuffer();
    
        n = initial_n;
        bias = initial_bias;
    
        // Find the last delimiter; everything before it must be
        // basic characters.
        in = 0;
        for (int li = 0; li < str.length(); li++) {
            if (str.charAt(li) == '-') {
                in = li;
            }
        }
        for (j = 0; j < in; ++j) {
            if (str.charAt(j) >= 0x80) {
                throw new ProtocolException(202,
                    "Invalid input.");
            }
            oblList.append(str.charAt(j));
        }
    
        // Without a delimiter every character is a digit. "tda" gives i = 19 + 3 * 35 + 0 = 124,
        // so n = 128 + 124 / 1 = 252 ('ü'), inserted at 124 % 1 = 0.
        if (in > 0) {
            pos = in + 1;
        } else {
            pos = 0;
        }
    
        i = 0;
        while (pos < str.length()) {
            for (oldi = i, w = 1, k = base;; k += base) {
                if (pos >= str.length()) {
                    throw new ProtocolException(202,
                        "Invalid input.");
                }
                digit = base36Value(str.charAt(pos++));
    
                if (digit >= base) {
                    throw new ProtocolException(202,
                        "Invalid input.");
                }
    
                // The overflow checks run before each add and multiply, so input with too many
                // digits is rejected instead of wrapping around.
                if (digit > (Integer.MAX_VALUE - i) / w) {
                    throw new ProtocolException(202, "Punycode overflow");
                }
    
                i += digit * w;
                t = (k <= bias) ? tmin : (k >= bias + tmax ? tmax : k - bias);
    
                if (digit < t) {
                    break;
                }
    
                if (w > Integer.MAX_VALUE / (base - t)) {
                    throw new ProtocolException(202, "Punycode overflow");
                }
    
                w *= (base - t);
            }
    
            bias = punycodeAdapt(i - oldi, oblList.length() + 1, oldi == 0);
    
            if ((i / (oblList.length() + 1)) > (Integer.MAX_VALUE - n)) {
                throw new ProtocolException(202, "Punycode overflow");
            }
    
            n += i / (oblList.length() + 1);
            i %= (oblList.length() + 1);
    
            // insert shifts later characters right, and i moves past the new character so the next
            // insertion counts from after it.
            oblList.insert(i, (char) n);
    
            ++i;
        }
    
        return oblList.toString();
    }

    /**
     * Computes the next bias from the last delta. It divides by damp (700) the first time or
     * halves otherwise, adds delta / numpoints, then divides by 35 and adds 36 to k while delta
     * exceeds 455. Example: a first call with delta 124 and one point gives 124 / 700 = 0, so the
     * bias becomes 0.
     */
    private static int punycodeAdapt(int delta, int numpoints, boolean firsttime) {
        int k;
    
        delta = firsttime ? delta / damp : (delta >> 1);
        delta += delta / numpoints;
    
        for (k = 0; delta > (((base - tmin) * tmax) / 2); k += base) {
            delta /= (base - tmin);
        }
    
        return k + (base * delta) / (delta + skew);
    }

    /**
     * Decodes UTF-7 from inputStream to outputStream, or, when content is given, from content to
     * the returned string. Text outside shift sequences is copied with the top bit masked off. A
     * sequence runs from the shift character ('+', or '&' for modified UTF-7) to '-'; its base64
     * text is padded with '=' to a multiple of 4, decoded, and read as big-endian UTF-16 units.
     * Example: "&AOk-" decodes "AOk=" to 0x00 0xE9, giving 'é'.
     */
    String decodeModifiedUtf7(String content)
        throws IOException {
        // Shift-in and shift-out characters.
        byte[] token = { '+', '-' };
    
        if (useModifiedUtf7) {
            token[0] = '&';
        }
    
        int c;
        boolean base64Mode = false;
        StringBuffer output = new StringBuffer();
    
        ByteBuilder raw = new ByteBuilder();
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    
        InputStream input = inputStream;
    
        // Decode the input stream unless a string is given.
        boolean wholeFile = true;
    
        if (content != null) {
            wholeFile = false;
            input = new ByteArrayInputStream(StringUtil.toBytes(content));
        }
    
        while (true) {
            if (wholeFile) {
                updateProgress();
            }
            c = input.read();
            if (c < 0) {
                break;
            }
            c &= 0x7f;
    
            if ((!base64Mode) && (c == token[0])) {
                raw.reset();
                base64Mode = true;
            } else if (base64Mode && (c == token[1])) {
                if (raw.length() == 0) {
                    // An empty shifted sequence stands for the shift character itself.
                    if (wholeFile) {
                        outputStream.write(token[0]);
                    } else {
                        output.append((char) (token[0] & 0xff));
                    }
                } else {
                    // 61 is '='. The padding lets decodeBase64Stream emit the final partial group,
                    // which it would otherwise drop.
                    while ((raw.length() % 4) != 0) {
                        raw.appendByte((byte) 61);
                    }
    
                    ByteArrayInputStream chunk =
                        new ByteArrayInputStream(raw.toArray());
                    decoded.reset();
    
                    // Called with the temporary streams, so decodeBase64Stream reports no
                    // progress; requireBase64Chars still applies to the collected text.
                    decodeBase64Stream(chunk, decoded, false);
    
                    byte[] input2 = decoded.toByteArray();
    
                    // Convert UTF-16 to UNICODE
                    StringBuffer line = new StringBuffer();
                    int code;
                    for (int i = 0; i < input2.length; i += 2) {
                        // Each pair of decoded bytes is one UTF-16 code unit, high byte first.
                        code = ((input2[i] & 0xff) << 8) | (input2[i + 1] & 0xff);
    
                        line.append((char) code);
                    }
    
                    if (wholeFile) {
                        outputStream.write(StringUtil.toBytes(line.toString()));
                    } else {
                        output.append(line.toString());
                    }
                }
                base64Mode = false;
            } else {
                if (!base64Mode) {
                    if (wholeFile) {
                        outputStream.write(c);
                    } else {
                        output.append((char) (c & 0xff));
                    }
                } else {
                    // Collect base64 data; modified UTF-7 uses ',' for '/'.
                    c = (useModifiedUtf7 && (c == ',')) ? '/' : c;
                    raw.appendByte((byte) c);
                }
            }
        } // while
        return output.toString();
    }

    /**
     * Encodes text into UTF-7, reading it from inputStream (decoded through charsetConverter) and
     * writing to outputStream, or, when content is given, from content into the returned string.
     * Characters allowed directly are written as they are. All others are gathered as big-endian
     * UTF-16 bytes and written as one shift sequence by encodeUtf7Chunk when a direct character or
     * the end of input follows. The shift character itself becomes "+-" or "&-".
     */
    String encodeModifiedUtf7(String content)
        throws IOException {
        int c;
    
        // Shift-in and shift-out characters.
        byte[] token = { '+', '-' };
    
        if (useModifiedUtf7) {
            token[0] = '&';
        }
    
        boolean wholeFile = true;
        ByteBuilder encoded = new ByteBuilder();
        ByteBuilder output = new ByteBuilder();
    
        if (content == null) {
            byte[] buffer = new byte[1000];
    
            while ((c = inputStream.read(buffer)) != -1) {
                updateProgress();
                encoded.appendRange(buffer, 0, c);
            }
    
            content = charsetConverter.decode(encoded.toArray());
        } else {
            wholeFile = false;
        }
    
        if (content == null) {
            return output.toString();
        }
    
        int i;
    
        byte[] input = new byte[2];
        byte[] chars;
    
        ByteBuilder rawBuffer = new ByteBuilder();
    
        // Encoding the output to UTF-16.
        for (i = 0; i < content.length(); i++) {
            // Splitting each char into its high and low bytes both tests for ASCII (high byte 0)
            // and forms the UTF-16BE bytes buffered for base64.
            input[0] = (byte) (content.charAt(i) >> 8);
            input[1] = (byte) content.charAt(i);
    
            if ((input[0] != 0)) {
                rawBuffer.append(input);
            } else if ((input[1] == token[0])) {
                chars = encodeUtf7Chunk(rawBuffer, token);
                if (wholeFile) {
                    outputStream.write(chars);
    
                    // Quote the shift character with token-
                    outputStream.write(token);
                } else {
                    output.append(chars);
                    output.append(token);
                }
            } else {
                boolean isDirectChar = false;
    
                // Modified UTF-7 writes all printable ASCII directly. Standard mode allows only
                // the listed set, so characters such as '~' or '\' are base64-encoded. Chars
                // 0x80-0xFF have a negative low byte and are never direct.
                if (useModifiedUtf7) {
                    isDirectChar =
                        (input[1] >= 0x20 && input[1] <= 0x7e);
                } else {
                    isDirectChar =
                        (input[1] >= 39 && input[1] <= 41)
                            || (input[1] >= 44 && input[1] <= 58)
                            || (input[1] == 63)
                            || (input[1] >= 65 && input[1] <= 90)
                            || (input[1] >= 97 && input[1] <= 122)
                            || (input[1] == 32)
                            || (input[1] == 9) // SPACE | HTAB | CR | LF
                            || (input[1] == 13)
                            || (input[1] == 10);
                }
    
                if (isDirectChar) {
                    chars = encodeUtf7Chunk(rawBuffer, token);
                    if (wholeFile) {
                        outputStream.write(chars);
                        outputStream.write(input[1]);
                    } else {
                        output.append(chars);
                        output.appendByte((byte) (input[1] & 0xff));
                    }
                } else {
                    rawBuffer.append(input);
                } // else
            } // else
        }
    
        chars = encodeUtf7Chunk(rawBuffer, token);
        if (wholeFile) {
            outputStream.write(chars);
        } else {
            output.append(chars);
        }
    
        return output.toString();
    }

    /**
     * Turns the buffered UTF-16 bytes into the shift character, unpadded base64 and '-', swapping
     * '/' for ',' in modified UTF-7, then clears the buffer. An empty buffer gives an empty array,
     * so callers can flush before every direct character without checking. Example: 0x00 0xE9
     * gives "&AOk-" in modified mode.
     */
    private byte[] encodeUtf7Chunk(ByteBuilder rawBuffer, byte[] token)
        throws IOException {
        // Output the shift character and flush the raw data chunk to the stream.
        if ((rawBuffer != null) && (rawBuffer.length() > 0)) {
            ByteArrayInputStream raw =
                new ByteArrayInputStream(rawBuffer.toArray());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
    
            // Write the opening token.
            output.write(token[0]);
    
            // Write the base64 encoded UTF-16 data.
            encodeBase64Stream(raw, output, false, false, false);
    
            // Write the closing token.
            output.write(token[1]);
    
            byte[] chunk = output.toByteArray();
    
            if (useModifiedUtf7) {
                for (int j = 0; j < chunk.length; j++) {
                    if (chunk[j] == '/') {
                        chunk[j] = ',';
                    }
                }
            }
            rawBuffer.reset();
    
            return chunk;
        } else {
            return EMPTY_BYTES;
        }
    }

    /**
     * Maps hmacAlgorithm to a MAC name and writes the MAC of the whole input as raw bytes. The
     * name is split on '-'. "SHA1", "MD5" and "RIPEMD160" take an optional bit count as the second
     * part, while "SHA-256"-style names use the second part for the size. Example: "SHA1-96"
     * computes HMACSHA1 and writes the first 96 / 8 = 12 of its 20 bytes. Every failure, an
     * unsupported name included, becomes error 19.
     */
    private void writeHmac() {
        try {
            // The result length may be limited to n bits by
            // specifying the algorithm as "<algo>-n".
            String algo = null;
            String useAlgo = hmacAlgorithm;
            int j = 1;
            String[] algoParts =
                StringUtil.split(useAlgo, "-", true);
    
            if (StringUtil.equalsIgnoreCase("SHA1", algoParts[0])) {
                algo = "HMACSHA1";
            } else if (StringUtil.equalsIgnoreCase("MD5", algoParts[0])) {
                algo = "HMACMD5";
            } else if (StringUtil.equalsIgnoreCase("RIPEMD160", algoParts[0])) {
                algo = "HMACRIPEMD160";
            } else if (StringUtil.equalsIgnoreCase("SHA", algoParts[0]) && algoParts.length == 2) {
                if (StringUtil.equalsIgnoreCase("224", algoParts[1])) {
                    algo = "HMACSHA224";
                } else if (StringUtil.equalsIgnoreCase("256", algoParts[1])) {
                    algo = "HMACSHA256";
                } else if (StringUtil.equalsIgnoreCase("384", algoParts[1])) {
                    algo = "HMACSHA384";
                } else if (StringUtil.equalsIgnoreCase("512", algoParts[1])) {
                    algo = "HMACSHA512";
                }
                // j is the index where a bit count would be read; SHA-2 names use their second
                // part for the size.
                j = 2;
            }
    
            if (algo == null) {
                throw new ProtocolException(19,
                    "HMAC algorithm \"" + algoParts[0] + "\" is not supported.");
            }
    
            byte[] buffer = computeHmac(algo);
            int bufferLength = buffer.length;
    
            // Truncate the number of bits returned.
            if ((algoParts.length > j)) {
                // The bit count can only shorten the output. A count that is not a number fails in
                // parseInt and becomes error 19.
                bufferLength = Math.min(buffer.length,
                    Integer.parseInt(algoParts[j]) / 8);
            }
    
            // Write the value.
            outputStream.write(buffer, 0, bufferLength);
        } catch (Exception e) {
            throw new ProtocolException(19,
                ProtocolException.messageOf(e));
        }
    }

    /**
     * Creates the MAC object, loads hmacKey into it, and digests the rest of inputStream in one
     * call.
     */
    private byte[] computeHmac(String algo)
        throws ProtocolException, IOException {
        BinaryValue mac = CryptoFactory.createKeyAgreement(algo);
        CryptoFactory.setData(mac, hmacKey);
    
        return mac.digestStream(inputStream);
    }

    /**
     * Builds the =ybegin line: part only for multipart output, then line length and total size,
     * with name last. decodeYenc takes everything after " name=", so a name containing spaces
     * stays whole.
     */
    private String buildYencHeader(int part, int lineLength, long size, String fileName) {
        StringBuffer header = new StringBuffer("=ybegin");
    
        if (part > 0) {
            header.append(" part=" + part);
        }
    
        header.append(" line=" + lineLength);
        header.append(" size=" + size);
    
        // Add the file name to the header.
        if (fileName.length() > 0) {
            header.append(" name=" + fileName);
        }
    
        return header.toString();
    }

    /**
     * Builds the line for the end of the yEnc encoded data.
     */
    private String buildYencTrailer(long size, CRC32 crc) {
        // crc is null when crcMode is 0, and then no crc32 field is written.
        String trailer = "=yend size=" + size;
    
        if (crc != null) {
            trailer = trailer + " crc32=" + StringUtil.toHex(crc.getValue(),
                4, upperCase);
        }
    
        return trailer;
    }

    /**
     * Builds the line for a multipart yEnc header.
     */
    private String buildYencPartHeader(long begin, long size) {
        // Positions are 1-based and inclusive: offset 2000 and size 500 give begin=2001 end=2500.
        String header = "=ypart begin=" + (begin + 1) + " end=" +
            (begin + size);
        return header;
    }

    /**
     * Creates the multipart trailer for yEnc parts.
     */
    private String buildYencPartTrailer(long partNumber, long size,
        CRC32 partCrc, CRC32 crc) {
        // Every part carries its own pcrc32; encodeYenc passes the whole-input crc32 only for the
        // last part.
        String trailer = "=yend size=" + size + " part=" + partNumber +
            " pcrc32=" + StringUtil.toHex(partCrc.getValue(),
                4, upperCase);
    
        if (crc != null) {
            trailer = trailer + " crc32=" + StringUtil.toHex(crc.getValue(),
                4, upperCase);
        }
    
        return trailer;
    }

    /**
     * Reads data from InputStream and performs the yEncoding.
     */
    private void writeYencBody(long length, CRC32 partCrc, CRC32 crc)
        throws Exception {
        // Encodes exactly length bytes, updating both checksums with each original byte before it
        // is shifted. Each byte is raised by 42 modulo 256, and results of 0, LF, CR or '=' are
        // written as '=' followed by the value plus 64. Example: 214 + 42 = 256 wraps to 0, so the
        // byte becomes "=@". Running out of input before length bytes throws.
        int currentByte;
        int lineLengthCount = 0;
        // One spare byte, because an escape adds two characters and can take a line one past
        // yencLineLength.
        byte[] buffer = new byte[yencLineLength + 1];
    
        // Read the data, calculate the checksums, and write it to the stream.
        while (length > 0) {
            currentByte = inputStream.read();
    
            updateProgress();
            if (currentByte == -1) {
                // The stream ended before the size that available() reported; encodeYenc wraps
                // this exception.
                throw new Exception();
            }
    
            if (partCrc != null) {
                partCrc.update(currentByte);
            }
    
            if (crc != null) {
                crc.update(currentByte);
            }
    
            // Each byte is shifted by 42.
            currentByte = (byte) (currentByte + 42);
    
            // Escape NUL, LF, CR and '='.
            if ((currentByte == 0) || (currentByte == 10) || (currentByte == 13)
                || (currentByte == 61)) {
                buffer[lineLengthCount++] = '=';
                currentByte += 64;
            }
    
            buffer[lineLengthCount++] = (byte) currentByte;
    
            // End the line when it is full.
            if (lineLengthCount >= yencLineLength) {
                outputStream.write(buffer, 0, lineLengthCount);
                outputStream.write(CRLF_BYTES);
                lineLengthCount = 0;
            }
            length--;
        }
    
        // Write the last line if needed
        if (lineLengthCount > 0) {
            outputStream.write(buffer, 0, lineLengthCount);
            outputStream.write(CRLF_BYTES);
        }
    }

    /**
     * Encodes the data in yEnc format, in parts when a split size is set.
     */
    void encodeYenc()
        throws ProtocolException {
        // Takes the total size from inputStream.available(), so the stream must report everything
        // that remains. The output is one =ybegin/body/=yend block or, when the size exceeds a
        // positive splitSize, one block per part with =ypart positions and per-part checksums.
        // Example: 2500 bytes with splitSize 1000 give parts of 1000, 1000 and 500.
        try {
            CRC32 partCrc;
            CRC32 crc;
    
            // Get the data size and determine the number of parts.
            long length = inputStream.available();
    
            if (this.crcMode == 0) {
                crc = null;
            } else {
                crc = new CRC32();
            }
    
            if ((length > splitSize) && (splitSize > 0)) {
                long fileOffset = 0;
                int partNumber = 1;
                String yencHeader;
                String trailer;
    
                while (fileOffset < length) {
                    partCrc = new CRC32();
                    yencHeader = buildYencHeader(partNumber, yencLineLength, length, fileName) + "\r\n";
    
                    // Writes the yEnc main multipart header.
                    outputStream.write(charsetConverter.encodeBytes(yencHeader));
    
                    // Determine the size of the part and write the part
                    // header.
                    long partLength = 0;
                    // The last part takes whatever remains.
                    if (splitSize + fileOffset > length) {
                        partLength = length - fileOffset;
                    } else {
                        partLength = splitSize;
                    }
    
                    yencHeader = buildYencPartHeader(fileOffset, partLength);
                    yencHeader += "\r\n";
                    outputStream.write(charsetConverter.encodeBytes(yencHeader));
    
                    writeYencBody(partLength, partCrc, crc);
    
                    trailer = buildYencPartTrailer(partNumber, partLength, partCrc,
                        (fileOffset + partLength == length) ? crc : null)
                        + "\r\n";
    
                    outputStream.write(charsetConverter.encodeBytes(trailer));
    
                    partNumber++;
                    fileOffset += partLength;
                } // while
            } else {
                String byteString = buildYencHeader(0, yencLineLength, length, fileName) + "\r\n";
                byte[] content = charsetConverter.encodeBytes(byteString);
                byte[] trailerString = null;
                // Write a single part file.
                outputStream.write(content);
                writeYencBody(length, null, crc);
                byteString = buildYencTrailer(length, crc);
                trailerString = charsetConverter.encodeBytes(byteString);
                outputStream.write(trailerString);
            }
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Lets decodeYenc insist that the first non-blank line is =ybegin and that a multipart header
     * is followed by =ypart.
     */
    private void requirePrefix(String line, String prefix)
        throws ProtocolException {
        if (!line.startsWith(prefix)) {
            throw new ProtocolException(1,
                "Protocol error. " + prefix + " not found.");
        }
    }

    /**
     * Finds token in the line and parses the text after it, up to the next space, tab or line end,
     * as hex. For example, "=yend size=3 crc32=1a2b3c4d" with " crc32=" yields 0x1A2B3C4D. A
     * missing token or unparsable value is protocol error 1. The cast to int keeps the low 32
     * bits, matching the cast on the computed CRC.
     */
    private int parseTrailerValue(String line, String token)
        throws ProtocolException {
        long value;
    
        // Get the position of the tag.
        int pos = line.indexOf(token);
    
        if (pos == -1) {
            // Token does not exist.
            throw new ProtocolException(1,
                "Protocol error. Trailer line does not contain a " + token + " value.");
        }
    
        try {
            int valPos = line.indexOf(" ", token.length() + pos);
    
            if (valPos == -1) {
                valPos = line.indexOf("\t", token.length() + pos);
            }
    
            if (valPos == -1) {
                valPos = line.length();
            }
    
            value = StringUtil.parseHex(line.substring(pos + token.length(),
                valPos));
        } catch (Exception e) {
            throw new ProtocolException(1,
                "Protocol error. Trailer line contains an invalid " + token + " value.");
        }
        return (int) value;
    }

    private void verifyTrailerCrc(String line, String token, CRC32 crc)
        throws ProtocolException {
        int crc32 = parseTrailerValue(line, token);
    
        // Both sides are cast to int, so a CRC with the top bit set still compares equal even
        // though getValue returns a long.
        if (crc32 != ((int) crc.getValue())) {
            throw new ProtocolException(1,
                "Protocol error. Failed CRC32 verification.");
        }
    }

    /**
     * Decodes the first pos bytes of a data line: '=' makes the next byte an escape and takes 64
     * off it, then 42 is taken off every value. Results may be negative, but OutputStream.write
     * and CRC32.update use only the low eight bits, so "=@" gives 64 - 64 - 42 = -42, written and
     * checksummed as 214.
     */
    private void writeYencDecoded(byte[] line, int pos, CRC32 partCrc, CRC32 crc)
        throws ProtocolException {
        int result;
    
        for (int i = 0; i < pos; i++) {
            // An escaped byte is shifted by a further 64.
            if (line[i] == '=') {
                result = line[++i] - 64;
            } else {
                result = line[i];
            }
    
            result = result - 42;
    
            try {
                outputStream.write(result);
                partCrc.update(result);
    
                if (crc != null) {
                    crc.update(result);
                }
            } catch (Exception e) {
                throw new ProtocolException(e);
            }
        }
    }

    /**
     * Decodes the yEnc encoded data.
     */
    void decodeYenc()
        throws ProtocolException {
        // Splits the input into lines at CR or LF, ignoring blank ones, and moves through =ybegin,
        // optional =ypart and data lines until =yend. It then looks for the next =ybegin, so
        // several parts in one stream are joined. Data is written as it is decoded and added to
        // the part and whole-file CRCs. The name= value is stored in fileName, but the output
        // stream was already chosen before decoding began.
        int c;
        int pos = 0;
    
        byte[] line = new byte[4096];
    
        CRC32 partCrc = new CRC32();
        CRC32 crc;
    
        if (crcMode == 0) {
            crc = null;
        } else {
            crc = new CRC32();
        }
    
        // 1 = finding =ybegin, 2 = finding =ypart, 3 = finding =yend
        int searchState = 1;
    
        try {
            // Scan for newline characters and look for key yEnc keywords.
            while (true) {
                c = inputStream.read();
                updateProgress();
                if (c == -1) {
                    break;
                }
    
                // Check for newline characters (which denote end of line).
                if (c == '\r' || c == '\n') {
                    // Blank lines are ignored.
                    if (pos != 0) {
                        String temp = StringUtil.bytesToString(line, 0, pos);
                        switch (searchState) {
                            case (1):   // search for =ybegin
                                requirePrefix(temp, "=ybegin ");
                                // Get the file name from the header if present.
                                int ind = temp.indexOf(" name=");
                                String fileName;
                                if (ind == -1) {
                                    fileName = "";
                                } else {
                                    fileName = temp.substring(ind + 6);
                                }
                                this.fileName = fileName;
    
                                // A part=# means a multipart message.
                                if (temp.indexOf(" part=") != -1) {
                                    // A part= field means the next non-blank line must be =ypart.
                                    searchState = 2;
                                } else {
                                    searchState = 3;
                                }
                                break;
                            case (2):
                                // Look for the ypart header.
                                requirePrefix(temp, "=ypart ");
                                searchState = 3;
                                break;
                            case (3):
                                // Check if this is a yend line.
                                if (temp.startsWith("=yend ")) {
                                    // The part checksum must always be verified.
                                    if (temp.indexOf(" part=") != -1) {
                                        // Only multipart trailers carry pcrc32; a single-part
                                        // trailer is left for the crc32 check after the loop.
                                        verifyTrailerCrc(temp, " pcrc32=", partCrc);
                                    }
    
                                    // A fresh part CRC for the next part; the whole-file CRC keeps
                                    // running across parts.
                                    partCrc = new CRC32();
    
                                    // The state must be moved back to searching for a begin.
                                    searchState = 1;
                                } else {
                                    // Decode.
                                    writeYencDecoded(line, pos, partCrc, crc);
                                }
                                break;
                            default:
                                break;
                        }
                        pos = 0; // Reset the position to the beginning of the buffer.
                    }
                    continue;
                }
    
                line[pos++] = (byte) c;
            } // while not end of stream
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    
        // Verify the checksum on the remaining data.
        String end = StringUtil.bytesToString(line, 0, pos);
    
        // end holds only the bytes after the last CR or LF, that is, a final line not followed by
        // a line break. With crcMode 1 the method returns quietly when that line has no crc32
        // field; with crcMode 2 the field is required and must match the CRC of all decoded bytes.
        if (crcMode != 0) {
            if (crcMode == 1) {
                try {
                    parseTrailerValue(end,
                        " crc32=");
                } catch (Exception e) {
                    // Trailer did not contain a crc32.
                    return;
                }
            }
    
            verifyTrailerCrc(end,
                " crc32=", crc);
        }
    }

    /**
     * Reports progress to the listener, if one is set.
     */
    public void notifyProgress(int percent) {
        if (progressListener != null) {
            progressListener.fireProgress(percent);
        }
    }

    /**
     * Reports an error to the listener, if one is set.
     */
    void fireError(int errorCode, String description) {
        if (progressListener != null) {
            progressListener.fireError(errorCode, description);
        }
    }

    /**
     * Printable ASCII from 32 to 126 except '=' (61), plus tab, is written as it is; everything
     * else, CR and LF included, is escaped.
     */
    private static boolean isQuotedPrintableSafe(int c) {
        if ((c >= 32 && c <= 60) || (c >= 62 && c <= 126) || c == '\t') {
            return true;
        }
        return false;
    }

    /**
     * Maps a Punycode digit character to its value: letters of either case give 0-25 and digits
     * 26-35. Anything else returns base (36), which punycodeDecode rejects as out of range.
     */
    private static int base36Value(int c) {
        if ((c >= '0') && (c <= '9')) {
            return c - '0' + 26;
        }
        if ((c >= 'a') && (c <= 'z')) {
            return c - 'a';
        }
    
        if ((c >= 'A') && (c <= 'Z')) {
            return c - 'A';
        }
    
        return base;
    }

    /**
     * The inverse of base36Value, always lower case: 19 gives 't' and 27 gives '1'.
     */
    private static char base36Digit(int d) {
        return (char) ((d > 25) ? d - 26 + '0' : d + 'a');
    }
}
