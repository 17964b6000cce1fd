/*
 * Collects up to 16384 literals and length/distance matches while counting symbol frequencies.
 * writeBlock turns the counts into dynamic Huffman codes and emits one deflate block: header, code
 * lengths, the buffered symbols with their extra bits, and end-of-block. addLiteral and addMatch
 * return true when the buffer is full; only reset clears symbolCount, so reset must follow
 * writeBlock before more symbols are added.
 */
package QuabeTix;

public class DeflateEncoder
{
    /**
     * Deflate's fixed order for sending code-length code lengths, which lets trailing unused
     * entries be dropped.
     */
    byte[] codeLengthOrder = {
        (byte)16, (byte)17, (byte)18, (byte)0, (byte)8, (byte)7, (byte)9, (byte)6, 
        (byte)10, (byte)5, (byte)11, (byte)4, (byte)12, (byte)3, (byte)13, (byte)2, 
        (byte)14, (byte)1, (byte)15            };

    HuffmanRunEncoder          literalTree, distanceTree;
    HuffmanEncoder               codeLengthTree;
    byte[]  literalBytes;
    /**
     * A distance of 0 marks a literal byte in literalBytes; otherwise that slot holds the match
     * length minus 3.
     */
    short[] distances;
    int symbolCount;


    public DeflateEncoder()
    {
        this.literalTree = new HuffmanRunEncoder(286, 15);
        this.distanceTree = new HuffmanRunEncoder(30, 15);
        this.codeLengthTree = new HuffmanEncoder(19, 7);
        literalBytes = new byte[16384];
        distances = new short[16384];
        symbolCount = 0;
    }

    public void reset()
    {
        this.literalTree = new HuffmanRunEncoder(286, 15);
        this.distanceTree = new HuffmanRunEncoder(30, 15);
        this.codeLengthTree = new HuffmanEncoder(19, 7);

        for (int i = 0; i < 16384; i++)
        {
            literalBytes[i] = 0;
            distances[i] = 0;
        }
        symbolCount = 0;
    }


    public boolean addLiteral(int symbol) {

        literalBytes[symbolCount] = (byte) symbol;
        distances[symbolCount] = 0;
        symbolCount++;
        literalTree.frequencies[symbol]++;
        return (symbolCount == 16384);
    }

    public boolean addMatch(int len, int dist) {

        // Lengths 3 to 258 become 0 to 255 so they fit a byte; 258 becomes 255, which maps to code
        // 285.
        len -= 3;
        literalBytes[symbolCount] = (byte) len;
        distances[symbolCount] = (short) dist;
        symbolCount++;

        literalTree.frequencies[lengthCode(len)]++;
        distanceTree.frequencies[distanceCode(dist)]++;
        return (symbolCount == 16384);
    }

    public void writeBlock(BitBuffer2 output, boolean lastBlock) throws ProtocolException {

        // add end of block count...
        literalTree.frequencies[256]++;

        // calculate huffman tree codes...
        literalTree.buildCodes();
        distanceTree.buildCodes();

        literalTree.buildCodes();
        distanceTree.buildCodes();

        // count code lengths in the code-length tree...
        literalTree.encode(); literalTree.countFrequencies(codeLengthTree);
        distanceTree.encode(); distanceTree.countFrequencies(codeLengthTree);

        // calculate huffman tree codes...
        codeLengthTree.buildCodes();

        // len counts the code-length entries to send, at least 4: scanning down from index 18, the
        // first nonzero length at position i sets len to i+1 and ends the loop.
        int len = 4;
        for (int i = 18; i > len; i--)
            if (codeLengthTree.codeLengths[codeLengthOrder[i]] != 0) len = i+1;

        // block headers
        output.writeBits(lastBlock?1:0, 1);     // is last block
        output.writeBits(2, 2);                 // use dynamic huffman tree

        // output header data
        output.writeBits(literalTree.usedLength()-257, 5);
        output.writeBits(distanceTree.usedLength()-1, 5); 			/* number of distance codes */
        output.writeBits(len-4, 4);

        // write code lengths...
        for (int i = 0; i < len; i++) {
            output.writeBits(codeLengthTree.codeLengths[codeLengthOrder[i]], 3);
        }

        // write literal and distance code lengths...
        literalTree.writeTo(output, codeLengthTree);
        distanceTree.writeTo(output, codeLengthTree);

        literalTree.setOutput(output);
        distanceTree.setOutput(output);

        // output literals and distance-length pairs...
        for (int i = 0; i < symbolCount; i++)
        {
            if (distances[i] == 0)
            {
                literalTree.writeSymbol(literalBytes[i]&0xff);
                continue;
            }

            int symbol = literalBytes[i]&0xff;

            // Masking recovers distances above 32767, such as 32768, stored as negative shorts.
            int distance = distances[i]&0xffff;//unsigned
                
            int symbolExp = lengthCode(symbol);
            int distExp = distanceCode(distance);
                
            //length code plus remainder...
            literalTree.writeSymbol(symbolExp);
                
            // write extra bits
            if (symbolExp >= 261 && symbolExp <= 284)
            {
                symbolExp-=261;
                int tmp = symbolExp/4;
                output.writeBits(symbol&((1<<tmp)-1), tmp);
            }
                
            // distance code plus remainder...
            distanceTree.writeSymbol(distExp);
                
            // Distance codes 4 and above carry (code - 2) / 2 extra bits taken from distance - 1;
            // code 4 (distances 5 and 6) sends 1 bit.
            if (distExp >= 4)
            {
                distExp -= 2;
                int tmp = distExp/2;
                output.writeBits((distance - 1)&((1<<tmp)-1), tmp);
            }
        }
            
        // end of block...
        literalTree.writeSymbol(256);
    }

    /**
     * Input is length minus 3, and each halving while the value is 8 or more adds 4 to the code: 8
     * (length 11) gives 261 then 265, and 20 (length 23) gives 270.
     */
    private int lengthCode(int len) {
        if (len == 255)
            return 285;
        int t = 257;
        while (len >= 8)
        {
            t+=4;
            len >>= 1;
        }
        return t + len;
    }

    /**
     * Works on distance - 1, adding 16, 8, 4 and 2 as it shifts the value down; distance 5 gives
     * code 4 and distance 1000 gives 19.
     */
    private int distanceCode(int dist) {
        int t = 0;
        dist--;
        if (dist > 511) { t = 16; dist >>=8; }
        if (dist > 31)  { t +=  8; dist >>=4; }
        if (dist > 7)   { t +=  4; dist >>=2; }
        if (dist > 3)   { t +=  2; dist >>=1; }
        return t + dist;
    }
}
