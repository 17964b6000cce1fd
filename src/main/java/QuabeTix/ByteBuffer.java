/*
 * Pairs a byte array with an int position that starts at zero.
 */
package QuabeTix;

class ByteBuffer {
   byte [] data;
   int position = 0;
}
