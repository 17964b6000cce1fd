package teltetix;

import java.util.EventObject;

/**
 * Raised through fireJSON with the event's text.
 */
public class JsonJSONEvent extends EventObject {
	/**
	 * The JSON text of this event.
	 */
	public String text = null;

	JsonJSONEvent(Object source) {
		super(source);
	}
}
