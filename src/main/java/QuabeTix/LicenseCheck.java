/*
 * Validates product keys and real-time license keys that are built from base32 digit strings. Text
 * is normalised by stripInvalid, then computeHash chains it through XOR and 32 TEA rounds under a
 * 16-byte magic key, and makeSignature shows the result as 12 base32 characters; LIC_VERSIG
 * compares a typed signature against that result. Real-time keys are 64 raw bytes (name, host id,
 * signature) stored as 128 hex digits. LIC_VERIFY_RTKEY unpacks such a key, checks its signature
 * and then applies the rules of the class letter at position 5, including date windows and node-id
 * binding. Most methods change the byte arrays they are given in place and expect zero-terminated
 * data with room to spare.
 */
package QuabeTix;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

public class LicenseCheck {
	/**
	 * Status codes returned by the verification methods; LIC_VERSIG returns the literal values 0
	 * to 4, which match the first five names.
	 */
	public static final int	VERSIG_OK				= 0;
	public static final int	VERSIG_TOOSHORT			= 1;
	public static final int	VERSIG_NOMATCH			= 2;
	public static final int	VERSIG_TOOLONG			= 3;
	public static final int	VERSIG_NULLSIG			= 4;
	public static final int	VERSIG_NOREGKEY			= 5;
	public static final int	VERSIG_NOKEYVAL			= 6;
	public static final int	VERSIG_EMPTYVAL			= 7;
	public static final int	VERSIG_NONODESIG		= 8;
	public static final int	VERSIG_EXPIRED			= 9;
	public static final int	VERSIG_BADCLASS			= 10;
	public static final int	VERSIG_WRONGCTL			= 11;
	public static final int	VERSIG_PRE_EXPIRED		= 12;
	public static final int	VERSIG_BAD_BLDDATE_RTK	= 13;
	public static final int	VERSIG_BAD_BLDDATE_DTK	= 14;
	public static final int	VERSIG_BADLEN			= 17;
	public static final int	VERSIG_NORTKEY			= 18;
	public static final int	VERSIG_NOTRTCLASS		= 19;
	public static final int	VERSIG_NORTMATCH		= 20;
	public static final int	VERSIG_KEYWRONGVER		= 21;
	public static final int	VERSIG_NORTLIC			= 22;
	
	public static final int VERSIG_NOT_FREE			= 25;
	
