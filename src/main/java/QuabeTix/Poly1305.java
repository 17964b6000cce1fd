/*
 * Computes a Poly1305 16-byte authenticator incrementally. setKey loads r (clamped) and pad from a
 * 32-byte key, update feeds message bytes, finish produces the tag and getTag returns it. The
 * accumulator h is a 130-bit number in 32-bit little-endian limbs. Each 16-byte block is added to
 * h with an extra high bit, and h is then multiplied by r modulo 2^130-5. Bytes short of a full
 * block wait in buffer between update calls. finish changes h, so call reset and setKey again
 * before another message.
 */
package QuabeTix;

public class Poly1305 {
    private int[] pad = new int[4];
    private int[] r = new int[4];
    /**
     * h[0..3] hold 32 bits each, and h[4] holds the bits from 2^128 up, kept small by the
     * reduction in processBlocks.
     */
    private int[] h = new int[5];
    private int bufferLength = 0;
    private byte[] buffer = new byte[16];
    private byte[] tag = new byte[0];

    public Poly1305(){
        reset();
    }

    public void reset(){

        bufferLength = 0;
        for(int i=0; i<16; i++)
            buffer[i]=0;

        for(int i=0; i<4; i++) {
            pad[i] = r[i] = 0;
        }

        for(int i=0; i<5; i++){
            h[i]=0;
        }

        tag = new byte[0];
    }

    public void clear(){
        reset();
    }

    /**
     * key needs at least 32 bytes: bytes 0-15 form r and bytes 16-31 form pad, both read
     * little-endian. The return value is always 0.
     */
    public int setKey(byte[] key){

        readWords(key, 0, 16, r);
        readWords(key, 16, 16, pad);

        clampR();
        return 0;
    }

    public void update(byte[] input, int inputOffset, int length){
       absorb(input, inputOffset, length, this);
    }

    public void finish(){
        tag = computeTag(this);
    }

    public byte[] getTag(){
        return tag;
    }

    private void absorb(byte[] data, int id, int length, Poly1305 poly){

        // A null array is rejected before the length check, so null with length 0 still throws.
        if(data == null){
            throw new NullParameterException("data");
        }

        if(length == 0) return;

        int bufferLength = poly.bufferLength;

        // Example: with 10 bytes buffered and 30 new bytes, 6 complete the buffered block, which
        // is processed. Of the remaining 24, 16 are processed directly and 8 are buffered.
        if(bufferLength > 0){
            int required = 16-bufferLength;

            if(length < required){
                System.arraycopy(data, id, poly.buffer, bufferLength, length);
                poly.bufferLength+=length;
                return;
            }
            else{
                System.arraycopy(data, id, poly.buffer, bufferLength, required);
                // Full blocks use hibit 1, which adds 2^128 to each 16-byte value.
                processBlocks(poly.buffer, 16, 0,1, poly);

                id+=required;
                length-=required;
            }
        }

        int remaining = length % 16;
        int processedCount = length-remaining;

        if(processedCount >= 16) {
            processBlocks(data, processedCount, id, 1, poly);
            id+=processedCount;
        }

        if(remaining > 0){
            System.arraycopy(data, id, poly.buffer, 0, remaining);
        }

        // Also set when nothing remains, which marks the buffered block as consumed.
        poly.bufferLength = remaining;
    }

