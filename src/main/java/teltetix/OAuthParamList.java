/*
 * Presents a list of native Parameter objects as OAuthParam wrappers, with wrap and unwrap
 * converting between the two element types for the NativeList base class. Bulk inserts copy each
 * incoming item by clone where it can. Cloning the whole list copies every native Parameter into a
 * new backing Vector.
 */
package teltetix;

import QuabeTix.Parameter;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class OAuthParamList extends NativeList<OAuthParam, Parameter> implements Cloneable {
	OAuthParamList(List<Parameter> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected OAuthParam wrap(Parameter param) {
		return new OAuthParam(param);
	}
	@Override
	protected Parameter unwrap(OAuthParam param) {
		return param.getParam();
	}
	
	
	public OAuthParam item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends OAuthParam> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends OAuthParam> collection) {
		// The read-only check runs before the collection is touched. An empty collection leaves
		// changed false, so the call returns false and the list is unchanged.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends OAuthParam> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			OAuthParam item = i.next();
			try {
				// Post-increment keeps source order: addAll(1, [a, b]) on [x, y, z] gives [x, a,
				// b, y, z], with copies of a and b. An item that refuses cloning goes in as the
				// original object.
				add(index++, (OAuthParam)item.clone());
			} catch(CloneNotSupportedException ex) {
				add(index++, item);
			}
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException {
		List<Parameter> l = new Vector<Parameter>();
		for(int i = 0; i < size(); i++) {
			l.add((Parameter)unwrap(get(i)).clone());
		}
		return new OAuthParamList(l, readOnly);
	}
}
