/*
 * Turns the inherited array of code lengths into a shorter stream of symbols. Runs of zeros become
 * symbol 17 or 18, and repeats of a nonzero length become symbol 16, each carrying an extra value
 * of a fixed bit width. encode fills the parallel symbol arrays. countFrequencies then tallies
 * them into an encoder, and writeTo emits each symbol followed by its extra bits.
 */
package QuabeTix;

class HuffmanRunEncoder extends HuffmanEncoder {
    int symbolCount = 0;
    /**
     * symbols, extraValues and extraCodes share one index per emitted symbol; extraCodes holds the
     * bit width of the matching extra value.
     */
    byte[] symbols;
    int[] extraValues;
    int[] extraCodes;

    public HuffmanRunEncoder(int numSymbols, int maxCodeLength) {
        super(numSymbols, maxCodeLength);

        this.symbolCount = 0;
    }

    /**
     * Counts the equal entries starting at from, stopping at the array end or after max_run
     * entries.
     */
    private int countRun(int symbol, int from, int max_run) {
        int run = 0;

        while (from < this.codeLengths.length && run < max_run && this.codeLengths[from++] == symbol) {
            run++;
        }

        return run;
    }

    public void encode() {
        this.symbols = new byte[this.codeLengths.length];
        this.extraValues = new int[this.codeLengths.length];
        this.extraCodes = new int[this.codeLengths.length];
        int i = 0;

        while (i < this.codeLengths.length) {
            if (this.codeLengths[i] == 0) {
                int next = i + 1;
                // The run counts the zero at i plus up to 137 more, so it ranges from 1 to 138.
                int run = this.countRun(0, next, 137) + 1;
                i += run;

                // Trailing zeros are dropped entirely, and encoding ends here.
                if (i == this.codeLengths.length) {
                    // The zeros run to the end and are left out. Place at least one zero
                    // in the symbol stream if nothing was emitted yet.

                    if (this.symbolCount == 0)
                        this.symbols[this.symbolCount++] = 0;
                    return;
                }

                // A run of 11 to 138 zeros is sent as symbol 18 with 7 extra bits holding run
                // minus 11; a run of 40 gives extra 29.
                if (run >= 11) {
                    this.extraCodes[this.symbolCount] = 7;
                    this.extraValues[this.symbolCount] = run - 11;
                    this.symbols[this.symbolCount] = 18;
                    this.symbolCount++;
                }
                else if (run >= 3) {
                    // A run of 3 to 10 zeros is sent as symbol 17 with 3 extra bits; a run of 5
                    // gives extra 2.
                    this.extraCodes[this.symbolCount] = 3;
                    this.extraValues[this.symbolCount] = run - 3;
                    this.symbols[this.symbolCount] = 17;
                    this.symbolCount++;
                }
                else {
                    // For one or two zeros, only a single 0 is emitted and i moves on by one, so a
                    // second zero is handled by the next pass.
                    this.symbols[this.symbolCount++] = 0;
                    i = next;
                }
            }
            else {
                int code = this.codeLengths[i];
                // The run includes the current length plus up to six following copies.
                int run = this.countRun(code, ++i, 6) + 1;
                this.symbols[this.symbolCount++] = this.codeLengths[i - 1];

                // For lengths 8,8,8,8,8 the run is 5: the literal 8 is followed by symbol 16 with
                // extra 1, meaning four repeats, and i skips all five. Runs of 2 or 3 leave their
                // copies to be emitted as literals.
                if (run >= 4) {
                    this.extraValues[this.symbolCount] = (byte) (run - 4);
                    this.extraCodes[this.symbolCount] = 2;
                    this.symbols[this.symbolCount] = 16;
                    this.symbolCount++;
                    i += run - 1;
                }
            }
        }
    }

    public void writeTo(BitBuffer2 buffer, HuffmanEncoder encoder) {
        encoder.setOutput(buffer);

        for (int i = 0; i < this.symbolCount; i++) {
            encoder.writeSymbol(this.symbols[i]);

            // Only the run symbols 16 to 18 carry extra bits.
            if (this.symbols[i] > 15)
                buffer.writeBits(this.extraValues[i], this.extraCodes[i]);
        }
    }

    public void countFrequencies(HuffmanEncoder encoder) {
        for (int i = 0; i < this.symbolCount; i++)
            encoder.frequencies[this.symbols[i]]++;
    }

}
