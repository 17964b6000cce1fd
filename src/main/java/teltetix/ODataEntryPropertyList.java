/*
 * Presents a list of native EdmProperty objects as ODataEntryProperty wrappers, with wrap and
 * unwrap converting between them for the NativeList base class. Items added in bulk are cloned
 * when possible. Cloning the list deep-copies every native property into a new Vector.
 */
package teltetix;

import QuabeTix.EdmProperty;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ODataEntryPropertyList extends NativeList<ODataEntryProperty, EdmProperty> implements Cloneable {
	ODataEntryPropertyList(List<EdmProperty> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected ODataEntryProperty wrap(EdmProperty property) {
		return new ODataEntryProperty(property);
	}
	@Override
	protected EdmProperty unwrap(ODataEntryProperty property) {
		return property.getNativeProperty();
	}
	
	
	public ODataEntryProperty item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends ODataEntryProperty> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends ODataEntryProperty> collection) {
		// The read-only guard fires before iteration. A collection with no elements makes the call
		// return false.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends ODataEntryProperty> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			ODataEntryProperty p = i.next();
			try {
				add(index, (ODataEntryProperty)p.clone());
			} catch(CloneNotSupportedException ex) {
				add(index, p);
			}
			// The index moves once per item, after either branch, so the copy and the uncloned
			// original both land just after the previous item. For [x, y] and addAll(1, [a, b])
			// the result is [x, a, b, y].
			index++;
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	/**
	 * The new list keeps this list's read-only flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<EdmProperty> l = new Vector<EdmProperty>();
		for(int i = 0; i < size(); i++) {
			l.add((EdmProperty)unwrap(get(i)).clone());
		}
		return new ODataEntryPropertyList(l, readOnly);
	}
}
