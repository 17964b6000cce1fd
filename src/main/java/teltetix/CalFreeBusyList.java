package teltetix;

import QuabeTix.NativeList;
import QuabeTix.StringPair;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Stores native StringPair objects and hands them out as CalFreeBusy wrappers through the wrap and
 * unwrap overrides of NativeList, which supplies readOnly, get and add. addAll inserts clones of
 * the given entries, and clone copies each native pair into a new list with the same read-only
 * setting.
 */
public final class CalFreeBusyList extends NativeList<CalFreeBusy, StringPair>
		implements Cloneable {

	CalFreeBusyList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected CalFreeBusy wrap(StringPair nativeType) {
		return new CalFreeBusy(nativeType);
	}

	@Override
	protected StringPair unwrap(CalFreeBusy userType) {
		return userType.getWrappedBusy();
	}

	public CalFreeBusy item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends CalFreeBusy> items) {
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection<? extends CalFreeBusy> items) {
		// The read-only check precedes any look at items, so an empty collection also throws on a
		// read-only list.
		if (readOnly) {
			throw new UnsupportedOperationException(
					"Operation prohibited: list is read-only.");
		}

		boolean result = false;
		Iterator<? extends CalFreeBusy> itr = items.iterator();

		if (itr.hasNext()) {
			// Signal that the list has indeed been changed.
			result = true;
		}

		while (itr.hasNext()) {
			CalFreeBusy item = itr.next();
			try {
				// index moves past each insert, so the items keep their order: adding F, G at
				// index 3 gives F at 3 and G at 4.
				this.add(index++, (CalFreeBusy) item.clone());
			} catch (CloneNotSupportedException cnse) {
				// If cloning fails, the caller's CalFreeBusy is stored, and it then shares its
				// StringPair with this list.
				this.add(index++, item);
			}
		}

		return result;
	}
	
	public int size() {
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException {
		Vector<Object> v = new Vector<Object>();
		int len = size();
		for (int i = 0; i < len; i++) {
			// Clones each native StringPair directly, so the returned list shares no pair objects
			// with this one.
			v.add(unwrap(this.get(i)).clone());
		}
		return (Object)new CalFreeBusyList(v, this.readOnly);
	}
}
