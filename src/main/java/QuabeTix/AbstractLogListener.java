package QuabeTix;

/**
 * Receives the log messages and events of a Kerberos exchange; keeps the native API handle and
 * the Java Kerberos object the listener was made for.
 */
abstract class AbstractLogListener {

	protected Object cApiHandle;
	protected Object javaKerberos;

	protected AbstractLogListener(Object cApiHandle, Object javaKerberos) {
		this.cApiHandle = cApiHandle;
		this.javaKerberos = javaKerberos;
	}

	public abstract void onMessage(int level, String message, String logType);

	public abstract void onEvent(int direction, String description);
}
