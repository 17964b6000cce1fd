/*
 * Holds directory entries as DirEntryData cores and presents them as DirEntry objects through wrap
 * and unwrap. Bulk adds insert a clone of each entry, falling back to the entry itself if cloning
 * fails, and clone builds a new list of cloned cores with the same read-only flag.
 */
package teltetix;

import QuabeTix.DirEntryData;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DirEntryList extends NativeList<DirEntry, DirEntryData> implements Cloneable {
	
	DirEntryList(List list, boolean c) {
		super(list, c);
	}
	
	protected DirEntry wrap(DirEntryData data) {
		return new DirEntry(data);
	}
	
	protected DirEntryData unwrap(DirEntry obj) {
		return obj.getData();
	}
	
	public DirEntry item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends DirEntry> c) {
		return addAll(size(), c);
	}
	
	/**
	 * Inserts at consecutive positions from index, keeping the collection's order: two entries
	 * added at index 3 land at 3 and 4. Returns true only when the collection had at least one
	 * element.
	 */
	public boolean addAll(int index, Collection<? extends DirEntry> c) {
		if (this.readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		boolean changed = false;
		for (Iterator<? extends DirEntry> iter = c.iterator(); iter.hasNext(); ) {
			changed = true;
			DirEntry item = iter.next();
			try {
				add(index++, (DirEntry) item.clone());
			} catch (CloneNotSupportedException e) {
				add(index++, item);
			}
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}
	
	public Object clone() throws CloneNotSupportedException {
		// The copy holds cloned DirEntryData cores, the same kind the constructor's list stores,
		// so both lists can change independently.
		List l = new Vector();
		for (int i = 0; i < size(); i++) {
			l.add(unwrap(get(i)).clone());
		}
		return new DirEntryList(l, this.readOnly);
	}
	
}
