package teltetix;

import java.util.EventObject;

/**
 * Carries a block of stderr bytes. EOL marks whether the block ends a line.
 */
public class RexecStderrEvent extends EventObject {
  /**
    A buffer of text received from the server.
  */
  public byte[] text = null;
  /**
    Whether the text received from the server ends a line.
  */
  public boolean EOL = false;

  RexecStderrEvent(Object source) {
    super(source);
  }
}
