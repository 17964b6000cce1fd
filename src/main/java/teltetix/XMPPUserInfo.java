package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.UserInfo;

/**
* User and account information and facts.
*/
public class XMPPUserInfo implements Cloneable {
	private UserInfo info = null;

	public XMPPUserInfo() {
		info = new UserInfo();
	}
	/**
	 * Wraps the given record without copying it, so changes made here are shared with whoever else
	 * holds that record.
	 */
	XMPPUserInfo(UserInfo info) {
		this.info = info;
	}
	public XMPPUserInfo(String field, String value) {
		info = new UserInfo(field, value);
	}
	UserInfo getInfo() {
		return info;
	}

	/**
	* The name of the field.
	*/
	public String getField() {
		return info.getField();
	}
	public void setField(String field) throws TelteTixException {
		try {
			info.setField(field);
		} catch (ProtocolException e) {
			// The library's exception is wrapped so callers only need to handle TelteTixException.
			throw new TelteTixException(e);
		}
	}

	/**
	* The value of the field.
	*/
	public String getValue() {
		return info.getValue();
	}
	public void setValue(String value) throws TelteTixException {
		try {
			info.setValue(value);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the underlying record, so the copy can be edited on its own.
		return new XMPPUserInfo((UserInfo)info.clone());
	}
}
