/*
 * Presents a map of TlsConnection values as a map of Connection values, wrapping each value on
 * read and unwrapping it to its core on write. clone copies each core into a new Hashtable with
 * the same read-only flag.
 */
package teltetix;

import QuabeTix.ConvertingMap;
import QuabeTix.TlsConnection;

import java.util.Hashtable;
import java.util.Map;

public final class ConnectionMap extends ConvertingMap<Connection, TlsConnection> implements Cloneable
{
	ConnectionMap(Map innerMap, boolean readOnly)
	{
		super(innerMap, readOnly);
	}
	
	
	@Override
	protected Connection toOuterValue(TlsConnection inner)
	{
		// A fresh wrapper is built on every read.
		return new Connection(inner);
	}
	
	@Override
	protected TlsConnection toInnerValue(Connection outer)
	{
		return outer.getCore();
	}

	/** Shorthand for get. */
	public Connection item(Object key)
	{
		return get(key);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Hashtable<Object, TlsConnection> clone = new Hashtable<Object, TlsConnection>();
		for(Object key : keySet())
			clone.put(key, (TlsConnection)toInnerValue(get(key)).clone());
		return new ConnectionMap(clone, readOnly);
	}
}
