/*
 * Keeps JSONElement items in a NativeList backed by JsonNode objects, with wrap and unwrap
 * converting each item in either direction. addAll inserts clones of the given elements, and clone
 * copies every node into a fresh Vector while keeping the readOnly flag.
 */
package teltetix;

import QuabeTix.JsonNode;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class JSONElementList extends
		NativeList<JSONElement, JsonNode>
		implements Cloneable {

	JSONElementList(List h, boolean c) {
		super(h, c);
	}

	protected JSONElement wrap(JsonNode nativeInstance) {
		return new JSONElement(nativeInstance);
	}

	protected JsonNode unwrap(JSONElement instance) {
		return instance.getHandle();
	}

	public JSONElement item(int ndx) {
		return get(ndx);
	}

	public boolean addAll(Collection<? extends JSONElement> arg0) {
		return addAll(size(), arg0);
	}

	/**
	 * Throws before touching any element when the list is read-only. Elements are inserted in
	 * iteration order from index, which advances each time; for example, inserting [a, b] at 2
	 * puts a clone of a at 2 and of b at 3. The original element is inserted if clone throws.
	 * Returns true only when the collection was non-empty.
	 */
	public boolean addAll(int index, Collection<? extends JSONElement> arg1) {
		boolean results = false;
		if (readOnly) {
			throw new java.lang.UnsupportedOperationException(
					"Operation prohibited: list is read-only.");
		}
		for (Iterator<? extends JSONElement> iterator = arg1.iterator(); iterator
				.hasNext();) {
			results = true;
			JSONElement arg2 = (JSONElement) iterator.next();
			try {
				JSONElement t = (JSONElement) arg2
						.clone();
				add(index++, t);
			} catch (CloneNotSupportedException e) {
				add(index++, arg2);
			}
		}
		return results;
	}

	public int size() {
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException {
		Vector<JsonNode> arg0 = new Vector<JsonNode>();
		for (int i = 0; i < size(); i++)
			arg0.add((JsonNode) unwrap(get(i)).clone());
		return new JSONElementList(arg0, readOnly);
	}
}
