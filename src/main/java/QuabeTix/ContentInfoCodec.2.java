/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) of a version, an optional middle field chosen by
 * that version, then dataInfo and extensionData. writeTo and parseContents visit the fields in the
 * same order, so a change to one must be mirrored in the other.
 */
package QuabeTix;

/**
 * ASN.1 SEQUENCE whose second element depends on the value of the first.
 */
/*package*/ class ContentInfoCodec extends AsnObject {
DefaultTcpListener contentVersion;
SequentialCipher issuerData;
SignedDataCodec signedData;
ConnectionSession dataInfo;
FilterAdapter extensionData;

public ContentInfoCodec() {
   contentVersion = new DefaultTcpListener();
   issuerData = new SequentialCipher();
   signedData = new SignedDataCodec();
   dataInfo = new ConnectionSession();
   extensionData = new FilterAdapter();
   expectedTag = 0x30;
}


@Override
public void writeTo(DerEncoder out) throws ProtocolException {
   DerEncoder inner = new DerEncoder();

   contentVersion.writeTo(inner);
// Version 0 writes issuerData and version 2 writes signedData; any other value writes no middle
// field, so the sequence holds only version, dataInfo and extensionData.
if (contentVersion.value == 0) {
   issuerData.writeTo(inner);
} else
if (contentVersion.value == 2) {
   signedData.writeTo(inner);
}
   dataInfo.writeTo(inner);
   extensionData.writeTo(inner);

   inner.setTag(expectedTag);
   out.append(inner.encode());
}


@Override
protected int parseContents(byte[] buffer, int pos) {
   pos = contentVersion.decodeFrom(buffer, pos);
// Each field is decoded in turn, and the first one not reported complete ends parsing at the
// position it reached.
if (!contentVersion.complete) return pos;
if (contentVersion.value == 0) {
   pos = issuerData.decodeFrom(buffer, pos);
   if (!issuerData.complete) return pos;
} else
if (contentVersion.value == 2) {
   pos = signedData.decodeFrom(buffer, pos);
   if (!signedData.complete) return pos;
}

   pos = dataInfo.decodeFrom(buffer, pos);
if (!dataInfo.complete) return pos;

   pos = extensionData.decodeFrom(buffer, pos);
if (!extensionData.complete) return pos;
   // The end marker is read only after every field has been decoded completely.
   pos = readEndMarker(buffer, pos);


   return pos;
}
}
