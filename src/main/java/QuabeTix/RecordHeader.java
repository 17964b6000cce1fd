/*
 * Serializes a record as a short length, two version bytes and an int session id, followed by the
 * payload, and parses the same layout back. encode writes a zero length first and patches it once
 * the payload size is known. decode reads the length first and uses it to size the payload read.
 */
package QuabeTix;

class RecordHeader {
    
    private int length = 0;
    private int majorVersion = 0;
    private int minorVersion = 0;
    private int sessionId = 0;
    private byte[] payload = null;

    public int getLength() {
        return length;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getSessionId() {
        return sessionId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    
    public byte[] encode() {
        BinaryBuffer buf = new BinaryBuffer();
        // placeholder for the length, filled in once the payload is written
        buf.writeShort(0);
        buf.writeByte((byte) majorVersion);
        buf.writeByte((byte) minorVersion);
        buf.writeInt(sessionId);
        if (payload != null) buf.writeBytes(payload);

        // The length field counts payload bytes only, not the header: a 5-byte payload stores 5,
        // and no payload stores 0.
        int recordLength = payload == null ? 0 : payload.length;
        buf.setShortAt(0, recordLength);

        return buf.toByteArray();
    }

    public void decode(byte[] data) {
        BinaryBuffer buf = new BinaryBuffer(data);

        length = buf.readShort();
        // Masking keeps the version bytes unsigned, so 0xFF reads as 255 instead of -1.
        majorVersion = buf.readByte() & 0xff;
        minorVersion = buf.readByte() & 0xff;
        sessionId = buf.readInt();
        // The payload size is taken from the header's length field, not from the size of data.
        payload = buf.readBytes(length);
    }
}
