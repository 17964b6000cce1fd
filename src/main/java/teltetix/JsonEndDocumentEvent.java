/*
 * Marks the end of a document; carries only its source.
 */
package teltetix;

import java.util.EventObject;

public class JsonEndDocumentEvent extends EventObject {

	JsonEndDocumentEvent(Object source) {
		super(source);
	}
}
