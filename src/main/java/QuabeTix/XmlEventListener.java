/*
 * Callback interface for XML parser events, covering element starts and ends, namespace prefix
 * mappings, text and ignorable whitespace, comments, processing instructions, entity evaluation,
 * special sections, meta messages, and errors reported with a numeric code.
 */
package QuabeTix;

public interface XmlEventListener 
{	
	public void fireCharacters(String value);

	public void fireComment(String value);

	public void fireEndElement(String namespace, String name, String value, boolean emptyElement);

	public void fireEndPrefixMapping(String prefix);

	public void fireError(int errorCode, String errorString);

	public void fireEvalEntity(String entity, String[] definition);

	public void fireIgnorableWhitespace(String value);

	public void fireMeta(String message);

	public void firePI(String value);

	public void fireSpecialSection(String portion, String element);

	public void fireStartElement(String name, String localName, String value, boolean empty);

	public void fireStartPrefixMapping(String prefix, String namespace);
}
