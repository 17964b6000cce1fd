package teltetix;

import QuabeTix.FormDataPart2;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A container-style list for obtaining and storing form variables.
 * 
 */
public final class FormVarList extends NativeList<FormVar, FormDataPart2> 
    implements Cloneable {

    /**
     * The read-only flag given here is the one that addAll checks and that clone carries over.
     */
    FormVarList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	/**
	 * A new wrapper is built on every access, so repeated reads of one index give distinct FormVar
	 * objects over the same part.
	 */
	@Override
	protected FormVar wrap(FormDataPart2 o) {
		return new FormVar(o);
	}
	/**
	 * Returns the wrapper's own part, so the list stores that object and not a copy.
	 */
	@Override
	protected FormDataPart2 unwrap(FormVar o) {
		return o.getCore();
	}

	/**
	 * Returns the FormVar at the specified position in this list.
	 * @param index The position.
	 * @return The item at the specified position.
	 */
	public FormVar item(int index) {
		return super.get(index);
	}

	/**
	 * Appends all of the elements in the specified collection to the list.
	 * <p>
	 * @param collection The collection of elements to be added to the list.
	 * @throws UnsupportedOperationException if the list is read-only
	 */
	@Override
	public boolean addAll(Collection<? extends FormVar> collection) {
		return addAll(size(), collection);
	}

	/**
	 * Inserts clones of all of the elements in the specified collection into the list,
	 * starting at the specified position.
	 * <p>
	 * @param collection The collection of elements to be added to the list.
	 * @throws UnsupportedOperationException if the list is read-only
	 */
	@Override
	public boolean addAll(int index, Collection<? extends FormVar> collection) {
		// Checked before any insertion, so a read-only list is never partly changed.
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		
		// Stays false only when the collection is empty.
		boolean retVal = false;
		for (Iterator<? extends FormVar> itr = collection.iterator(); itr.hasNext();) {
			retVal = true;
			FormVar item = itr.next();
			try {
				// Post-incrementing the index keeps the inserted items in the collection's order
				// at consecutive positions, starting at the given index.
				FormVar copy = (FormVar)item.clone();
				add(index++, copy);
			} catch (CloneNotSupportedException ex) {
				add(index++, item);
			}
		}
		
		return retVal;
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a new Vector from a clone of each stored part and keeps the read-only flag.
		Vector tColl = new Vector();
		for (int ii=0; ii<size(); ii++) {
			tColl.add(unwrap(get(ii)).clone());
		}
		return new FormVarList(tColl, readOnly);
	}

}
