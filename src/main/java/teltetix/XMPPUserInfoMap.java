package teltetix;

import QuabeTix.ConvertingMap;
import QuabeTix.UserInfo;

import java.util.Hashtable;
import java.util.Map;

/**
* A collection of XMPPUserInfo objects identified by Object keys (or derived classes).
*/
public final class XMPPUserInfoMap extends ConvertingMap<XMPPUserInfo, UserInfo> implements Cloneable {
	/**
	 * Wraps the given map as the backing store without copying it; isReadOnly is kept for use by
	 * clone.
	 */
	XMPPUserInfoMap(Map map, boolean isReadOnly) {
		super(map, isReadOnly);
	}

	@Override
	protected XMPPUserInfo toOuterValue(UserInfo inner) {
		// Each lookup returns a new wrapper around the stored record.
		return new XMPPUserInfo(inner);
	}

	@Override
	protected UserInfo toInnerValue(XMPPUserInfo outer) {
		return outer.getInfo();
	}

	/**
	* Returns a copy of the XMPPUserInfo object associated with the specified key, or null if not defined.
	*/
	public XMPPUserInfo item(Object key) {
		return get(key);
	}

	/**
	* Returns a deep copy of this collection.
	*/
	@Override
	public Object clone() throws CloneNotSupportedException {
		Hashtable n = new Hashtable();
		// Keys are reused as they are, while each value record is cloned, so the copies share no
		// value state.
		for (Object key : keySet()) n.put(key, toInnerValue(get(key)).clone());
		return new XMPPUserInfoMap(n, readOnly);
	}
}
