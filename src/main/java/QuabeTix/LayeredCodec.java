/*
 * Models an ASN.1 SEQUENCE (tag 48) made of three components in fixed order. Encoding writes each
 * component into a scratch encoder, then tags and appends the result. Decoding parses the
 * components in the same order and stops early if one is incomplete.
 */
package QuabeTix;

class LayeredCodec extends AsnObject {
   DefaultTcpListener primaryLayer;
   RdnSequenceType secondaryLayer;
   DerSequence tertiaryLayer;
   
   
   public LayeredCodec() {
      this.primaryLayer = new DefaultTcpListener();
      this.secondaryLayer = new RdnSequenceType();
      this.tertiaryLayer = new DerSequence();
      this.expectedTag = 48;
   }
   
   public LayeredCodec(ByteSink3 sink) {
      this.primaryLayer = new DefaultTcpListener();
      this.secondaryLayer = new RdnSequenceType();
      // Only the third component is tied to the supplied sink; the other two are built as in the
      // default constructor.
      this.tertiaryLayer = new DerSequence(sink);
      this.expectedTag = 48;
   }
   
   @Override
   public void writeTo(DerEncoder out) throws ProtocolException {
      DerEncoder content = new DerEncoder();
      this.primaryLayer.writeTo(content);
      this.secondaryLayer.writeTo(content);
      this.tertiaryLayer.writeTo(content);
      content.setTag(this.expectedTag);
      // Encoding the content first, then setting the tag, lets the outer length cover all three
      // components.
      out.append(content.encode());
   }
   
   @Override
   protected int parseContents(byte[] bytes, int i) {
      // Each step returns the new offset; when a component is incomplete the partial offset is
      // returned and later components are not touched, so the caller must check completion before
      // relying on them.
      i = this.primaryLayer.decodeFrom(bytes, i);
      if (!this.primaryLayer.complete) {
         return i;
      }
      i = this.secondaryLayer.decodeFrom(bytes, i);
      if (!this.secondaryLayer.complete) {
         return i;
      }
      i = this.tertiaryLayer.decodeFrom(bytes, i);
      if (!this.tertiaryLayer.complete) {
         return i;
      }      
      // The end marker is read only after all three components are complete.
      return this.readEndMarker(bytes, i);
   }
}
