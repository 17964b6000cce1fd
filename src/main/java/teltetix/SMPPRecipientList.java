package teltetix;

import QuabeTix.NativeList;
import QuabeTix.SmppRecipientRecord;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**The list of SMPPRecipient objects.*/
public final class SMPPRecipientList extends NativeList<SMPPRecipient,SmppRecipientRecord> implements Cloneable {
	SMPPRecipientList(List l, boolean b) {
		super(l, b);
	}

	/**Wraps an underlying record in a recipient object.*/
	@Override protected SMPPRecipient wrap(SmppRecipientRecord object) {
		return new SMPPRecipient(object);
	}

	/**Returns the underlying record of a recipient object.*/
	@Override protected SmppRecipientRecord unwrap(SMPPRecipient object) {
		return object.getRecipient();
	}

	/**Returns the recipient at the given index.*/
	public SMPPRecipient item(int index) {
		return this.get(index);
	}

	/**
	 * Appends at the current end by calling the indexed form, so both overloads share the
	 * read-only check and the copying.
	 */
	@Override public boolean addAll(Collection<? extends SMPPRecipient> col) {
		return addAll(size(), col);
	}

	/**
	 * A read-only list rejects the call before the collection is read. Returns true whenever the
	 * collection is non-empty.
	 */
	@Override public boolean addAll(int index, Collection<? extends SMPPRecipient> col) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		boolean changed = false;
		Iterator<? extends SMPPRecipient> i = col.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			SMPPRecipient item = i.next();
			try {
				// Inserts a copy rather than the caller's object. Advancing index keeps the added
				// items in the collection's order.
				this.add(index++, (SMPPRecipient)item.clone());
			}
			catch (CloneNotSupportedException cnse) {
				this.add(index++, item);
			}
		}
		return changed;
	}

	/**The number of records in the SMPPRecipient list.*/
	@Override
	public int size() {
		return super.size();
	}

	/**
	 * Deep copy: each underlying record is cloned, and the new list keeps this list's read-only
	 * flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		Vector v = new Vector();
		for (int i = 0; i < this.size(); ++i) {
			v.add(unwrap(this.get(i)).clone());
		}
		return new SMPPRecipientList(v, readOnly);
	}
}
