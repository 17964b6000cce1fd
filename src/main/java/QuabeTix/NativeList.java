package QuabeTix;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List view of the public wrappers (W) over a list of the library's own objects (N): each element
 * is wrapped when read and unwrapped when stored. A read-only view rejects every change.
 */
public abstract class NativeList<W, N> extends ConvertingCollection<W, N> implements List<W>
{
	private List delegate;

	protected NativeList(List delegate, boolean readOnly)
	{
		super(delegate, readOnly);
		this.delegate = delegate;
	}

	protected abstract W wrap(N nativeObject);

	protected abstract N unwrap(W wrapperObject);

	@Override
	protected final W convertToOut(N in)
	{
		return wrap(in);
	}

	@Override
	protected final N convertToIn(W out)
	{
		return unwrap(out);
	}

	private void checkWritable()
	{
		if (readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
	}

	public W get(int index)
	{
		return wrapValue((N) delegate.get(index));
	}

	public W set(int index, W element)
	{
		checkWritable();
		return wrapValue((N) delegate.set(index, unwrapValue(element)));
	}

	public void add(int index, W element)
	{
		checkWritable();
		delegate.add(index, unwrapValue(element));
	}

	public boolean addAll(int index, Collection<? extends W> c)
	{
		checkWritable();
		boolean changed = false;
		for (Iterator<? extends W> i = c.iterator(); i.hasNext(); changed = true)
			delegate.add(index++, unwrapValue(i.next()));
		return changed;
	}

	public W remove(int index)
	{
		checkWritable();
		return wrapValue((N) delegate.remove(index));
	}

	public int indexOf(Object o)
	{
		for (int i = 0; i < size(); i++)
			if (o == null ? get(i) == null : o.equals(get(i)))
				return i;
		return -1;
	}

	public int lastIndexOf(Object o)
	{
		for (int i = size() - 1; i >= 0; i--)
			if (o == null ? get(i) == null : o.equals(get(i)))
				return i;
		return -1;
	}

	public ListIterator<W> listIterator()
	{
		return listIterator(0);
	}

	public ListIterator<W> listIterator(int index)
	{
		return new ConvertingListIterator<W, N>(delegate.listIterator(index), readOnly)
		{
			@Override
			protected W convert(N in)
			{
				return wrap(in);
			}

			@Override
			protected N toInner(W value)
			{
				return unwrap(value);
			}
		};
	}

	public List<W> subList(int fromIndex, int toIndex)
	{
		final NativeList<W, N> outer = this;
		return new NativeList<W, N>(delegate.subList(fromIndex, toIndex), readOnly)
		{
			@Override
			protected W wrap(N nativeObject)
			{
				return outer.wrap(nativeObject);
			}

			@Override
			protected N unwrap(W wrapperObject)
			{
				return outer.unwrap(wrapperObject);
			}
		};
	}
}
