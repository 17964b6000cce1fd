package QuabeTix;

/**
 * Maintains a running history used for decoding blocks from ZIP-format messages.
 */
public class SlidingWindow {
	 /** The size of the history. */
    private int windowSize = 0;

    private int windowMask = 0;

    private byte[] window = null;
    private int totalBytes = 0;
    private int writePos = 0;
    
    /**
     * Constructor for SlidingWindow.
     */
    public SlidingWindow (int size) {
        windowSize = size;
        // The mask works only when size is a power of two. For example 32768 gives a mask of
        // 0x7FFF.
        windowMask = windowSize - 1;
        window = new byte [size];
    }

    /**
     * Writes a byte into the history.
     * 
     * @param data the data to be written.
     */
    public void writeByte (int data) {
        // totalBytes counts bytes not yet drained, so it can reach the window size. It is not a
        // position.
        totalBytes++;
        window[writePos++] = (byte)data;
        writePos = windowMask & writePos;
    }

    /**
     * Copies byte by byte, wrapping both the source and the write position at the
     * end of the window.
     * 
     * @param start the place to start reading from.
     * @param len the number of bytes to write.
     * @param dist the distance back from the write position.
     */
    private void copyOverlapping(int start, int len, int dist) {
        for (int i = 0; i < len; i++) {
          this.window[this.writePos++] = this.window[start];
          this.writePos = this.windowMask & this.writePos;
          start = this.windowMask & (start + 1);
        }
    }

    /**
    * Copies bytes from the already existing history.
     * 
    * @param len the number of bytes to write.
    * @param dist the distance back from the write position.
    */
    public void copyFromHistory (int len, int dist) {
        this.totalBytes += len;
        // The source position wraps below zero through the mask. For example writePos 2, dist 5
        // and size 8 give src 5.
        int src = this.writePos - dist & this.windowMask;

        // A direct copy is only possible when neither the source nor the
        // destination range passes the end of the array.
        boolean isOverlapping = src > this.windowSize - len || this.writePos >= this.windowSize - len;

        if (!isOverlapping) {
          // If the ranges do not overlap, copy in one piece
          if (len <= dist) {
            System.arraycopy(this.window, src, this.window, this.writePos, len);
            this.writePos += len;
          }
          // Otherwise, the copy repeats freshly written bytes, so loop
          else {
            for (int i = 0; i < len; i++) {
              this.window[this.writePos++] = this.window[src + i];
            }
          }
        }
        else {
          copyOverlapping(src, len, dist);
        }
    }

    /**
     * Reads up to len bytes from the provided data stream directly into the
     * unused portion of the window.
     * 
     * @param ibuff The BitBuffer object used to access the original data stream.
     * @param len The number of bytes to transfer.
     * @throws ProtocolException
     */
    public int readFrom (BitBuffer ibuff, int len) throws ProtocolException {

        // Limit the length to the free space in the window.
        if ((windowSize - totalBytes) < len) {
            // The read never overwrites bytes that have not been drained.
            len = windowSize - totalBytes;
        }

        // Limit the length to the data available in the stream.
        if (ibuff.remainingBytes() < len) {
            len = ibuff.remainingBytes();
        }

        int bytesRead = 0;

        // Distance to the end of the window array.
        int writeDist = windowSize - writePos;

        // If we have to wrap around the "front" of the array:
        boolean willWrapAroundArray = len > writeDist;
        if (willWrapAroundArray) {
          // Read the first section
          bytesRead = ibuff.readBytes(this.window, this.writePos, writeDist);

          // Wrap around the "front" of the array and read the rest
          if (bytesRead == writeDist) {
            bytesRead += ibuff.readBytes(this.window, 0, len - writeDist);
          }
        }
        // Otherwise, read the data in one block
        else {
          bytesRead = ibuff.readBytes(this.window, this.writePos, len);
        }

        // The mask keeps writePos inside the array even when a read ends exactly at the end.
        this.writePos = (this.writePos + bytesRead) & windowMask;
        this.totalBytes += bytesRead;

        return bytesRead;
    }

    /**
     * @return the number of unused bytes in the window array.
     */
    public int getFreeSpace() {
        return windowSize - totalBytes;
    }

    public int getTotalBytes () {
        return totalBytes;
    }

    /**
     * Copies the given number of bytes to the byte array. If the history isn't big enough, only the available number of bytes will be copied. If the
     * end of the history array is reached, the copy continues at the beginning of the array.
     * 
     * @param outbuff the byte array into which bytes must be copied.
     * @param offset the position at which to start copying.
     * @param length the maximum length of the array to copy.
     * @return the number of bytes written.
     */
    public int drainTo (byte[] outbuff, int offset, int length) throws ProtocolException {

        int start = writePos; // Start at the end of the window.

        if (length > totalBytes) {
            length = totalBytes; // This is the number of bytes that will actually be copied.
        }
        else {
            // Start earlier in the window.
        	start = (start - totalBytes + length) & windowMask;
        }

        // A positive value means the copy wraps: that many bytes sit at the end of the array and
        // come first.
        int bytesBeforeEnd = length - start;
        int remaining;
        if (bytesBeforeEnd > 0) {
            // If copying covers the end of the history array, this part is
            // copied first.  This part ends at the end of the history array.
            System.arraycopy (window, windowSize - bytesBeforeEnd, outbuff, offset, bytesBeforeEnd);
            offset += bytesBeforeEnd;
            remaining = start;
        }
        else {
            remaining = length;
        }

        // This part is copied after the end part above.
        System.arraycopy (window, start - remaining, outbuff, offset, remaining);

        // Decrement the number of stored bytes since they have now been drained.
        totalBytes -= length;

        // This throws only after the bytes have been copied and the count reduced.
        if (totalBytes < 0) {
            throw new ProtocolException(199, "window not filled");
        }

        return length;
    }
}
