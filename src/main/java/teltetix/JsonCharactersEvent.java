/*
 * Carries character data from fireCharacters to the listener in text.
 */
package teltetix;

import java.util.EventObject;

public class JsonCharactersEvent extends EventObject {
	public String text = null;

	JsonCharactersEvent(Object source) {
		super(source);
	}
}
