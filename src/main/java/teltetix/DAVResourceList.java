/*
 * Adapts a List of DavResource cores to a List of DAVResource: reads wrap the core in a fresh
 * DAVResource, and writes store the core taken from the wrapper. Items added through addAll are
 * cloned first, and clone copies each core into a new Vector with the same read-only flag.
 */
package teltetix;

import QuabeTix.DavResource;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DAVResourceList extends NativeList<DAVResource, DavResource> implements Cloneable
{
	DAVResourceList(List<DavResource> innerList, boolean readOnly)
	{
		super(innerList, readOnly);
	}
	
	
	@Override
	protected DAVResource wrap(DavResource core)
	{
		return (new DAVResource(core));
	}
	

	@Override
	protected DavResource unwrap(DAVResource managed)
	{
		return managed.getCore();
	}

	
	/** Shorthand for get. */
	public DAVResource item(int index)
	{
		return get(index);
	}

	
	@Override
	public boolean addAll(Collection<? extends DAVResource> col)
	{
		return addAll(size(), col);
	}
	
	
	@Override
	public boolean addAll(int index, Collection<? extends DAVResource> col)
	{
		if(readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		// Computed before any insertion: true only if col has an element, so an empty col yields
		// false.
		boolean ret = (col.iterator().hasNext());
		for(Iterator<? extends DAVResource> it = col.iterator(); it.hasNext(); )
		{
			DAVResource item = it.next();
			try
			{
				// index++ places each item after the previous one; if clone throws, the original
				// item is inserted instead and shares its core.
				add(index++, (DAVResource)item.clone());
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
		Vector<DavResource> clone = new Vector<DavResource>();
		for(int i = 0; i < size(); i++)
			clone.add((DavResource)unwrap(get(i)).clone());
		return(new DAVResourceList(clone, readOnly));
	}
}
