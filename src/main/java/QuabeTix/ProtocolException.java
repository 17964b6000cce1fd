package QuabeTix;

import java.net.UnknownHostException;

/**
 * Runtime exception carrying a numeric error code.
 */
public class ProtocolException extends RuntimeException {

	/**
	 * Prefixes unknown-host failures so that the name lookup problem stays visible.
	 */
	public static String describe(Throwable ex) {
		if (ex instanceof UnknownHostException) {
			return "UnknownHostException - " + ex.getMessage();
		}
		return ex.getMessage();
	}
	public static int codeOf(Throwable ex) {
		return codeFor(ex);
	}
	public static String messageOf(Throwable ex) {
		return messageFor(ex);
	}
	/**
	 * Throwables other than ProtocolException map to code 700.
	 */
	private static int codeFor(Throwable ex) {
		if (ex instanceof ProtocolException) {
			return ((ProtocolException)ex).getErrorCode();
		}
		return 700;
	}
	private static String messageFor(Throwable ex) {
		if (ex instanceof ProtocolException) {
			return ((ProtocolException)ex).getMessage();
		}
		return "System error: " + describe(ex);
	}

	//PRIVATE

	private int errorCode = 0;

	/**
	 * Creates a protocol exception.
	 *
	 * @param ex A wrapped throwable.
	 * @param errorCode A numeric error code.
	 * @param message A textual description of the error.
	 */
	public ProtocolException(Throwable ex, int errorCode, String message) {
		super(message, ex);
		this.errorCode = errorCode;
	}
	/**
	 * Creates a protocol exception.
	 *
	 * @param errorCode A numeric error code.
	 * @param message A textual description of the error.
	 */
	public ProtocolException(int errorCode, String message) {
		this(null, errorCode, message);
	}
	/**
	 * Creates a protocol exception.
	 *
	 * @param message A textual description of the error.
	 */
	public ProtocolException(String message) {
		this(0, message);
	}
	/**
	 * Creates a protocol exception.
	 *
	 * @param ex A wrapped throwable.
	 * @param message A textual description of the error.
	 */
	public ProtocolException(Throwable ex, String message) {
		// Keeps the code of a wrapped ProtocolException, otherwise uses 700.
		this(ex, codeFor(ex), message);
	}
	/**
	 * Creates a protocol exception.
	 *
	 * @param ex A wrapped throwable.
	 */
	public ProtocolException(Throwable ex) {
		// Reuses the message of a wrapped ProtocolException; other throwables get a "System
		// error:" message.
		this(ex, messageFor(ex));
	}
	/**
	 * Returns the numeric error code associated with this exception.
	 *
	 * @return An error code.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
}
