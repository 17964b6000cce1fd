/*
 * Encodes a DER SET (tag 0x31) whose elements must all be TransportSession objects; newElement
 * supplies a TransportSession for each decoded element, and writeTo serializes every element into
 * one buffer before tagging it.
 */
package QuabeTix;

class AttributeSetCodec extends SequenceBase {
public AttributeSetCodec() {
   expectedTag = 0x31;
}


@Override
protected AsnObject newElement() {
   return new TransportSession();
}


@Override
public void writeTo(DerEncoder out) throws ProtocolException {
   DerEncoder featuresBuf = new DerEncoder();
   for (int i = 0; i < elements.size(); i++) {
// Every element must be a TransportSession; any other type aborts encoding with error 222.
if (!(elements.get(i) instanceof TransportSession))
throw new ProtocolException(222, "Type validation error in PKCS12AttrSet."
);
((TransportSession) elements.get(i)).writeTo(featuresBuf);
}
   // The tag is set only after all elements are written, so one 0x31 header wraps the concatenated
   // element bytes.
   featuresBuf.setTag(expectedTag);
   out.append(featuresBuf.encode());
}
}
