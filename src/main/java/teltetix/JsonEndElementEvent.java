/*
 * Carries the name of an element whose end was reported.
 */
package teltetix;

import java.util.EventObject;

public class JsonEndElementEvent extends EventObject {
	public String element = null;

	JsonEndElementEvent(Object source) {
		super(source);
	}
}
