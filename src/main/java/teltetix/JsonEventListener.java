/*
 * One callback per engine event; Json calls a single implementation and routes any Throwable from
 * these handlers, except error itself, into error.
 */
package teltetix;

import java.util.EventListener;

public interface JsonEventListener extends EventListener {
	void characters(JsonCharactersEvent e);

	void endDocument(JsonEndDocumentEvent e);

	void endElement(JsonEndElementEvent e);

	void error(JsonErrorEvent e);

	void ignorableWhitespace(JsonIgnorableWhitespaceEvent e);

	void JSON(JsonJSONEvent e);

	void startDocument(JsonStartDocumentEvent e);

	void startElement(JsonStartElementEvent e);
}
