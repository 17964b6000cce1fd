/*
 * Marks the start of a document; carries only its source.
 */
package teltetix;

import java.util.EventObject;

public class JsonStartDocumentEvent extends EventObject {

	JsonStartDocumentEvent(Object source) {
		super(source);
	}
}
