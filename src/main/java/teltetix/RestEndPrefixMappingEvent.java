/*
 * Holds the prefix whose mapping ends, for the endPrefixMapping callback of RestEventListener.
 */
package teltetix;

public class RestEndPrefixMappingEvent extends java.util.EventObject {

  public String prefix = null;

  RestEndPrefixMappingEvent(Object source) {
    super(source);
  }
}
