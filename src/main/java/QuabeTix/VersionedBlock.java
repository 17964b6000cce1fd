/*
 * Stores a version int and a flags byte as the payload of a RecordHeader record; encode sets major
 * version 2 before delegating to the base encoder, and decode reads both values back in the same
 * order.
 */
package QuabeTix;

class VersionedBlock extends RecordHeader {
private int version = 0;
private int flags = 0;

public VersionedBlock() {

}


@Override
public byte[] encode() {
   BinaryBuffer val = new BinaryBuffer();
   val.writeInt(version);
   val.writeByte((byte) flags);
   this.setMajorVersion(2);
   this.setPayload(val.toByteArray());
   return super.encode();
}


@Override
public void decode(byte[] raw) {
   super.decode(raw);
   BinaryBuffer val = new BinaryBuffer(this.getPayload());
   version = val.readInt();
   // The mask makes the flag byte read as 0 to 255 instead of a negative int.
   flags = ((int) val.readByte()) & 0xff;
}
}
