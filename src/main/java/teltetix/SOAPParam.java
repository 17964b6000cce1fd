package teltetix;

import QuabeTix.MimeAttachment;
import QuabeTix.ProtocolException;

/**A parameter of a SOAP message.*/
public class SOAPParam implements Cloneable {
	private MimeAttachment delegate = null;

	public SOAPParam() {
		super();
		delegate = new MimeAttachment();
	}

	/**
	 * Wraps the given attachment directly, so changes made through this parameter reach the record
	 * a list holds.
	 */
	SOAPParam(MimeAttachment a) {
		delegate = a;
	}

	public SOAPParam(String name, String value) {
		delegate = new MimeAttachment(name, value);
	}

	MimeAttachment getDelegate() {
		return delegate;
	}

	/**Returns the additional attributes of this parameter.*/
	public String getAttrs() {
		return delegate.getAttrs();
	}

	/**Sets the additional attributes of this parameter.*/
	public void setAttrs(String attrs) throws TelteTixException {
		// A ProtocolException from the attachment is rethrown wrapped in TelteTixException. The
		// other setters do the same.
		try {
			delegate.setAttrs(attrs);
		}
		catch (ProtocolException pe) {
			throw new TelteTixException(pe);
		}
	}

	/**The name of this parameter.*/
	public String getName() {
		return delegate.getName();
	}

	/**The name of this parameter.*/
	public void setName(String name) throws TelteTixException {
		try {
			delegate.setName(name);
		}
		catch (ProtocolException pe) {
			throw new TelteTixException(pe);
		}
	}

	/**The value of this parameter.*/
	public String getValue() {
		return delegate.getText();
	}

	/**The value of this parameter.*/
	public void setValue(String value) throws TelteTixException {
		try {
			delegate.appendText(value);
		}
		catch (ProtocolException pe) {
			throw new TelteTixException(pe);
		}
	}

	/**
	 * Clones the attachment, so the copy and this parameter do not share an underlying record.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new SOAPParam((MimeAttachment)delegate.clone());
	}
}
