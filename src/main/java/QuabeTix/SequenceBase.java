package QuabeTix;

import java.util.Vector;

/**
 * SET (tag 0x31 = 49) of elements of one kind, built by newElement. The elements accumulate across calls
 * so decoding can resume.
 */
abstract class SequenceBase extends AsnObject {

    private int consumed = 0;

    Vector elements = new Vector();

    public SequenceBase() {
        this.expectedTag = 49;
    }

    public void addItem(AsnObject asnDecoder) {
        this.elements.add(asnDecoder);
    }

    public int getItemCount() {
        return this.elements.size();
    }

    public AsnObject getItem(int i) {
        return (AsnObject) this.elements.get(i);
    }

    @Override
    protected int parseContents(byte[] data, int offset) {
        int next;
        // Decodes item after item until the content length is used up or an end marker is found.
        while (!this.complete) {
            int size = this.elements.size();
            AsnObject item;
            // continue an unfinished last item, else start a new one
            if (size > 0 && !getItem(size - 1).complete) {
                item = getItem(size - 1);
            } else {
                // an empty set, or one already at its end, needs no new item
                offset = advance(0, data, offset);
                if (this.complete) {
                    break;
                }
                item = newElement();
                this.elements.add(item);
            }
            // Item tags are not checked against the item's expected tag. The tag actually found is
            // kept through adoptFoundTag.
            item.setCheckTag(false);
            next = item.decodeFrom(data, offset);
            // Stops at the first item that needs more data. The next call resumes that item.
            if (!item.complete) {
                return next;
            }
            item.adoptFoundTag();
            offset = advance(item.headerLength + item.contentLength, data, next);
        }
        return offset;
    }

    /**
     * Adds the full item size, header plus content, to the running total. For definite length the
     * set is complete once the total reaches contentLength.
     */
    protected int advance(int length, byte[] data, int offset) {
        this.consumed += length;
        if (this.indefinite) {
            // two zero bytes end an indefinite-length encoding
            if (data.length > offset + 1 && readUnsignedByte(data, offset) == 0 && readUnsignedByte(data, offset + 1) == 0) {
                this.complete = true;
                return offset + 2;
            }
            return offset;
        }
        if (this.consumed >= this.contentLength) {
            this.complete = true;
        }
        return offset;
    }

    protected abstract AsnObject newElement();
}
