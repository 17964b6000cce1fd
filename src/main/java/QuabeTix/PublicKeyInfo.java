/*
 * Encodes and decodes a public key record made of an algorithm identifier followed by the key
 * bits. Decoding reads both parts, strips the leading unused-bits byte, and then, by algorithm
 * OID, either parses or wraps the rest into key. Encoding writes only algorithmId and publicKey,
 * so key takes no part in the output.
 */
package QuabeTix;

class PublicKeyInfo extends AsnObject
{
   AlgorithmParams algorithmId;
   OctetStringValue publicKey;
   AsnObject key;

   public PublicKeyInfo()
   {
      algorithmId = new AlgorithmParams();
      publicKey = new OctetStringValue();
      key = null;
      // 48 is the DER SEQUENCE tag, 0x30; it is used both to check input and to tag output.
      expectedTag = 48;
   }

   /**
    * Encodes both parts into a separate buffer, tags it as a sequence, and appends the result to
    * buf.
    */
   @Override
   public void writeTo(DerEncoder buf) throws ProtocolException
   {
      DerEncoder b = new DerEncoder();
      algorithmId.writeTo(b);
      publicKey.writeTo(b);
      b.setTag(expectedTag);
      buf.append(b.encode());
   }

   @Override
   protected int parseContents(byte[] blob, int offset)
   {
      // If either part is incomplete, the offset reached so far is returned without reading the
      // key.
      offset = algorithmId.decodeFrom(blob, offset);
      if (!algorithmId.complete)
         return offset;
      offset = publicKey.decodeFrom(blob, offset);
      if (!publicKey.complete)
         return offset;

      // the first content byte (unused bits) must be zero
      byte[] pk = publicKey.contents;
      if (pk[0] != 0)
         throw new ProtocolException(225, "Unrecognized public key format.");

      byte[] pkb = new byte[pk.length - 1];
      System.arraycopy(pk, 1, pkb, 0, pkb.length);
      // The RSA OID parses the bytes as RsaPublicKey, the next OID parses them as an ASN.1 octet
      // string, and the other listed OIDs keep the raw bytes; any other OID throws.
      if (algorithmId.algorithm.oid.equals("1.2.840.113549.1.1.1"))
      {
         key = new RsaPublicKey();
         key.decodeFrom(pkb, 0);
      }
      else if (algorithmId.algorithm.oid.equals("1.2.840.10040.4.1"))
      {
         key = new Asn1OctetString();
         key.decodeFrom(pkb, 0);
      }
      else if (algorithmId.algorithm.oid.equals("1.2.840.10045.2.1"))
      {
         key = new OctetStringValue(pkb);
      }
      else if (algorithmId.algorithm.oid.equals("1.3.101.112") || algorithmId.algorithm.oid.equals("1.3.101.113"))
      {
         key = new OctetStringValue(pkb);
      }
      else
         throw new ProtocolException(225, "Unrecognized public key format (algorithm: " + algorithmId.algorithm.oid + ").");

      return readEndMarker(blob, offset);
   }
}
