/*
 * Declares the flush, write, close and read-toggle operations of a stream endpoint; only
 * setReadEnabled cannot throw IOException.
 */
package QuabeTix;

import java.io.IOException;

interface StreamHandler {
    void flush() throws IOException;

    void setReadEnabled(boolean enabled);

    void write(byte[] data, int offset, int length) throws IOException;

    void close() throws IOException;
}
