/*
 * Reads and writes ASN.1 BER/DER tag-length-value data, with one class acting as a cursor reader,
 * a tree parser, a validator and a builder. Reading works on the bytes between offset and length:
 * readHeader and readLength load identifier, contentLength and the indefinite and end-of-contents
 * flags, and the read, seek and child methods consume elements from there, with seekElement
 * caching its progress in markedOffset and elementCount. Indefinite-length values are read through
 * a child encoder that shares the same array and hands its final offset back to its parent.
 * Writing appends to output, where beginConstructed and finishConstructed must be paired
 * last-in-first-out through lengthStack, and encode wraps the whole output in tag when tag is
 * non-zero. parseChildren, parseAll and the static checkEncoding work on whole elements by
 * scanning headers with their own positions instead of the cursor.
 */
package QuabeTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DerEncoder {
    /**
     * Content length decoded from the last definite header; indefinite and end-of-contents headers
     * leave it unchanged.
     */
    protected int contentLength;
    protected byte[] data;
    /**
     * Set by readLength when both the identifier and the length octet are zero apart from bit
     * 0x20; hasNext reports no further element while it is set.
     */
    protected boolean endOfContents;
    /**
     * Raw first octet of the last header read, which is also the tag that readChild, nextChild and
     * childAt give the encoders they build.
     */
    protected int identifier;
    /**
     * True after a header whose length octet is exactly 0x80.
     */
    protected boolean indefinite;
    /**
     * Exclusive end of the readable bytes; readByte and peekByte check against this, not against
     * data.length.
     */
    protected int length;
    protected int offset;
    /**
     * Copy of the parent's indefinite flag taken at construction; it lets hasNext accept elements
     * without checking them against the array end, and makes skipEndOfContents step over the two
     * end-of-contents octets.
     */
    protected boolean parentIndefinite;

    /**
     * Tag that encode and writeChild put in front of output; zero means the output is used without
     * a wrapping header.
     */
    private int tag;
    /**
     * Number of elements seekElement has skipped so far, counted from the start of data.
     */
    private int elementCount = 0;
    /**
     * Offset just past the last element seekElement skipped, so a later seek to a higher index
     * continues from here.
     */
    private int markedOffset = 0;
    /**
     * Set only for encoders built by enterConstructed; skipEndOfContents writes the finished
     * offset back into it.
     */
    protected DerEncoder parent = null;
    /**
     * Write buffer; only the no-argument constructor and reset create it, so encoders built from a
     * byte array must be reset before any write method is used.
     */
    private ByteArrayOutputStream output = null;
    /**
     * When false, encode emits an indefinite header (0x80) plus two zero octets instead of a
     * definite length.
     */
    boolean definiteLength = true;
    /**
     * Stack of output offsets where beginConstructed wrote a tag and placeholder length, popped by
     * finishConstructed.
     */
    private Vector lengthStack = new Vector();
    /**
     * Offset copied from a ByteBuffer position by writeEncoded; a positive value makes encode
     * choose the indefinite form regardless of definiteLength.
     */
    int headerLength = 0;
    /**
     * Filled by parseChildren only for constructed elements; null otherwise, which childCount
     * reports as zero children.
     */
    private Vector children = null;

    /**
     * Builds an encoder for writing, with an empty read state and a fresh output buffer.
     */
    DerEncoder() {
        this.data = ProviderSettings.EMPTY_BYTES;
        this.offset = 0;
        this.length = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.indefinite = false;
        this.parentIndefinite = false;
        this.endOfContents = false;
        this.tag = 0;
        this.output = new ByteArrayOutputStream();
    }

    /**
     * Builds a reader over the whole of aValue, starting at offset 0; output stays null.
     */
    DerEncoder(byte[] aValue) {
        this.data = ProviderSettings.EMPTY_BYTES;
        this.offset = 0;
        this.length = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.indefinite = false;
        this.parentIndefinite = false;
        this.endOfContents = false;
        this.tag = 0;
        this.data = aValue;
        this.length = aValue.length;
    }

    /**
     * Same as the single-argument reader but also records atag, which encode and writeChild would
     * use as the wrapping tag.
     */
    DerEncoder(byte[] aValue, int atag) {
        this.data = ProviderSettings.EMPTY_BYTES;
        this.offset = 0;
        this.length = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.indefinite = false;
        this.parentIndefinite = false;
        this.endOfContents = false;
        this.tag = 0;
        this.data = aValue;
        this.tag = atag;
        this.length = aValue.length;
    }

    /**
     * Builds a reader that shares aValue with parentEncoder; parentIndefinite is a snapshot, so
     * this must run right after the parent's readHeader, as enterConstructed does.
     */
    DerEncoder(byte[] aValue, int atag, DerEncoder parentEncoder) {
        this.data = ProviderSettings.EMPTY_BYTES;
        this.offset = 0;
        this.length = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.indefinite = false;
        this.parentIndefinite = false;
        this.endOfContents = false;
        this.tag = 0;
        this.data = aValue;
        this.tag = atag;
        this.parentIndefinite = parentEncoder.indefinite;
        this.length = aValue.length;
        this.parent = parentEncoder;
    }

    /**
     * Clears the cursor, seek cache, length stack and output so the object can be reused for
     * writing; headerLength, definiteLength, indefinite, parentIndefinite, endOfContents and
     * children keep their values.
     */
    void reset() {
        this.output = new ByteArrayOutputStream();
        this.data = ProviderSettings.EMPTY_BYTES;
        this.tag = 0;
        this.parent = null;
        this.offset = 0;
        this.markedOffset = 0;
        this.elementCount = 0;
        this.length = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.lengthStack.clear();
    }

    int getTag() {
        return this.tag;
    }

    int getIdentifier() {
        return this.identifier;
    }

    /**
     * Returns the internal array itself, so changes by the caller are seen by later reads.
     */
    byte[] getData() {
        return this.data;
    }

    /** Writes an element that encode() produced to the output, as writeTo methods do. */
    void append(ByteBuffer encoded) {
        writeRaw(encoded.data);
    }

    /**
     * Concatenates aData after the current bytes into a newly allocated array and extends length;
     * a null argument is treated as zero bytes.
     */
    void append(byte[] aData) {
        if (aData == null) {
            aData = new byte[0];
        }
        byte[] p = this.data;
        this.data = new byte[this.length + aData.length];
        System.arraycopy(p, 0, this.data, 0, p.length);
        System.arraycopy(aData, 0, this.data, p.length, aData.length);
        this.length += aData.length;
    }

    /**
     * True when hasNext finds no further element, including when the data ran out mid-header.
     */
    boolean atEnd() throws ProtocolException {
        return !hasNext();
    }

    // Peeks at the next header; the read position is restored afterwards.
    protected boolean hasNext() throws ProtocolException {
        boolean result = false;
        int priorOffset = this.offset;
        int priorLength = this.contentLength;
        int priorTag = this.identifier;
        try {
            // At or past length there is nothing to peek at, so result stays false without
            // reading.
            if (this.offset < this.length) {
                readHeader();
                // A definite element counts only if its content ends within the array, e.g. offset
                // 2 with contentLength 3 needs data.length of at least 5; inside an indefinite
                // parent this bound is not checked.
                if (!this.endOfContents && (this.parentIndefinite || (this.offset + this.contentLength) - 1 < this.data.length)) {
                    result = true;
                }
            }
        } catch (ProtocolException e) {
            // Running out of bytes (code 447) while reading the header means no next element; any
            // other decoding error still propagates.
            if (e.getErrorCode() != 447) {
                throw e;
            }
        }
        // Only offset, contentLength and identifier are restored; indefinite and endOfContents
        // keep the values the peek produced.
        this.offset = priorOffset;
        this.contentLength = priorLength;
        this.identifier = priorTag;
        return result;
    }

    /**
     * Discards the consumed prefix: with length 10 and offset 4, data becomes the 6 unread bytes
     * and offset returns to 0.
     */
    void compact() {
        this.length -= this.offset;
        byte[] p = new byte[this.length];
        System.arraycopy(this.data, this.offset, p, 0, this.length);
        this.data = p;
        this.offset = 0;
    }

    /**
     * Replaces data with just the content octets of the element at the cursor, so later reads walk
     * its inner elements from offset 0; throws 447 if the content runs past the array.
     */
    void narrowToContent() throws ProtocolException {
        readHeader();
        if (this.offset + this.contentLength > this.data.length) {
            throw new ProtocolException(447, "No more data.");
        }
        byte[] p = new byte[this.contentLength];
        System.arraycopy(this.data, this.offset, p, 0, this.contentLength);
        this.data = p;
        this.offset = 0;
        this.length = this.contentLength;
        this.markedOffset = 0;
        this.elementCount = 0;
    }

    /**
     * Removes and returns the raw bytes from index 0 to where seekElement(1) stops, which with a
     * fresh seek cache is the first complete element including its header; returns null when no
     * element remains.
     */
    byte[] readBytes() throws ProtocolException {
        if (!hasNext()) {
            return null;
        }
        seekElement(1);
        byte[] result = new byte[this.markedOffset];
        System.arraycopy(this.data, 0, result, 0, this.markedOffset);
        // compact drops exactly the returned bytes because seekElement left offset equal to
        // markedOffset.
        compact();
        this.markedOffset = this.offset;
        this.elementCount = 0;
        this.identifier = 0;
        this.contentLength = 0;
        this.tag = 0;
        return result;
    }

    /**
     * Java evaluates readValue() before this.identifier, so the child is tagged with the header
     * readValue just read; null when no element remains.
     */
    DerEncoder readChild() throws ProtocolException {
        if (!hasNext()) {
            return null;
        }
        DerEncoder child = new DerEncoder(readValue(), this.identifier);
        return child;
    }

    /**
     * Like readChild without the hasNext check, so an exhausted reader throws 447 from readByte
     * instead of returning null.
     */
    DerEncoder nextChild() throws ProtocolException {
        DerEncoder child = new DerEncoder(readValue(), this.identifier);
        return child;
    }

    /**
     * Wraps the content of the element at zero-based index, located with seekElement, tagged with
     * that element's identifier.
     */
    DerEncoder childAt(int index) throws ProtocolException {
        byte[] v = readBytesAt(index);
        DerEncoder child = new DerEncoder(v, this.identifier);
        return child;
    }

    /**
     * Returns null both when the index is past the last element and when decoding fails with
     * errorCode; other error codes are rethrown.
     */
    DerEncoder tryChildAt(int pos, int errorCode) {
        try {
            byte[] v = tryReadBytesAt(pos, errorCode);
            if (v == null) {
                return null;
            }
            DerEncoder child = new DerEncoder(v, this.identifier);
            return child;
        } catch (ProtocolException e) {
            if (e.getErrorCode() != errorCode) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Decodes the INTEGER at zero-based position pos among the elements from the start of data.
     */
    int readIntAt(int pos) throws ProtocolException {
        seekElement(pos);
        return readInt();
    }

    /**
     * Decodes a two's complement INTEGER into an int; content longer than four octets is accepted
     * only if every extra leading octet is zero.
     */
    int readInt() throws ProtocolException {
        int i;
        int rv;
        readHeader();
        if (this.contentLength <= 4) {
            i = 0;
        } else {
            // leading octets beyond four must be zero
            for (int i2 = 0; i2 < this.contentLength - 4; i2++) {
                if (readByte() != 0) {
                    throw new ProtocolException(446, "Error decoding.");
                }
            }
            i = this.contentLength - 4;
        }
        // The high bit of the first remaining octet sets the sign: starting from -1 sign-extends,
        // so content FF 7F gives -1 then 0xFFFFFFFF then 0xFFFFFF7F, which is -129.
        if ((peekByte() & 128) == 0) {
            rv = 0;
        } else {
            rv = -1;
        }
        for (int i3 = i; i3 < this.contentLength; i3++) {
            rv = (rv << 8) | readByte();
        }
        return rv;
    }

    byte[] readBytesAt(int pos) throws ProtocolException {
        seekElement(pos);
        return readValue();
    }

    /**
     * Returns null when the seek lands at or past length, or when a read fails with errorCode;
     * other codes propagate.
     */
    byte[] tryReadBytesAt(int pos, int errorCode) {
        try {
            seekElement(pos);
            if (this.offset >= this.length) {
                return null;
            }
            return readValue();
        } catch (ProtocolException e) {
            if (e.getErrorCode() != errorCode) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Returns a reader over the constructed element at the cursor that shares this array; its
     * length ends at the element's content end for definite lengths and stays at the array end for
     * indefinite ones. This reader's own offset is left just after the header until
     * skipEndOfContents updates it.
     */
    protected DerEncoder enterConstructed() throws ProtocolException {
        readHeader();
        DerEncoder child = new DerEncoder(this.data, this.identifier, this);
        child.offset = this.offset;
        if (!this.indefinite) {
            child.length = this.offset + this.contentLength;
        }
        return child;
    }

    /**
     * Throws 446 unless the child has no further element; inside an indefinite element it skips
     * the 00 00 end-of-contents pair, then hands the offset to the parent so the parent resumes
     * after the element.
     */
    protected void skipEndOfContents() throws ProtocolException {
        if (!atEnd()) {
            throw new ProtocolException(446, "Error decoding.");
        }
        if (this.parentIndefinite) {
            this.offset += 2;
        }
        if (this.parent != null) {
            this.parent.offset = this.offset;
        }
    }

    /**
     * Returns content octets; an indefinite element is flattened by concatenating the values of
     * its nested elements, e.g. 24 80 04 02 AA BB 04 01 CC 00 00 yields AA BB CC and leaves offset
     * after the final 00 00.
     */
    byte[] readValue() throws ProtocolException {
        byte[] value;
        readHeader();
        // A definite element is copied out and the cursor moves past it; 447 if the content
        // extends past the array.
        if (!this.indefinite) {
            if (this.offset + this.contentLength > this.data.length) {
                throw new ProtocolException(447, "No more data.");
            }
            value = new byte[this.contentLength];
            System.arraycopy(this.data, this.offset, value, 0, this.contentLength);
            this.offset += this.contentLength;
        } else {
            if ((this.identifier | 32) == 0) {
                throw new ProtocolException(446, "Error decoding.");
            }
            // indefinite length: concatenate the nested segments
            this.offset -= 2;
            DerEncoder child = enterConstructed();
            ByteBuilder buf = new ByteBuilder();
            while (!child.atEnd()) {
                // Nested segments are read with readValue, so an indefinite segment inside is
                // flattened recursively as well.
                buf.append(child.readValue());
            }
            child.skipEndOfContents();
            value = buf.toArray();
        }
        return value;
    }

    /**
     * The first content octet holds the unused-bit count and must not exceed 7; it is stripped,
     * and a value with only that octet returns ProviderSettings.EMPTY_BYTES.
     */
    byte[] readBitString() throws ProtocolException {
        byte[] value = readValue();
        if (this.contentLength == 0 || value[0] > 7) {
            throw new ProtocolException(446, "Error decoding.");
        }
        if (value.length == 1) {
            return ProviderSettings.EMPTY_BYTES;
        }
        byte[] result = new byte[value.length - 1];
        System.arraycopy(value, 1, result, 0, result.length);
        return result;
    }

    int[] readOidAt(int pos) throws ProtocolException {
        seekElement(pos);
        return readOid();
    }

    String readOidString() throws ProtocolException {
        return formatOid(readOid());
    }

    /**
     * Decodes OBJECT IDENTIFIER content into arcs: subidentifiers are base-128 with bit 0x80
     * marking continuation, collected from index 1 so index 0 is free for splitting the first one.
     * Empty content returns a single zero arc.
     */
    int[] readOid() throws ProtocolException {
        int[] oid = new int[255];
        readHeader();
        int c = this.contentLength;
        if (c == 0) {
            return new int[]{0};
        }
        int count = 1;
        while (c > 0) {
            int value = 0;
            while (true) {
                int octet = readByte();
                // If any of the top seven bits is already set, the next shift by 7 would lose
                // bits, so longer subidentifiers are rejected with 446.
                if ((-33554432 & value) != 0) {
                    throw new ProtocolException(446, "Error decoding: subidentifier too long.");
                }
                value = (value << 7) + (octet & Byte.MAX_VALUE);
                c--;
                if ((octet & 128) == 0) {
                    // Slot 0 is reserved, so at most 254 subidentifiers fit in the 255-entry
                    // buffer.
                    if (count == 255) {
                        throw new ProtocolException(446, "Error decoding: MaxObjID value (255) has been reached.");
                    }
                    oid[count] = value;
                    count++;
                    break;
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(oid, 0, result, 0, count);
        // the first subidentifier holds the first two arcs
        int f = result[1];
        // A first subidentifier of 42 gives arcs 1 and 2; later ones such as 86 48 give (6 << 7) +
        // 72 = 840.
        result[0] = f / 40;
        result[1] = f % 40;
        return result;
    }

    String readOidStringAt(int pos) throws ProtocolException {
        return formatOid(readOidAt(pos));
    }

    /**
     * Reads the identifier octet and then the length; identifiers with all five low bits set
     * (multi-octet tag numbers) are rejected with code 305.
     */
    void readHeader() throws ProtocolException {
        this.identifier = readByte();
        if ((this.identifier & 31) == 31) {
            throw new ProtocolException(305, "Unsupported version.");
        }
        readLength();
    }

    /**
     * Decodes one length field into contentLength or sets indefinite or endOfContents instead.
     */
    void readLength() throws ProtocolException {
        int len = readByte();
        boolean z = false;
        // An identifier of zero with a length octet of zero is treated as the end-of-contents
        // marker; bit 0x20 is ignored in both octets, and no other field changes.
        this.endOfContents = (len & -33) == 0 && (this.identifier & -33) == 0;
        if (this.endOfContents) {
            return;
        }
        // Long form: the low seven bits give the number of following length octets, with zero
        // meaning indefinite length.
        if ((len & 128) > 0) {
            byte octets = (byte) (len & -129);
            if (octets == 0) {
                z = true;
            }
            this.indefinite = z;
            if (this.indefinite) {
                return;
            }
            // Up to four length octets are read big-endian, e.g. 82 01 F4 gives 500; five or more
            // are rejected with 446.
            if (octets <= 4) {
                this.contentLength = 0;
                for (int i = 0; i < octets; i++) {
                    this.contentLength = (this.contentLength << 8) | readByte();
                }
            } else {
                throw new ProtocolException(446, "Error decoding.");
            }
        } else {
            this.indefinite = false;
            this.contentLength = len;
        }
        // Four length octets with the top bit set overflow into a negative int, which is rejected.
        if (this.contentLength < 0) {
            throw new ProtocolException(446, "Error decoding.");
        }
    }

    /**
     * Returns the next octet as 0 to 255 without advancing; 447 at length.
     */
    protected int peekByte() throws ProtocolException {
        if (this.offset >= this.length) {
            throw new ProtocolException(447, "No more data.");
        }
        return this.data[this.offset] & 255;
    }

    int getOffset() {
        return this.offset;
    }

    /**
     * Returns the next octet as 0 to 255 and advances; 447 when offset has reached length.
     */
    int readByte() throws ProtocolException {
        if (this.offset >= this.length) {
            throw new ProtocolException(447, "No more data.");
        }
        byte[] bArr = this.data;
        int i = this.offset;
        this.offset = i + 1;
        return bArr[i] & 255;
    }

    /**
     * Moves the cursor to the start of the element at zero-based index n by skipping each header
     * plus its contentLength, resuming from the cached markedOffset when n is not below
     * elementCount, e.g. seekElement(2) then seekElement(3) skips just one more element.
     */
    void seekElement(int n) throws ProtocolException {
        // Seeking backwards restarts the count from the beginning of data.
        if (n < this.elementCount) {
            this.markedOffset = 0;
            this.elementCount = 0;
        }
        this.offset = this.markedOffset;
        while (this.elementCount < n) {
            readHeader();
            this.offset += this.contentLength;
            this.elementCount++;
        }
        this.markedOffset = this.offset;
    }

    /**
     * Joins the arcs with dots, printing each as an unsigned 32-bit value.
     */
    static String formatOid(int[] oid) {
        StringBuffer result = new StringBuffer();
        int len = oid.length;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFFFFFFFF widens to long, so an arc of -1 prints as 4294967295.
            result.append(oid[i] & 4294967295L);
            if (i < len - 1) {
                result.append('.');
            }
        }
        return result.toString();
    }

    /**
     * Treats every run of digits as an arc and every other character as a separator, so an empty
     * or digit-free string gives an empty array; more than 255 arcs overflows the fixed buffer.
     */
    static int[] parseOid(String value) {
        int[] oid = new int[255];
        int count = 0;
        int len = value.length();
        int i = 0;
        while (i < len) {
            while (i < len && !Character.isDigit(value.charAt(i))) {
                i++;
            }
            int j = i;
            while (j < len && Character.isDigit(value.charAt(j))) {
                j++;
            }
            if (i != j) {
                // Values above the int range keep only their low 32 bits, e.g. 4294967295 becomes
                // -1, which formatOid prints back as 4294967295.
                oid[count] = (int) Long.parseLong(value.substring(i, j));
                count++;
            }
            i = j;
        }
        int[] results = new int[count];
        System.arraycopy(oid, 0, results, 0, count);
        return results;
    }

    void setTag(int value) {
        this.tag = value;
    }

    /**
     * Appends value.data to output and, when value.position is positive, stores it in headerLength
     * as an offset within this output by adding the bytes already written.
     */
    void writeEncoded(ByteBuffer value) throws ProtocolException {
        if (value.position > 0) {
            this.headerLength = value.position + this.output.size();
        }
        try {
            this.output.write(value.data);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    void writeRaw(byte[] value) throws ProtocolException {
        try {
            this.output.write(value);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    void writeOctetString(byte[] value) throws ProtocolException {
        writeTagged(value, 4);
    }

    /**
     * Writes an INTEGER (tag 2) in minimal two's complement form.
     */
    void writeInt(int value) throws ProtocolException {
        writeIntWithLength(value, 2);
    }

    /**
     * Wraps an INTEGER in an explicit constructed tag, e.g. tag 0xA0 with n 5 gives A0 03 02 01
     * 05.
     */
    void writeTaggedInt(int tag, int n) {
        beginConstructed(tag);
        writeInt(n);
        endConstructed();
    }

    /**
     * Writes a one-octet value: FF for true, 00 for false.
     */
    void writeBooleanWithTag(boolean value, int tag) throws ProtocolException {
        try {
            writeTagAndLength(this.output, tag, 1);
            this.output.write(value ? 255 : 0);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    void writeBoolean(boolean value) throws ProtocolException {
        writeBooleanWithTag(value, 1);
    }

    void writeTaggedBoolean(int tag, boolean value) {
        beginConstructed(tag);
        writeBoolean(value);
        endConstructed();
    }

    /**
     * Writes an ENUMERATED (tag 10) using writeIntMinimal, so negative values are encoded as
     * unsigned 32-bit.
     */
    void writeEnumerated(int value) throws ProtocolException {
        writeIntMinimal(value, 10);
    }

    void writeBytesWithTag(byte[] value, int tag) throws ProtocolException {
        writeTagged(value, tag);
    }

    void writeNull() throws ProtocolException {
        writeEmpty(5);
    }

    void writeOidWithTag(String oid, int tag) throws ProtocolException {
        writeOidArray(parseOid(oid), tag);
    }

    void writeOid(String oid) throws ProtocolException {
        writeOidArray(parseOid(oid), 6);
    }

    /**
     * 48 is the universal SEQUENCE tag with the constructed bit, used by encode to wrap the
     * output.
     */
    void setSequenceTag() throws ProtocolException {
        this.tag = 48;
    }

    /**
     * 49 is the universal SET tag with the constructed bit.
     */
    void setSetTag() throws ProtocolException {
        this.tag = 49;
    }

    /**
     * Drops leading octets while the top nine bits are all zero or all one, so the sign survives:
     * 127 gives 7F, 128 gives 00 80, and -129 gives FF 7F.
     */
    void writeIntWithLength(int value, int tag) throws ProtocolException {
        int len = 4;
        // drop redundant leading sign octets
        while (((value & -8388608) == 0 || (value & -8388608) == -8388608) && len > 1) {
            len--;
            value <<= 8;
        }
        try {
            writeTagAndLength(this.output, tag, len);
            while (len > 0) {
                this.output.write((byte) ((value & -16777216) >>> 24));
                value <<= 8;
                len--;
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Encodes value as an unsigned 32-bit number, so the result is never read back as negative.
     */
    void writeIntMinimal(int value, int tag) throws ProtocolException {
        boolean sign;
        int len;
        // With the top bit set, a leading zero octet is added and all four value octets are kept,
        // e.g. 0x80000000 gives length 5 with 00 80 00 00 00.
        boolean sign2 = (((value & (-16777216)) >>> 24) & 128) != 0;
        if (sign2) {
            len = 5;
            sign = true;
        } else {
            len = 4;
            sign = false;
        }
        // Only leading zero octets are dropped and only while the next bit is clear, so 200 gives
        // 00 C8 while 127 gives 7F.
        while ((value & (-8388608)) == 0 && len > 1) {
            len--;
            value <<= 8;
        }
        try {
            writeTagAndLength(this.output, tag, len);
            if (sign) {
                this.output.write(0);
                len--;
            }
            while (len > 0) {
                this.output.write((byte) ((value & (-16777216)) >>> 24));
                value <<= 8;
                len--;
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Writes tag, the length of bytes and bytes unchanged; null is rejected with 445, while an
     * empty array gives a zero length.
     */
    void writeTagged(byte[] bytes, int tag) throws ProtocolException {
        if (bytes == null) {
            throw new ProtocolException(445, "Error encoding.");
        }
        try {
            writeTagAndLength(this.output, tag, bytes.length);
            this.output.write(bytes);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    void writeIntegerBytes(byte[] bytes) throws ProtocolException {
        writeIntegerBytesWithTag(bytes, 2);
    }

    /**
     * Treats bytes as an unsigned magnitude, e.g. 80 01 with tag 2 becomes 02 03 00 80 01; no
     * leading octets are removed.
     */
    void writeIntegerBytesWithTag(byte[] bytes, int tag) throws ProtocolException {
        if (bytes == null) {
            throw new ProtocolException(445, "Error encoding.");
        }
        boolean result = false;
        // A leading byte with its high bit set gets a zero octet, so the value stays positive.
        if (bytes.length > 0 && (bytes[0] & 0xff) >= 128) {
            result = true;
        }
        try {
            writeTagAndLength(this.output, tag, bytes.length + (!result ? 0 : 1));
            if (result) {
                this.output.write(0);
            }
            this.output.write(bytes);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Always prepends a zero octet, even when the first byte is below 0x80; null or empty input is
     * rejected with 445.
     */
    void writeUnsignedInt(byte[] bytes, int tag) throws ProtocolException {
        if (bytes == null || bytes.length == 0) {
            throw new ProtocolException(445, "Error encoding.");
        }
        byte[] newBytes = new byte[bytes.length + 1];
        newBytes[0] = 0;
        System.arraycopy(bytes, 0, newBytes, 1, bytes.length);
        writeTagged(newBytes, tag);
    }

    /**
     * bytes must already start with the unused-bit count, which must not exceed 7; the rest is
     * written unchanged.
     */
    void writeBitBytes(byte[] bytes, int tag) throws ProtocolException {
        if (bytes == null || bytes.length == 0 || bytes[0] > 7) {
            throw new ProtocolException(445, "Error encoding.");
        }
        writeTagged(bytes, tag);
    }

    void writeEmpty(int tag) throws ProtocolException {
        try {
            writeTagAndLength(this.output, tag, 0);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Encodes arcs as OBJECT IDENTIFIER content: the first two arcs share one octet as 40 times
     * the first plus the second, and later arcs are base-128 with continuation bits. With fewer
     * than two arcs only a single zero octet is written.
     */
    private void writeOidArray(int[] oidArr, int tag) throws ProtocolException {
        int len = oidArr.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 1;
        if (len < 2) {
            bos.write(0);
        } else {
            i = 2;
            bos.write((oidArr[0] * 40) + oidArr[1]);
        }
        while (i < len) {
            int subId = oidArr[i];
            // Arcs 0 to 126 fit in one octet without a continuation bit.
            if (subId >= 0 && subId < 127) {
                bos.write(subId);
                i++;
            } else {
                // find the highest non-empty 7-bit group
                int shift = 0;
                int bitSha = 0;
                int denominator = 127;
                int mask = 127;
                // Walks the five 7-bit groups of the int; the last group mask becomes 0xF0000000
                // because bits above 31 fall off, and the next shift ends the loop at zero.
                while (denominator != 0) {
                    if ((subId & denominator) != 0) {
                        mask = denominator;
                        bitSha = shift;
                    }
                    denominator <<= 7;
                    shift += 7;
                }
                while (mask != 127) {
                    // Shifting the top-group mask 0xF0000000 right by 7 gives 0x01E00000, which
                    // covers only four of the next group's seven bits, so it is widened to that
                    // group's full mask 0x0FE00000.
                    if (mask == 31457280) {
                        mask = 266338304;
                    }
                    // Higher groups carry bit 0x80; e.g. 200 has groups 1 and 0x48, giving 81 48.
                    bos.write(((subId & mask) >>> bitSha) | 128);
                    mask >>>= 7;
                    bitSha -= 7;
                }
                bos.write(subId & mask);
                i++;
            }
        }
        byte[] bytes = bos.toByteArray();
        try {
            writeTagAndLength(this.output, tag, bytes.length);
            this.output.write(bytes);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Writes the child's output after a tag and length taken from the child's tag; with a zero tag
     * the child's bytes are spliced in without a header.
     */
    void writeChild(DerEncoder child) throws ProtocolException {
        try {
            if (child.tag != 0) {
                writeTagAndLength(this.output, child.tag, child.output.size());
            }
            this.output.write(child.output.toByteArray());
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    private static void writeTagAndLength(ByteArrayOutputStream bos, int tag, int bytes) throws IOException {
        bos.write(tag);
        writeLength(bos, bytes);
    }

    /**
     * 0x80 as the length octet marks indefinite length; the caller must add the two
     * end-of-contents octets.
     */
    private static void writeTagAndIndefiniteMark(ByteArrayOutputStream bos, int tag) throws IOException {
        bos.write(tag);
        bos.write(128);
    }

    /**
     * Short form below 128; otherwise 0x80 plus the count of significant octets, followed by those
     * octets big-endian, e.g. 300 becomes 82 01 2C.
     */
    private static void writeLength(ByteArrayOutputStream bos, int len) throws IOException {
        if (len >= 128) {
            int octets = 0;
            for (int i = 0; i < 4; i++) {
                if (len >>> (i * 8) != 0) {
                    octets = i + 1;
                }
            }
            bos.write(octets | 128);
            while (octets > 0) {
                bos.write((len >>> ((octets * 8) - 8)) & 255);
                octets--;
            }
            return;
        }
        bos.write(len);
    }

    void setDefiniteLength(boolean definite) {
        this.definiteLength = definite;
    }

    byte[] toBytes() {
        return encode().data;
    }

    /**
     * Returns the finished bytes plus a position offset: with a tag the output is wrapped in a
     * header, without one it is returned as is with position equal to headerLength.
     */
    ByteBuffer encode() throws ProtocolException {
        byte[] data;
        ByteBuffer result = new ByteBuffer();
        if (this.tag != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The definite header is used only when no positioned data was written with
                // writeEncoded and definiteLength is set.
                if (this.headerLength <= 0 && this.definiteLength) {
                    writeTagAndLength(bos, this.tag, this.output.size());
                } else {
                    writeTagAndIndefiniteMark(bos, this.tag);
                    // The two extra octets are the tag and the 0x80 placed before the output, so
                    // position still points at the same byte.
                    result.position = this.headerLength + 2;
                }
                bos.write(this.output.toByteArray());
                // Position is non-zero exactly when the indefinite header was chosen, so this
                // appends the matching 00 00.
                if (result.position != 0) {
                    bos.write(new byte[2]);
                }
                data = bos.toByteArray();
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        } else {
            data = this.output.toByteArray();
            result.position = this.headerLength;
        }
        result.data = data;
        return result;
    }

    /**
     * True only when buf holds exactly one element that ends at the last byte.
     */
    public static boolean isValidEncoding(byte[] buf) {
        return checkEncoding(buf, false);
    }

    /**
     * Checks the framing of the first element in buf; with anExact true bytes after it are
     * allowed, with false the element must fill buf exactly.
     */
    public static boolean checkEncoding(byte[] buf, boolean anExact) {
        int length = buf.length;
        int[] tag = {0};
        int[] contentStart = {0};
        int[] contentEnd = {0};
        int[] start = {0};
        int[] end = {0};
        boolean result = scanTlv(buf, 0, buf.length, tag, contentStart, contentEnd, start, end);
        if (!result) {
            return false;
        }
        if (anExact) {
            result = start[0] == 0 && end[0] <= length;
        } else {
            result = start[0] == 0 && end[0] == length;
        }
        return result;
    }

    /**
     * Parses one header between start and end and reports the tag, content bounds and element
     * bounds through single-entry arrays, returning false instead of throwing on malformed or
     * truncated input. Contents of definite elements are not examined, so only outer framing is
     * checked.
     */
    private static boolean scanTlv(byte[] buf, int start, int end, int[] tagOut, int[] contentStartOut, int[] contentEndOut, int[] tlvStartOut, int[] tlvEndOut) {
        if (buf == null || start < 0 || end > buf.length || end - start < 2) {
            return false;
        }
        tlvStartOut[0] = start;
        int pos = start + 1;
        tagOut[0] = buf[start] & 255;
        int pos2 = pos + 1;
        int lenByte = buf[pos] & 255;
        // A 00 00 pair is the end-of-contents element: two octets with empty content.
        if (tagOut[0] == 0 && lenByte == 0) {
            contentStartOut[0] = pos2;
            contentEndOut[0] = pos2;
            tlvEndOut[0] = pos2;
            return true;
        }
        boolean indefinite;
        if ((lenByte & 128) > 0) {
            char octets = (char) (lenByte & 127);
            if (octets > 4) {
                return false;
            }
            if (octets == 0) {
                lenByte = 0;
                indefinite = true;
            } else {
                if (octets > end - pos2) {
                    return false;
                }
                lenByte = 0;
                int n = 0;
                while (n < octets) {
                    lenByte = (lenByte << 8) | (buf[pos2] & 255);
                    n++;
                    pos2++;
                }
                indefinite = false;
            }
        } else {
            indefinite = false;
        }
        // Four length octets with the top bit set produce a negative length, which fails.
        if (lenByte < 0) {
            return false;
        }
        contentStartOut[0] = pos2;
        // Indefinite constructed content is scanned element by element until a two-octet element
        // with tag 0; the content end excludes that marker.
        if (indefinite) {
            if ((tagOut[0] & 32) == 32) {
                // constructed: scan children until an end-of-contents element
                int[] childTag = {0};
                int[] childContentStart = {0};
                int[] childContentEnd = {0};
                int[] childStart = {0};
                int[] childEnd = {0};
                while (pos2 < end && scanTlv(buf, pos2, end, childTag, childContentStart, childContentEnd, childStart, childEnd)) {
                    if (childTag[0] == 0 && childEnd[0] - childStart[0] == 2) {
                        contentEndOut[0] = childEnd[0] - 2;
                        tlvEndOut[0] = childEnd[0];
                        return true;
                    }
                    pos2 = childEnd[0];
                }
                return false;
            }
            // Indefinite primitive content has no inner elements, so the first pair of octets that
            // are each 00 or 0x20 is taken as the end marker.
            while (pos2 < end - 1) {
                int pos4 = pos2;
                pos2++;
                if ((buf[pos4] & (-33)) == 0 && (buf[pos2] & (-33)) == 0) {
                    contentEndOut[0] = pos4;
                    tlvEndOut[0] = pos4 + 2;
                    return true;
                }
            }
            return false;
        }
        // Definite content must fit before end.
        if (lenByte <= end - pos2) {
            int contentEnd = pos2 + lenByte;
            contentEndOut[0] = contentEnd;
            tlvEndOut[0] = contentEnd;
            return true;
        }
        return false;
    }

    /**
     * Validates that the element at offset fills data up to length exactly and, when it is
     * constructed, splits its content into one child encoder per element. Children are not parsed
     * themselves; parseAll does that.
     */
    public void parseChildren() {
        int[] tag = {0};
        int[] contentStart = {0};
        int[] contentEnd = {0};
        int[] tlvStart = {0};
        int[] tlvEnd = {0};
        if (!scanChild(this.offset, this.length, tag, contentStart, contentEnd, tlvStart, tlvEnd)) {
            throw new ProtocolException(446, "No more data.");
        }
        // Trailing bytes after the element are rejected with 446.
        if (tlvEnd[0] != this.length) {
            throw new ProtocolException(446, "Too much data.");
        }
        this.identifier = tag[0];
        if ((this.identifier & 32) == 32) {
            this.children = new Vector();
            // pos and end are saved first because scanChild overwrites contentStart and contentEnd
            // for each child.
            int pos = contentStart[0];
            int end = contentEnd[0];
            while (pos < end) {
                if (scanChild(pos, end, tag, contentStart, contentEnd, tlvStart, tlvEnd)) {
                    // Each child gets its whole element, header included, starting at its offset
                    // 0, so its own parseChildren sees exactly one element.
                    DerEncoder child = new DerEncoder(StringUtil.copyRange(this.data, tlvStart[0], tlvEnd[0] - tlvStart[0]));
                    child.identifier = tag[0];
                    this.children.add(child);
                    pos = tlvEnd[0];
                } else {
                    throw new ProtocolException(446, "No more data.");
                }
            }
        }
    }

    /**
     * Parses depth-first so every constructed descendant has its children list filled.
     */
    public void parseAll() {
        parseChildren();
        for (int i = 0; i < childCount(); i++) {
            getChild(i).parseAll();
        }
    }

    public int childCount() {
        return this.children == null ? 0 : this.children.size();
    }

    /**
     * Only valid after parseChildren on a constructed element, since children is null otherwise.
     */
    public DerEncoder getChild(int index) {
        return (DerEncoder) this.children.get(index);
    }

    /**
     * Returns the first direct child whose identifier equals tag, or null; children must already
     * have been parsed.
     */
    public DerEncoder findChild(int tag) {
        for (int i = 0; i < childCount(); i++) {
            if (getChild(i).getIdentifier() == tag) {
                return getChild(i);
            }
        }
        return null;
    }

    /**
     * Same scan as scanTlv but over this.data, and it throws 446 for more than four length octets
     * or a negative length instead of returning false.
     */
    private boolean scanChild(int start, int end, int[] tag, int[] contentStart, int[] contentEnd, int[] tlvStart, int[] tlvEnd) {
        if (this.data == null || start < 0 || end > this.data.length || end - start < 2) {
            return false;
        }
        tlvStart[0] = start;
        int pos = start + 1;
        tag[0] = this.data[start] & 255;
        int pos2 = pos + 1;
        int lenByte = this.data[pos] & 255;
        if (tag[0] == 0 && lenByte == 0) {
            contentStart[0] = pos2;
            contentEnd[0] = pos2;
            tlvEnd[0] = pos2;
            return true;
        }
        boolean indefinite;
        if ((lenByte & 128) > 0) {
            byte octets = (byte) (lenByte & Byte.MAX_VALUE);
            if (octets > 4) {
                throw new ProtocolException(446, "Error decoding.");
            }
            if (octets == 0) {
                lenByte = 0;
                indefinite = true;
            } else {
                if (octets > end - pos2) {
                    return false;
                }
                int n = 0;
                lenByte = 0;
                while (n < octets) {
                    lenByte = (lenByte << 8) | (this.data[pos2] & 255);
                    n++;
                    pos2++;
                }
                indefinite = false;
            }
        } else {
            indefinite = false;
        }
        if (lenByte < 0) {
            throw new ProtocolException(446, "Error decoding.");
        }
        contentStart[0] = pos2;
        if (indefinite) {
            if ((tag[0] & 32) == 32) {
                int[] childTag = {0};
                int[] childContentStart = {0};
                int[] childContentEnd = {0};
                int[] childStart = {0};
                int[] childEnd = {0};
                while (pos2 < end && scanChild(pos2, end, childTag, childContentStart, childContentEnd, childStart, childEnd)) {
                    if (childTag[0] == 0 && childEnd[0] - childStart[0] == 2) {
                        contentEnd[0] = childEnd[0] - 2;
                        tlvEnd[0] = childEnd[0];
                        return true;
                    }
                    pos2 = childEnd[0];
                }
                return false;
            }
            while (pos2 < end - 1) {
                int pos4 = pos2;
                pos2++;
                if ((this.data[pos4] & (-33)) == 0 && (this.data[pos2] & (-33)) == 0) {
                    contentEnd[0] = pos4;
                    tlvEnd[0] = pos4 + 2;
                    return true;
                }
            }
            return false;
        }
        if (lenByte <= end - pos2) {
            int elementEnd = pos2 + lenByte;
            contentEnd[0] = elementEnd;
            tlvEnd[0] = elementEnd;
            return true;
        }
        return false;
    }

    /**
     * Records where the tag starts and writes the tag with a placeholder length 0x80, to be
     * patched or kept by finishConstructed.
     */
    public void beginConstructed(int tag) {
        pushLength(this.output.size());
        try {
            this.output.write(new byte[]{(byte) tag, -128});
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    public void endConstructed() {
        finishConstructed(false);
    }

    // Either appends end-of-contents octets or patches the placeholder length written by beginConstructed.
    public void finishConstructed(boolean indefinite) {
        int tagOffset = popLength();
        if (indefinite) {
            try {
                this.output.write(new byte[]{0, 0});
                return;
            } catch (Exception e) {
                throw new ProtocolException(e);
            }
        }
        // pos is the first content byte, so k counts everything written since beginConstructed.
        int pos = tagOffset + 2;
        int k = this.output.size() - pos;
        byte[] data = this.output.toByteArray();
        // Short lengths fit in the placeholder octet, so no bytes shift.
        if (k < 128) {
            data[tagOffset + 1] = (byte) k;
        } else {
            // Long lengths collect their octets big-endian from the low end, e.g. 300 fills the
            // last two entries with 01 2C and sets n to 2.
            byte[] octets = new byte[4];
            int n = 0;
            while (k > 0) {
                octets[3 - n] = (byte) (k & 255);
                k >>= 8;
                n++;
            }
            // The placeholder becomes 0x80 plus n and the n length octets are inserted after it,
            // shifting all content; outer constructs still open started before this point, so
            // their recorded offsets stay valid.
            data[tagOffset + 1] = (byte) (n | 128);
            byte[] t = new byte[data.length + n];
            System.arraycopy(data, 0, t, 0, pos);
            System.arraycopy(octets, 4 - n, t, pos, n);
            System.arraycopy(data, pos, t, pos + n, data.length - tagOffset - 2);
            data = t;
        }
        this.output.reset();
        try {
            this.output.write(data);
        } catch (Exception e2) {
            throw new ProtocolException(e2);
        }
    }

    /**
     * Opens a SEQUENCE (0x30); it must be closed by endSequence, endConstructed or finish.
     */
    public void beginSequence() {
        beginConstructed(48);
    }

    public void endSequence() {
        finish(false);
    }

    /**
     * With indefinite true the 0x80 placeholder is kept and 00 00 is appended; with false the
     * definite length is patched in.
     */
    public void finish(boolean indefinite) {
        finishConstructed(indefinite);
    }

    private void pushLength(int value) {
        this.lengthStack.add(Integer.valueOf(value));
    }

    /**
     * Returns the offset of the most recently opened construct; closing more than were opened
     * throws 445.
     */
    private int popLength() {
        if (this.lengthStack.size() <= 0) {
            throw new ProtocolException(445, "Asn encoding error.");
        }
        int lv = ((Integer) this.lengthStack.lastElement()).intValue();
        this.lengthStack.removeElementAt(this.lengthStack.size() - 1);
        return lv;
    }
}
