/*
 * Event passed to AtomEventListener.log with a level, message and type that start as 0, null and
 * null.
 */
package teltetix;

import java.util.EventObject;

public class AtomLogEvent extends EventObject {
	public int logLevel;
	public String message;
	public String logType;

	AtomLogEvent(Object source) {
		super(source);
		
		this.logLevel = 0;
		this.message = null;
		this.logType = null;
	}
}
