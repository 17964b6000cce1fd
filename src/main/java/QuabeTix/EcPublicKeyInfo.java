/*
 * Writes an EC public key as a DER SEQUENCE holding an algorithm SEQUENCE of id-ecPublicKey and
 * the curve OID, then the key bytes.
 */
package QuabeTix;

// SubjectPublicKeyInfo structure for an EC public key.
class EcPublicKeyInfo extends AsnObject {
	String curveOid;
	byte[] publicKey;
	
	
	public EcPublicKeyInfo() {
		// 48 is 0x30, the DER SEQUENCE tag.
		expectedTag = 48;
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	public void writeTo(DerEncoder writer) throws ProtocolException {
		DerEncoder oidWriter = new DerEncoder();
		oidWriter.setSequenceTag();
		oidWriter.writeOid("1.2.840.10045.2.1");
		oidWriter.writeOid(curveOid);

		DerEncoder publicKeyWriter = new DerEncoder();
		publicKeyWriter.setSequenceTag();
		publicKeyWriter.append(oidWriter.encode());
		// The key bytes follow the encoded algorithm identifier.
		publicKeyWriter.writeUnsignedInt(publicKey, 3);

		writer.append(publicKeyWriter.encode());
	}
}
