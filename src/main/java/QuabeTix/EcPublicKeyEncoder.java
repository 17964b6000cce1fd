/*
 * Writes the EC key in ecKey, which must be set before writeTo runs, as a PKCS#8 PrivateKeyInfo.
 * The outer sequence holds version 0, then the EC public key OID with the key's curve OID, then an
 * octet string wrapping an ECPrivateKey sequence.
 */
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
        // 48 is the DER SEQUENCE tag.
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(DerEncoder b) throws ProtocolException {
        DerEncoder oidSeq = new DerEncoder();
        oidSeq.setSequenceTag();
        oidSeq.writeOid("1.2.840.10045.2.1");
        oidSeq.writeOid(ecKey.getCurveOid());
        DerEncoder keySeq = new DerEncoder();
        keySeq.setSequenceTag();
        keySeq.writeInt(1);
        keySeq.writeBytesWithTag(ecKey.privateKey, 4);
        // The public point, under explicit tag [1], is added only when both coordinates are
        // non-empty.
        if (this.ecKey.publicX != null && this.ecKey.publicY != null && this.ecKey.publicX.length > 0 && this.ecKey.publicY.length > 0) {
            byte[] point = this.ecKey.encodePoint(false);
            DerEncoder seq = new DerEncoder();
            seq.beginConstructed(0xA1);
            seq.writeUnsignedInt(point, 3);
            seq.endConstructed();
            keySeq.writeChild(seq);
        }

        DerEncoder encoded = new DerEncoder();
        encoded.setSequenceTag();
        encoded.writeInt(0);
        encoded.append(oidSeq.encode());
        encoded.writeBytesWithTag(keySeq.toBytes(), 4);
        b.append(encoded.encode());
    }

    EcKeyData ecKey;

}
