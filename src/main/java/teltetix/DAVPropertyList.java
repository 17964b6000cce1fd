/*
 * Adapts a List of DavProperty cores to a List of DAVProperty, building a new wrapper on each read
 * and storing the unwrapped core on each write. Both addAll forms insert clones of the given
 * items, and clone copies every core into a new Vector that keeps the read-only flag.
 */
package teltetix;

import QuabeTix.DavProperty;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVPropertyList extends NativeList<DAVProperty, DavProperty> implements Cloneable
{
	DAVPropertyList(List<DavProperty> innerList, boolean readOnly)
	{
		super(innerList, readOnly);
	}
	
	
	@Override
	protected DAVProperty wrap(DavProperty core)
	{
		return (new DAVProperty(core));
	}
	

	@Override
	protected DavProperty unwrap(DAVProperty managed)
	{
		return managed.getCore();
	}

	
	/** Shorthand for get. */
	public DAVProperty item(int index)
	{
		return get(index);
	}

	
	@Override
	public boolean addAll(Collection<? extends DAVProperty> col)
	{
		return addAll(size(), col);
	}
	
	
	@Override
	public boolean addAll(int index, Collection<? extends DAVProperty> col)
	{
		if(readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		// True when col holds at least one element; an empty col returns false and leaves the list
		// unchanged.
		boolean ret = (col.iterator().hasNext());
		for(Iterator<? extends DAVProperty> it = col.iterator(); it.hasNext(); )
		{
			DAVProperty item = it.next();
			try
			{
				// The post-increment keeps the source order: adding [a, b] at index 1 of [x, y]
				// gives [x, a, b, y].
				add(index++, (DAVProperty)item.clone());
			}
			catch(CloneNotSupportedException cnse)
			{
				add(index++, item);
			}
		}
		return ret;
	}

	
	@Override
	public int size()
	{
		return super.size();
	}
	

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Vector<DavProperty> clone = new Vector<DavProperty>();
		for(int i = 0; i < size(); i++)
			clone.add((DavProperty)unwrap(get(i)).clone());
		return(new DAVPropertyList(clone, readOnly));
	}
}
