/*
 * Models one MIME body part: its headers, parameters and body, where the body comes from a byte
 * array, a stream, a file path, or lazily from a MimeMessage. Setters split header values such as
 * Content-Type and Content-Disposition into a main value plus parameters, moving name, filename,
 * boundary and charset into their own fields. buildHeaders then puts them back together in a fixed
 * order. When no type or encoding is given, one is inferred from a file extension through the
 * static mimeTypes table or from a scan of the content bytes. A part built unresolved keeps its
 * MimeMessage and asks it to decode the body on first access, then drops that link.
 */
package QuabeTix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AttachmentBase extends BaseRecord2 {
    /**
     * Indexed by encodingIndex, and both setEncodingIndex and setEncoding rely on this order.
     * Index 2 is the base64 default used by several methods, and index 5 also accepts the
     * x-uuencode and x-uue aliases.
     */
    private static final String[] transferEncodings = { "7bit", "quoted-printable", "base64", "8bit", "binary", "uuencode" };
    /**
     * Characters that sanitizeFileName replaces with an underscore, in addition to control
     * characters 0 to 31.
     */
    private static final char[] unsafeChars = { 92, 47, 34, 58, 63, 42, 60, 62, 124 };
    /**
     * Maps a lowercase file extension to a two-element array of content type and transfer
     * encoding. It is filled once by the static block and read by inferTypeFromName.
     */
    private static final Hashtable mimeTypes = new Hashtable();

    /**
     * Holds the header fields as loaded or as last built; getHeaders rebuilds only when this is
     * empty.
     */
    protected Vector headers = new Vector();
    /**
     * Appended after the generated fields by buildHeaders; loadHeaders empties it.
     */
    protected Vector extraHeaders = new Vector();

    protected String contentType = "";
    /**
     * Content-Type parameters other than name and boundary, joined with "; ". Name and boundary
     * are kept in their own fields and merged back by buildContentTypeParams.
     */
    protected String contentTypeParams = "";
    protected String contentId = "";
    protected String disposition = "";
    protected String dispositionParams = "";
    protected String encoding = "";
    protected String fileName = "";
    protected String name = ""; 

    protected String filePath = "";
    protected String boundary = "";
    protected String charset = "";
    
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    public byte[] content = EMPTY_BYTES;
    /**
     * -1 when the encoding string matches no entry of transferEncodings.
     */
    public int encodingIndex = -1;

    /**
     * False only for parts built with a MimeMessage whose body is not decoded yet; resolveContent
     * sets it once decoding is done.
     */
    protected boolean resolved = true;
    /**
     * The message decodes the body on demand and supplies the sanitize and boundary-quoting
     * options. resolveContent sets this to null, so those options stop applying from then on.
     */
    private MimeMessage context = null;
   
    /**
     * -1 means unknown. resolveContent resets startOffset to 0 and contentLength to the decoded
     * length, and getSize reports contentLength while the part is unresolved.
     */
    public long startOffset = -1;
    public long contentLength = -1;
    public long savedOffset = -1;
    public long savedLength = -1;
    
    private boolean strictHeaders = false;

    static {
        NetworkUtils.mapPut(mimeTypes, "avi", new String[] { "video/avi", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "bmp", new String[] { "image/bmp", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "com", new String[] { "application/octet-stream", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "css", new String[] { "text/css", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "doc", new String[] { "application/msword", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "exe", new String[] { "application/octet-stream", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "gif", new String[] { "image/gif", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "htm", new String[] { "text/html", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "html", new String[] { "text/html", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "jpg", new String[] { "image/jpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "jpeg", new String[] { "image/jpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mid", new String[] { "audio/midi", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "midi", new String[] { "audio/midi", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mjpg", new String[] { "video/x-motion-jpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mov", new String[] { "video/quicktime", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mp2", new String[] { "audio/mpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mp3", new String[] { "audio/mpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mpeg", new String[] { "video/mpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "mpg", new String[] { "video/mpeg", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "pdf", new String[] { "application/pdf", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "png", new String[] { "image/png", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "ppt", new String[] { "application/mspowerpoint", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "sgm", new String[] { "text/sgml", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "sgml", new String[] { "text/sgml", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "swf", new String[] { "application/x-shockwave-flash", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "tar", new String[] { "application/x-tar", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "tif", new String[] { "image/tiff", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "tiff", new String[] { "image/tiff", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "txt", new String[] { "text/plain", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "wav", new String[] { "audio/wav", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "wma", new String[] { "audio/x-ms-wma", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "wmv", new String[] { "video/x-ms-wmv", transferEncodings[2] });
        NetworkUtils.mapPut(mimeTypes, "xml", new String[] { "text/xml", transferEncodings[1] });
        NetworkUtils.mapPut(mimeTypes, "zip", new String[] { "application/x-compressed", transferEncodings[2] });
    }

    public AttachmentBase(InputStream stream) {
        setContent(stream);
    }

    /**
     * The encoding is set first so that setContent(InputStream) keeps it instead of defaulting to
     * base64. The argument must not be null, and an empty string leaves the base64 default.
     */
    public AttachmentBase(InputStream stream, String encoding) {
        if (encoding.length() > 0) setEncoding(encoding);
        setContent(stream);
    }

    public AttachmentBase(String filePath) {
        setFilePath(filePath);
    }

    /**
     * text/plain is set before the headers so that any Content-Type header replaces it; because
     * the type is then non-empty, setContent skips its byte scan. An encodingIndex of -1 leaves
     * the encoding empty, which also replaces any Content-Transfer-Encoding read from the headers.
     */
    public AttachmentBase(String headers, int encodingIndex, byte[] contents) {
        setContentType("text/plain");
        loadHeadersFromText(headers);
        setEncodingIndex(encodingIndex);
        setContent(contents);
    }

    /**
     * With resolved false, the message decodes the body on the first getContent or getFilePath.
     * The strict-header flag and the charset are copied from the message when one is given.
     */
    public AttachmentBase(boolean resolved, MimeMessage message) {
        this.resolved = resolved;
        this.context = message;
        if (message != null) {
            setStrictHeaders(message.getAutoJapaneseCharset());
            this.charset = message.getCharset();
        }
    }

    public AttachmentBase(byte[] contents) {
        this("", -1, contents);
    }

    public AttachmentBase(String headers, byte[] contents) {
        this(headers, -1, contents);
    }

    public AttachmentBase() {
        this(true, null);
    }

    public boolean isStrictHeaders() {
        return strictHeaders;
    }

    public void setStrictHeaders(boolean value) {
        strictHeaders = value;
    }

    public String getBoundary() {
        return boundary;
    }

    public void setBoundary(String value) {
        boundary = value == null ? "" : value;
    }

    public void setDisposition(String disposition) {
        // Example: attachment; filename="a.txt" gives disposition attachment and hands the rest to
        // setDispositionParams. A ';' at index 0 is not treated as a separator, and a value
        // without parameters leaves fileName, name and the stored parameters untouched.
        int index = disposition.indexOf(";");
        if (index > 0) {
            this.disposition = disposition.substring(0, index);
            setDispositionParams(disposition.substring(index + 1));
        } else {
            this.disposition = disposition;
        }
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDispositionParams(String dispositionParams) {
        // Only the leftover parameter string is reset here; fileName and name keep their values
        // unless the new parameters carry them. Unfolded filename values pass through
        // applyNameFilter.
        this.dispositionParams = "";
        Vector parsed = NameValuePair.parse(dispositionParams);
        for (int i = 0; i < parsed.size(); i++) {
            NameValuePair nvp = (NameValuePair) parsed.elementAt(i);
            if (nvp.matchesName("filename")) {
                fileName = MimeHeaders.unfold(nvp.getValue());
                fileName = applyNameFilter(fileName);
            } else if (nvp.matchesName("name")) {
                name = MimeHeaders.unfold(nvp.getValue());
            } else {
                if (this.dispositionParams.length() > 0) this.dispositionParams += "; ";
                this.dispositionParams += nvp.toString();
            }
        }
    }

    private String applyNameFilter(String name) {
        // Sanitizes only while a message is attached and asks for it; after resolveContent clears
        // the message, names pass through unchanged.
        if (context != null && context.getSanitizeFilename()) name = sanitizeFileName(name);
        return name;
    }

    /**
     * Replaces each control character and each listed character with an underscore, keeping the
     * length; a name with a tab between a and b becomes a_b.
     */
    public static String sanitizeFileName(String name) {
        StringBuffer sb = new StringBuffer(name);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            boolean unsafe = c >= 0 && c <= 31;
            if (!unsafe) {
                for (int j = 0; j < unsafeChars.length; j++) {
                    if (unsafeChars[j] == c) {
                        unsafe = true;
                        break;
                    }
                }
            }
            if (unsafe) sb.setCharAt(i, '_');
        }
        return sb.toString();
    }

    public String getDispositionParams() {
        // Rebuilt from name, fileName and the leftover parameters rather than returned as stored.
        return buildDispositionParams();
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentType(String contentType) {
        // Example: text/plain; charset=utf-8; name=a.txt keeps text/plain here and passes the rest
        // to setContentTypeParams. Without a ';' after position 0, the parameter fields keep their
        // earlier values.
        int index = contentType.indexOf(";");
        if (index > 0) {
            this.contentType = contentType.substring(0, index);
            setContentTypeParams(contentType.substring(index + 1));
        } else {
            this.contentType = contentType;
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentTypeParams() {
        return buildContentTypeParams();
    }

    public void setContentTypeParams(String contentTypeParams) {
        // charset is cleared together with the parameter string, so a new list without charset
        // leaves it empty; name and boundary are overwritten only when present.
        this.contentTypeParams = "";
        this.charset = "";
        Vector parsed = NameValuePair.parse(contentTypeParams);
        for (int i = 0; i < parsed.size(); i++) {
            NameValuePair nvp = (NameValuePair) parsed.elementAt(i);
            if (nvp.matchesName("name")) {
                name = MimeHeaders.unfold(nvp.getValue());
            } else if (nvp.matchesName("boundary")) {
                boundary = nvp.getValue();
            } else {
                if (this.contentTypeParams.length() > 0) this.contentTypeParams += "; ";
                this.contentTypeParams += nvp.toString();
                // charset also stays in contentTypeParams, so buildContentTypeParams writes it
                // back.
                if (nvp.matchesName("charset")) {
                    this.charset = nvp.getValue();
                }
            }
        }
    }

    public void setEncodingIndex(int value) {
        // set secondary encoding (as string) to match
        encodingIndex = value;
        String val = "";
        // Any index outside the table, such as -1, yields an empty encoding string while
        // encodingIndex keeps the given value.
        if (value >= 0 && value < transferEncodings.length) val = transferEncodings[value];
        encoding = val;
    }

    public int getEncodingIndex() {
        return encodingIndex;
    }


    public void setEncoding(String encoding) {
        // The string is kept as given even when it is unrecognized, and encodingIndex then stays
        // -1. Matching ignores case, so BASE64 gives 2 and x-uue gives 5.
        this.encoding = encoding;
        encodingIndex = -1;
        if (StringUtil.equalsIgnoreCase("x-uuencode", encoding) || StringUtil.equalsIgnoreCase("x-uue", encoding)) {
            encodingIndex = 5;
            return;
        }
        for (int i = 0; i < transferEncodings.length; i++) {
            if (StringUtil.equalsIgnoreCase(transferEncodings[i], encoding)) {
                encodingIndex = i;
                break;
            }
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public void setFileName(String fileName) {
        inferTypeFromName(fileName);
    }

    private void inferTypeFromName(String fileName) {
        this.fileName = fileName;
        int i = fileName.lastIndexOf('.');
        // Inference runs only when no content type is set and the name has a dot. Example:
        // Report.PDF yields the extension pdf, so type and encoding come from mimeTypes. An
        // unknown extension sets application/octet-stream and leaves the encoding unchanged.
        if (contentType.length() == 0 && i > -1) {
            try {
                String ext = fileName.substring(i + 1).toLowerCase();
                String[] attrs = (String[]) NetworkUtils.mapGet(mimeTypes, ext);
                if (attrs != null) {
                    setContentType(attrs[0]);
                    setEncoding(attrs[1]);
                } else {
                    setContentType("application/octet-stream");
                }
            } catch (Exception e) {}
        }
        // Cleared on every call, whether or not a type was inferred.
        dispositionParams = "";
        return;
    }

    public String getFileName() {
        return fileName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void loadHeaders(Vector newHeaders) {
        loadHeaders(newHeaders, true);
    }

    public void loadHeaders(Vector newHeaders, boolean loadEffectiveHeadersOnly) {
        loadHeaders(newHeaders, loadEffectiveHeadersOnly, false);
    }

    public void loadHeaders(Vector newHeaders, boolean loadEffectiveHeadersOnly, boolean allowExcessData) {
        // When this is false, every field is still stored but none of them updates the type, id,
        // disposition or encoding fields.
        boolean load = loadEffectiveHeadersOnly;
        extraHeaders.clear();
        headers.clear();
        // Each field is kept in its original order, recognized or not. getHeaders therefore
        // returns this loaded list rather than a rebuilt one until the list is emptied.
        for (int i = 0; i < newHeaders.size(); i++) {
            HeaderField headerField = (HeaderField) newHeaders.elementAt(i);
            if (headerField.matchesName("Content-Type")) {
                if (load) setContentType(headerField.getValue());

            } else if (headerField.matchesName("Content-ID")) {
                if (load) setContentId(headerField.getValue());

            } else if (headerField.matchesName("Content-Disposition")) {
                if (load) setDisposition(headerField.getValue());

            } else if (headerField.matchesName("Content-Transfer-Encoding")) {
                if (load) setEncoding(headerField.getValue());

            } else if (headerField.matchesName("MIME-Version")) {

            }
            headers.add(headerField);
        }
    }

    public Vector getHeaders() {
        // Built only when empty, so after loadHeaders, later setter changes do not show up here.
        if (headers.size() == 0) {
            buildHeaders();
        }
        return headers;
    }

    public void loadHeadersFromText(String headers) {
        Vector headerList = new Vector();
        MimeHeaders.parseInto(headerList, headers);
        loadHeaders(headerList);
    }

    public String getHeaderText() {
        return MimeHeaders.format(getHeaders());
    }

    public void setFilePath(String filePath) {
        attachFile(filePath, false);
    }

    public void attachFile(String filePath, boolean keepExistingType) {
        // Null clears the path and leaves every other field as it is.
        if (filePath == null) {
            this.filePath = "";
            return;
        }

        this.filePath = filePath;
        // Attaching a file drops in-memory content along with its type and encoding, so the file's
        // extension can drive the inference below.
        if (content.length != 0) {
            content = EMPTY_BYTES;
            encoding = "";
            contentType = "";
        }

        // keepExistingType forces this step even when a type is set; the encoding then becomes
        // base64 while the type stays as it was. Example: /tmp/a.png with nothing set gives name
        // and filename a.png, disposition attachment, image/png and base64.
        if (keepExistingType || (encoding.length() == 0 && contentType.length() == 0)) {
            String fileName = new File(filePath).getName();
            setEncodingIndex(2);
            setName(fileName);
            setDisposition("attachment");
            inferTypeFromName(fileName);
        }
    }

    public String getFilePath() {
        // Triggers the lazy decode with skipContent true, asking the message to skip the body
        // content.
        resolveContent(true);
        return filePath;
    }

    public void setContent(byte[] buffer, int offset, int length) {
        applyNameFilter(StringUtil.bytesToString(buffer, offset, length));
    }

    public void setContent(byte[] content) {
        // Null becomes an empty array, so content is never null after this call.
        if (content == null) content = EMPTY_BYTES;
        this.content = content;
        // The name, disposition, filename, type and encoding of a previous file attachment are
        // cleared, so the bytes are typed afresh.
        if (filePath.length() != 0) {
            setName("");
            setDisposition("");
            setFileName("");
            encoding = "";
            contentType = "";
        }

        if (encoding.length() == 0 && contentType.length() == 0) {
            boolean t = false;
            boolean x = false;
            // The scan runs from the end and stops at the first control byte other than CR, LF or
            // tab. Bytes above 0x7e, including negative bytes whose char value is large, mark the
            // data as 8-bit. Examples: plain ASCII text gives text/plain and base64, text with
            // byte 0xE9 gives text/plain and quoted-printable, and any 0x00 byte gives
            // application/octet-stream and base64.
            for (int i = content.length - 1; i >= 0; i--) {
                char c = (char) content[i];
                if (c < 32 && c != '\r' && c != '\n' && c != '\t') {
                    // binary data is always sent as base64
                    t = true;
                    x = false;
                    break;
                }
                if (c > 0x7e) {
                    x = true;
                }
            }

            setEncodingIndex(x ? 1 : 2);
            contentType = t ? "application/octet-stream" : "text/plain";
        }
        // Explicit content counts as resolved, so a lazy decode will not later overwrite it.
        resolved = true;
    }

    public byte[] getContent() {
        resolveContent(false);
        return content;
    }

    private void resolveContent(boolean skipContent) {
        // Runs at most once per part, because both the flag and the cleared message stop later
        // calls.
        if (resolved || context == null) return;
        context.decodePartBody(this, skipContent);
        resolved = true;
        // A charset from the part's own Content-Type wins; the message charset is only a fallback.
        if (StringUtil.isBlank(charset)) charset = context.getCharset();
        context = null;
        startOffset = 0;
        contentLength = content.length;
    }

    public int getSize() {
        // Sources are checked in order: the recorded contentLength while unresolved (possibly
        // still -1), the stream's available count (0 if it throws), the file length, the content
        // array, a positive contentLength, and otherwise 0.
        long srcSize = 0;
        if (!resolved) {
            srcSize = contentLength;
        } else if (inputStream != null) {
            try {
                return inputStream.available();
            } catch (Exception e) {
                return 0;
            }
        } else if (filePath.length() > 0) {
            srcSize = new File(filePath).length();
        } else if (content != null && content.length > 0) {
            return content.length;
        } else if (contentLength > 0) {
            return (int) contentLength;
        } else {
            return 0;
        }
        return (int) srcSize;
    }

    public void setContent(InputStream inputStream) {
        this.inputStream = inputStream;
        // An encoding set earlier, as by the two-argument constructor, is kept; otherwise the
        // encoding becomes base64.
        if (encoding.length() != 0) return;
        setEncodingIndex(2);
    }

    public void writeTo(OutputStream os) throws ProtocolException {
        // The stream is remembered for getOutputStream, and getContent may first trigger the lazy
        // decode. An IOException surfaces as ProtocolException code 304.
        this.outputStream = os;
        try {
            os.write(getContent());
        } catch (IOException e) {
            throw new ProtocolException(304, "Cannot write to file: " + ProtocolException.describe(e));
        }
    }

    protected String buildContentTypeParams() {
        StringBuffer result = new StringBuffer();
        if (boundary.length() > 0) {
            // Quoting follows the message's option while one is attached. Example: boundary b1,
            // name a.txt and leftover charset=utf-8 give boundary="b1"; name="a.txt";
            // charset=utf-8.
            if (context != null && context.getDontQuoteBoundary()) {
                result.append("boundary=" + boundary);
            } else {
                result.append("boundary=\"" + boundary + '"');
            }
        }

        if (name.length() > 0) {
            if (result.length() > 0) result.append("; ");
            result.append("name=" + '"' + name + '"');
        }

        if (contentTypeParams.length() > 0) {
            if (result.length() > 0) result.append("; ");
            result.append(contentTypeParams);
        }
        return result.toString();
    }

    protected String buildDispositionParams() {
        String dispName = name;
        String fName = fileName;
        StringBuffer sb = new StringBuffer();
        // The order is name, filename, then the leftover parameters, with quoted values written as
        // stored.
        if (dispName.length() > 0) sb.append("name=\"" + dispName + '"');

        if (fName.length() > 0) {
            if (sb.length() > 0) sb.append("; ");
            sb.append("filename=\"" + fName + '"');
        }

        if (dispositionParams.length() > 0) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(dispositionParams);
        }
        return sb.toString();
    }

    protected void buildHeaders() {
        // The fixed order is Content-Id, Content-Disposition, Content-Type,
        // Content-Transfer-Encoding, then extraHeaders; any header whose value is empty is left
        // out.
        headers.clear();
        String cid = getContentId();
        if (cid.length() > 0) {
            HeaderField hf = new HeaderField("Content-Id", cid);
            headers.addElement(hf);
        }

        String dispValue = getDisposition();
        if (dispValue.length() > 0) {
            String dispParams = getDispositionParams();
            if (dispParams.length() > 0) dispValue += "; " + dispParams;
            HeaderField hf = new HeaderField("Content-Disposition", dispValue);
            headers.addElement(hf);
        }

        String typeValue = getContentType();
        if (typeValue.length() > 0) {
            String params = getContentTypeParams();
            if (params.length() > 0) typeValue += "; " + params;
            HeaderField hf = new HeaderField("Content-Type", typeValue);
            headers.addElement(hf);
        }

        String enc = getEncoding();
        if (enc.length() > 0) {
            HeaderField hf = new HeaderField("Content-Transfer-Encoding", enc);
            headers.addElement(hf);
        }

        for (int i = 0; i < extraHeaders.size(); i++) {
            HeaderField hf = (HeaderField) extraHeaders.elementAt(i);
            headers.addElement(hf);
        }
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }


    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String getCharset() {
        if (StringUtil.isBlank(charset) && isStrictHeaders()) {
            byte[] bytes = getContent();
            if (bytes != null && bytes.length > 0) {
                return StringUtil.bytesToString(bytes);
            }
        }
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

}
