/*
 * Checked exception built from a ProtocolException. It keeps that exception's message and error
 * code, and its cause is the first throwable down the cause chain that is not a ProtocolException,
 * or null if there is none.
 */
package teltetix;

import QuabeTix.ProtocolException;

public class TelteTixException extends Exception {


  private static Throwable rootCause(Throwable ie) {
    while (ie != null && ie instanceof ProtocolException)
      ie = ie.getCause();
    return ie;
  }

	private int code;

	public TelteTixException(ProtocolException pe) {
		super(pe.getMessage(), rootCause(pe));
		this.code = pe.getErrorCode();
	}

	public int getCode() {
		return code;
	}
}
