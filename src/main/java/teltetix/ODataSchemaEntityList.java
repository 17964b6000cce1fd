/*
 * Presents a list of native EntityDescriptor objects as ODataSchemaEntity wrappers, with wrap and
 * unwrap converting between the two for the NativeList base class. Entities added in bulk are
 * cloned when they allow it. A list clone deep-copies every descriptor into a new Vector.
 */
package teltetix;

import QuabeTix.EntityDescriptor;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ODataSchemaEntityList extends NativeList<ODataSchemaEntity, EntityDescriptor> implements Cloneable {
	ODataSchemaEntityList(List<EntityDescriptor> list, boolean isRO) {
		super(list, isRO);
	}
	@Override
	protected ODataSchemaEntity wrap(EntityDescriptor entity) {
		return new ODataSchemaEntity(entity);
	}
	@Override
	protected EntityDescriptor unwrap(ODataSchemaEntity entity) {
		return entity.getNativeEntity();
	}
	
	
	public ODataSchemaEntity item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends ODataSchemaEntity> collection) {
		return addAll(size(), collection);
	}

	public boolean addAll(int index, Collection<? extends ODataSchemaEntity> collection) {
		// The guard rejects any bulk add on a read-only list before iteration. With an empty
		// collection, changed stays false.
		if (readOnly) {throw new UnsupportedOperationException("Operation prohibited: list is read-only.");}
		boolean changed = false;
		Iterator<? extends ODataSchemaEntity> i = collection.iterator();
		if (i.hasNext()) {
			changed = true;
		}
		while (i.hasNext()) {
			ODataSchemaEntity e = i.next();
			try {
				add(index, (ODataSchemaEntity)e.clone());
			} catch(CloneNotSupportedException ex) {
				add(index, e);
			}
			// One increment per entity, whichever branch ran, keeps the source order. For [x, y]
			// and addAll(2, [a, b]) the result is [x, y, a, b].
			index++;
		}
		return changed;
	}
	
	public int size() {
		return super.size();
	}

	/**
	 * The clone is built with the same read-only flag as this list.
	 */
	public Object clone() throws CloneNotSupportedException {
		List<EntityDescriptor> l = new Vector<EntityDescriptor>();
		for(int i = 0; i < size(); i++) {
			l.add((EntityDescriptor)unwrap(get(i)).clone());
		}
		return new ODataSchemaEntityList(l, readOnly);
	}
}