    private byte[] computeTag(Poly1305 poly){
        int[] nb = new int[5];

        int i = 0;

        int bufferLength = poly.bufferLength;

        if(bufferLength > 0){
            // A partial final block gets 0x01 after the message bytes and zeros after that. It is
            // processed with hibit 0, so the appended 1 takes the place of the 2^128 bit.
            poly.buffer[bufferLength] = 1;

            for( i = bufferLength+1 ; i< 16; i++)
                poly.buffer[i]=0;

            poly.bufferLength = bufferLength + 1;
            processBlocks(poly.buffer, 16, 0,0, poly);
        }

        // Computes h+5 into nb. If that sum reaches 2^130, bit 2 of nb[4] is set, which means h
        // was at least 2^130-5 and nb holds h minus (2^130-5) in its low 130 bits.
        long carry =  (poly.h[0] & 0xffffffffL)+ 5;
        nb[0] = (int)carry;
        carry = (poly.h[1] & 0xffffffffL)+ (carry >> 32);
        nb[1] = (int)carry;
        carry = (poly.h[2] & 0xffffffffL)+ (carry >> 32);
        nb[2] = (int)carry;
        carry = (poly.h[3] & 0xffffffffL)+ (carry >> 32);
        nb[3] = (int)carry;
        nb[4] = poly.h[4] + (int)(carry >> 32);

        // nbMask is all ones when that bit is set and zero otherwise, so h or nb is chosen without
        // a branch.
        int nbMask = -( nb[4] >> 2);
        nb [0]&=nbMask;
        nb [1]&=nbMask;
        nb [2]&=nbMask;
        nb [3]&=nbMask;

        nbMask=~nbMask;
        poly.h[0] = (poly.h[0] & nbMask) | nb[0];
        poly.h[1] = (poly.h[1] & nbMask) | nb[1];
        poly.h[2] = (poly.h[2] & nbMask) | nb[2];
        poly.h[3] = (poly.h[3] & nbMask) | nb[3];

        // Adds pad modulo 2^128: the carry out of h[3] is dropped and h[4] is ignored.
        carry = (poly.h[0] & 0xffffffffL)+(poly.pad[0] & 0xffffffffL);
        poly.h[0] = (int)carry;
        carry = (poly.h[1] & 0xffffffffL)+(carry >> 32)+(poly.pad[1] & 0xffffffffL);
        poly.h[1] = (int) carry;
        carry = (poly.h[2] & 0xffffffffL)+(carry >> 32)+(poly.pad[2] & 0xffffffffL);
        poly.h[2] = (int) carry;
        carry = (poly.h[3] & 0xffffffffL)+(carry >> 32)+(poly.pad[3] & 0xffffffffL);
        poly.h[3] = (int) carry;


        poly.tag = toBytes(poly.h);
        return poly.tag;
    }

    /**
     * Writes the first four limbs as 16 little-endian bytes.
     */
    private byte[] toBytes(int[] array){
        byte[] output = new byte[16];

        int id = 0;
        for(int i=0; i<16; ){

            output[i++] = (byte) (array[id] & 0xff);
            output[i++] = (byte) ((array[id] >> 8) & 0xff);
            output[i++] = (byte) ((array[id] >> 16) & 0xff);
            output[i++] = (byte) ((array[id] >> 24) & 0xff);

            id++;
        }

        return output;

    }

    /**
     * i advances three times inside the expression and once in the loop header, so each pass reads
     * one little-endian 4-byte word. setKey calls this with length 16, giving four words.
     */
    private void readWords(byte[] input, int inputOffset, int length, int[] buffer){
        int end = inputOffset+length;

        int index=0;
        for(int i=inputOffset; i<end; i++){
            buffer[index] =
                    ((input[i++] & 0xff))|
                    ((input[i++] << 8) & 0xff00)|
                    ((input[i++] << 16) & 0xff0000)|
                    ((input[i] << 24) & 0xff000000);

            index++;
        }
    }

    /**
     * Clears the top 4 bits of each r word and the low 2 bits of r[1..3]. The cleared low bits
     * make r[i]*5/4 exact in processBlocks.
     */
    private void clampR(){
        r[0] &= 0x0fffffff;
        r[1] &= 0x0ffffffc;
        r[2] &= 0x0ffffffc;
        r[3] &= 0x0ffffffc;
    }

