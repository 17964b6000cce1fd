/*
 * Implements each XML listener callback as an empty method, so a subclass overrides only the
 * callbacks it handles and every other event goes unhandled.
 */
package teltetix;

public class DefaultXmlEventListener implements XmlEventListener {

	public DefaultXmlEventListener() {
	
	}
	
	public void PI(XmlPIEvent e) {}

	public void XML(XmlXMLEvent e) {}

	public void characters(XmlCharactersEvent e) {}

	public void comment(XmlCommentEvent e) {}

	public void endElement(XmlEndElementEvent e) {}

	public void endPrefixMapping(XmlEndPrefixMappingEvent e) {}

	/**
	 * Errors reach no handling here unless a subclass overrides this method.
	 */
	public void error(XmlErrorEvent e) {}

	public void evalEntity(XmlEvalEntityEvent e) {}

	public void ignorableWhitespace(XmlIgnorableWhitespaceEvent e) {}

	public void meta(XmlMetaEvent e) {}

	public void specialSection(XmlSpecialSectionEvent e) {}

	public void startElement(XmlStartElementEvent e) {}

	public void startPrefixMapping(XmlStartPrefixMappingEvent e) {}

}
