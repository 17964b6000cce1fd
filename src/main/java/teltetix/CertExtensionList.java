/*
 * Presents CertExtension objects over a backing list of NamedBytes cores: wrap builds an extension
 * around a core, and unwrap returns that core. Bulk additions insert copies at consecutive
 * positions. clone builds a new list from cloned cores and keeps the read-only flag.
 */
package teltetix;

import QuabeTix.NamedBytes;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CertExtensionList extends NativeList<CertExtension, NamedBytes>
	implements Cloneable {

	CertExtensionList(List list, boolean readOnly) {
		super(list, readOnly);
	}

	@Override
	protected CertExtension wrap(NamedBytes t) {
		return new CertExtension(t);
	}

	@Override
	protected NamedBytes unwrap(CertExtension c) {
		return c.getCore();
	}

	public CertExtension item(int index) {
		return super.get(index);
	}
	
	public boolean addAll(Collection<? extends CertExtension> c) {		
		return addAll(size(), c);
	}
	
	/**
	 * A read-only list rejects the call before anything is inserted. Otherwise the result is true
	 * whenever c has at least one element.
	 */
	public boolean addAll(int index, Collection<? extends CertExtension> c) {
		if(readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		
		boolean result = false;
		
		Iterator<? extends CertExtension> iter = c.iterator();

		if(iter.hasNext()) {
			result = true;
		}

		while(iter.hasNext()) {

			CertExtension obj = iter.next();

			try {
				// Incrementing index after each insert keeps the collection's order; inserting two
				// items at 3 places them at 3 and 4. If cloning throws, the original extension is
				// stored instead.
				add(index++, (CertExtension)obj.clone());
			}
			catch(CloneNotSupportedException _ex) {
				add(index++, obj);
			}					
		}		
		
		return result;
	}

	public int size() {
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException {
		
		Vector v = new Vector();

		for(int i=0; i<size(); i++) {
			v.add(unwrap(get(i)).clone());
		}
		
		return new CertExtensionList(v, readOnly);
	}
}
