/*
 * Holds a text string for the comment callback of RestEventListener.
 */
package teltetix;

public class RestCommentEvent extends java.util.EventObject {

  public String text = null;

  RestCommentEvent(Object source) {
    super(source);
  }
}
