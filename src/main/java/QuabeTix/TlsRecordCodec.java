/*
 * Encodes and decodes a DER SEQUENCE (tag 48) of versionInfo, eight octet strings and an optional
 * trailing extensions element tagged 160, a context-specific constructed [0]. writeTo encodes the
 * fields in declaration order into a nested encoder and wraps it with the sequence tag.
 * parseContents decodes them in the same order and returns the offset reached as soon as a field
 * reports incomplete. The started flag and the extensions check flag together record whether the
 * optional element is present.
 */
package QuabeTix;

/**
 * ASN.1 sequence of nine values followed by an optional [0] element.
 */
class TlsRecordCodec extends AsnObject {

    DefaultTcpListener versionInfo;
    Asn1OctetString sequence;
    Asn1OctetString keyExchange;
    Asn1OctetString signature;
    Asn1OctetString ciphers;
    Asn1OctetString dataRecords;
    Asn1OctetString nonce;
    Asn1OctetString checksum;
    Asn1OctetString padding;
    OtherPrimeInfos extensions;
    // set once the presence of the optional trailing element has been checked
    private boolean started = false;

    /**
     * Initializes a new instance of the TlsRecordCodec class.
     */
    public TlsRecordCodec() {
        versionInfo = new DefaultTcpListener();
        sequence = new Asn1OctetString();
        keyExchange = new Asn1OctetString();
        signature = new Asn1OctetString();
        ciphers = new Asn1OctetString();
        dataRecords = new Asn1OctetString();
        nonce = new Asn1OctetString();
        checksum = new Asn1OctetString();
        padding = new Asn1OctetString();
        extensions = new OtherPrimeInfos();

        expectedTag = 48;
    }

    /**
     * Write this sequence to an DerEncoder.
     *
     * @param buffer destination buffer.
     * @throws ProtocolException if an element cannot be encoded.
     */
    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException {
        DerEncoder nested = new DerEncoder();

        versionInfo.writeTo(nested);
        sequence.writeTo(nested);
        keyExchange.writeTo(nested);
        signature.writeTo(nested);
        ciphers.writeTo(nested);
        dataRecords.writeTo(nested);
        nonce.writeTo(nested);
        checksum.writeTo(nested);
        padding.writeTo(nested);

        // The optional element is written only when its check flag is on; its tag is set to 160
        // just before writing.
        if (extensions.getCheckEnabled()) {
            extensions.setExpectedTag(160);
            extensions.writeTo(nested);
        }

        nested.setTag(expectedTag);
        buffer.append(nested.encode());
    }

    @Override
    protected int parseContents(byte[] buffer, int offset) {
        int i = versionInfo.decodeFrom(buffer, offset);
        // Each early return hands back the offset reached so far and leaves the later fields
        // undecoded.
        if (!versionInfo.complete) return i;
        i = sequence.decodeFrom(buffer, i);
        if (!sequence.complete) return i;
        i = keyExchange.decodeFrom(buffer, i);
        if (!keyExchange.complete) return i;
        i = signature.decodeFrom(buffer, i);
        if (!signature.complete) return i;
        i = ciphers.decodeFrom(buffer, i);
        if (!ciphers.complete) return i;
        i = dataRecords.decodeFrom(buffer, i);
        if (!dataRecords.complete) return i;
        i = nonce.decodeFrom(buffer, i);
        if (!nonce.complete) return i;
        i = checksum.decodeFrom(buffer, i);
        if (!checksum.complete) return i;
        i = padding.decodeFrom(buffer, i);
        if (!padding.complete) return i;

        // Whether the optional element is present is decided once; later calls skip the peek.
        if (!started) {
            // No bytes are left after padding, so the optional element is absent and started stays
            // false.
            if (i >= buffer.length) {
                return readEndMarker(buffer, i);
            }
            checkVersion(buffer, i);
        }

        // When the element is disabled, the offset passes through unchanged.
        i = extensions.getCheckEnabled() ? extensions.decodeFrom(buffer, i) : i;
        return readEndMarker(buffer, i);
    }

    private void checkVersion(byte[] buffer, int i) {
        // Peeks at the next byte without consuming it: 0x30 enables the extensions element, and
        // any other byte leaves it disabled.
        if (readUnsignedByte(buffer, i) == 0x30) {
            extensions.setCheckEnabled(true);
        }
        started = true;
    }
}
