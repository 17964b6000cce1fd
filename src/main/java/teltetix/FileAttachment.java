package teltetix;

import java.io.InputStream;

/**
 * Public wrapper over an internal attachment object; every getter and setter forwards to it, and
 * checked protocol failures surface as TelteTixException.
 */
public class FileAttachment implements Cloneable {

	private QuabeTix.MimeAttachment2 attachment = null;

	public FileAttachment() {
		attachment = new QuabeTix.MimeAttachment2();
	}
	/**
	 * Package-private so lists can wrap an existing attachment without copying; the wrapper then
	 * shares state with that list entry.
	 */
	FileAttachment(QuabeTix.MimeAttachment2 value) {
		attachment = value;
	}
	public FileAttachment(String fileName) {
		attachment = new QuabeTix.MimeAttachment2(fileName);
	}
	public FileAttachment(String name, InputStream value) {
		attachment = new QuabeTix.MimeAttachment2(name, value);
	}
	public FileAttachment(String fileName, InputStream value, String name) {
		attachment = new QuabeTix.MimeAttachment2(fileName, value, name);
	}
	public FileAttachment(String fileName, String name) {
		attachment = new QuabeTix.MimeAttachment2(fileName, name);
	}

	/**
	 * Hands out the wrapped object itself, which lets a list store the same instance the caller
	 * holds.
	 */
	QuabeTix.MimeAttachment2 getAttachment() {
		return attachment;
	}
	
	/* File indicates the path to a file to be included as the attachment. */
	public String getFile() {
		return attachment.getFile();
	}
	public void setFile(String value) throws TelteTixException {
		try {
			attachment.setFile(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* InputStream is an input stream for the attached data. */
	public InputStream getInputStream() {
		return attachment.getStream();
	}
	public void setInputStream(InputStream value) throws TelteTixException {
		try {
			attachment.setStream(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* Name specifies the name for the attachment part. */
	public String getName() {
		return attachment.getName();
	}
	public void setName(String value) throws TelteTixException {
		try {
			attachment.setName(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	// object overrides
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the inner attachment, so the copy and the original no longer share state.
		return new FileAttachment((QuabeTix.MimeAttachment2) attachment.clone());
	}
}
