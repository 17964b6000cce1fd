package QuabeTix;

/**
* Encodes an EC key as a PKCS#8 private key structure.
*/
class EcPublicKeyEncoder extends AsnObject {

    /**
    * Constructs a new EC key encoder.
    */
    public EcPublicKeyEncoder() {
        super();
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(AsnBuffer b) throws ProtocolException {
        AsnBuffer oidSeq = new AsnBuffer();
        oidSeq.setSequenceTag();
        oidSeq.writeOid("1.2.840.10045.2.1");
        oidSeq.writeOid(ecKey.getCurveOid());
        AsnBuffer keySeq = new AsnBuffer();
        keySeq.setSequenceTag();
        keySeq.writeInt(1);
        keySeq.writeBytesWithTag(ecKey.privateKey, 4);
        if (this.ecKey.x != null && this.ecKey.y != null && this.ecKey.x.length > 0 && this.ecKey.y.length > 0) {
            byte[] point = this.ecKey.encodePoint(false);
            AsnBuffer seq = new AsnBuffer();
            seq.beginConstructed(0xA1);
            seq.writeUnsignedInt(point, 3);
            seq.endConstructed();
            keySeq.writeChild(seq);
        }

        AsnBuffer encoded = new AsnBuffer();
        encoded.setSequenceTag();
        encoded.writeInt(0);
        encoded.append(oidSeq.encode());
        encoded.writeBytesWithTag(keySeq.toBytes(), 4);
        b.append(encoded.encode());
    }

    EcKeyData ecKey;

}
