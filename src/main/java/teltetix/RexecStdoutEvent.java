package teltetix;

import java.util.EventObject;

/**
 * Carries a block of stdout bytes. EOL marks whether the block ends a line.
 */
public class RexecStdoutEvent extends EventObject {
  /**
    A buffer of text received from the server.
  */
  public byte[] text = null;
  /**
    Whether the text received from the server ends a line.
  */
  public boolean EOL = false;

  RexecStdoutEvent(Object source) {
    super(source);
  }
}
