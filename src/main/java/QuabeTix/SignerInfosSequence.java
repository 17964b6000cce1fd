package QuabeTix;

class SignerInfosSequence extends SequenceBase {
	/// <summary>
	/// Creates an empty SignerInfos collection.
	/// </summary>
	public SignerInfosSequence() {
		super();
		// ASN.1 SET tag
		expectedTag = 49;
	}

	/// <summary>
	/// Writes the SignerInfos collection to the specified buffer.
	/// </summary>
	/// <param name="buf">The buffer into which this object is written.</param>
	@Override
	public void writeTo(DerEncoder buf) throws ProtocolException {
		DerEncoder temp = new DerEncoder();
		// Every item must be a TbsCertificateAsn1; the first item of another type aborts the write
		// with error 222.
		for (int i = 0; i < elements.size(); i++) {
			if (!(elements.get(i) instanceof TbsCertificateAsn1)) {
				throw new ProtocolException(222, "Type validation error in SignerInfos.");
			}

			((TbsCertificateAsn1) elements.get(i)).writeTo(temp);
		}

		// The elements are wrapped under the SET tag only after all of them have been encoded.
		temp.setTag(expectedTag);
		buf.append(temp.encode());
	}

	/// <summary>
	/// Creates a new signer info item for the current item list.
	/// </summary>
	/// <returns>The new item.</returns>
	@Override
	protected AsnObject newElement() {
		// Decoding builds each member as a TbsCertificateAsn1, matching the type that writeTo
		// requires.
		return new TbsCertificateAsn1();
	}
}
