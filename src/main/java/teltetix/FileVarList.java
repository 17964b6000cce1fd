/*
 * Presents a list of internal form-data parts as FileVar wrappers, with wrap and unwrap converting
 * each way for the NativeList base class. addAll inserts clones of incoming elements, and clone
 * copies every underlying part while keeping the read-only flag.
 */
package teltetix;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class FileVarList extends QuabeTix.NativeList<FileVar, QuabeTix.FormDataPart> implements Cloneable {

	FileVarList(List<QuabeTix.FormDataPart> list, boolean readOnly) {
		super(list, readOnly);
	}

	// abstract NativeList methods

	@Override protected FileVar wrap(QuabeTix.FormDataPart in) { return new FileVar(in); }
	@Override protected QuabeTix.FormDataPart unwrap(FileVar in) { return in.getVariable(); }

	// convenience methods

	/** Returns the element at the specified position in this list. */
	public FileVar item(int i) {
		return this.get(i);
	}

	// abstract List methods

	@Override
	public boolean addAll(Collection<? extends FileVar> c) {
		return addAll(this.size(), c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends FileVar> c) {
		if (this.readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		int j = index; // output index
		boolean modified = false;
		// The insert position j grows with each element, so the collection's order is kept; three
		// items at index 0 go to 0, 1 and 2.
		for (Iterator<? extends FileVar> e = c.iterator(); e.hasNext(); j++) {
			modified = true;
			FileVar item = e.next();
			try {
				super.add(j, (FileVar) item.clone());
			}
			catch (CloneNotSupportedException ex) {
				super.add(j, item);
			}
		}
		return modified;
	}

	// object overrides

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		List<QuabeTix.FormDataPart> v = new Vector<QuabeTix.FormDataPart>();
		for (int i = 0; i < this.size(); ++i)
			v.add((QuabeTix.FormDataPart) unwrap(this.get(i)).clone());
		return new FileVarList(v, super.readOnly);
	}
}
