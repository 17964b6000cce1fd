package teltetix;

import QuabeTix.MimeAttachment;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**The list of SOAPParam objects.*/
public final class SOAPParamList extends NativeList<SOAPParam,MimeAttachment> implements Cloneable {
	SOAPParamList(List l, boolean b) {
		super(l, b);
	}

	/**Wraps an underlying record in a parameter object.*/
	@Override protected SOAPParam wrap(MimeAttachment object) {
		return new SOAPParam(object);
	}

	/**Returns the underlying record of a parameter object.*/
	@Override protected MimeAttachment unwrap(SOAPParam object) {
		return object.getDelegate();
	}

	/**Returns the parameter at the given index.*/
	public SOAPParam item(int index) {
		return this.get(index);
	}

	/**
	 * Appends at the current end by calling the indexed form, so both overloads share the
	 * read-only check and the copying.
	 */
	@Override public boolean addAll(Collection<? extends SOAPParam> col) {
		return addAll(size(), col);
	}

	/**
	 * A read-only list rejects the call before the collection is read. Returns true whenever the
	 * collection is non-empty.
	 */
	@Override public boolean addAll(int index, Collection<? extends SOAPParam> col) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		boolean changed = false;
		Iterator<? extends SOAPParam> i = col.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			SOAPParam item = i.next();
			try {
				// Inserts a clone of each parameter, so the caller's object and its attachment
				// stay separate from this list.
				this.add(index++, (SOAPParam)item.clone());
			}
			catch (CloneNotSupportedException cnse) {
				this.add(index++, item);
			}
		}
		return changed;
	}

	/**The number of records in the SOAPParam list.*/
	@Override
	public int size() {
		return super.size();
	}

	/**
	 * Deep copy: each attachment is cloned into a new backing Vector, and the new list keeps this
	 * list's read-only flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		Vector v = new Vector();
		for (int i = 0; i < this.size(); ++i) {
			v.add(unwrap(this.get(i)).clone());
		}
		return new SOAPParamList(v, readOnly);
	}
}
