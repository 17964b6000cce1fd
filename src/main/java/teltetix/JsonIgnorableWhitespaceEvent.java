/*
 * Carries whitespace text reported as ignorable by the engine.
 */
package teltetix;

import java.util.EventObject;

public class JsonIgnorableWhitespaceEvent extends EventObject {
	public String text = null;

	JsonIgnorableWhitespaceEvent(Object source) {
		super(source);
	}
}
