package teltetix;

import QuabeTix.FormDataPart2;

/**
 * <p>Defines a Form POST variable or file.</p>
 */
public class FormVar implements Cloneable {

	/**
	 * Holds all of this variable's state. The accessors below only pass through to it.
	 */
	private FormDataPart2 core = null;

	public FormVar() {
		core = new FormDataPart2();		
	}

    /**
     * Wraps the given part as is, without copying it, so a list that creates this wrapper sees
     * changes made through it.
     */
    FormVar(final FormDataPart2 core) {
		this.core = core;		
	}

	public FormVar(final String name, final String value) {
		core = new FormDataPart2(name, value);
	}

    FormDataPart2 getCore() {
		return core;
	}


	/**
	 * The content-type of the variable.
	 */
	public String getContentType() {
		return core.getContentType();
	}
	/**
	 * Each setter turns the core's ProtocolException into TelteTixException, so callers only ever
	 * handle the public exception type.
	 */
	public void setContentType(String contentType) throws TelteTixException {
		try {
			core.setContentType(contentType);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * The name of the variable.
	 */
	public String getName() {
		return core.getName();
	}
	public void setName(String name) throws TelteTixException {
		try {
			core.setName(name);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}
	/**
	 * The value of the variable or the name of a file.
	 */
	public String getValue() {
		return core.getValue();
	}
	public void setValue(String value) throws TelteTixException {
		try {
			core.setValue(value);
		}
		catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * Wraps a clone of the core, so the result does not share this instance's part.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new FormVar((FormDataPart2)core.clone());
	}
}
