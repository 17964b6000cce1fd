/*
 * Octet-string decoder expecting tag 128 (0x80, context-specific [0]).
 */
package QuabeTix;

class TaggedOctetStringDecoder extends AsnOctetStringDecoder {
    public TaggedOctetStringDecoder() {
        this.expectedTag = 128;
    }
}
