/*
 * Shows a list of native SchemaAssociation objects as ODataSchemaAssociation wrappers, with wrap
 * and unwrap mapping between them for the NativeList base class. Bulk inserts clone each
 * association where possible. Cloning the list copies every native association and keeps the
 * read-only flag.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.SchemaAssociation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ODataSchemaAssociationList extends NativeList<ODataSchemaAssociation, SchemaAssociation> implements Cloneable {
	ODataSchemaAssociationList(List<SchemaAssociation> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected ODataSchemaAssociation wrap(SchemaAssociation association) {
		return new ODataSchemaAssociation(association);
	}
	@Override
	protected SchemaAssociation unwrap(ODataSchemaAssociation association) {
		return association.getNativeAssociation();
	}
	
	
	public ODataSchemaAssociation item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends ODataSchemaAssociation> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends ODataSchemaAssociation> collection) {
		// Read-only lists throw before anything is read from the collection. An empty collection
		// returns false.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends ODataSchemaAssociation> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			ODataSchemaAssociation association = i.next();
			try {
				// Reassigning the local lets the one add call below handle both a successful copy
				// and an item that cannot be cloned.
				association = (ODataSchemaAssociation)association.clone();
			} catch(CloneNotSupportedException ex) {
				// keep the original element
			}
			// The post-increment inserts each association right after the previous one. addAll(0,
			// [a, b]) on [x] yields [a, b, x].
			add(index++, association);
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	/**
	 * Copies the native elements themselves, so the two lists share no SchemaAssociation objects.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<SchemaAssociation> l = new Vector<SchemaAssociation>();
		for(int i = 0; i < size(); i++) {
			l.add((SchemaAssociation)unwrap(get(i)).clone());
		}
		return new ODataSchemaAssociationList(l, readOnly);
	}
}
