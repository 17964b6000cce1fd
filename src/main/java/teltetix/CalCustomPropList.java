package teltetix;

import QuabeTix.NativeList;
import QuabeTix.StringTriple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Stores native StringTriple objects and exposes them as CalCustomProp wrappers through the wrap
 * and unwrap overrides of NativeList, which provides readOnly, get and add. Bulk adds copy each
 * incoming property by cloning it before insertion. clone builds an independent list of cloned
 * triples that keeps the read-only setting.
 */
public final class CalCustomPropList extends NativeList<CalCustomProp, StringTriple>
		implements Cloneable {

	CalCustomPropList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected CalCustomProp wrap(StringTriple nativeType) {
		return new CalCustomProp(nativeType);
	}

	@Override
	protected StringTriple unwrap(CalCustomProp userType) {
		return userType.getWrappedProp();
	}

	public CalCustomProp item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends CalCustomProp> items) {
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection<? extends CalCustomProp> items) {
		// This check comes first, so an empty collection added to a read-only list still throws.
		if (readOnly) {
			throw new UnsupportedOperationException(
					"Operation prohibited: list is read-only.");
		}

		boolean result = false;
		Iterator<? extends CalCustomProp> itr = items.iterator();

		// An empty collection returns false; any non-empty one returns true, because every item is
		// inserted either as a clone or as itself.
		if (itr.hasNext()) {
			// Signal that the list has indeed been changed.
			result = true;
		}

		while (itr.hasNext()) {
			CalCustomProp item = itr.next();
			try {
				// Inserting P, Q at index 1 places P at 1 and Q at 2, because index is incremented
				// after each add.
				this.add(index++, (CalCustomProp) item.clone());
			} catch (CloneNotSupportedException cnse) {
				// If the clone fails, the caller's own CalCustomProp is stored, so its later edits
				// appear in this list.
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
			// Clones the native StringTriple directly rather than through CalCustomProp.clone.
			v.add(unwrap(this.get(i)).clone());
		}
		return (Object)new CalCustomPropList(v, this.readOnly);
	}
}
