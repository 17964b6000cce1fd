/*
 * Parses and writes one DER SEQUENCE made of a content-type OID, a [0]-tagged nested value and an
 * optional SET of attributes. parseContents picks the nested record class from the OID. It returns
 * the current position early whenever a component is not yet complete. Whether the attribute set
 * is present is decided once from the byte after the nested value and remembered in lengthKnown.
 * writeTo emits the set only when its check flag is on.
 */
package QuabeTix;

class Pkcs7ContentParser extends AsnObject {
  OidCodec contentType = new OidCodec();
  NestedCodec dataContent = new NestedCodec(160);   // context tag [0]
  /**
   * Its check flag records whether the attribute set is present; parsing sets it and writeTo reads
   * it.
   */
  AttributeSetCodec encryption = new AttributeSetCodec();

  /**
   * Set after the first look at the byte following the nested value, so later calls reuse that
   * decision.
   */
  private boolean lengthKnown = false;

  public Pkcs7ContentParser() {
    expectedTag = 48;
  }

  @Override
  public void writeTo(DerEncoder encoder) throws ProtocolException {
    // Components are encoded into a separate buffer first, so the outer tag and length can wrap
    // their total size.
    DerEncoder sb = new DerEncoder();

    contentType.writeTo(sb);
    dataContent.writeTo(sb);

    if (encryption.getCheckEnabled()) {
      encryption.setExpectedTag(49);
      encryption.writeTo(sb);
    }

    sb.setTag(expectedTag);

    encoder.append(sb.encode());
  }

  @Override
  protected int parseContents(byte[] data, int pos) {
    pos = contentType.decodeFrom(data, pos);

    if (!contentType.complete) {
      return pos;
    }

    // Each known OID selects the record class that parses the nested value; an unknown OID still
    // has its value consumed.
    if (contentType.oid.equals("1.2.840.113549.1.12.10.1.2")) {
      pos = dataContent.readNested(data, pos, new BaseRecord());
      if (!dataContent.complete) {
        return pos;
      }
    }
    else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.3")) {
      pos = dataContent.readNested(data, pos, new EnvelopedDataInfo());
      if (!dataContent.complete) {
        return pos;
      }
    }
    else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.1")) {
      pos = dataContent.readNested(data, pos, new DataSourceAdapter());
      if (!dataContent.complete) {
        return pos;
      }
    }
    else {
      // An unrecognized bag type is read over whole; callers ignore it.
      AsnObject value = new AsnObject();
      value.setCheckTag(false);
      pos = dataContent.readNested(data, pos, value);
      if (!dataContent.complete) {
        return pos;
      }
    }

    // The attribute set is optional: when no bytes remain after the nested value, it is not read.
    if (pos < data.length) {
      if (!lengthKnown) {
        parseEncryptionFlag(data, pos);
      }

      if (encryption.getCheckEnabled()) {
        pos = encryption.decodeFrom(data, pos);
      }
    }

    pos = readEndMarker(data, pos);

    return pos;
  }

  private void parseEncryptionFlag(byte[] data, int pos) {
    if (readUnsignedByte(data, pos) == 49) {    // 0x31: an attribute set follows
      encryption.setCheckEnabled(true);
    } else {
      encryption.setCheckEnabled(false);
    }

    lengthKnown = true;
  }

}
