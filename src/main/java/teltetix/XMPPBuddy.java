package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.ResultInfo;

/**
* A buddy.
*/
public class XMPPBuddy implements Cloneable {
	/**
	* "I don't want to see anything about you anymore" -- sent to server.
	*/
	public static final int stRemove = 4;
			/**
			* I do not have a subscription to the buddy's presence.
			*/
	public static final int stNone = 0;
			/**
			* I am subscribed to the buddy's presence -- received from server.
			*/
	public static final int stTo = 1;
			/**
			* "Can I have your presence?" -- sent to server.
			*/
	public static final int stFrom = 2;
	/**
	 * Subscription in both directions. Codes 0 to 4 are the values getSubscription can return.
	 */
	public static final int stBoth = 3;
	private ResultInfo buddy = null;

	public XMPPBuddy() {
		buddy = new ResultInfo();
	}
	/**
	 * Wraps the given record without copying it, so changes made through this buddy show up
	 * wherever that record is held.
	 */
	XMPPBuddy(ResultInfo buddy) {
		this.buddy = buddy;
	}
	ResultInfo getBuddy() {
		return buddy;
	}

	/**
	* Which group this buddy belongs to, if any.
	*/
	public String getGroup() {
		return buddy.getGroup();
	}
	public void setGroup(String grp) throws TelteTixException {
		try {
			buddy.setGroup(grp);
		} catch (ProtocolException e) {
			// The library's exception is wrapped so callers only need to handle TelteTixException.
			throw new TelteTixException(e);
		}
	}

	/**
	* The buddy Id.
	*/
	public String getId() {
		return buddy.getId();
	}

	/**
	* The nick name associated with this buddy.
	*/
	public String getNickName() {
		return buddy.getNickName();
	}
	public void setNickName(String nickName) throws TelteTixException {
		try {
			buddy.setNickName(nickName);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	* The real name of the buddy.
	*/
	public String getRealName() {
		return buddy.getRealName();
	}

	/**
	* The subscription level.
	*/
	public int getSubscription() {
		return buddy.getSubscription();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the underlying record, so the copy can be changed without affecting this buddy.
		return new XMPPBuddy((ResultInfo)buddy.clone());
	}
}
