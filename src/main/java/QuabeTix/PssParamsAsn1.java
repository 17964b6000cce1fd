/*
 * Represents the parameter block of a PSS signature as a DER SEQUENCE of four optional
 * context-tagged fields: [0] hash, [1] mask generation, [2] salt length and [3] trailer.
 * parseContents reads whichever fields are present and leaves the rest at the defaults set in the
 * constructor. writeTo emits only the fields that differ from those defaults.
 */
package QuabeTix;

class PssParamsAsn1 extends AsnObject
{
	SignatureSpec hashAlgorithm = new SignatureSpec();	// defaults to SHA-1
	Sha1MgfParams maskGenAlgorithm = new Sha1MgfParams(); // defaults to SHA-1
	IntegerValue saltLength = new IntegerValue();
	IntegerValue trailerField = new IntegerValue();	// defaults to 1.

	public PssParamsAsn1()
	{
		// These defaults must match the values writeTo compares against, or fields left at their
		// defaults would be written out.
		hashAlgorithm.algorithm.oid = "1.3.14.3.2.26";
		hashAlgorithm.parameters.setCheckEnabled(false);
		saltLength.value = 20;
		trailerField.value = 1;
		expectedTag = 0x30;
	}
	@Override
	protected int parseContents(byte[] fileBytes, int pos)
	{
		// Fields are tested in tag order [0] to [3] at the current position, so a field that
		// appears out of order is never read.
		if(readUnsignedByte(fileBytes, pos) == 0xa0)
		{
			AsnObject field = new AsnObject();
			field.setExpectedTag(0xa0);
			// The outer tagged wrapper is decoded first, pos moves past it, and its contents go to
			// the inner field's decoder.
			pos = field.decodeFrom(fileBytes, pos);
			hashAlgorithm.decode(field.contents);
		}

		if(readUnsignedByte(fileBytes, pos) == 0xa1)
		{
			AsnObject field = new AsnObject();
			field.setExpectedTag(0xa1);
			pos = field.decodeFrom(fileBytes, pos);
			maskGenAlgorithm.decode(field.contents);
		}

		if(readUnsignedByte(fileBytes, pos) == 0xa2)
		{
			AsnObject field = new AsnObject();
			field.setExpectedTag(0xa2);
			pos = field.decodeFrom(fileBytes, pos);
			saltLength.decode(field.contents);
		}

		if(readUnsignedByte(fileBytes, pos) == 0xa3)
		{
			AsnObject field = new AsnObject();
			field.setExpectedTag(0xa3);
			pos = field.decodeFrom(fileBytes, pos);
			trailerField.decode(field.contents);
		}
		// Marked complete whichever fields were present.
		complete = true;
		return pos;
	}

	@Override
	public void writeTo(DerEncoder derEncode) throws ProtocolException
	{
		// Fields are collected in a separate encoder so the whole sequence can be wrapped with
		// expectedTag at the end.
		DerEncoder der = new DerEncoder();

		if(hashAlgorithm != null && !hashAlgorithm.algorithm.oid.equals("1.3.14.3.2.26"))
		{
			DerEncoder derHash = new DerEncoder();
			hashAlgorithm.writeTo(derHash);
			derHash.setTag(0xa0);
			der.append(derHash.encode());
		}

		// The mask generation field is written only when it has params whose algorithm OID differs
		// from the default.
		if(maskGenAlgorithm != null && maskGenAlgorithm.params != null &&
		   !maskGenAlgorithm.params.algorithm.oid.equals("1.3.14.3.2.26"))
		{
			DerEncoder derMgf = new DerEncoder();
			maskGenAlgorithm.writeTo(derMgf);
			derMgf.setTag(0xa1);
			der.append(derMgf.encode());
		}
		// Salt length and trailer field are written only when they differ from their defaults of
		// 20 and 1.
		if(saltLength.value != 20)
		{
			// For example, a salt length of 32 is encoded here under tag [2], while 20 produces no
			// field.
			DerEncoder derSalt = new DerEncoder();
			saltLength.writeTo(derSalt);
			derSalt.setTag(0xa2);
			der.append(derSalt.encode());
		}

		if(trailerField.value != 1)
		{
			DerEncoder derField = new DerEncoder();
			trailerField.writeTo(derField);
			derField.setTag(0xa3);
			der.append(derField.encode());
		}

		der.setTag(expectedTag);
		derEncode.append(der.encode());

	}

}
