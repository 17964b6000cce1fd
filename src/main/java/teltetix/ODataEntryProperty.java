/*
 * Wraps a native EdmProperty so callers can read and change its name, value, type, attributes and
 * null flag. getXPath is read-only and has no setter. The public constructors create a fresh
 * native property, optionally seeded with a name, value and type. The package-private constructor
 * adopts an existing native object. clone copies the native property, so the copy and the original
 * stop sharing state.
 */
package teltetix;

import QuabeTix.EdmProperty;
import QuabeTix.ProtocolException;

/**
 * Wrapper around a native EdmProperty. Each setter turns a ProtocolException from the native
 * object into an TelteTixException.
 */
public class ODataEntryProperty implements Cloneable {

	private EdmProperty nativeProperty = null;

	public ODataEntryProperty()
	{
		nativeProperty = new EdmProperty();
	}

	/**
	 * No copy is made. Edits through this wrapper change the same EdmProperty the caller passed
	 * in.
	 */
	ODataEntryProperty(EdmProperty property)
	{
		nativeProperty = property;
	}

	public ODataEntryProperty(String name, String value)
	{
		nativeProperty = new EdmProperty(name, value);
	}
	
	public ODataEntryProperty(String name, String value, String type)
	{
		nativeProperty = new EdmProperty(name, value, type);
	}

	/**
	 * Package-private so the property list can unwrap the native object it stores.
	 */
	EdmProperty getNativeProperty()
	{
		return nativeProperty;
	}

	public String getAttributes() {
		return nativeProperty.getAttributes();
	}
	
	public void setAttributes(String attributes) throws TelteTixException {
		try {
			nativeProperty.setAttributes(attributes);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}

	/**
	 * Maps to isNull on the native side. setIsNull writes through setNull.
	 */
	public boolean getIsNull() {
		return nativeProperty.isNull();
	}
	
	public void setIsNull(boolean isNull) throws TelteTixException {
		try {
			nativeProperty.setNull(isNull);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}

	public String getName() {
		return nativeProperty.getName();
	}
	
	public void setName(String name) throws TelteTixException {
		try {
			nativeProperty.setName(name);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}

	public String getType() {
		return nativeProperty.getType();
	}
	
	public void setType(String type) throws TelteTixException {
		try {
			nativeProperty.setType(type);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}

	public String getValue() {
		return nativeProperty.getValue();
	}
	
	public void setValue(String value) throws TelteTixException {
		try {
			nativeProperty.setValue(value);
		} catch(ProtocolException p) {
			throw new TelteTixException(p);
		}
	}

	public String getXPath() {
		return nativeProperty.getXPath();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new ODataEntryProperty((EdmProperty)nativeProperty.clone());
	}

}
