package QuabeTix;

// ByteSink is an internal byte sink.
interface ByteSink {
	void write(byte[] data, int offset, int length);
	long getPosition();
}
