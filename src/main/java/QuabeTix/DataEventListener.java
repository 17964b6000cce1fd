/*
 * Receives incoming bytes with a string and an int, and receives error reports.
 */
package QuabeTix;

public interface DataEventListener {
    void fireDataIn(byte[] bArr, String str, int i);

    void fireError(int i, String str);
}
