/*
 * Presents a list of library XmlNamespace objects as XMLNamespace wrappers, converting between
 * them through wrap and unwrap on access. Bulk additions insert copies where possible, and clone
 * rebuilds the list from copies of the inner objects while keeping the read-only flag.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.XmlNamespace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
* A collection of XMLNamespace objects (or classes derived from it.)
*/
public final class XMLNamespaceList extends NativeList<XMLNamespace, XmlNamespace> implements Cloneable {
	XMLNamespaceList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected XMLNamespace wrap(XmlNamespace inner) {
		return new XMLNamespace(inner);
	}

	@Override
	protected XmlNamespace unwrap(XMLNamespace outer) {
		return outer.getInner();
	}

	/**
	* Returns a copy of the specified XMLNamespace object in the collection.
	*/
	public XMLNamespace item(int index) {
		return get(index);
	}

	@Override
	public boolean addAll(Collection<? extends XMLNamespace> col) {
		return addAll(size(), col);
	}

	@Override
	public boolean addAll(int index, Collection<? extends XMLNamespace> col) {
		if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		Iterator<? extends XMLNamespace> i = col.iterator();
		// Computed before the loop: true only if the collection has elements, so an empty
		// collection leaves the list unchanged and returns false.
		boolean res = i.hasNext();
		while(i.hasNext()) {
			XMLNamespace item = i.next();
			try {
				// index++ keeps the incoming order; an element that cannot be cloned is added as
				// is.
				add(index++, (XMLNamespace)item.clone());
			} catch (CloneNotSupportedException e) {
				add(index++, item);
			}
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
		for (int i = 0; i < size(); i++) v.add(unwrap(get(i)).clone());
		return new XMLNamespaceList(v, readOnly);
	}
}