	/**
	 * Message templates with numbered placeholders such as {0}; each template has its own
	 * numbering, so callers must pass arguments in the order each one expects.
	 */
	public static final String MESSAGE_DEFAULT = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}].";
	public static final String MESSAGE_TRIAL = "This application uses an evaluation version of the {0}. You may test it for a period of 30 days as specified in the Licensing Agreement. Further use requires a license. For more information, please visit {2}.";
	public static final String MESSAGE_HELP = "Contact {0} for further help.";
	public static final String MESSAGE_NONODESIG = "This system contains a license for {0} that has been installed but not activated.  You must run setup in order to activate the license on this system [code: {3} nodeid: {4}].";
	public static final String MESSAGE_EXPIRED = "This system contains a trial license for {0} that has expired.  Please visit {1} or email {2} for information on purchasing a license or extending your trial [code: {3} nodeid: {4}].";
	public static final String MESSAGE_USED = "This license cannot be used in a Server Operating System [code: {1} nodeid: {2}]";
	public static final String MESSAGE_JARPATH = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}]." + "If you believe you already have a license, please check the following path(s):" + "{5}, {6}.";
	public static final String MESSAGE_JAR = "Could not find {0}.jdbc.{1}.jar.";
	public static final String MESSAGE_GOING = "\r\nPlease try to activate manually by going to:";
	public static final String MESSAGE_KEY = "You must enter a valid Product Key in order to continue.";
	public static final String MESSAGE_INPUT = "Error validating user input: {0}";
	public static final String MESSAGE_READ = "Error reading registry: {0}";
	public static final String MESSAGE_VERIFICATION = "License verification failed [code: {0}]. Please try again.";
	public static final String MESSAGE_INVALID = "Invalid product key [code: {0} nodeid: {1}].";
	public static final String MESSAGE_DOWNLOAD = "Error downloading license: {0}";
	public static final String MESSAGE_SUCCESSED = "License installation succeeded.";
	public static final String MESSAGE_EXPIRED_BETA = "The beta version of {0} used by this application has expired.\nPlease visit {1} for an updated version.";
	public static final String MESSAGE_SYSTEM = "Failed to get system version information. [code: {0} nodeid: {1}]";
	public static final String MESSAGE_CHECK = "The license check failed for the following reason: {0}, code: {1}";

	// functional interoperability with Java...
	//
	public static String getString(byte[] buf, int offset, int len)
	{
			// Decodes with the platform default charset, the same one getBytes uses, so ASCII key
			// text survives a round trip.
			return new String(buf, offset, len);
	}

	public static byte[] getBytes(String str)
	{
			return str.getBytes();
	}

	public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int len)
	{
			System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static String filter(String key)
	{
		// The appended zero byte is the terminator that stripInvalid scans for; without it the
		// scan would run past the end of the array. For example "ab-lo" becomes "AB10": letters
		// are upper-cased, the dash is dropped, L reads as 1 and O as 0.
		byte[] buf = getBytes(key + "\0");
		int len = stripInvalid(buf, 0);
		return getString(buf, 0, len);
	}

	//
	//
	public static String LIC_CLASS_TYPE(byte licclass)
	{
		// Unknown class letters fall through to default and come back as the letter itself rather
		// than a description.
		switch ((char)licclass)
		{
			case 'M':
					return "Metered";
			case 'P':
					return "Single-Server, Processor Bound, All Controls";
			case 'V':
					return "Royalty-Free, Version Independent";
			case 'X':
			case 'Z':
					return "Trial";
			case 'S':
			case 'E':
					return "Single-Server, All Controls";
			case 'T':
			case 'G':
					return "Single-Server, Single Control";
			case 'C':
			case 'F':
					return "Royalty-Free, Single Control";
			case 'A':
			case 'B':
			case 'D':
					return "Royalty-Free";
			default:
					return "" + (char) licclass;
		}
	}

	// 32 rounds of TEA over the two words in v, keyed by the four words in k
	static void teaDecipher(int[] v, int[] k) {
    // Each round first adds delta to sum, then mixes z into y and the new y into z; + binds
    // tighter than ^, so each step XORs three sums. Int arithmetic wraps mod 2^32 as the rounds
    // need, and >>> keeps the right shift unsigned.
    int n = 32, y = v[0], z = v[1], sum = 0, a, b, c, d;
    int delta = 0x9e3779b9;

    a = k[0]; b = k[1]; c = k[2]; d = k[3];

    while(n-- > 0) {
      sum += delta;
      y += (z<<4) + a ^ z + sum ^ (z>>>5) + b;
      z += (y<<4) + c ^ y + sum ^ (y>>>5) + d;
    }
    v[0] = y;
    v[1] = z;
  }

	static int readIntLE(byte[] buf, int offset)
	{
			int index = offset;
			// Assembles four bytes least significant first; masking with 0xff stops sign
			// extension, and overflow in the multiplies wraps to the right bits. Bytes 01 02 03 04
			// give 0x04030201.
			return ((((buf[index+3]&0xff) * 256 + (buf[index+2]&0xff)) * 256 + (buf[index+1]&0xff)) * 256 + (buf[index]&0xff));
	}
	
	static void writeIntLE(int n, byte[] buf, int offset)
	{
			int index = offset;
			buf[index++] = (byte)(n);
			buf[index++] = (byte)((n>>>8) & 0xFF);
			buf[index++] = (byte)((n>>>16) & 0xFF);
			buf[index++] = (byte)((n>>>24) & 0xFF);
	}

	static void decryptBlock(byte[] block, int offset, byte[] key)
	{
		// Reads the 8-byte block and the 16-byte key both starting at offset, but writes the two
		// result words to block[0..7]; computeHash always passes offset 0, so source and
		// destination coincide.
		int[] v = new int[2]; int[] k = new int[4];
		int i;

		for (i=0; i<2; i++)
			v[i] = readIntLE(block, offset+i*4);

		for (i=0; i<4; i++)
			k[i] = readIntLE(key, offset+i*4);

		teaDecipher(v, k);

		for (i=0; i<2; i++)
			writeIntLE(v[i], block, i*4);
	}

	static void repackBits(byte[] writeBuf, int numBits)
	{
		/**
     * This method performs integer radix compression (IRC) on the contents of a byte array.  This
     * consists of stripping out the unused bits and packing the used bits together to the front of the
     * byte array, five bits per byte.
     */
			int bit;

        // Runs from the highest bit downward so every source bit is read before its byte is
        // overwritten: bit b moves from byte b/8 to byte b/5, which is never below b/8. When a
        // group's lowest bit is written, the byte is masked to 0x1f, which clears leftover high
        // bits so each value stays in 0..31. Forty input bits (5 bytes) become eight bytes of five
        // bits each, with bits 0-4 in the first.
        for (bit = numBits-1; bit >= 0; bit--)
        {
            if ((writeBuf[bit / 8] & (1 << (bit % 8))) != 0)
                writeBuf[bit / 5] |= (byte) (1 << (bit % 5));
            else
                writeBuf[bit / 5] &= (byte) ~(1 << (bit % 5));

            // line up to modulo 5 boundary
            if ((bit % 5) == 0)
                writeBuf[bit / 5] &= (byte)0x1f;
        }
    }

	/**
	 * Base32 alphabet shared by encodeDigit and decodeDigit, indexed by five-bit value; Q is left
	 * out as well as I, L and O, and decodeDigit folds all four into 0 or 1.
	 */
	static byte[] digitTable = new byte[32];
	
	static {
    // build digitTable the first time around
    //
        digitTable[0] = '0';

        digitTable[1] = '1';
        digitTable[2] = '2';
        digitTable[3] = '3';
        digitTable[4] = '4';
        digitTable[5] = '5';
        digitTable[6] = '6';
        digitTable[7] = '7';
        digitTable[8] = '8';
        digitTable[9] = '9';
        digitTable[10] = 'A';
        digitTable[11] = 'B';
        digitTable[12] = 'C';
        digitTable[13] = 'D';
        digitTable[14] = 'E';
        digitTable[15] = 'F';
        digitTable[16] = 'G';
        digitTable[17] = 'H';
                                // I is omitted, because it can be mistaken for 1 when handwritten
        digitTable[18] = 'J';
        digitTable[19] = 'K';
                                // L is omitted, because it can be mistaken for 1 when handwritten
        digitTable[20] = 'M';
        digitTable[21] = 'N';
                                // O is omitted, because it can be mistaken for 0 when handwritten
        digitTable[22] = 'P';
        digitTable[23] = 'R';
        digitTable[24] = 'S';
        digitTable[25] = 'T';
        digitTable[26] = 'U';
        digitTable[27] = 'V';
        digitTable[28] = 'W';
        digitTable[29] = 'X';
        digitTable[30] = 'Y';
        digitTable[31] = 'Z';
		}

	static byte encodeDigit(byte digit)
	{
			// Callers pass values 0..31 from repackBits or decodeDigit, so the modulo leaves them
			// unchanged.
			return digitTable[digit%32];
	}
	
	static byte toUpperAscii(byte ch)
	{
			char cch = (char)ch;
			// Only ASCII a-z are changed; all other bytes pass through as they are.
			if (cch>='a' && cch<='z')
				return (byte)(cch + 'A' - 'a');

			return ch;
	}

	static byte decodeDigit(byte digit)
	{
			byte ch = digit;
			ch = toUpperAscii(ch);
			if (ch == 'I') ch = 0x31;
			if (ch == 'L') ch = 0x31;
			if (ch == 'O') ch = 0x30;
			if (ch == 'Q') ch = 0x30;
			// Linear search of the 32 entries; the index found is the five-bit value, and -1 marks
			// a byte that is not a digit.
			for(byte i=0; i<32; i++)
			{
					if (ch == digitTable[i])
							return i;
			}
			return -1;
	}
	
	protected static int stripInvalid(byte[] buf, int spos)
	{
			/**
     * This method strips any invalid characters from the zero-terminated data starting at spos.
     * Eligible characters are 0-9 and A-Z, case-insensitive; I and L are read as 1, O and Q as 0.
     *
     * @return        Length of key.
     */

			int srcPtr = spos;
			int dstPtr = srcPtr;

			// Compacts in place: dstPtr never passes srcPtr, so writes only touch bytes already
			// read. The buffer must hold a zero at or after spos, or the scan reads past its end.
			while (buf[srcPtr] != 0)
			{
					byte newChar = decodeDigit(buf[srcPtr]);
					if ((byte)-1 != newChar)
							buf[dstPtr++] = encodeDigit(newChar);
					else
							buf[srcPtr] = 0;

					srcPtr++;
			}

			// Zeroes the gap between the compacted text and the old end so the result stays
			// zero-terminated.
			for (int i = dstPtr; i < srcPtr; i++)
				buf[i] = 0;

			return dstPtr - spos;
	}

	static byte[] packBase32(byte[] buf, int len)
	{
		/**
     * This method performs integer radix compression (IRC) and base32 encoding on the contents of a
     * byte array.  This consists of stripping out the unused bits and packing the used bits together
     * to the front of the byte array then mapping the value of those used bit groups into ascii
     * characters.
     *
     * @param buf Data to encode; padded with zeros in place up to a multiple of 5 bytes.
     * @param len Number of bytes of data in buf.
     *
     * @return         Zero-terminated encoded string, 8 characters per 5 bytes of padded data.
     */
			int length = len;
			// Padding and the terminator are written into buf itself, so buf needs at least one
			// byte beyond len rounded up to a multiple of 5. makeSignature passes a 14-byte hash
			// with len 8, which is padded to 10 with the zero at index 10.
			while (length % 5 != 0)
					buf[length++] = 0;

			buf[length] = 0;
			// Eight output characters per five input bytes, plus a terminator: 10 bytes give 80
			// bits, 16 characters and a 17-byte array.
			byte[] writeBuf = new byte[length / 5 * 8 + 1];
			for (int i = 0; i < length; i++)
				writeBuf[i] = buf[i];

			repackBits(writeBuf, length * 8);

			length = length / 5 * 8;

        // map bits to ASCII
        //
        for (int i = 0; i < length; i++)
        {
            // Each byte now holds a value in 0..31, which encodeDigit maps to its character.
            writeBuf[i] = encodeDigit(writeBuf[i]);
        }

        writeBuf[length] = 0;

			return writeBuf;
	}

	/////////////////////////////////////////////////////////////////////////////////
	/// INTERNAL METHOD(s)
	//
	protected static void mixDigits(byte[] hashData, byte digit1, byte digit2)
	{
		/**
     * This method weakly mixes data supplied by the digit1 and digit2 parameters.
     *
     * @param hashData Buffer containing the 16 values being mixed
     * @param digit1     Value of first digit
     * @param digit2     Value of second digit
     */
 
			for (int i = 0; i < 16; i++)
			{
					// Byte arithmetic wraps mod 256; digits '3' and '4' add 7 to each of the 16
					// bytes.
					hashData[i] += digit1 - '0' + digit2 - '0';
			}
    }

	static byte[] computeHash(byte[] signature1, byte[] signature2, byte[] magic)
	{
		/**
     * This method maps input data onto an 8 byte hash.
     *
     * @param signature1 Stripped master signature
     * @param signature2 Stripped slave signature
     * @param magic      Magic bytes
     * @return           Array whose first 8 bytes hold the resulting hash
     */
			int numBytesSetInHash = 0;

			// Working space for the first signature, a '*' separator and the second signature;
			// signature1 must be at most 301 bytes, and the combined text must stay below index
			// 300.
			byte[] srcDst = new byte[301];
			// Fourteen bytes rather than eight, so packBase32 can pad the 8-byte hash to 10 and
			// write its terminator in place.
			byte[] hash = new byte[14];
			arraycopy(signature1, 0, srcDst, 0, signature1.length);
			numBytesSetInHash = stripInvalid(srcDst, numBytesSetInHash);
			// A first signature with no valid digits yields the untouched zero-filled array
			// instead of a hash.
			if (numBytesSetInHash == 0)
					return hash;

			if (signature2 != null && signature2.length > 0)
			{
					// The separator is kept because the second strip starts after it, so '*' is
					// part of the hashed text and ("AB", "C") hashes differently from ("ABC",
					// null).
					srcDst[numBytesSetInHash] = '*';
					int i;
					// Copies the second signature up to its first zero byte, its end or index 299,
					// whichever comes first.
					for (i = numBytesSetInHash + 1; i < 300; i++)
					{
							int sp = (i - (numBytesSetInHash + 1));
							if ((sp >= 0) && (sp < signature2.length)) {
								if (signature2[sp] != 0)
									srcDst[i] = signature2[sp];
								else
									break;
							}
							else
								break;
					}
					srcDst[i] = 0;
					// The new length counts the first text, the separator and the stripped second
					// text; "AB" and "c-1" give 2 + 1 + 2 = 5.
					numBytesSetInHash = stripInvalid(srcDst, numBytesSetInHash + 1) + numBytesSetInHash + 1;
			}

			// Zero-pads to whole 8-byte blocks; "AB*C" (4 bytes) becomes one block.
			while (numBytesSetInHash % 8 != 0)
					srcDst[numBytesSetInHash++] = 0;

			int numBlocks = numBytesSetInHash / 8;
			for (int i = 0; i < numBlocks; i++)
			{
					// Chains the blocks: each block is XORed into the running hash, which then
					// goes through the TEA rounds under magic, so every input byte affects the
					// final 8 bytes.
					for (int j = 0; j < 8; j++)
							hash[j] ^= srcDst[i * 8 + j];

					decryptBlock(hash, 0, magic);
			}

			return hash;
	}

	static byte[] makeSignature(byte[] srcDst, byte[] secondarySignatureDigits, byte[] magic)
	{
    /////////////////////////////////////////////////////////////////////////////////
    ///
    ///   Generates a signature from text signature data.
    ///
    /// <param name="srcDst">Source/Destination, buffer to be stripped/signature.</param>
    /// <param name="secondarySignatureDigits">Secondary signature digits to be stripped/signature.</param>
    /// <returns>The 12 digit signature.</returns>
				byte[] hash = computeHash(srcDst, secondarySignatureDigits, magic);
				// The 8 hash bytes give 16 base32 characters; the terminator at index 12 keeps
				// only the first 12.
				byte[] signature = packBase32(hash, 8);
				signature[12] = 0;
				
				return signature;
	}

	public static int	LIC_VERSIG(byte[] regKeyName, byte[] masterSignature, byte[] slaveSignature, byte[] magic)
	{
		/**
     * This method performs license signature verification.
     *
     * @param   regKeyName
     * @param   masterSignature Secondary signature digits; can be null or empty.
     * @param   slaveSignature  Signature to verify.
     * @param   magic
     *
     * @return Possible return values:
	   *
     * VERSIG_OK VERSIG_TOOSHORT VERSIG_NOMATCH VERSIG_TOOLONG VERSIG_NULLSIG
     */
			byte[] upper = new byte[31];
			boolean empty = true;
			int i;
			// Copies at most 30 bytes of the candidate, stopping at its zero terminator, into a
			// 31-byte buffer so that upper[30] can always end it.
			for (i = 0; i < 30; i++)
			{
					if (slaveSignature[i] == 0)
						break;

					upper[i] = slaveSignature[i];
			}

			upper[i] = 0;
			// Normalising the candidate lets it contain dashes, lower case and look-alike letters
			// and still match the computed signature.
			stripInvalid(upper, 0);
			// regKeyName is hashed as the first text and masterSignature as the second.
			byte[] sig = makeSignature(regKeyName, masterSignature, magic);

			// A candidate with a seventh character is compared over all 12 characters; otherwise
			// only the first 6 are compared, so a 6-character short form is accepted. An
			// 8-character candidate returns 1 when the loop reaches position 8.
			if (upper[6] != 0)
					i = 12;
			else
					i = 6;

			for (int p = 0; p < i; p++)
			{
					if (upper[p] != 0)
							empty = false;

					if (upper[p] == 0)
							return 1;

					if (upper[p] != sig[p])
							return 2;
			}

			// More than 12 characters after stripping is rejected even when the first 12 match.
			if (upper[12] != 0)
					return 3;

			if (empty)
					return 4;

			return 0;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//  Node Locked License Signature
	//
	public static String LIC_GETNODEID()
	{
		/**
	* Returns an identifier for this machine derived from its host name
	* (at most 15 characters of it), or "00000000" if the host name cannot be read.
	*/
			String nodeID;
			try {
					// Host names longer than 15 characters are cut to their first 15 before
					// hashing.
					nodeID = InetAddress.getLocalHost().getHostName();
					if( nodeID.length()>15 ){  nodeID = nodeID.substring(0,15); }
			}
			catch (Throwable t) {
					// Any failure to read the host name, errors included, gives this fixed id
					// instead of a hash.
					return "00000000";
			}
			return LIC_GETNODEID(nodeID);
	}
	//
	public static String LIC_GETNODEID(String hint)
	{
			// The 'A' prefix and the fixed 16-byte key make node ids differ from other signatures
			// computed from the same text.
			final byte[] prefix = new byte[]{ 'A' };
			final byte[] magic = new byte[]{ 'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'K', 'E', 'Y' };

			// Prefix plus hint must fit in 100 bytes, so the hint may be at most 99 bytes; the
			// zero bytes left after it terminate the text for stripInvalid.
			byte[] hintbytes = new byte[100];
			byte[] hintbuffer = getBytes(hint);
			arraycopy(hintbuffer,0,hintbytes,1,hintbuffer.length);
			hintbytes[0] = prefix[0];
			//
			byte[] empty = new byte[0];
			// An empty second signature skips the '*' separator, and only the first 8 of the 12
			// signature characters form the id.
			byte[] signature = makeSignature(hintbytes, empty, magic);
			return getString(signature, 0, 8);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//  Real-Time License Signature
	//

	/**
		Converts the first len raw bytes of buf to hex digits in place.
	* @param buf buffer holding the raw bytes; must have room for 2*len bytes
	* @param len number of raw bytes
	* @return buf, now holding 2*len hex digits
	*
	*/
	public static byte[] LIC_RAW2HEX(byte[] buf, int len)
	{
			byte[] HexLookup = new byte[]{'0','1','2','3','4','5','6','7','8','9',
			'A','B','C','D','E','F'};
			
			byte[] hex = new byte[len*2];

			// Works from the last byte backward because byte i expands into positions 2i and 2i+1,
			// which for i>0 lie above i; going forward would overwrite bytes not yet converted.
			// 0x3A becomes '3' 'A'.
			for (int i=len-1; i>=0; i--)
			{
					byte higher = (byte)((buf[i] >> 4) & 0xf);
					byte lower = (byte)(buf[i] & 0xf);
					buf[i*2+1] = HexLookup[lower];
					buf[i*2] = HexLookup[higher];
			}

			return buf;
	}


		/**
		* Converts len hex digits in buf to len/2 raw bytes in place.
		* On an invalid digit the first len bytes are cleared.
		* @return buf
		*/
	public static byte[] LIC_HEX2RAW(byte[] buf, int len)
	{
			// Works forward in place: raw byte i is written at or below the digits 2i and 2i+1
			// still to be read, so no unread digit is overwritten. Only upper-case A-F is
			// accepted, an odd last digit is ignored, and bytes from len/2 onward keep their old
			// hex digits.
			for (int i=0; i<(len/2); i++)
			{
					byte lower;

					if (buf[i*2]>='0' && buf[i*2]<='9')
							buf[i] = (byte)((buf[i*2]-'0')<<4);
					else if (buf[i*2]>='A' && buf[i*2]<='F')
							buf[i] = (byte)((buf[i*2]-'A'+10)<<4);
					else {
							// Clearing puts a zero at index 0, which LIC_VERIFY_RTKEY reads as no
							// key.
							for (int j=0; j<len; j++) buf[j] = 0;
							return buf;
					}

					if (buf[i*2+1]>='0' && buf[i*2+1]<='9')
							lower = (byte)(buf[i*2+1]-'0');
					else if (buf[i*2+1]>='A' && buf[i*2+1]<='F')
							lower = (byte)(buf[i*2+1]-'A'+10);
					else {
							for (int j=0; j<len; j++) buf[j] = 0;
							return buf;
					}

					buf[i] += lower;
			}

			return buf;
	}

	public static byte[] LIC_MAKE_RTKEY(byte[] registrationKey, byte[] appname, byte[] hostid, byte[] magic)
	{
    /////////////////////////////////////////////////////////////////////////////////
    ///
    ///  Generates a real time key signature
    ///
    /// <param name="registrationKey">Registration Key being created.</param>
    /// <param name="appname">Stripped appname signature</param>
    /// <param name="hostid">Stripped hostid signature.</param>
    /// <param name="magic">Signature magic.</param>
    /// <returns>The key.</returns>   

			if (null != registrationKey) registrationKey[0] = 0;
			// appname is stripped in place before use, and zeroing registrationKey[0] first makes
			// the returned key read as empty when nothing valid remains.
			stripInvalid(appname, 0);
			
			if (appname[0] == 0)
					return registrationKey;

			// The signature covers the stripped name and the host id, with the host id hashed
			// after the '*' separator.
			byte[] computedHash = makeSignature(appname, hostid, magic);

			int i;
			// Raw layout: bytes 0-39 hold the name, 40-47 the host id and 50-61 the 12 signature
			// characters, while 48-49 and 62-63 keep whatever registrationKey held. appname must
			// be at least 40 bytes and hostid at least 8.
			for (i = 0; i < 40; i++) 
				registrationKey[i] = appname[i];
			
			for (; i < 48; i++)
				registrationKey[i] = hostid[i-40];
			
			for (i = 50; i < 62; i++)
				registrationKey[i] = computedHash[i-50];

			// The 64 raw bytes become 128 hex digits in place, so registrationKey needs at least
			// 129 bytes for the terminator at 128.
			registrationKey = LIC_RAW2HEX(registrationKey, 64);
			registrationKey[128] = 0;
			return registrationKey;
	}
	
	public static byte[] LIC_MAKE_RTKEY(byte[] registrationKey, byte[] appname, byte[] magic)
	{
			// Binds the key to this machine by using the node id from the host name as the host
			// id.
			byte[] nodeid = getBytes(LIC_GETNODEID());
			return LIC_MAKE_RTKEY(registrationKey, appname, nodeid, magic);
	}

	public static boolean LIC_CLASS_BLDDATE_LIMITED(byte licclass)
	{
			// Classes D to G carry a build date limit, checked by LIC_DATE_TO_BUILD_NUM and the
			// BLDDATE checks.
			switch ((char)licclass)
			{
					case 'D': case 'E': case 'F': case 'G':
							return true;
					default:
							return false;
			}
	}

	public static boolean LIC_CLASS_CPULIMIT(byte licclass)
	{
			switch ((char)licclass)
			{
					case 'P':
							return true;
					default:
							return false;
			}
	}

	public static boolean LIC_CLASS_EMBEDDABLE(byte licclass)
	{
			switch ((char)licclass)
			{
						  case 'A': case 'B':
							case 'C': case 'D':
							case 'F': case 'V':
							case 'Z':
							return true;
						default:
							return false;
			}
	}

	// seconary timed expiration feature:
	public static boolean LIC_CLASS_EXPIRING(byte licclass)
	{
			// X and Z keys carry a date window, checked by LIC_CHECK_EXPIRATION.
			switch ((char)licclass)
			{
					case 'X': case 'Z':
							return true;
					default:
							return false;
			}
	}

	public static boolean LIC_CLASS_NOACTIVATION(byte licclass)
	{
			switch ((char)licclass)
			{
						  case 'B':
							case 'Z':
							return true;
						default:
							return false;
			}
	}

	// secondary type of embeddable:
	public static boolean LIC_CLASS_SINGLECONTROL(byte licclass)
	{
			// These are the classes LIC_CLASS_TYPE names as single control; C and F are also the
			// classes LIC_VERIFY_RTKEY checks against a control version.
			switch ((char)licclass)
			{
				case 'C':
				case 'F':
				case 'G':
				case 'T':
					return true;
				default:
					return false;
			}
	}

	/**
	 * Lists exactly the 14 class letters that LIC_CLASS_TYPE describes by name.
	 */
	public static boolean LIC_CLASS_VALID(byte licclass)
	{
			switch ((char)licclass)
			{
				case 'A': case 'B':
				case 'C': case 'D':
				case 'E': case 'F':
				case 'G':
				case 'M':
				case 'P':
				case 'V':
				case 'X':
				case 'Z':
				case 'S':
				case 'T':
					return true;
				default:
					return false;
			}
	}


	/**
	* @return
	*  VERSIG_OK 
	*  VERSIG_BADLEN 
	*  VERSIG_NORTKEY 
	*  VERSIG_NORTMATCH 
	*  VERSIG_BADCLASS 
	*  VERSIG_WRONGCTL 
	*  other
	*/
	public static int LIC_VERIFY_RTKEY(byte[] rtkey, byte[] magic, int ver)
	{
			if (null == rtkey)
					return VERSIG_BADLEN;

			// Needs the 128 hex digits plus at least one more byte, which is overwritten with zero
			// below.
			if ((rtkey.length - 1) < 128)
					return VERSIG_BADLEN;

			// Decoding happens in the caller's array, so rtkey no longer holds hex text after this
			// call; byte 64 terminates the 64 raw bytes.
			rtkey = LIC_HEX2RAW(rtkey, 128);
			rtkey[64] = 0;
			// Invalid hex clears the key, so a zero first byte covers both an empty key and one
			// that cannot be decoded.
			if (rtkey[0] == 0)
					return VERSIG_NORTKEY;
			//
			byte[] appnamestrip = new byte[40];
			// Nine bytes take the 8-byte host id plus raw byte 48, so the host id reaches
			// computeHash zero-terminated when that byte is zero, as in a key built from a zeroed
			// buffer.
			byte[] hostidstrip = new byte[9];
			byte[] sig = new byte[16];
			int i;
			for (i = 0; i < 40; i++)
					appnamestrip[i] = rtkey[i];
			
			for (i = 40; i < 49; i++)
					hostidstrip[i - 40] = rtkey[i];
			
			for (i = 50; i < 62; i++)
					sig[i - 50] = rtkey[i];

			// The raw signature serves as the candidate, and any nonzero LIC_VERSIG status is
			// returned as it is.
			int status = LIC_VERSIG(appnamestrip, hostidstrip, sig, magic);
			if (status != VERSIG_OK)
					return status;

			// Byte 5 of the name is the license class letter that picks the remaining checks.
			char licclass = (char)toUpperAscii(rtkey[5]);

			switch (licclass)
			{
					case 'C':
					case 'F':
							// A version of 0 skips the control check; otherwise bytes 6-7 are two
							// decimal digits that must equal ver, so ver 12 needs '1' '2'.
							if (ver == 0)
									return status;
					
										if (ver != ((rtkey[6] - '0') * 10 + rtkey[7] - '0'))
												return VERSIG_WRONGCTL;
				
								break;
							case 'V':
									break;
							case 'A':
							case 'B':
							case 'D':
									break;
							case 'X':
									// Class X keys are bound to one machine: the first 8
									// characters of this machine's node id must equal raw bytes
									// 40-47, and then the date window is checked.
									byte[] hostid = getBytes(LIC_GETNODEID());
									for (i = 0; i < 8; i++)
											if (hostid[i] != rtkey[i + 40])
													return VERSIG_NORTMATCH;
									return LIC_CHECK_EXPIRATION(rtkey);
							case 'Z':
									return LIC_CHECK_EXPIRATION(rtkey);
							default:
							return VERSIG_BADCLASS;
			}
			return status;
	}

	public static int LIC_CHECK_RTKEY_VERSION(byte[] rtkey, char magic)
	{
			// Class V keys skip the check; for other classes byte 3 must equal magic, and only the
			// key byte is upper-cased before comparing.
			if ((char)toUpperAscii(rtkey[5]) == 'V')
					return VERSIG_OK;
	
			if ((char)toUpperAscii(rtkey[3]) != magic)
					return VERSIG_KEYWRONGVER;
	
			return VERSIG_OK;
	}

	public static int LIC_CHECK_DTKEY_VERSION(byte[] dtkey, char magic)
	{
			if ((char)toUpperAscii(dtkey[5]) == 'V')
					return VERSIG_OK;
	
			if ((char)toUpperAscii(dtkey[3]) != magic)
					return VERSIG_KEYWRONGVER;
	
			return VERSIG_OK;
	}
	
	public static int LIC_CHECK_RTKEY_BLDDATE(byte[] rtkey, int buildNum)
	{
			// Only build-date-limited classes are checked; a build number later than the date in
			// the key fails.
			if (!LIC_CLASS_BLDDATE_LIMITED(toUpperAscii(rtkey[5])))
					return VERSIG_OK;

			if (buildNum > LIC_DATE_TO_BUILD_NUM(rtkey))
					return VERSIG_BAD_BLDDATE_RTK;
		
			return VERSIG_OK;
	}
	
	public static int LIC_CHECK_DTKEY_BLDDATE(byte[] dtkey, int buildNum)
	{
			if (!LIC_CLASS_BLDDATE_LIMITED(toUpperAscii(dtkey[5])))
					return VERSIG_OK;
	
			if (buildNum > LIC_DATE_TO_BUILD_NUM(dtkey))
					return VERSIG_BAD_BLDDATE_DTK;
			
			return VERSIG_OK;
	}

	// The method returns the following values:
	//
	// 0 : the license is valid
	// VERSIG_PRE_EXPIRED: today is before the start date minus the allowed days
	// VERSIG_EXPIRED : today is after the start date plus the allowed days
	//
	public static int LIC_CHECK_EXPIRATION(byte[] license)
	{
			// authorize if date is OK
			// 
			license[license.length-1] = 0;
			// The zero written into the last byte gives stripInvalid a terminator; both steps
			// change the caller's array, so the positions below refer to the normalised text.
			stripInvalid(license, 0);

			if (LIC_CLASS_EXPIRING(license[5]))
			{
				// this is a timed class, 
				//authorize against date string

				Calendar now = Calendar.getInstance();
				int expDays;
				// Days are approximated as 365 per year and 30 per month, with years counted from
				// 2000, on both sides so the two values compare consistently.
				int itoday = (now.get(Calendar.YEAR)-2000)*365 + (now.get(Calendar.MONTH)+1)*30 + now.get(Calendar.DAY_OF_MONTH);
				// year digits at 10-11, month at 6-7, day at 8-9
				int expDate = ((license[10]-'0') * 10 + (license[11]-'0')) * 365
						+ ((license[6]-'0') * 10 + (license[7]-'0')) * 30
						+ ((license[8]-'0') * 10 + (license[9]-'0'));

				// number of allowed days
				expDays = (license[12]-'0') * 10 + (license[13]-'0');

				// The key is valid from expDate - expDays to expDate + expDays. Month 03, day 15
				// and year digits 10 give expDate 3650 + 90 + 15 = 3755; with 30 allowed days, any
				// itoday from 3725 to 3785 passes.
				if (itoday > (expDate + expDays))
					return VERSIG_EXPIRED;
				else if (itoday < (expDate - expDays))
					return VERSIG_PRE_EXPIRED;
			}

			if (LIC_CLASS_CPULIMIT(license[5]) && license[6] <= '8')
			{
				// the CPU limit digit is read but not enforced
				byte cpuLimit = license[6];
			}

			return 0;
	}
	
	//	Returns # of days (an integer) before a license expires
	// (0 when today is outside the valid period or the class does not expire)
	//
	public static int LIC_DAYS_TO_EXPIRATION(byte[] license)
	{
			// authorize if date is OK
			// 
			license[license.length-1] = 0;
			// Normalises the caller's array in place, as LIC_CHECK_EXPIRATION does.
			stripInvalid(license, 0);

			if (LIC_CLASS_EXPIRING(license[5]))
			{
					// this is a timed class, 
					//authorize against date string

					Calendar now = Calendar.getInstance();
					int itoday = (now.get(Calendar.YEAR)-2000)*365 + (now.get(Calendar.MONTH)+1)*30 + now.get(Calendar.DAY_OF_MONTH);
					int expDate = ((license[10]-'0') * 10 + (license[11]-'0')) * 365
							+ ((license[6]-'0') * 10 + (license[7]-'0')) * 30
							+ ((license[8]-'0') * 10 + (license[9]-'0'));

					int expDays = (license[12]-'0') * 10 + (license[13]-'0');

					// Unlike LIC_CHECK_EXPIRATION, the count starts at expDate, so days before it
					// give 0. With expDate 3755, 30 allowed days and itoday 3760, the result is
					// 25.
					if (itoday > (expDate + expDays))
						return 0;
					else if (itoday < (expDate))
						return 0;

					return (expDate + expDays) - itoday;
			}

			return 0;
	}

	// returns number of days since 1/1/2000 to date encoded in RTKEY,
	// or -1 for an empty key or a class without build date limit
	//
	public static int LIC_DATE_TO_BUILD_NUM(byte[] rtkey)
	{
			int date = -1;
			if (rtkey[0] == 0)
					return date;
	
			if (!LIC_CLASS_BLDDATE_LIMITED(toUpperAscii(rtkey[5])))
					return date;
	
			// Reads a four-digit year at 10-13, the month at 14-15 and the day at 16-17 as decimal
			// digits; the Calendar month is zero-based, hence month-1.
			int year  = (rtkey[10] - '0') * 1000 + (rtkey[11] - '0') * 100 + (rtkey[12] - '0') * 10 + (rtkey[13]-'0');
			int month = (rtkey[14] - '0') * 10 + (rtkey[15] - '0');
			int day   = (rtkey[16] - '0') * 10 + (rtkey[17] - '0');
	
			// Both calendars use UTC so daylight-saving shifts do not change the day count, and
			// the division truncates toward zero. Year 2000, month 02, day 01 gives 31.
			Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar baseLine = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			baseLine.set(2000, 0, 1, 0, 0, 0);
			t.set(year, month-1, day, 0, 0, 0);

			long diffMillis = t.getTimeInMillis() - baseLine.getTimeInMillis();
			long days = diffMillis / (24 * 60 * 60 * 1000);
			return (int)days;
	}

	public static boolean LIC_IS_SERVER_LICENSE(String buf)
	{
			String type = LIC_TYPE_OF_LICENSE(buf);
			// Compares against the raw type returned for keys without a recognised marker, for
			// example "1SRV" at positions 6-9.
			if (type.equals("SRRF") || type.equals("1SRV")) return true;
			return false;
	}

	public static boolean LIC_IS_DEV_LICENSE(String buf)
	{
			String type = LIC_TYPE_OF_LICENSE(buf);
			if (type.equals("1DEV")) return true;
			return false;
	}

	public static String LIC_TYPE_OF_LICENSE(String buf) {
			int typeOffset = 6;
			int size = buf.length();
			
			// Keys with 'S' or 'Z' followed by 'U' at positions 6-7 carry their type six
			// characters later, at 12-15 instead of 6-9.
			if (size>6 && (buf.charAt(6)=='S' || buf.charAt(6)=='Z') && buf.charAt(7)=='U') typeOffset += 6;
			
			String s1 = "";
			// Strings too short to hold four type characters yield the empty string, which matches
			// none of the checks.
			if (size>=(typeOffset+4)) s1 = buf.substring(typeOffset,typeOffset+4);
			// Any of these markers inside the four characters collapses to a short name, so "PRO1"
			// gives "PRO"; "1SRV" comes back unchanged, which LIC_IS_SERVER_LICENSE accepts.
			if (s1.contains("ENT")) return "ENT";
			if (s1.contains("STD")) return "STD";
			if (s1.contains("PRO") || s1.contains("PR0")) return "PRO";
			if (s1.equals("S1TE")) return "SITE";
			return s1;
	}

}
