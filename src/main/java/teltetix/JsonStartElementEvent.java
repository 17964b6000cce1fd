/*
 * Carries the name of an element whose start was reported.
 */
package teltetix;

import java.util.EventObject;

public class JsonStartElementEvent extends EventObject {
	public String element = null;

	JsonStartElementEvent(Object source) {
		super(source);
	}
}
