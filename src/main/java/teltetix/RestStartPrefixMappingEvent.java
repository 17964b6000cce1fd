package teltetix;

/**
 * Holds a prefix and the URI it maps to, for startPrefixMapping.
 */
public class RestStartPrefixMappingEvent extends java.util.EventObject {

  public String prefix = null;

  public String URI = null;

  RestStartPrefixMappingEvent(Object source) {
    super(source);
  }
}
