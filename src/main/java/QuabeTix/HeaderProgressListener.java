package QuabeTix;

/**
 * Listener for header and progress events.
 */
public interface HeaderProgressListener {
	/**
	 * Fired for a header.
	 */
	public void fireHeader(int headerType, String name, byte[] value);
	/**
	 * percentComplete is an int from the caller.
	 */
	public void fireProgress(int percentComplete);
}
