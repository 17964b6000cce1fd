/*
 * Shows a list of native SchemaProperty objects as ODataSchemaProperty wrappers, with wrap and
 * unwrap mapping between them for the NativeList base class. Bulk inserts add clones when cloning
 * succeeds. Cloning the list copies each native property and keeps the read-only flag.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.SchemaProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ODataSchemaPropertyList extends NativeList<ODataSchemaProperty, SchemaProperty> implements Cloneable {
	ODataSchemaPropertyList(List<SchemaProperty> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected ODataSchemaProperty wrap(SchemaProperty property) {
		return new ODataSchemaProperty(property);
	}
	@Override
	protected SchemaProperty unwrap(ODataSchemaProperty property) {
		return property.getNativeSchemaProperty();
	}
	
	
	public ODataSchemaProperty item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends ODataSchemaProperty> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends ODataSchemaProperty> collection) {
		// On a read-only list the exception comes before the collection is iterated. An empty
		// collection returns false.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends ODataSchemaProperty> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			ODataSchemaProperty item = i.next();
			try {
				// Each insert takes the current index, then bumps it. addAll(1, [a, b]) on [x, y]
				// gives [x, a, b, y]. An item whose clone fails is inserted as the original.
				add(index++, (ODataSchemaProperty)item.clone());
			} catch(CloneNotSupportedException ex) {
				add(index++, item);
			}
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	/**
	 * Because the native properties are cloned, edits to the copy's elements leave this list's
	 * elements untouched.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<SchemaProperty> l = new Vector<SchemaProperty>();
		for(int i = 0; i < size(); i++) {
			l.add((SchemaProperty)unwrap(get(i)).clone());
		}
		return new ODataSchemaPropertyList(l, readOnly);
	}
}
