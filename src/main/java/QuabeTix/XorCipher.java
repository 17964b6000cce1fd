/*
 * XORs data in place with a same-length buffer after the stream's encrypt has run on it;
 * applyXorStream only delegates.
 */
package QuabeTix;

public class XorCipher extends Rc4Algorithm {

static void xorBytesWithStream(byte[] data, Rc4Cipher2 stream) {
byte[] streamBytes = new byte[data.length];
stream.encrypt(streamBytes);
for (int i = 0; i < data.length; i++) {
data[i] ^= streamBytes[i];
}
}


static void applyXorStream(byte[] data, Rc4Cipher2 stream) {
xorBytesWithStream(data, stream);
}

}
