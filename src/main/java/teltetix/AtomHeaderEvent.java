/*
 * Event passed to AtomEventListener.header, holding one header field name and its value, both null
 * at construction.
 */
package teltetix;

import java.util.EventObject;

public class AtomHeaderEvent extends EventObject {
	public String field;
	public String value;

	AtomHeaderEvent(Object source) {
		super(source);
		
		this.field = null;
		this.value = null;
	}
}
