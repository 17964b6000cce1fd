package QuabeTix;

class AttributeSetCodec extends SequenceBase {
public AttributeSetCodec() {
   expectedTag = 0x31;
}


@Override
protected AsnObject newElement() {
   return new Pkcs12Attribute();
}


@Override
public void writeTo(DerEncoder out) throws ProtocolException {
   DerEncoder featuresBuf = new DerEncoder();
   for (int i = 0; i < elements.size(); i++) {
// Every element must be a Pkcs12Attribute; any other type aborts encoding with error 222.
if (!(elements.get(i) instanceof Pkcs12Attribute))
throw new ProtocolException(222, "Type validation error in PKCS12AttrSet."
);
((Pkcs12Attribute) elements.get(i)).writeTo(featuresBuf);
}
   // Tag 0x31 is the ASN.1 SET tag.
   featuresBuf.setTag(expectedTag);
   out.append(featuresBuf.encode());
}
}
