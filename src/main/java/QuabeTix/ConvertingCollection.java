/*
 * Presents a backing collection of IN_T values as a Collection of OUT_T. add, contains and remove
 * convert each argument through convertToIn, while iteration and toArray convert back through
 * convertToOut; subclasses supply both conversions. wrapValue and unwrapValue pass null through
 * without converting it, but the iterator's convert calls convertToOut directly. When readOnly is
 * set, the mutating methods throw UnsupportedOperationException, and the flag is also handed to
 * the iterator. size and isEmpty read the backing collection directly.
 */
package QuabeTix;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T> {
    private Collection backing = null;
    protected boolean readOnly = false;

    protected abstract OUT_T convertToOut(IN_T in);

    protected abstract IN_T convertToIn(OUT_T out);

    public ConvertingCollection(Collection collection, boolean flag) {
        this.backing = collection;
        this.readOnly = flag;
    }

    protected final OUT_T wrapValue(IN_T obj) {
        if (obj == null) {
            return null;
        }
        return convertToOut(obj);
    }

    protected final IN_T unwrapValue(OUT_T obj) {
        if (obj == null) {
            return null;
        }
        return convertToIn(obj);
    }

    @Override
    public boolean add(OUT_T obj) {
        if (this.readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }
        return this.backing.add(unwrapValue(obj));
    }

    @Override
    public boolean addAll(Collection<? extends OUT_T> collection) {
        throw new RuntimeException("AddAll is not yet implemented.");
    }

    @Override
    public void clear() {
        if (this.readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }
        this.backing.clear();
    }

    @Override
    public boolean contains(Object obj) {
        // The argument is converted to the backing type before the lookup, so matching relies on
        // the backing collection's equality between converted values.
        return this.backing.contains(unwrapValue((OUT_T) obj));
    }

    @Override
    public boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator<OUT_T> iterator() {
        return new ConvertingIterator<OUT_T, IN_T>(this.backing.iterator(), this.readOnly) {
            @Override
            public OUT_T convert(IN_T in) {
                return ConvertingCollection.this.convertToOut(in);
            }
        };
    }

    @Override
    public boolean remove(Object obj) {
        if (!this.readOnly) {
            return this.backing.remove(unwrapValue((OUT_T) obj));
        }
        throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    @Override
    public boolean removeAll(Collection collection) {
        if (!this.readOnly) {
            boolean z = false;
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                // Each element goes through remove, so conversion applies to it one element at a
                // time; the result is true if at least one removal succeeded.
                if (remove(it.next())) {
                    z = true;
                }
            }
            return z;
        }
        throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    @Override
    public boolean retainAll(Collection collection) {
        if (this.readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }
        // The argument is tested against converted OUT_T values, not against backing values, and
        // each miss is dropped through the iterator's remove.
        Iterator<OUT_T> it = iterator();
        boolean z = false;
        while (it.hasNext()) {
            Object next = it.next();
            if (!collection.contains(next)) {
                it.remove();
                z = true;
            }
        }
        return z;
    }

    @Override
    public int size() {
        return this.backing.size();
    }

    @Override
    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    @Override
    public <T> T[] toArray(T[] tArr) {
        // Follows the Collection contract: an array that is too small is replaced by a new one
        // with the same component type, and a larger one gets null just after the last element.
        // Example: two elements copied into a length-4 array fill slots 0 and 1 and set slot 2 to
        // null.
        if (tArr.length < size()) {
            tArr = (T[]) Array.newInstance(tArr.getClass().getComponentType(), size());
        }
        Iterator<OUT_T> it = iterator();
        int i = 0;
        while (it.hasNext()) {
            tArr[i] = (T) it.next();
            i++;
        }
        if (tArr.length > size()) {
            tArr[size()] = null;
        }
        return tArr;
    }
}
