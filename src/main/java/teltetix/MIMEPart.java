/*
 * Wraps one AttachmentBase and exposes its headers, content, encoding and file details as a MIME
 * part. Each getter returns the part's value, and each setter forwards to the matching part method
 * and turns its ProtocolException into a TelteTixException. The public constructors each create a
 * new part from nothing, text, bytes or a stream. The package-private constructor and getPart
 * share a part with MIMEPartList. Content can be set as bytes, text, a file path or a stream, and
 * the part can be written out to a caller's stream.
 */
package teltetix;

import QuabeTix.AttachmentBase;
import QuabeTix.ProtocolException;

import java.io.InputStream;
import java.io.OutputStream;

public class MIMEPart implements Cloneable {
  
  /**
   * Six named encoding codes, 0 through 5. setEncoding passes its int straight to the part, so
   * nothing here ties it to these values.
   */
  public static final int peBase64 = 2;
  public static final int peUUEncode = 5;
  public static final int peQuotedPrintable = 1;
  public static final int peBinary = 4;
  public static final int pe8Bit = 3;
  public static final int pe7Bit = 0;
  /**
   * The wrapped attachment that every accessor forwards to. It is null only if a caller passes
   * null to the package-private constructor.
   */
  private AttachmentBase part = null;
  
  /**
   * Returns the live part without copying it, so MIMEPartList.unwrap gets the same object this
   * wrapper edits.
   */
  AttachmentBase getPart() {
    return part;
  }
  
  public MIMEPart() {
    part = new AttachmentBase();
  }
	
	public MIMEPart(String txt) {
    part = new AttachmentBase(txt);
  }
  
  /**
   * Copies the array first, so later writes to the caller's array do not reach this part; a null
   * array is passed on as null.
   */
  public MIMEPart(byte[] b) {
    part = new AttachmentBase(b == null ? null : b.clone());
  }
  
  public MIMEPart(InputStream stream) {
    part = new AttachmentBase(stream);
  }
	
	public MIMEPart(InputStream stream, String filename) {
	  part = new AttachmentBase(stream, filename);
	}
  
  /**
   * Shares the given part instead of copying it. MIMEPartList.wrap uses this, so changes made
   * through the wrapper land in the list's stored record.
   */
  MIMEPart(AttachmentBase a) {
    part = a;
  }
  
  public String getContentDisposition() {
    return part.getDisposition();
  }
  /**
   * Each setter turns a ProtocolException into an TelteTixException, so callers deal with one
   * exception type.
   */
  public void setContentDisposition(String setting) throws TelteTixException {
    try {
      part.setDisposition(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Disposition-specific attributes for the part.
  */
  public String getContentDispositionAttr() {
    return part.getDispositionParams();
  }
  public void setContentDispositionAttr(String setting) throws TelteTixException {
    try {
      part.setDispositionParams(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Standard content id header value for the part.
  */
  public String getContentId() {
    return part.getContentId();
  }
  public void setContentId(String setting) throws TelteTixException {
    try {
      part.setContentId(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Standard content-type header value for the part.
  */
  public String getContentType() {
    return part.getContentType();
  }
  public void setContentType(String setting) throws TelteTixException {
    try {
      part.setContentType(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Content-type-specific attributes for the part.
  */
  public String getContentTypeAttr() {
    return part.getContentTypeParams();
  }
  public void setContentTypeAttr(String setting) throws TelteTixException {
    try {
      part.setContentTypeParams(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Decoded form of the part, persisted on disk.
  */
  public String getDecodedFile() {
    return part.getFilePath();
  }
  public void setDecodedFile(String setting) throws TelteTixException {
    try {
      part.setFilePath(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Decoded form of the part, persisted in memory.
  */
  public byte[] getDecodedString() {
    return part.getContent();
  }
  /**
   * Copies the array before storing it, as the byte[] constructor does; null passes through
   * unchanged.
   */
  public void setDecodedString(byte[] setting) throws TelteTixException {
    try {
      part.setContent(setting == null ? null : setting.clone());
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  /**
   * Unlike the one-argument form, this passes the caller's array, off and len as they are, and
   * makes no copy of its own.
   */
  public void setDecodedString(byte[] setting, int off, int len) throws TelteTixException {
    try {
      part.setContent(setting, off, len);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  /**
   * Encodes with the platform default charset through String.getBytes; a null string throws
   * NullPointerException before the part is touched.
   */
  public void setDecodedString(String setting) throws TelteTixException {
    try {
      part.setContent(setting.getBytes());
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Encoding used for the part.
  */
  public int getEncoding() {
    return part.getEncodingIndex();
  }
  /**
   * The int goes straight to the part's encoding index, and no range check against the pe
   * constants happens here.
   */
  public void setEncoding(int setting) throws TelteTixException {
    try {
      part.setEncodingIndex(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Filename of the attachment content, if any.
  */
  public String getFilename() {
    return part.getFileName();
  }
  public void setFilename(String setting) throws TelteTixException {
    try {
      part.setFileName(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Headers for the part.
  */
  public String getHeaders() {
    return part.getHeaderText();
  }
  /**
   * Parses the whole header block through loadHeadersFromText instead of setting a single field.
   */
  public void setHeaders(String setting) throws TelteTixException {
    try {
      part.loadHeadersFromText(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Name of the part.
  */
  public String getName() {
    return part.getName();
  }
  public void setName(String setting) throws TelteTixException {
    try {
      part.setName(setting);
    } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
/**
  * An input stream that can be read to return a MIME part's attachment data.
  */
  public InputStream getPartInputStream() {
    return part.getInputStream();
  }
  /**
   * Passes the stream to setContent, the same part method the decoded-string setters call.
   */
  public void setPartInputStream(InputStream stream) throws TelteTixException {
    try {
			part.setContent(stream);
		} catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
	
	/**
	 * Returns the output stream that part data can be written to.
	 */
	public OutputStream getPartOutputStream() {
	  return part.getOutputStream();
	}
 
  /**
   * Stores no stream: it calls part.writeTo with the given stream during this call, and the data
   * goes out then.
   */
  public void setPartOutputStream(OutputStream stream) throws TelteTixException {
     try {
       part.writeTo(stream);
     } catch (ProtocolException ex) {TelteTixException e = new TelteTixException(ex);throw e;}
  }
  
  /**
  * Size of the decoded part.
  */
  public int getSize() {
    return part.getSize();
  }
  

	
	/**
	 * Wraps a clone of the underlying part in a new MIMEPart. MIMEPartList.addAll relies on this
	 * and falls back to the original part when it throws.
	 */
	public Object clone() throws CloneNotSupportedException {
	  return new MIMEPart((AttachmentBase)part.clone());
	}

} // MIMEPart
