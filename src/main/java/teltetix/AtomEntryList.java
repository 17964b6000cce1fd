/*
 * Holds native XmlEntry objects and exposes them as AtomEntry wrappers through the wrap and unwrap
 * overrides of NativeList, which also supplies readOnly, get and add. Bulk adds insert clones of
 * the caller's entries rather than the entries themselves. clone copies every native element into
 * a new Vector and keeps the same read-only setting.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.XmlEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class AtomEntryList extends NativeList<AtomEntry, XmlEntry>
		implements Cloneable {

	AtomEntryList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected AtomEntry wrap(XmlEntry nativeType) {
		return new AtomEntry(nativeType);
	}

	@Override
	protected XmlEntry unwrap(AtomEntry userType) {
		return userType.getWrappedEntry();
	}

	public AtomEntry item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends AtomEntry> items) {
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection<? extends AtomEntry> items) {
		// The read-only check runs before the collection is examined, so even an empty collection
		// throws on a read-only list.
		if (readOnly) {
			throw new UnsupportedOperationException(
					"Operation prohibited: list is read-only.");
		}

		boolean result = false;
		Iterator<? extends AtomEntry> itr = items.iterator();

		if (itr.hasNext()) {
			// Signal that the list has indeed been changed.
			result = true;
		}

		while (itr.hasNext()) {
			AtomEntry item = itr.next();
			try {
				// index advances after each insert to keep the caller's order: adding A, B at
				// index 2 puts A at 2 and B at 3.
				this.add(index++, (AtomEntry) item.clone());
			} catch (CloneNotSupportedException cnse) {
				// When cloning fails, the caller's own object is stored, so its later edits show
				// up in this list.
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
			// Clones the native XmlEntry directly rather than going through AtomEntry.clone, so
			// the Vector holds native objects.
			v.add(unwrap(this.get(i)).clone());
		}
		return (Object)new AtomEntryList(v, this.readOnly);
	}
}
