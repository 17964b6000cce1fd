package teltetix;

import java.io.InputStream;

/**
 * Public wrapper over an internal form-data part; setters forward to it and rethrow checked
 * protocol failures as TelteTixException.
 */
public class FileVar implements Cloneable {

	private QuabeTix.FormDataPart variable = null;

	public FileVar() {
		variable = new QuabeTix.FormDataPart();
	}
	/**
	 * Package-private so lists can wrap an existing part; the wrapper then shares state with that
	 * list entry.
	 */
	FileVar(QuabeTix.FormDataPart value) {
		variable = value;
	}
	public FileVar(String name, InputStream value) {
		variable = new QuabeTix.FormDataPart(name, value);
	}
	public FileVar(String name, String fileName) {
		variable = new QuabeTix.FormDataPart(name, fileName);
	}
	public FileVar(String name, byte[] inputData) {
		// The array is copied, so changing the caller's array afterwards does not alter the part;
		// null is passed through as null.
		variable = new QuabeTix.FormDataPart(name, (inputData == null ? null : inputData.clone()));
	}
	

	QuabeTix.FormDataPart getVariable() {
		return variable;
	}

	/* ContentType specifies the MIME data type of the variable. */
	public String getContentType() {
		return variable.getContentType();
	}
	public void setContentType(String value) throws TelteTixException {
		try {
			variable.setContentType(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* File indicates the path to a file to be included as the variable. */
	public String getFile() {
		return variable.getFile();
	}
	public void setFile(String value) throws TelteTixException {
		try {
			variable.setFile(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* InputData is the data to be attached. */
	public void setInputData(byte[] value) throws TelteTixException {
		try {
			// Same defensive copy as the byte-array constructor; null passes through uncopied.
			variable.setContent(value == null ? null : value.clone());
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void setInputData(byte[] value, int count, int offset) throws TelteTixException {
		try {
			// Unlike the single-argument overload, the caller's array is handed over without a
			// copy, so it should not be changed while the part uses it.
			variable.setContent(value, count, offset);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	public void setInputData(String value) throws TelteTixException {
		try {
			// Uses the platform default charset, so non-ASCII text can encode differently across
			// machines; a null string throws NullPointerException here.
			variable.setContent(value.getBytes());
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* InputStream is an input stream for the attached data. */
	public InputStream getInputStream() {
		return variable.getInputStream2();
	}
	public void setInputStream(InputStream value) throws TelteTixException {
		try {
			variable.setStream(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/* Name specifies the name for the variable part. */
	public String getName() {
		return variable.getName();
	}
	public void setName(String value) throws TelteTixException {
		try {
			variable.setName(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	// object overrides
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the inner part, so the copy and the original no longer share state.
		return new FileVar((QuabeTix.FormDataPart) variable.clone());
	}
}
