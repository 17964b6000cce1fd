/*
 * Holds a DavProperty core that carries a property's name, namespace, value, attribute, status and
 * an int operation code, and exposes each through get and set methods. The opNone, opSet and
 * opDelete constants are the codes meant for setOperation, and status has a getter only. The
 * public constructors make a fresh core, while the package constructor wraps one that already
 * exists.
 */
package teltetix;

import QuabeTix.DavProperty;
import QuabeTix.ProtocolException;

/**
 * Setters wrap the core's ProtocolException in TelteTixException; clone copies the core, not just
 * the wrapper.
 */
public class DAVProperty implements Cloneable {

	/**
	* Values for the operation to be performed on this property.
	*/
	public static final int opDelete = 2;
	public static final int opNone = 0;
	public static final int opSet = 1;

	private DavProperty core = null;

	public DAVProperty() {
		core = new DavProperty();
	}

	/**
	 * Wraps the given core without copying it, so changes made through this object are seen by
	 * anything else holding that core.
	 */
	DAVProperty(DavProperty core) {
		this.core = core;
	}

	public DAVProperty(String Name) {
		core = new DavProperty(Name);
	}

	DavProperty getCore() {
		return core;
	}

	public String getAttr() {
		return core.getAttr();
	}

	public void setAttr(String val) throws TelteTixException {
		try {
			core.setAttr(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getName() {
		return core.getName();
	}

	public void setName(String val) throws TelteTixException {
		try {
			core.setName(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getNamespaceURI() {
		// The namespace URI property maps to the core's getNamespace and setNamespace.
		return core.getNamespace();
	}

	public void setNamespaceURI(String val) throws TelteTixException {
		try {
			core.setNamespace(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getOperation() {
		return core.getOperation();
	}

	public void setOperation(int val) throws TelteTixException {
		try {
			core.setOperation(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getStatus() {
		return core.getStatus();
	}

	public String getValue() {
		return core.getValue();
	}

	public void setValue(String val) throws TelteTixException {
		try {
			core.setValue(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DavProperty coreClone = (DavProperty)core.clone();
		return new DAVProperty(coreClone);
	}
}
