/*
 * Encodes and decodes a certificate's to-be-signed SEQUENCE in a fixed order: version, the fields
 * for that version, signature algorithm, an optional [0] field, issuer name, validity period and
 * an optional [1] field. parseContents decodes each part in turn and stops at the first part that
 * is not complete, returning the position reached. checkTag0 and checkTag1 decide from each
 * optional field's leading byte whether that field is present. The decision is kept in the field's
 * check flag, which writeTo also reads to decide what to emit.
 */
package QuabeTix;

class TbsCertificateAsn1 extends AsnObject
{
	// Subfields of the TBSCertificate Block:
	IntegerValue version = new IntegerValue();	// dummy field, used for version number
	SequentialCipher v1Fields = new SequentialCipher();   // V1 fields
	TaggedOctetStringDecoder v3Fields = new TaggedOctetStringDecoder();   // V3 fields
	SignatureSpec signatureAlgorithm = new SignatureSpec();	// Algorithm identifier
	AttributeValueSet tag0Field = new AttributeValueSet();
	AlgorithmParams issuerName = new SignatureSpec();
	AsnOctetStringDecoder validityPeriod = new AsnOctetStringDecoder();
	AttributeValueSet tag1Field = new AttributeValueSet();

	/**
	 * These stop the presence test from repeating once it has been made, so a later parseContents
	 * call keeps the earlier decision.
	 */
	private boolean tag0Checked = false;
	private boolean tag1Checked = false;


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// TbsCertificateAsn1()
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	public TbsCertificateAsn1()
	{
		expectedTag = 0x30;
		// Both optional fields start disabled, so a new object writes neither until their check
		// flags are enabled.
		tag0Field.setCheckEnabled(false);
		tag1Field.setCheckEnabled(false);
		tag0Field.expectedTag = 0xa0;
		tag1Field.expectedTag = 0xa1;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// writeTo()
	//
	// Write this Certificate object to a DER object.
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void writeTo(DerEncoder output) throws ProtocolException
	{
		DerEncoder subTags = new DerEncoder();

		version.writeTo(subTags);
		// Only versions 1 and 3 add fields; any other value writes just the version.
		if(version.value == 1)
		{
			v1Fields.writeTo(subTags);
		}
		else if(version.value == 3)
		{
			// The v3 fields are always written with tag 0x80, whatever tag they were decoded with.
			v3Fields.expectedTag = 0x80;
			v3Fields.writeTo(subTags);
		}

		signatureAlgorithm.writeTo(subTags);
		if(tag0Field.getCheckEnabled())
		{
			tag0Field.setExpectedTag(0xa0);
			tag0Field.writeTo(subTags);
		}
		issuerName.writeTo(subTags);
		validityPeriod.writeTo(subTags);
		if(tag1Field.getCheckEnabled())
		{
			tag1Field.setExpectedTag(0xa1);
			tag1Field.writeTo(subTags);
		}

		subTags.setTag(expectedTag);
		output.append(subTags.encode());
	}


	@Override
	protected int parseContents(byte[] fileBytes, int pos)
	{
		// Each part returns the new position and sets complete; an incomplete part ends the parse
		// at that position.
		pos = version.decodeFrom(fileBytes,pos);
		if (!version.complete){
			return pos;
		}
		else
		{
			if (version.value==1)
			{
				pos = v1Fields.decodeFrom(fileBytes,pos);
				if (!v1Fields.complete){
					return pos;
				}
			}
			else if (version.value==3)
			{
				pos = v3Fields.decodeFrom(fileBytes,pos);
				if (!v3Fields.complete){
					return pos;
				}
			}
			else
			{
				// Versions other than 1 and 3 are rejected with error 446.
				throw new ProtocolException(446, "not supported version number");
			}
		}

		pos = signatureAlgorithm.decodeFrom(fileBytes, pos);
		if(!signatureAlgorithm.complete) return pos;

		if(!tag0Checked)
		{
			// At end of input the [0] presence test is put off rather than settled as absent.
			if(pos >= fileBytes.length) return pos;

			checkTag0(fileBytes, pos);
		}

		if(tag0Field.getCheckEnabled())
		{
			pos = tag0Field.decodeFrom(fileBytes, pos);
			if(!tag0Field.complete) return pos;
		}

		pos = issuerName.decodeFrom(fileBytes, pos);
		if(!issuerName.complete) return pos;

		pos = validityPeriod.decodeFrom(fileBytes, pos);
		if(!validityPeriod.complete) return pos;

		// The [1] field is optional at the end: with no bytes left it is skipped and the end
		// marker is read.
		if(pos < fileBytes.length)
		{
			if(!tag1Checked) checkTag1(fileBytes, pos);

			if(tag1Field.getCheckEnabled())
			{
				pos = tag1Field.decodeFrom(fileBytes, pos);
				if(!tag1Field.complete) return pos;
			}
		}

		return this.readEndMarker(fileBytes, pos);
	}

	protected void checkTag0(byte[] fileBytes, int pos)
	{
		int headerByte = readUnsignedByte(fileBytes, pos);

		// Exact match: only the byte 0xa0 marks the [0] field as present.
		if(headerByte == 0xa0) tag0Field.setCheckEnabled(true);
		else tag0Field.setCheckEnabled(false);

		tag0Checked = true;
	}

	protected void checkTag1(byte[] fileBytes, int pos)
	{
		int headerByte = readUnsignedByte(fileBytes, pos);

		// Masked test: any byte with both 0x80 and 0x20 set, such as 0xa1 or 0xa3, enables the [1]
		// field.
		if((headerByte & 0xA0) == 0xA0) tag1Field.setCheckEnabled(true);
		else tag1Field.setCheckEnabled(false);

		tag1Checked = true;
	}
}
