/*
 * Receives a run of bytes: the len bytes of buf starting at off.
 */
package QuabeTix;

public interface ByteSink3 {

	void write(byte[] buf, int off, int len);

}
