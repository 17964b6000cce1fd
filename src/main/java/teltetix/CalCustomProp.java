/*
 * Wraps a StringTriple as a custom calendar property, mapping Name to its first string, Value to
 * its second and Attribute to its third. Setters rethrow ProtocolException as TelteTixException.
 * clone wraps a cloned triple so that the copy stands apart from this wrapper's triple.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.StringTriple;

public class CalCustomProp implements Cloneable {

	private StringTriple wrappedProp = null;


	public CalCustomProp() {
		this.wrappedProp = new StringTriple();
	}

	/**
	 * Package-private constructor that wraps an existing triple without copying it, used by
	 * CalCustomPropList.wrap.
	 */
	CalCustomProp(StringTriple st) {
		wrappedProp = st;
	}

	/**
	 * Fills the name and value only. The attribute is whatever StringTriple's two-argument
	 * constructor puts in the third slot.
	 */
	public CalCustomProp(String first, String second) {
		wrappedProp = new StringTriple(first, second);
	}
	public CalCustomProp(String first, String second, String third) {
		wrappedProp = new StringTriple(first, second, third);
	}

	/**
	 * Live reference that CalCustomPropList.unwrap stores directly.
	 */
	StringTriple getWrappedProp() {
		return wrappedProp;
	}

	// Attribute
	public String getAttribute() {
		// Attribute reads the third slot and Value the second, so keep each getter paired with its
		// setter's slot when changing either.
		return wrappedProp.getThird();
	}
	public void setAttribute(String newVal) throws TelteTixException {
		try {
			wrappedProp.setThird(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Name
	public String getName() {
		return wrappedProp.getFirst();
	}
	public void setName(String newVal) throws TelteTixException {
		try {
			wrappedProp.setFirst(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}


	// Value
	public String getValue() {
		return wrappedProp.getSecond();
	}
	public void setValue(String newVal) throws TelteTixException {
		try {
			wrappedProp.setSecond(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}
	public Object clone() throws CloneNotSupportedException {
		return new CalCustomProp((StringTriple)this.wrappedProp.clone());
	}
}
