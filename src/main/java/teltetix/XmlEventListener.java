/*
 * Callbacks that Xml calls, one per event type, each with a new event object whose source is the
 * Xml instance. Only one implementation is held at a time, through addXmlEventListener. If a
 * handler other than error throws, the failure is passed to error; if error throws, the exception
 * escapes the fire method.
 */
package teltetix;

/**
 * Interface defining all the events of the Xml class.
 */
public interface XmlEventListener 
    extends java.util.EventListener {

  public void characters(XmlCharactersEvent e);

  public void comment(XmlCommentEvent e);

  public void endElement(XmlEndElementEvent e);

  public void endPrefixMapping(XmlEndPrefixMappingEvent e);

  public void error(XmlErrorEvent e);

  public void evalEntity(XmlEvalEntityEvent e);

  public void ignorableWhitespace(XmlIgnorableWhitespaceEvent e);

  public void meta(XmlMetaEvent e);

  public void PI(XmlPIEvent e);

  public void specialSection(XmlSpecialSectionEvent e);

  public void startElement(XmlStartElementEvent e);

  public void startPrefixMapping(XmlStartPrefixMappingEvent e);

  public void XML(XmlXMLEvent e);

}
