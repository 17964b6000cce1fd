/*
 * Relays Kerberos log messages and events to the HttpClient's onLog with type "Kerberos" and a
 * "[Kerberos]" prefix. Events are logged at level 3. Once clearLogger runs, all output is dropped.
 */
package QuabeTix;

/*
  Forwards Kerberos log messages and events to an HttpClient logger.
 */

class KerberosLogAdapter extends AbstractLogListener {

	private HttpClient logger = null;


	public KerberosLogAdapter(Object cApiHandle, Object javaKerberos, HttpClient logger) {

		super(cApiHandle, javaKerberos);
		this.logger = logger;
	}

	@Override
	public void onMessage(int level, String message, String logType) {

		// The field is read once, so the null check and the call use the same reference even if
		// clearLogger runs in between.
		HttpClient eventLogger = this.logger;

		if (eventLogger != null) {

			message = "[Kerberos] " + message;
			eventLogger.onLog(level, message, "Kerberos");
		}
	}

	@Override
	public void onEvent(int direction, String description) {

		HttpClient eventLogger = this.logger;

		if (eventLogger != null) {
			String message = "[Kerberos] Direction: " + direction + ", Description: " + description;
			eventLogger.onLog(3, message, "Kerberos");
		}
	}


	// Drops the reference to the logger.
	public void clearLogger() {

		this.logger = null;
	}

}
