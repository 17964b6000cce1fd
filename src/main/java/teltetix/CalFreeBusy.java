package teltetix;

import QuabeTix.StringPair;

/**
 * Read-only view of a free/busy entry backed by a StringPair, where the type is the first string
 * and the range the second. There are no setters, so the values come only from the pair given at
 * construction.
 */
public class CalFreeBusy implements Cloneable {

	private StringPair wrappedBusy = null;


	public CalFreeBusy() {
		this.wrappedBusy = new StringPair();
	}

	/**
	 * Package-private constructor that wraps a pair without copying it, used by
	 * CalFreeBusyList.wrap.
	 */
	CalFreeBusy(StringPair sp) {
		wrappedBusy = sp;
	}

	StringPair getWrappedBusy() {
		return wrappedBusy;
	}

	// BusyRange
	public String getBusyRange() {
		return wrappedBusy.getSecond();
	}

	// BusyType
	public String getBusyType() {
		return wrappedBusy.getFirst();
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy wraps the cloned StringPair, not this one.
		return new CalFreeBusy((StringPair)this.wrappedBusy.clone());
	}
}