    private void processBlocks(byte[] data, int length, int id, int nb, Poly1305 poly){

        // sr_i equals 5*r_i/4. Products that land at 2^130 or above fold back because 2^130 ≡ 5
        // modulo 2^130-5, and the 32-bit limb offsets turn that factor into 5/4 of r.
        long sr1 = poly.r[1] + (poly.r[1] >>>2);
        long sr2 = poly.r[2] + (poly.r[2] >>>2);
        long sr3 = poly.r[3] + (poly.r[3] >>>2);

        while(length >=16){
            int word = (data[id++] & 0xff)
                    |((data[id++] << 8) & 0xff00)
                    |((data[id++] << 16) & 0xff0000)
                    |((data[id++] << 24) & 0xff000000);

            long carry = (poly.h[0] & 0xffffffffL) + (word & 0xffffffffL);
            poly.h[0] = (int)carry;

            word = (data[id++] & 0xff)
                    |((data[id++] << 8) & 0xff00)
                    |((data[id++] << 16) & 0xff0000)
                    |((data[id++] << 24) & 0xff000000);

            carry = (poly.h[1] & 0xffffffffL) + (carry >>> 32) + (word & 0xffffffffL);
            poly.h[1] = (int)carry;

            word = (data[id++] & 0xff)
                    |((data[id++] << 8) & 0xff00)
                    |((data[id++] << 16) & 0xff0000)
                    |((data[id++] << 24) & 0xff000000);

            carry = (poly.h[2] & 0xffffffffL) + (carry >>> 32) + (word & 0xffffffffL);
            poly.h[2] = (int)carry;

            word = (data[id++] & 0xff)
                    |((data[id++] << 8) & 0xff00)
                    |((data[id++] << 16) & 0xff0000)
                    |((data[id++] << 24) & 0xff000000);

            carry = (poly.h[3] & 0xffffffffL) + (carry >>> 32) + (word & 0xffffffffL);
            poly.h[3] = (int)carry;
            // nb is the hibit: 1 adds 2^128 for a full block, and 0 is used for the padded final
            // block.
            poly.h[4]+= (int)(carry >>> 32) + nb;

            long h0 = (poly.h[0] & 0xffffffffL);
            long h1 = (poly.h[1] & 0xffffffffL);
            long h2 = (poly.h[2] & 0xffffffffL);
            long h3 = (poly.h[3] & 0xffffffffL);
            long h4 = (poly.h[4]);

            long r0 = (poly.r[0]);
            long r1 = (poly.r[1]);
            long r2 = (poly.r[2]);
            long r3 = (poly.r[3]);

            long m0 = h0*r0  +h1*sr3 +h2*sr2+h3*sr1;
            long m1 = h0*r1  +h1*r0  +h2*sr3+h3*sr2 +h4*sr1;
            long m2 = h0*r2  +h1*r1  +h2*r0 +h3*sr3 +h4*sr2;
            long m3 = h0*r3  +h1*r2  +h2*r1 +h3*r0  +h4*sr3;
            // m4 holds only h4*r0 because every other product for that limb was folded down
            // through sr.
            long m4 = h4*r0;

            poly.h[0] = (int)m0;  // h0
            carry = m1 + (m0 >>>32);

            poly.h[1] = (int)carry; // h1
            carry = m2 + (carry >>>32);

            poly.h[2] = (int)carry; // h2
            carry = m3 + (carry >>>32);

            poly.h[3] = (int)carry; // h3

            poly.h[4] = (int)m4 + (int)(carry >>>32); // h4

            // Bits above 2^130 are h4>>>2. Multiplied by 5 they equal (h4 & ~3) + (h4>>>2); that
            // sum is added to h0, and h4 keeps only its low 2 bits.
            int reduced = (poly.h[4] >>>2) + (poly.h[4] & ~3);
            poly.h[4]&=3;
            poly.h[0]+=reduced;

            // carry of the previous addition, computed without branching
            int carryBit = ((((poly.h[0] - reduced) ^ reduced) | (poly.h[0] ^ reduced)) ^ poly.h[0]) >>> 31;
            poly.h[1]+=carryBit;
            carryBit = (((carryBit ^ (poly.h[1] - carryBit)) | (poly.h[1] ^ carryBit)) ^ poly.h[1]) >>> 31;
            poly.h[2]+=carryBit;
            carryBit = (((carryBit ^ (poly.h[2] - carryBit)) | (poly.h[2] ^ carryBit)) ^ poly.h[2]) >>> 31;
            poly.h[3]+=carryBit;
            carryBit = (((carryBit ^ (poly.h[3] - carryBit)) | (poly.h[3] ^ carryBit)) ^ poly.h[3]) >>> 31;
            poly.h[4]+=carryBit;

            length-=16;
        }
    }


}
