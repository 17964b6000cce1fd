/*
 * Stores FileEntry cores while exposing them as FTPUser objects via wrap and unwrap. Bulk
 * insertion adds a clone of each user, or the user itself when cloning fails, and clone copies
 * every core into a new list that keeps the read-only flag.
 */
package teltetix;

import QuabeTix.FileEntry;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class FTPUserList extends NativeList<FTPUser, FileEntry> implements Cloneable {

	FTPUserList(List list, boolean c) {
		super(list, c);
	}
	
	protected FTPUser wrap(FileEntry data) {
		return new FTPUser(data);
	}
	
	protected FileEntry unwrap(FTPUser obj) {
		return obj.getCore();
	}
	
	public FTPUser item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends FTPUser> c) {
		return addAll(size(), c);
	}
	
	/**
	 * A read-only list rejects the call before anything is added. Items go in at index, index+1
	 * and so on, so adding three users at 0 places them at 0, 1 and 2.
	 */
	public boolean addAll(int index, Collection<? extends FTPUser> c) {
		if (this.readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		boolean changed = false;
		for (Iterator<? extends FTPUser> iter = c.iterator(); iter.hasNext(); ) {
			changed = true;
			FTPUser item = iter.next();
			try {
				add(index++, (FTPUser) item.clone());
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
		// Cloning the raw FileEntry cores rather than the wrappers gives the new list its own user
		// data.
		List l = new Vector();
		for (int i = 0; i < size(); i++) {
			l.add(unwrap(get(i)).clone());
		}
		return new FTPUserList(l, this.readOnly);
	}
	
}
