/*
 * Adapts a List of DnsRecord cores to a List of DNSRecord by wrapping each core on read and
 * unwrapping each wrapper on write. addAll inserts copies of the given records where cloning
 * succeeds, and clone builds a new Vector of cloned cores with the same read-only flag.
 */
package teltetix;

import QuabeTix.DnsRecord;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DNSRecordList extends NativeList<DNSRecord, DnsRecord> implements Cloneable
{
	DNSRecordList(List<DnsRecord> innerList, boolean readOnly)
	{
		super(innerList, readOnly);
	}
	
	
	@Override
	protected DNSRecord wrap(DnsRecord core)
	{
		return (new DNSRecord(core));
	}
	

	@Override
	protected DnsRecord unwrap(DNSRecord managed)
	{
		return managed.getCore();
	}

	
	/** Shorthand for get. */
	public DNSRecord item(int index)
	{
		return get(index);
	}

	
	@Override
	public boolean addAll(Collection<? extends DNSRecord> col)
	{
		return addAll(size(), col);
	}
	
	
	@Override
	public boolean addAll(int index, Collection<? extends DNSRecord> col)
	{
		if(readOnly)
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		// Checked before the loop, so the result is false only for an empty col.
		boolean ret = (col.iterator().hasNext());
		for(Iterator<? extends DNSRecord> it = col.iterator(); it.hasNext(); )
		{
			DNSRecord item = it.next();
			try
			{
				add(index++, (DNSRecord)item.clone());
			}
			catch(CloneNotSupportedException cnse)
			{
				// When cloning fails, the record itself is inserted, so the list then shares that
				// record's core with the caller.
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
		Vector<DnsRecord> clone = new Vector<DnsRecord>();
		for(int i = 0; i < size(); i++)
			clone.add((DnsRecord)unwrap(get(i)).clone());
		return(new DNSRecordList(clone, readOnly));
	}
}
