/*
 * Encodes and decodes a DER value holding four child values in a fixed order, under tag 48, the
 * universal SEQUENCE tag. writeTo encodes each child into a scratch encoder, tags the result with
 * expectedTag and appends it to the caller's buffer. parseContents decodes the children in the
 * same order, each starting where the previous one ended, and stops at the first child left
 * incomplete.
 */
package QuabeTix;

class CompositeSequence extends AsnObject {
    DefaultTcpListener firstElement;
    ResponseBuffer secondElement;
    PublicKeyInfo thirdElement;
    AttributeValueSet fourthElement;
    
    public CompositeSequence() {
        firstElement = new DefaultTcpListener();
        secondElement = new ResponseBuffer();
        thirdElement = new PublicKeyInfo();
        fourthElement = new AttributeValueSet();
        
        expectedTag = 48;       
        // 160 is the context-specific constructed tag [0], so the fourth child is read and written
        // under that tag instead of its own default.
        fourthElement.expectedTag = 160;   
        }

    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException
    {
      DerEncoder data = new DerEncoder();

      firstElement.writeTo(data);
      secondElement.writeTo(data);
      thirdElement.writeTo(data);
      fourthElement.writeTo(data);

      data.setTag(expectedTag);

      buffer.append(data.encode());
     }

    @Override
    protected int parseContents(byte[] bytes, int pos) {
        pos = firstElement.decodeFrom(bytes, pos);
        if (!firstElement.complete) {
            return pos;
        }

        pos = secondElement.decodeFrom(bytes, pos);
        if (!secondElement.complete) {
            return pos;
        }

        pos = thirdElement.decodeFrom(bytes, pos);
        if (!thirdElement.complete) {
            return pos;
        }

        pos = fourthElement.decodeFrom(bytes, pos);
        if (!fourthElement.complete) {
            return pos;
        }

        return readEndMarker(bytes, pos);
    }
}
