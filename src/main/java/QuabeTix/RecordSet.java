/*
 * Encodes and decodes a constructed ASN record made of three sections in a fixed order. writeTo
 * encodes them one after another into a nested encoder tagged with expectedTag, and parseContents
 * reads them back in that same order.
 */
package QuabeTix;

class RecordSet extends AsnObject {
   DefaultTcpListener requestSection = new DefaultTcpListener();
   SequenceStructure optionSection = new SequenceStructure();
   DisabledExtension checksumSection = new DisabledExtension();

   public RecordSet() {
      this.expectedTag = 48;
   }

   @Override
   public void writeTo(DerEncoder out) throws ProtocolException {
      DerEncoder sequence = new DerEncoder();
      this.requestSection.writeTo(sequence);
      this.optionSection.writeTo(sequence);
      this.checksumSection.writeTo(sequence);
      sequence.setTag(this.expectedTag);
      out.append(sequence.encode());
   }

   @Override
   protected int parseContents(byte[] data, int offset) {
      offset = this.requestSection.decodeFrom(data, offset);
      // When a section is not complete, parsing returns the offset reached and leaves later
      // sections untouched; the end marker is read only after all three complete.
      if (!this.requestSection.complete) {
         return offset;
      } else {
         offset = this.optionSection.decodeFrom(data, offset);
         if (!this.optionSection.complete) {
            return offset;
         } else {
            offset = this.checksumSection.decodeFrom(data, offset);
            return !this.checksumSection.complete ? offset : this.readEndMarker(data, offset);
         }
      }
   }
}
