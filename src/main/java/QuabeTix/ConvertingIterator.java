/*
 * Wraps a raw iterator and converts each element it yields through the subclass's convert method,
 * passing null elements through unconverted; hasNext and remove forward to the wrapped iterator,
 * and remove is refused when built read-only.
 */
package QuabeTix;

import java.util.Iterator;

/**
 * An iterator wrapper that converts each element of the wrapped iterator.
 */
abstract class ConvertingIterator <OUT_T, IN_T> implements Iterator <OUT_T> {
    
    private Iterator delegate = null;
    protected boolean readOnly = false;
    
    public ConvertingIterator (Iterator iter, boolean readOnly) {
        delegate = iter;
        this.readOnly = readOnly;
    }
    
    abstract protected OUT_T convert (IN_T in);
    
    protected final OUT_T convertNonNull (IN_T in) {
        return (in == null) ? null : convert(in);
    }
    
    public boolean hasNext() {
        return delegate.hasNext();
    }
    
    @SuppressWarnings("unchecked")
    public OUT_T next() {
        // The cast to IN_T is unchecked, so elements of another type are not caught here.
        return convertNonNull((IN_T)delegate.next());
    }
    
    public void remove() {
        if (readOnly) {
            throw new UnsupportedOperationException ("Operation prohibited: collection is read-only.");
        }
        delegate.remove();
    }
}
