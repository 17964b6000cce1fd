/*
 * Holds fields decoded from one header record in a BinaryBuffer. parse reads them in a fixed order
 * and appends the table bytes, names and attribute bytes to the collections created in the
 * constructor. The layout depends on protocolVersion: version 1 has no version field. Because
 * parse appends rather than replaces, parsing twice into one instance accumulates the table, names
 * and attributes.
 */
package QuabeTix;

class PacketHeader {
    public TextBuffer table;
    public StringList names;
    public TextBuffer attributes;
    public int totalLength;
    public int entryCount;
    public int version;
    public int kind;
    public int status;
    public int checksum;
    public int id;

    public PacketHeader() {
        this.table = new TextBuffer();
        this.names = new StringList();
        this.attributes = new TextBuffer();
        this.totalLength = 0;
        this.entryCount = 0;
        this.version = 0;
        this.kind = 0;
        this.status = 0;
        this.checksum = 0;
        this.id = 0;
    }

    public void parse(int protocolVersion, BinaryBuffer buffer) {

        totalLength = buffer.readInt();
        // The position right after the length field; totalLength is counted from here.
        int headerStart = buffer.position();
        entryCount = buffer.readShort();
        // The table bytes are preceded by their own short length.
        table.appendBytes(buffer.readBytes(buffer.readShort()));

        for (int x = 0; x < entryCount; ++x) {
            // Each of the entryCount names has its own short length prefix.
            names.addString(StringUtil.bytesToString(buffer.readBytes(buffer.readShort())));
        }

        if (protocolVersion != 1)
            version = buffer.readInt();
        kind = buffer.readInt();
        status = buffer.readByte();
        id = buffer.readShort();
        short attrCount = buffer.readShort();
        attributes.appendBytesAt(buffer.readBytes(attrCount), attrCount);
        // Bytes left in the record are totalLength minus the bytes read since headerStart. The
        // checksum is read only if at least 4 remain; otherwise it stays 0. Example: with
        // totalLength 40 and 36 bytes read, 4 remain and the checksum is read.
        if ((totalLength - buffer.position() + headerStart) >= 4)
            checksum = buffer.readInt();
    }
}
