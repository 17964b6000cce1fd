/*
 * Encodes and decodes one GeneralName, where the low four bits of the tag select the name form.
 * writeTo emits rfc822Name, dNSName and URI as raw IA5 bytes and an IPv4 dotted address as four
 * octets, and throws ProtocolException for every other form. decodeFrom reads the tag from the
 * input, picks a matching decoder, and stores the decoded text in altName and the form in
 * nameType. It returns the index after the element, or the start index when the element is
 * incomplete.
 */
package QuabeTix;

class AltNameExtension extends AsnObject {
	// Encoding fields
	String altName = "";
	int nameType = 0;

	public AltNameExtension(){
		expectedTag = 0xA0;
	}

	@Override
	public void writeTo(DerEncoder dst) throws ProtocolException{
		DerEncoder tmpBuf = new DerEncoder();

		tmpBuf.setTag(expectedTag);

		// nameType follows the tag, so expectedTag 0x82 gives 2, a dNSName.
		nameType = expectedTag & 0x0F;

		switch ((expectedTag & 0x0F)){
		case 0: // GeneralName ::= CHOICE {
				//     otherName                       [0]    OtherName
				throw new ProtocolException("SubjectAltName:" + expectedTag + " not supported.");
		case 1: // rfc822Name                      [1]    IA5String
			tmpBuf.writeRaw(StringUtil.toBytes(altName));
			break;
		case 2: // dNSName                         [2]    IA5String
			tmpBuf.writeRaw(StringUtil.toBytes(altName));
			break;
		case 3: // x400Address                     [3]    ORAddress
		case 4: // directoryName                   [4]    Name
		case 5: // ediPartyName                    [5]    EDIPartyName
			throw new ProtocolException("SubjectAltName:" + expectedTag + " not supported.");
		case 6: // uniformResourceIdentifier       [6]    IA5String
			tmpBuf.writeRaw(StringUtil.toBytes(altName));
			break;
		case 7: // iPAddress                       [7]    OCTET STRING
			String[] parts = StringUtil.split(altName, ".", false);

			if (parts.length != 4) {
				throw new ProtocolException(altName + " not supported");
			}

			tmpBuf.writeRaw(new byte[] { (byte)(Integer.parseInt(parts[0]) & 0xFF), (byte)(Integer.parseInt(parts[1]) & 0xFF), (byte)(Integer.parseInt(parts[2]) & 0xFF), (byte)(Integer.parseInt(parts[3]) & 0xFF) });
			break;
		case 8: // registeredID                    [8]    OBJECT IDENTIFIER
		default:
			throw new ProtocolException("SubjectAltName:" + expectedTag + " not supported.");
		}

		dst.append(tmpBuf.encode());
	}

	@Override
	public int decodeFrom(byte[] src, int i){
		int startIndex = i;

		// With no bytes left, nothing is consumed.
		if (startIndex >= src.length){
			return i;
		}

		AsnObject decoder = new AsnObject();
		// The low four bits of the first byte pick the name form.
		nameType = readUnsignedByte(src, i) & 0x0F;

		switch (nameType){
		case 0: // GeneralName ::= CHOICE {
				//     otherName                       [0]    OtherName
			decoder = new ContentTypeCodec();
			break;
		case 1: // rfc822Name                      [1]    IA5String
			decoder = new AsnObject();
			break;
		case 2: // dNSName                         [2]    IA5String
			decoder = new AsnObject();
			break;
		case 3: // x400Address                     [3]    ORAddress
			break;
		case 4: // directoryName                   [4]    Name
			break;
		case 5: // ediPartyName                    [5]    EDIPartyName
			break;
		case 6: // uniformResourceIdentifier       [6]    IA5String
			decoder = new AsnObject();
			break;
		case 7: // iPAddress                       [7]    OCTET STRING
			decoder = new AsnOctetStringDecoder();
			break;
		case 8: // registeredID                    [8]    OBJECT IDENTIFIER
			break;
		}

		// Records the context-specific tag for this form; for example, form 7 gives 0x87.
		expectedTag = 0x80 | nameType;

		// The decoder is told to expect exactly the tag byte present, so its tag check accepts
		// that byte.
		decoder.setExpectedTag(readUnsignedByte(src, i));
		i = decoder.decodeFrom(src, i);

		// An incomplete element consumes nothing and returns the start index.
		if (!decoder.complete){
			return startIndex;
		}

		// Copy values from the decoded name
		if (nameType == 0 && ((ContentTypeCodec)decoder).oidCodec.oid.equals("1.3.6.1.4.1.311.20.2.3")){
			int pos = 0;
			byte[] contents = ((ContentTypeCodec)decoder).valueCodec.inner.contents;
			while (pos < contents.length && contents[pos] != 0) {
				pos++;
			}
			altName = StringUtil.bytesToString(contents, 0, pos);
		}
		else if (nameType == 7){
			// Only a four-byte address is accepted, and it is rendered with unsigned bytes, so
			// 0xC0 prints as 192.
			if (decoder.contents.length == 4) {
				altName = "" + (decoder.contents[0] & 0xFF) + "." + (decoder.contents[1] & 0xFF) + "." + (decoder.contents[2] & 0xFF) + "." + (decoder.contents[3] & 0xFF);
			} else {
				throw new ProtocolException(446, "Error decoding.");
			}
		}
		else {
			altName = StringUtil.bytesToString(decoder.contents);
		}

		// Regular decoding continues
		headerLength = decoder.headerLength;
		contentLength = decoder.contentLength;

		i = readEndMarker(src, i);
		return i;
	}
}
