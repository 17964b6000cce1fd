/*
 * Exposes a list of internal attachment objects as FileAttachment wrappers, converting between the
 * two forms with wrap and unwrap. Bulk additions store clones of incoming elements, and cloning
 * the list copies every underlying attachment and keeps the read-only flag.
 */
package teltetix;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class FileAttachmentList extends QuabeTix.NativeList<FileAttachment, QuabeTix.MimeAttachment2> implements Cloneable {

	FileAttachmentList(List<QuabeTix.MimeAttachment2> list, boolean readOnly) {
		super(list, readOnly);
	}

	// abstract NativeList methods

	@Override protected FileAttachment wrap(QuabeTix.MimeAttachment2 in) { return new FileAttachment(in); }
	@Override protected QuabeTix.MimeAttachment2 unwrap(FileAttachment in) { return in.getAttachment(); }

	// convenience methods

	/** Returns the element at the specified position in this list. */
	public FileAttachment item(int i) {
		return this.get(i);
	}

	// abstract List methods

	@Override
	public boolean addAll(Collection<? extends FileAttachment> c) {
		return addAll(this.size(), c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends FileAttachment> c) {
		if (this.readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		int j = index; // output index
		boolean modified = false;
		// j advances per element, so items keep their collection order from index onward; two
		// items added at index 3 land at 3 and 4.
		for (Iterator<? extends FileAttachment> e = c.iterator(); e.hasNext(); j++) {
			modified = true;
			FileAttachment item = e.next();
			try {
				super.add(j, (FileAttachment) item.clone());
			}
			catch (CloneNotSupportedException ex) {
				super.add(j, item);
			}
		}
		// False only for an empty collection, which leaves the list unchanged.
		return modified;
	}

	// object overrides

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		List<QuabeTix.MimeAttachment2> v = new Vector<QuabeTix.MimeAttachment2>();
		for (int i = 0; i < this.size(); ++i)
			v.add((QuabeTix.MimeAttachment2) unwrap(this.get(i)).clone());
		return new FileAttachmentList(v, super.readOnly);
	}
}
