/*
 * Decodes and encodes ASN.1 OBJECT IDENTIFIER values with tag 0x06. Once the content bytes are
 * complete, onComplete turns them into sub-identifiers and then into a dotted string stored in
 * oid. writeTo hands that string back to the DerEncoder, and decoding errors leave onComplete as
 * ProtocolException.
 */
package QuabeTix;

/**
 * ASN.1 OBJECT IDENTIFIER, decoded into dotted notation.
 */

class OidCodec extends AsnObject {

        String oid;

        public OidCodec(){
            expectedTag = 0x06;
        }

        @Override
        public void writeTo(DerEncoder dest) throws ProtocolException{
            dest.writeOidWithTag(oid, expectedTag);
        }

        @Override
        protected void onComplete() {
            oid = formatOid(decodeSubIds());
        }

    private int[] decodeSubIds() throws ProtocolException{
        // Slot 0 stays free so the first encoded value, which packs two arcs, can be split into
        // slots 0 and 1 at the end. At most 254 encoded values fit before the limit check throws.
        int[] buffer = new int[255];

        if (contentLength == 0)
            throw new ProtocolException(446, "Error decoding.");

        int maxObjID = 255;
        int remaining = contentLength;
        int id = 0;
        int subIdValue =0;
        int bufferIndex = 1;

        while (remaining > 0) {
            subIdValue = 0;
            do {
                int b = (int)contents[id++]&0xff;

                // If any of the top 7 bits is already set, the next 7-bit shift would overflow the
                // int, so such a value is rejected.
                if ((subIdValue& 0xfe000000) != 0)  // check if there is space to expand
                    throw new ProtocolException(446, "Error decoding: subidentifier too loong.");

                subIdValue = (subIdValue << 7) + (b & 0x7f);
                remaining--;

                // A clear high bit ends the sub-identifier, while a set bit continues it, in
                // base-128 with the most significant group first.
                if((b & 0x80)==0){
                    break;
                }

            }
            while (true);

            if (bufferIndex == maxObjID)          // check maxObjID
                throw new ProtocolException(446, "Error decoding: MaxObjID value (" + maxObjID + ") has been reached.");

            buffer[bufferIndex] = subIdValue;
            bufferIndex++;
        }

        int[] temp = new int[bufferIndex];
        System.arraycopy(buffer,0, temp, 0 , bufferIndex);

        // The first value is 40*X+Y. For content 2A 86 48, 0x2A=42 splits into 1 and 2, and 0x86
        // 0x48 gives 6*128+72=840, so oid becomes "1.2.840".
        subIdValue = temp[1];
        temp[0] = subIdValue / 40;
        temp[1] = subIdValue % 40;

        return temp;
    }

    private static String formatOid(int[] array){
        StringBuffer sb = new StringBuffer();
        int length = array.length;
        for(int i=0; i<length; i++){
            // A value can reach 2^32-1 and set the int's sign bit, so each value is printed as
            // unsigned to avoid a negative number.
            sb.append(array[i] & 0xffffffffL);
            if(i < length-1) sb.append('.');
        }

        return sb.toString();
    }
}
