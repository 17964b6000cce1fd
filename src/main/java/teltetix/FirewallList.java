package teltetix;

import QuabeTix.FirewallSettings;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A container-style list for obtaining and storing firewall settings.
 * 
 */
public final class FirewallList extends NativeList<Firewall, FirewallSettings> 
    implements Cloneable {

    /**
     * The read-only flag given here is the one that addAll checks and that clone carries over.
     */
    FirewallList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	/**
	 * A new wrapper is built around the stored settings on every access. Two reads of the same
	 * index give distinct Firewall objects over one core.
	 */
	@Override
	protected Firewall wrap(FirewallSettings o) {
		return new Firewall(o);
	}
	/**
	 * Returns the wrapper's own core, so the list holds that object and not a copy.
	 */
	@Override
	protected FirewallSettings unwrap(Firewall o) {
		return o.getCore();
	}

	/**
	 * Returns the Firewall at the specified position in this list.
	 * @param index The position.
	 * @return The item at the specified position.
	 */
	public Firewall item(int index) {
		return super.get(index);
	}

	/**
	 * Appends all of the elements in the specified collection to the list.
	 * <p>
	 * @param collection The collection of elements to be added to the list.
	 * @throws UnsupportedOperationException if the list is read-only
	 */
	@Override
	public boolean addAll(Collection<? extends Firewall> collection) {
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
	public boolean addAll(int index, Collection<? extends Firewall> collection) {
		// Checked before any insertion, so a read-only list is never partly changed.
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		
		// Stays false only when the collection is empty.
		boolean retVal = false;
		for (Iterator<? extends Firewall> itr = collection.iterator(); itr.hasNext();) {
			retVal = true;
			Firewall item = itr.next();
			try {
				// Post-incrementing the index keeps the inserted items in the collection's order
				// at consecutive positions. For example, three items added at index 2 land at 2, 3
				// and 4.
				add(index++, (Firewall)item.clone());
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
		// Fills a new Vector with a clone of each stored core and keeps the read-only flag.
		Vector tColl = new Vector();
		for (int ii=0; ii<size(); ii++) {
			tColl.add(unwrap(get(ii)).clone());
		}
		return new FirewallList(tColl, readOnly);
	}

	
}
