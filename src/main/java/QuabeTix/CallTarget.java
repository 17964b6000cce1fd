package QuabeTix;

/**
 * What a DeferredCall runs once its queued action is executed.
 */
interface CallTarget {
	void remove(int code);

	void update(String family, String type, boolean in, long cl, String proto);

	void write(int code, long priority, byte[] data);

	void close(int code);
}
