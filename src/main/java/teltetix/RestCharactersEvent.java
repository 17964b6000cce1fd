/*
 * Holds a text string for the characters callback of RestEventListener.
 */
package teltetix;

public class RestCharactersEvent extends java.util.EventObject {

  public String text = null;

  RestCharactersEvent(Object source) {
    super(source);
  }
}
