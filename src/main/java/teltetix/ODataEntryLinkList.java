/*
 * Shows a list of native EntryLink objects as ODataEntryLink wrappers, with wrap and unwrap
 * mapping between the two types for the NativeList base class. Bulk inserts copy incoming links
 * where cloning succeeds. A list clone copies every native link, not just the wrappers.
 */
package teltetix;

import QuabeTix.EntryLink;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ODataEntryLinkList extends NativeList<ODataEntryLink, EntryLink> implements Cloneable {
	ODataEntryLinkList(List<EntryLink> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected ODataEntryLink wrap(EntryLink link) {
		return new ODataEntryLink(link);
	}
	@Override
	protected EntryLink unwrap(ODataEntryLink link) {
		return link.getNativeLink();
	}
	
	
	public ODataEntryLink item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends ODataEntryLink> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends ODataEntryLink> collection) {
		// A read-only list throws before iterating. An empty collection returns false with nothing
		// inserted.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends ODataEntryLink> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			ODataEntryLink item = i.next();
			try {
				// Reassigning the local lets the single add below handle both a successful copy
				// and the uncloned original.
				item = (ODataEntryLink)item.clone();
			} catch(CloneNotSupportedException ex) {
				// not cloneable: insert the original item
			}
			// index advances after each insert, so the links keep their source order starting at
			// the requested slot.
			add(index++, item);
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	/**
	 * The read-only flag carries over, so a clone of a read-only list is read-only as well.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<EntryLink> l = new Vector<EntryLink>();
		for(int i = 0; i < size(); i++) {
			l.add((EntryLink)unwrap(get(i)).clone());
		}
		return new ODataEntryLinkList(l, readOnly);
	}
}
