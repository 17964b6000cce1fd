/*
 * Presents Certificate wrappers over a backing list of CertHandle objects: wrap builds a
 * Certificate around a handle, and unwrap returns the handle it delegates to. addAll inserts
 * clones at consecutive positions. clone copies each handle into a new list that keeps the
 * read-only flag.
 */
package teltetix;

import QuabeTix.CertHandle;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CertificateList extends NativeList<Certificate, CertHandle>
	implements Cloneable {

	CertificateList(List list, boolean readOnly) {
		super(list, readOnly);
	}

	@Override
	protected Certificate wrap(CertHandle t) {
		return new Certificate(t);
	}

	@Override
	protected CertHandle unwrap(Certificate c) {
		return c.getDelegate();
	}

    public Certificate item(int index) {
    	return super.get(index);
    }

	public boolean addAll(Collection<? extends Certificate> c) {
		return addAll(size(), c);
	}

	public boolean addAll(int index, Collection<? extends Certificate> c) {
		if(readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}

		boolean result = false;

		Iterator<? extends Certificate> iter = c.iterator();

		// The result depends only on whether c is non-empty.
		if(iter.hasNext()) {
			result = true;
		}

		while(iter.hasNext()) {

			Certificate obj = iter.next();

			try {
				add(index++, (Certificate)obj.clone());
			}
			catch(CloneNotSupportedException _ex) {
				// A Certificate whose clone fails is stored itself, so later changes through
				// either reference reach the same handle.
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
		
		return new CertificateList(v, readOnly);
	}
}
