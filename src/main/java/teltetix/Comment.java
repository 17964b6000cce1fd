/*
 * Wraps a TextValue core so that text edits raise TelteTixException instead of ProtocolException;
 * CommentList uses the package-private constructor and getCore to share cores with its elements.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.TextValue;

public class Comment implements Cloneable {
  private TextValue core = null;

  public Comment() {
    core = new TextValue();
  }

  Comment(TextValue core) {
    this.core = core;
  }

  public Comment(String value) {
    core = new TextValue(value);
  }


  TextValue getCore() {
    return core;
  }

  public String getText() {
    return core.getText();
  }
  public void setText(String value) throws TelteTixException {
    try {
      core.setText(value);
    }
    catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The copy gets a cloned core rather than a shared one.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return new Comment((TextValue)core.clone());
  }
}
