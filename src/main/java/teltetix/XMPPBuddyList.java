package teltetix;

import QuabeTix.NativeList;
import QuabeTix.ResultInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
* A collection of XMPPBuddy objects (or classes derived from it.)
*/
public final class XMPPBuddyList extends NativeList<XMPPBuddy, ResultInfo> implements Cloneable {
	/**
	 * Wraps the given list as the backing store, so the list is shared rather than copied; when
	 * isReadOnly is true, addAll throws.
	 */
	XMPPBuddyList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected XMPPBuddy wrap(ResultInfo inner) {
		return new XMPPBuddy(inner);
	}

	@Override
	protected ResultInfo unwrap(XMPPBuddy outer) {
		return outer.getBuddy();
	}

	/**
	* Returns a copy of the specified XMPPBuddy object in the collection.
	*/
	public XMPPBuddy item(int index) {
		return get(index);
	}

	@Override
	public boolean addAll(Collection<? extends XMPPBuddy> col) {
		// Appending means inserting at the current size, so both overloads share one path.
		return addAll(size(), col);
	}

	@Override
	public boolean addAll(int index, Collection<? extends XMPPBuddy> col) {
		if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator<? extends XMPPBuddy> i = col.iterator();
		// The result is true for any non-empty input and false for an empty one.
		boolean res = i.hasNext();
		while(i.hasNext()) {
			XMPPBuddy b = i.next();
			try {
				b = (XMPPBuddy)b.clone();
			} catch (CloneNotSupportedException e) {
				// The element itself is added when it cannot be cloned.
			}
			// The index is advanced after each insert, so the elements keep their source
			// order.
			add(index++, b);
		}
		return res;
	}

	@Override
	public int size() {
		return super.size();
	}

	/**
	* Returns a deep copy of this collection.
	*/
	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector v = new Vector();
		// Clones every stored record, so the copy and this list share no buddy state.
		for (int i = 0; i < size(); i++) v.add(unwrap(get(i)).clone());
		return new XMPPBuddyList(v, readOnly);
	}
}
