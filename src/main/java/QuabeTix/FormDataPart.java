/*
 * Builds one multipart/form-data part on AttachmentBase, with content from a file path, a stream
 * or a byte array. Byte content is wrapped in a ByteArrayInputStream kept in buffer, which lets
 * getInputStream2 tell byte content apart from stream content. Disposition is set to form-data,
 * and content-type parameters are empty.
 */
package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Describes a data part used in multipart/form-data requests.
 */
public class FormDataPart extends AttachmentBase {

	/**
	 * Empty strings skip setting the file or name, so neither argument may be null. A non-empty
	 * byte array takes precedence over the stream.
	 */
	public FormDataPart(String fieldName, String fileName, InputStream content, byte[] bytes) {
		if (fileName.length() > 0) {
			setFile(fileName);
		}
		if (fieldName.length() > 0) {
			setName(fieldName);
		}
		if (bytes != null && bytes.length > 0) {
			setBytes(bytes);
		}
		else if (content != null) {
			setStream(content);
		}
		setDisposition("form-data");
	}
	public FormDataPart() {
		this("", "", null, null);
	}
	public FormDataPart(String fieldName, String fileName) {
		this(fieldName, fileName, null, null);
	}
	public FormDataPart(String fieldName, InputStream content) {
		this(fieldName, "", content, null);
	}
	public FormDataPart(String fieldName, byte[] bytes) {
		this(fieldName, "", null, bytes);
	}
	public String getFile() {
		return getFilePath();
	}
	/**
	 * Null when content came from bytes; otherwise the stream from getInputStream.
	 */
	public InputStream getInputStream2() {
		return buffer != null ? null : getInputStream();
	}
	/**
	 * The stored file name is the last path element, e.g. "/tmp/a.txt" gives "a.txt", while the
	 * full path is kept separately.
	 */
	public void setFile(String value) {
		setFilePath(value);
		setFileName(new File(value).getName());
		setDisposition("form-data");
	}
	public void setStream(InputStream value) {
		setContent(value);
	}
	public void setBytes(byte[] value) {
		setBytes(value, 0, value != null ? value.length : 0);
	}
	/**
	 * Any earlier byte buffer is closed first. A null array or a non-positive length then sets no
	 * new content.
	 */
	public void setBytes(byte[] bytes, int offset, int length) {
		closeBuffer();
		if (bytes == null || length <= 0) return;
		setContent(buffer = new ByteArrayInputStream(bytes, offset, length));
	}

	//PRIVATE

	private ByteArrayInputStream buffer = null;
	private String transferEncoding = "";

	private void closeBuffer() {
		if (buffer != null) {
			try {
				buffer.close();
			}
			catch (Exception ex) {
			}
			buffer = null;
		}
	}

	@Override
	protected String buildContentTypeParams() {
		return "";
	}
	public String getTransferEncoding() {
		return transferEncoding;
	}
	public void setTransferEncoding(String value) {
		// Null is stored as an empty string, so the getter never returns null.
		if (value == null) {
			transferEncoding = "";
			return;
		}
		transferEncoding = value;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
