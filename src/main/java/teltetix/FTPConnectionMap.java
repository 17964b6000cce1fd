/*
 * Holds FtpSession cores keyed by connection and presents them as FTPConnection values, converting
 * through toOuterValue and toInnerValue. Cloning copies each core under its key.
 */
package teltetix;

import QuabeTix.ConvertingMap;
import QuabeTix.FtpSession;

import java.util.Hashtable;
import java.util.Map;

public final class FTPConnectionMap extends ConvertingMap<
		FTPConnection, FtpSession> implements Cloneable {

	FTPConnectionMap(Map map, boolean readOnly) {
		super(map, readOnly);
	}
	
	protected FTPConnection toOuterValue(FtpSession value) {
		return new FTPConnection(value);
	}

	protected FtpSession toInnerValue(FTPConnection value) {
		return value.getCore();
	}
	
	public FTPConnection item(Object key) {
		return get(key);
	}
	
	public Object clone() throws CloneNotSupportedException {
		// A Hashtable rejects null, so a null key or null cloned core here throws
		// NullPointerException.
		Map m = new Hashtable();
		for (Object o : keySet()) {
			m.put(o, toInnerValue(get(o)).clone());
		}
		return new FTPConnectionMap(m, this.readOnly);
	}
}
