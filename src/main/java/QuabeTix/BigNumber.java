/*
 * Fixed-capacity integer arithmetic on arrays of 768 unsigned 32-bit words, least significant word
 * first, with a separate sign flag, building up to Montgomery modular exponentiation. Operations
 * are static methods that either work in place or write into a caller-supplied result object, so
 * callers preallocate and reuse instances and must respect which arguments may share that object.
 * In modPow, gcdExtended derives the Montgomery constant, divide (remainder only) and multiply put
 * the base into Montgomery form, and montgomeryMultiply drives square-and-multiply over the
 * exponent bits. Size checks against the 768-word capacity throw ProtocolException, as do a zero
 * divisor or modulus.
 */
package QuabeTix;

public class BigNumber
{
  /**
   * setZero and randomize clear words by copying from ZERO, and increment adds ONE, so these
   * shared objects act as constant sources.
   */
  public static final BigNumber ZERO = new BigNumber(0);
  public static final BigNumber ONE = new BigNumber(1);
  
  /**
   * Magnitude words, least significant first; only indexes below wordCount form the value, while
   * setZero and copyFrom move all 768 words.
   */
  public int[] words;
  /**
   * Trimmed results keep the top word nonzero except for zero itself, which is one zero word;
   * isGreaterThan decides on counts alone and so relies on that.
   */
  public int wordCount;
  // Sign flag: true while the value is non-negative.
  public boolean negative;
  
  /**
   * The no-argument form holds the value 1, not zero; gcdExtended relies on this for a coefficient
   * it never sets explicitly.
   */
  public BigNumber()
  {
    this(1);
  }
  
  /**
   * Allocates the full 768-word array with value as the single low word, read as unsigned, and the
   * flag set to non-negative.
   */
  public BigNumber(int value)
  {
    words = new int[768];
    words[0] = value;
    wordCount = 1;
    negative = true;
  }
  
  /**
   * Fills the low count words from the random source, four bytes per word, and clears the rest;
   * count must be below 768. The count is set to count without trimming, so a zero top word stays
   * counted and count 0 leaves a zero-word value.
   */
  public static void randomize(BigNumber number, int count)
    throws ProtocolException
  {
    if (count >= 768) {
      throw new ProtocolException("Number too large");
    }
    byte[] buffer = new byte[4];
    ByteSink2 sink = CryptoFactory.getRng();
    for (int i = 0; i < count; i++)
    {
      CryptoFactory.fillRandom(sink, buffer);
      number.words[i] = StringUtil.toInt(buffer);
    }
    number.wordCount = count;
    number.negative = true;
    System.arraycopy(ZERO.words, 0, number.words, count, 768 - count);
  }
  
  public static void fromBytes(byte[] bytes, BigNumber number)
    throws ProtocolException
  {
    fromBytes(bytes, 0, bytes.length, number);
  }
  
  public static void fromBytes(byte[] bytes, int offset, int length, BigNumber number)
    throws ProtocolException
  {
    // Capacity check in whole words, counting up to 3 trailing bytes as one more word: up to 3072
    // bytes pass.
    if ((length + 3) >>> 2 > 768) {
      throw new ProtocolException("Number too large");
    }
    // Big-endian input: the last four bytes form the lowest word.
    number.wordCount = length >> 2;
    for (int i = 0; i < number.wordCount; i++, length -= 4) {
      // Each word takes the byte at the end of the current window as its low byte and the byte
      // three before it as its high byte; length then drops by 4, moving the window toward the
      // front.
      number.words[i] = ((0xff & bytes[(offset + length - 1)]) | (0xFF & bytes[(offset + length - 4)]) << 24 | (0xFF & bytes[(offset + length - 3)]) << 16 | (0xFF & bytes[(offset + length - 2)]) << 8);
    }
    int shift = 0;
    // The 1 to 3 leftover leading bytes form the top word, read from the last of them upward in
    // 8-bit steps. Example: bytes 01 02 03 04 05 give words[0] = 0x02030405 and words[1] = 0x01,
    // count 2.
    if (length > 0)
    {
      number.wordCount += 1;
      number.words[(number.wordCount - 1)] = 0;
      while (length > 0)
      {
        number.words[(number.wordCount - 1)] |= (bytes[(offset + length - 1)] & 0xFF) << shift;
        length--;
        shift += 8;
      }
    }
    // Drops zero top words so the count is trimmed, keeping at least one word.
    while ((number.words[(number.wordCount - 1)] == 0) && (number.wordCount > 1)) {
      number.wordCount -= 1;
    }
  }
  
  /**
   * The bit index is 1-based: bit 1 is the lowest bit of words[0], and divide and modPow count
   * their loops down to 1 on this basis, unlike the 0-based setBit and isBitSet.
   */
  public static int getBit(BigNumber number, int bit)
  {
    bit--;
    return number.words[(bit >>> 5)] >>> (bit & 0x1F) & 0x1;
  }
  
  /**
   * Takes a 0-based bit index; a bit beyond the current count grows wordCount to include its word,
   * but clearing a bit never shrinks it.
   */
  public static void setBit(BigNumber number, int bit, boolean set)
    throws ProtocolException
  {
    if ((number.wordCount > 768) || (bit >>> 5 >= 768)) {
      throw new ProtocolException("Number too large");
    }
    if (set) {
      number.words[(bit >>> 5)] |= 1 << (bit & 0x1F);
    } else {
      number.words[(bit >>> 5)] &= (1 << (bit & 0x1F) ^ 0xFFFFFFFF);
    }
    if (bit >>> 5 >= number.wordCount) {
      number.wordCount = ((bit >>> 5) + 1);
    }
  }
  
  /**
   * Adds one in place by passing the number as both addend and result.
   */
  public static void increment(BigNumber number)
    throws ProtocolException
  {
    add(number, ONE, number);
  }
  
  /**
   * Doubles in place; words[wordCount] is cleared first to receive the top carry, which is why the
   * count must be below 768.
   */
  public static void shiftLeftOne(BigNumber number)
    throws ProtocolException
  {
    if (number.wordCount >= 768) {
      throw new ProtocolException("Number too large");
    }
    int i = number.wordCount;
    number.words[i] = 0;
    // Works from the top down so each word takes its lower neighbour's high bit before that
    // neighbour is shifted.
    while (i >= 1)
    {
      number.words[i] <<= 1;
      number.words[i] |= number.words[(i - 1)] >>> 31;
      i--;
    }
    number.words[0] <<= 1;
    // The count grows only when a set bit moved into the new top word.
    if (number.words[number.wordCount] != 0) {
      number.wordCount += 1;
    }
  }
  
  /**
   * Shifts in place by whole words plus bits; for example shift 37 moves words up by 1 and bits by
   * 5, and the shifted count must stay below 768.
   */
  public static void shiftLeft(BigNumber number, int shift)
    throws ProtocolException
  {
    if (shift == 0) {
      return;
    }
    int wordShift = shift >>> 5;
    int bitShift = shift & 0x1F;
    if (number.wordCount + wordShift >= 768) {
      throw new ProtocolException("Number too large");
    }
    if (bitShift == 0)
    {
      // Copies from the top down so no word is overwritten before it has moved.
      for (int k = number.wordCount - 1; k >= 0; k--) {
        number.words[(k + wordShift)] = number.words[k];
      }
      for (int k = wordShift - 1; k >= 0; k--) {
        number.words[k] = 0;
      }
      number.wordCount += wordShift;
    }
    else
    {
      // Bits pushed out of the old top word land in a new word just above the shifted range.
      number.words[(number.wordCount + wordShift)] = (number.words[(number.wordCount - 1)] >>> 32 - bitShift);
      for (int k = number.wordCount - 1; k >= 1; k--)
      {
        number.words[(k + wordShift)] = (number.words[k] << bitShift);
        number.words[(k + wordShift)] |= number.words[(k - 1)] >>> 32 - bitShift;
      }
      number.words[wordShift] = (number.words[0] << bitShift);
      for (int k = wordShift - 1; k >= 0; k--) {
        number.words[k] = 0;
      }
      // The spill is the top word shifted right by 1 to 31 bits, so it is below 2^31 and the
      // signed test means nonzero.
      if (number.words[(number.wordCount + wordShift)] > 0) {
        number.wordCount += wordShift + 1;
      } else {
        number.wordCount += wordShift;
      }
    }
  }
  
  /**
   * Writes source shifted left into result one bit at a time, walking a copy of source with
   * shiftRightOne until it is zero, so source stays unchanged and result may be the same object.
   * Source bit k lands in word (k/32)+wordShift at bit (k%32)+bitShift, moving to the next word
   * when that position reaches 32.
   */
  public static void shiftLeftInto(BigNumber source, int shift, BigNumber result)
    throws ProtocolException
  {
    int wordShift = shift >>> 5;
    int bitShift = shift % 32;
    if (source.wordCount + wordShift + 1 > 768) {
      throw new ProtocolException("Number too large");
    }
    BigNumber remaining = new BigNumber();
    copyFrom(remaining, source);
    // Clears exactly the words the shifted value can reach: source's count plus the word shift
    // plus one.
    for (int k = 0; k < source.wordCount + wordShift + 1; k++) {
      result.words[k] = 0;
    }
    for (int k = 0; !isZero(remaining); k++)
    {
      int bit = remaining.words[0] & 0x1;
      int index = (k >>> 5) + wordShift + 1;
      int position = k % 32 + bitShift;
      if (position >= 32)
      {
        position -= 32;
        index++;
      }
      result.words[(index - 1)] |= bit << position;
      shiftRightOne(remaining);
    }
    result.wordCount = (source.wordCount + wordShift + 1);
    trim(result);
  }
  
  /**
   * Halves in place, pulling each word's low bit from the word above; words[wordCount] is zeroed
   * first so the top word takes in a zero. A one-bit shift can empty only the top word, so one
   * check trims.
   */
  public static void shiftRightOne(BigNumber number)
    throws ProtocolException
  {
    if (number.wordCount > 768) {
      throw new ProtocolException("Number too large");
    }
    number.words[number.wordCount] = 0;
    for (int i = 0; i < number.wordCount; i++)
    {
      number.words[i] >>>= 1;
      number.words[i] |= number.words[(i + 1)] << 31;
    }
    if ((number.words[(number.wordCount - 1)] == 0) && (number.wordCount > 1)) {
      number.wordCount -= 1;
    }
  }
  
  public static void shiftRight(BigNumber number, int shift)
    throws ProtocolException
  {
    if (shift == 0) {
      return;
    }
    if (number.wordCount > 768) {
      throw new ProtocolException("Number too large");
    }
    int wordShift = shift >>> 5;
    int bitShift = shift & 0x1F;
    // Shifting by wordCount words or more leaves the value zero.
    if (wordShift >= number.wordCount)
    {
      number.wordCount = 1;
      number.words[0] = 0;
      return;
    }
    if (bitShift == 0)
    {
      for (int k = 0; k < number.wordCount - wordShift; k++) {
        number.words[k] = number.words[(k + wordShift)];
      }
      number.wordCount -= wordShift;
    }
    else
    {
      // Each new word joins the high part of one source word with the low bits of the next; shift
      // 33 on three words builds word 0 from words 1 and 2 shifted by 1.
      for (int k = 0; k < number.wordCount - wordShift - 1; k++) {
        number.words[k] = (number.words[(k + wordShift)] >>> bitShift | number.words[(k + wordShift + 1)] << 32 - bitShift);
      }
      number.words[(number.wordCount - wordShift - 1)] = (number.words[(number.wordCount - 1)] >>> bitShift);
      // A new top word that came out zero is dropped from the count.
      if (number.words[(number.wordCount - wordShift - 1)] == 0) {
        number.wordCount -= wordShift + 1;
      } else {
        number.wordCount -= wordShift;
      }
    }
  }
  
  /**
   * Adds value, read as unsigned, to source and stores the sum in result, copying the count and
   * leaving the sign flag untouched; a source with zero words returns after copying only the
   * count.
   */
  public static void addSmall(BigNumber source, int value, BigNumber result)
    throws ProtocolException
  {
    if (source.wordCount > 768) {
      throw new ProtocolException("Number too large");
    }
    result.wordCount = source.wordCount;
    if (source.wordCount == 0) {
      return;
    }
    long low = source.words[0] & 0xFFFFFFFFL;
    long limit = 4294967295L - (value & 0xFFFFFFFFL);
    // limit is 2^32 - 1 - value, so a low word above it means the low addition overflows; for
    // value 1 only a low word of 0xFFFFFFFF carries.
    if (low > limit)
    {
      result.words[0] = (source.words[0] + value);
      int i;
      // The carry turns each all-ones word into zero until one word can absorb it. Example:
      // {0xFFFFFFFF, 0xFFFFFFFF} plus 1 gives {0, 0, 1} with count 3.
      for (i = 1; (i < source.wordCount) && (source.words[i] == -1); i++) {
        result.words[i] = 0;
      }
      if (i < source.wordCount)
      {
        result.words[i] = (source.words[i] + 1);
        for (int k = i + 1; k < source.wordCount; k++) {
          result.words[k] = source.words[k];
        }
      }
      else
      {
        if (result.wordCount >= 768) {
          throw new ProtocolException("Number too large");
        }
        result.words[i] = 1;
        result.wordCount += 1;
      }
    }
    else
    {
      result.words[0] = (source.words[0] + value);
      for (int k = 1; k < source.wordCount; k++) {
        result.words[k] = source.words[k];
      }
    }
  }
  
  /**
   * Signed addition, where a true flag means non-negative. With mixed signs it briefly marks the
   * negative operand non-negative, subtracts its magnitude from the other, then restores the flag
   * unless that operand is also the result, whose flag the subtraction has just set. Same signs
   * add magnitudes with the longer operand first, as addMagnitudes requires.
   */
  public static void add(BigNumber left, BigNumber right, BigNumber result)
    throws ProtocolException
  {
    if ((left.wordCount > 768) || (right.wordCount > 768)) {
      throw new ProtocolException("Number too large");
    }
    if ((left.negative) && (!right.negative))
    {
      right.negative = true;
      subtract(left, right, result);
      if (right != result) {
        right.negative = false;
      }
    }
    else if ((!left.negative) && (right.negative))
    {
      left.negative = true;
      subtract(right, left, result);
      if (left != result) {
        left.negative = false;
      }
    }
    else if (left.wordCount < right.wordCount)
    {
      addMagnitudes(right, left, result);
    }
    else
    {
      addMagnitudes(left, right, result);
    }
  }
  
  /**
   * Adds magnitudes; longer must have at least as many words as shorter. Word k of each input is
   * read before result's word k is written, so result may be either input. Example: {0xFFFFFFFF} +
   * {1} leaves words[0] = 0 with a carry, so words[1] = 1 and count 2.
   */
  private static void addMagnitudes(BigNumber longer, BigNumber shorter, BigNumber result)
  {
    result.negative = true;
    int[] longerWords = longer.words;
    int[] shorterWords = shorter.words;
    int[] resultWords = result.words;
    int longerCount = longer.wordCount;
    int shorterCount = shorter.wordCount;
    int k = 0;
    long sum = 0L;
    for (; k < shorterCount; k++)
    {
      // The long holds the word sum in its low 32 bits and the carry, 0 or 1, above; >>> 32 feeds
      // that carry into the next word.
      sum = (longerWords[k] & 0xFFFFFFFFL) + (shorterWords[k] & 0xFFFFFFFFL) + (sum >>> 32);
      resultWords[k] = ((int)sum);
    }
    boolean carry = sum >>> 32 != 0L;
    // Past the shorter operand the carry only adds one, and it continues while the word wraps to
    // zero.
    for (; (k < longerCount) && (carry); k++)
    {
      resultWords[k] = longerWords[k] + 1;
      carry = resultWords[k] == 0;
    }
    for (; k < longerCount; k++) {
      resultWords[k] = longerWords[k];
    }
    if (carry)
    {
      result.words[longerCount] = 1;
      result.wordCount = (longerCount + 1);
    }
    else
    {
      result.wordCount = longerCount;
    }
    // Both flags false means both addends are negative, so the sum is negative.
    if ((!longer.negative) && (!shorter.negative)) {
      result.negative = false;
    }
  }
  
  public static void subtract(BigNumber left, BigNumber right, BigNumber result)
    throws ProtocolException
  {
    // Negative minus non-negative is minus the sum of magnitudes, so the result is marked
    // negative.
    if ((!left.negative) && (right.negative))
    {
      left.negative = true;
      add(left, right, result);
      left.negative = false;
      result.negative = false;
    }
    else if ((left.negative) && (!right.negative))
    {
      right.negative = true;
      add(left, right, result);
      right.negative = false;
      result.negative = true;
    }
    else if ((!left.negative) && (!right.negative))
    {
      left.negative = true;
      right.negative = true;
      subtract(right, left, result);
      if (right != result) {
        right.negative = false;
      }
      if (left != result) {
        left.negative = false;
      }
    }
    else
    {
      // The larger magnitude always goes first because subtractMagnitudes cannot borrow past the
      // top; a larger right makes the difference negative.
      if (isGreaterThan(right, left))
      {
        subtractMagnitudes(right, left, result);
        result.negative = false;
      }
      else
      {
        subtractMagnitudes(left, right, result);
      }
      if ((!left.negative) && (!right.negative)) {
        result.negative ^= true;
      }
    }
  }
  
  /**
   * Subtracts magnitudes, requiring larger >= smaller; equal values become zero through setZero,
   * which leaves result's flag as it was. Otherwise result is marked non-negative and trimmed, and
   * it may be either input since each index is read before it is written.
   */
  private static void subtractMagnitudes(BigNumber larger, BigNumber smaller, BigNumber result)
  {
    if (valueEquals(larger, smaller))
    {
      setZero(result);
      return;
    }
    int largerCount = larger.wordCount;
    int smallerCount = smaller.wordCount;
    int[] resultWords = result.words;
    int[] largerWords = larger.words;
    int[] smallerWords = smaller.words;
    int k = 0;
    long difference = 0L;
    for (; k < smallerCount; k++)
    {
      // Signed >> 32 yields -1 after a negative word difference, which is the borrow taken from
      // the next word. Example: {0, 1} - {1} gives 0xFFFFFFFF with a borrow, then 1 - 1 = 0,
      // trimmed to one word.
      difference = (largerWords[k] & 0xFFFFFFFFL) - (smallerWords[k] & 0xFFFFFFFFL) + (difference >> 32);
      resultWords[k] = ((int)difference);
    }
    boolean borrow = difference >> 32 != 0L;
    for (; (k < largerCount) && (borrow); k++)
    {
      resultWords[k] = largerWords[k] - 1;
      borrow = resultWords[k] == -1;
    }
    for (; k < largerCount; k++) {
      resultWords[k] = largerWords[k];
    }
    result.wordCount = largerCount;
    while ((result.words[(result.wordCount - 1)] == 0) && (result.wordCount > 1)) {
      result.wordCount -= 1;
    }
    result.negative = true;
  }
  
  /**
   * Schoolbook product: the first pass writes left's low word times right into result, then each
   * further word of left is multiplied in at an offset of its index, adding to the words already
   * there. Result's words are written while input words are still read, so result must be a
   * different object from both inputs. The sign is negative exactly when the flags differ.
   * Example: {2} times {0xFFFFFFFF} gives words 0xFFFFFFFE and 1.
   */
  public static void multiply(BigNumber left, BigNumber right, BigNumber result)
    throws ProtocolException
  {
    if ((left.wordCount > 768) || (right.wordCount > 768)) {
      throw new ProtocolException("Number too large");
    }
    if ((isZero(left)) || (isZero(right)))
    {
      setZero(result);
      return;
    }
    int leftCount = left.wordCount;
    int rightCount = right.wordCount;
    int[] leftWords = left.words;
    int[] rightWords = right.words;
    int[] resultWords = result.words;
    long carry = 0L;
    int k = 0;
    int m;
    for (m = 0; m < rightCount; m++)
    {
      carry += (rightWords[m] & 0xFFFFFFFFL) * (leftWords[0] & 0xFFFFFFFFL);
      resultWords[(m + k)] = ((int)carry);
      carry >>>= 32;
    }
    resultWords[(k + m)] = ((int)carry);
    for (int n = 1; n < leftCount; n++)
    {
      k = n;
      m = 0;
      carry = 0L;
      while (m < rightCount)
      {
        carry += (rightWords[m] & 0xFFFFFFFFL) * (leftWords[n] & 0xFFFFFFFFL);
        // Product plus old word plus carry is at most 2^64 - 1, so the unsigned long never
        // overflows and >>> 32 gives the next carry.
        carry += (resultWords[k] & 0xFFFFFFFFL);
        resultWords[(k++)] = ((int)carry);
        carry >>>= 32;
        m++;
      }
      // The row's final carry becomes its top word, one above the highest word the row wrote.
      resultWords[(rightCount + n)] = ((int)carry);
    }
    result.wordCount = (leftCount + rightCount);
    if (left.negative ^ right.negative) {
      result.negative = false;
    } else {
      result.negative = true;
    }
    trim(result);
  }
  
  // Stores dividend modulo divisor in remainder.
  public static void divide(BigNumber dividend, BigNumber divisor, BigNumber remainder)
    throws ProtocolException
  {
    if ((dividend.wordCount > 768) || (divisor.wordCount > 768) || (divisor.wordCount > 768)) {
      throw new ProtocolException("Number too large");
    }
    if (isZero(divisor)) {
      throw new ProtocolException("Division by zero");
    }
    // Bitwise long division: each step doubles the remainder, brings in the next dividend bit from
    // the top, and subtracts divisor once when it is reached, which suffices because the remainder
    // stays below divisor before each doubling. Example: 13 mod 5 runs 1, 3, 6-5=1, 3. The
    // remainder is cleared first, so it must not be the same object as dividend or divisor.
    BigNumber difference = new BigNumber();
    setZero(remainder);
    int bits = bitLength(dividend);
    for (int j = bits; j >= 1; j--)
    {
      shiftLeftOne(remainder);
      remainder.words[0] |= getBit(dividend, j);
      if (isGreaterThan(remainder, divisor))
      {
        subtract(remainder, divisor, difference);
        copyFrom(remainder, difference);
      }
      else if (valueEquals(remainder, divisor))
      {
        setZero(remainder);
      }
    }
  }
  
  /**
   * Montgomery exponentiation with R = 2^(32 * modulus word count). An even modulus returns at
   * once and leaves result untouched, since the method needs an odd modulus. It derives
   * -modulus^-1 mod 2^32, builds R mod modulus, converts base to base*R mod modulus, squares and
   * multiplies over the exponent bits below the top one, then multiplies by 1 to remove the factor
   * R.
   */
  public static void modPow(BigNumber base, BigNumber exponent, BigNumber modulus, BigNumber result)
    throws ProtocolException
  {
    if ((base.wordCount > 768) || (exponent.wordCount > 768) || (modulus.wordCount > 768)) {
      throw new ProtocolException("Number too large");
    }
    if (isZero(modulus)) {
      throw new ProtocolException("Division by zero");
    }
    if (isEven(modulus)) {
      return;
    }
    BigNumber radix = new BigNumber();
    BigNumber[] current = { new BigNumber() };
    BigNumber[] other = { new BigNumber() };
    BigNumber montgomeryBase = new BigNumber();
    radix.wordCount = 2;
    radix.words[0] = 0;
    radix.words[1] = 1;
    // Only the low word of modulus goes to gcdExtended with 2^32, since the constant depends only
    // on it modulo 2^32; the object still has one word from its constructor.
    current[0].words[0] = modulus.words[0];
    gcdExtended(current[0], radix, montgomeryBase, other[0]);
    // -1 - d + 1 wraps to -d, so inverse is the negated low-word inverse modulo 2^32 that
    // montgomeryMultiply needs.
    int inverse = -1 - other[0].words[0] + 1;
    int size = modulus.wordCount;
    // radix becomes 2^(32 * size): size zero words with a one above them.
    radix.wordCount = (size + 1);
    radix.words[(radix.wordCount - 1)] = 1;
    for (int k = 0; k < size; k++) {
      radix.words[k] = 0;
    }
    // Zero-pads base up to size words without changing its count, because montgomeryMultiply reads
    // size words from each operand.
    for (int k = base.wordCount; k < size; k++) {
      base.words[k] = 0;
    }
    divide(radix, modulus, current[0]);
    multiply(current[0], base, other[0]);
    divide(other[0], modulus, montgomeryBase);
    for (int k = montgomeryBase.wordCount; k < size; k++) {
      montgomeryBase.words[k] = 0;
    }
    montgomeryBase.wordCount = size;
    // current starts as the Montgomery form of base, which accounts for the top exponent bit.
    // Example: exponent 5 (101) squares to base^2, swaps since bit 2 is clear, then squares to
    // base^4 and multiplies to base^5.
    copyFrom(current[0], montgomeryBase);
    int bits = bitLength(exponent);
    for (int m = bits - 1; m >= 1; m--)
    {
      // The square lands in other; a set bit multiplies it into current, otherwise swap makes the
      // square current, so current holds the running power after each step.
      montgomeryMultiply(current[0], current[0], modulus, inverse, size, other[0]);
      if (getBit(exponent, m) == 1) {
        montgomeryMultiply(other[0], montgomeryBase, modulus, inverse, size, current[0]);
      } else {
        swap(current, other);
      }
    }
    // Multiplying by a plain 1 divides by R modulo modulus, taking the value out of Montgomery
    // form.
    other[0].wordCount = 1;
    other[0].words[0] = 1;
    for (int m = 1; m < size; m++) {
      other[0].words[m] = 0;
    }
    montgomeryMultiply(current[0], other[0], modulus, inverse, size, result);
    trim(result);
  }
  
  // Binary extended GCD; coefficient receives d with d * first = gcd (mod second).
  public static void gcdExtended(BigNumber first, BigNumber second, BigNumber gcd, BigNumber coefficient)
    throws ProtocolException
  {
    if ((second.wordCount > 768) || (first.wordCount > 768)) {
      throw new ProtocolException("Number too large");
    }
    if ((isZero(second)) || (isZero(first))) {
      throw new ProtocolException("Division by zero");
    }
    BigNumber secondCopy = new BigNumber();
    BigNumber firstCopy = new BigNumber();
    BigNumber u = new BigNumber();
    BigNumber v = new BigNumber();
    BigNumber scaleStart = new BigNumber();
    BigNumber coefDStart = new BigNumber();
    // One-element arrays act as swappable references: each coefficient step writes into temp and
    // swaps, so no coefficient update writes into its own input and no objects are made per step.
    BigNumber[] temp = { new BigNumber() };
    // coefA is never set explicitly; the constructor makes it 1, which with coefB 0, coefC 0 and
    // coefD 1 starts the invariants coefA*x + coefB*y = u and coefC*x + coefD*y = v, where x is
    // secondCopy and y is firstCopy.
    BigNumber[] coefA = { new BigNumber() };
    BigNumber[] coefB = { new BigNumber() };
    BigNumber[] coefC = { new BigNumber() };
    BigNumber[] coefD = { coefDStart };
    BigNumber[] scale = { scaleStart };
    copyFrom(secondCopy, second);
    copyFrom(firstCopy, first);
    scale[0].wordCount = 1;
    scale[0].words[0] = 1;
    // Common factors of two are stripped from both and collected as a power of two in scale, which
    // multiplies the final gcd.
    while ((isEven(secondCopy)) && (isEven(firstCopy)))
    {
      shiftRightOne(secondCopy);
      shiftRightOne(firstCopy);
      shiftLeftOne(scale[0]);
    }
    copyFrom(u, secondCopy);
    copyFrom(v, firstCopy);
    setZero(coefB[0]);
    setZero(coefC[0]);
    coefD[0].wordCount = 1;
    coefD[0].words[0] = 1;
    for (;;)
    {
      if (isEven(u))
      {
        shiftRightOne(u);
        // When coefA or coefB is odd, adding firstCopy to coefA and subtracting secondCopy from
        // coefB first makes both even without changing coefA*x + coefB*y, so halving keeps the
        // invariant.
        if ((isEven(coefA[0])) && (isEven(coefB[0])))
        {
          shiftRightOne(coefA[0]);
          shiftRightOne(coefB[0]);
        }
        else
        {
          add(coefA[0], firstCopy, temp[0]);
          swap(coefA, temp);
          shiftRightOne(coefA[0]);
          subtract(coefB[0], secondCopy, temp[0]);
          swap(coefB, temp);
          shiftRightOne(coefB[0]);
        }
      }
      else
      {
        while (isEven(v))
        {
          shiftRightOne(v);
          if ((isEven(coefC[0])) && (isEven(coefD[0])))
          {
            shiftRightOne(coefC[0]);
            shiftRightOne(coefD[0]);
          }
          else
          {
            add(coefC[0], firstCopy, temp[0]);
            swap(coefC, temp);
            shiftRightOne(coefC[0]);
            subtract(coefD[0], secondCopy, temp[0]);
            swap(coefD, temp);
            shiftRightOne(coefD[0]);
          }
        }
        // The smaller of u and v is subtracted from the larger, with the matching coefficient pair
        // subtracted the same way; the loop ends once u reaches zero, leaving v as the gcd of the
        // reduced values.
        if ((isGreaterThan(u, v)) || (valueEquals(u, v)))
        {
          subtract(u, v, u);
          subtract(coefA[0], coefC[0], temp[0]);
          swap(coefA, temp);
          subtract(coefB[0], coefD[0], temp[0]);
          swap(coefB, temp);
        }
        else
        {
          subtract(v, u, v);
          subtract(coefC[0], coefA[0], temp[0]);
          swap(coefC, temp);
          subtract(coefD[0], coefB[0], temp[0]);
          swap(coefD, temp);
        }
      }
      if (isZero(u))
      {
        // gcd is scale times v; coefD*y is congruent to v modulo x, and second is added to coefD
        // until its flag marks it non-negative.
        multiply(scale[0], v, temp[0]);
        swap(scale, temp);
        if (scale[0] != scaleStart) {
          scaleStart = scale[0];
        }
        while (!coefD[0].negative)
        {
          add(coefD[0], second, temp[0]);
          swap(temp, coefD);
        }
        BigNumber finalCoefficient;
        if (coefDStart != coefD[0]) {
          finalCoefficient = coefD[0];
        } else {
          finalCoefficient = coefDStart;
        }
        copyFrom(gcd, scaleStart);
        copyFrom(coefficient, finalCoefficient);
        return;
      }
    }
  }
  
  /**
   * Word-serial Montgomery product: yields left*right*R^-1 modulo modulus with R = 2^(32*size),
   * given inverse = -modulus^-1 mod 2^32 and both operands padded to size words. For each word of
   * left, factor is chosen so adding digit*right and factor*modulus clears result's low word, and
   * the sum is shifted down one word as it is written. result is cleared first, so it must differ
   * from left and right.
   */
  public static void montgomeryMultiply(BigNumber left, BigNumber right, BigNumber modulus, int inverse, int size, BigNumber result)
    throws ProtocolException
  {
    if ((left.wordCount > 768) || (right.wordCount > 768) || (modulus.wordCount > 768) || (size >= 768)) {
      throw new ProtocolException("Number too large");
    }
    if (isZero(modulus)) {
      throw new ProtocolException("Division by zero");
    }
    for (int i = 0; i < size + 1; i++) {
      result.words[i] = 0;
    }
    int rightLow = right.words[0];
    for (int k = 0; k < size; k++)
    {
      int digit = left.words[k];
      // int multiplication wraps modulo 2^32, which is exactly the arithmetic the factor needs.
      int factor = (result.words[0] + digit * rightLow) * inverse;
      long digitValue = digit & 0xFFFFFFFFL;
      long rightProduct = (right.words[0] & 0xFFFFFFFFL) * digitValue;
      long factorValue = factor & 0xFFFFFFFFL;
      long modulusProduct = (modulus.words[0] & 0xFFFFFFFFL) * factorValue;
      // The low word of this sum is zero by the choice of factor, so only its carry is kept, added
      // to the high halves of both products.
      long carry = ((rightProduct & 0xFFFFFFFFL) + (modulusProduct & 0xFFFFFFFFL) + (result.words[0] & 0xFFFFFFFFL) >>> 32) + (rightProduct >>> 32) + (modulusProduct >>> 32);
      // The running carry is kept as a low and a high word.
      int carryLow = (int)carry;
      int carryHigh = (int)(carry >>> 32);
      for (int j = 1; j < size; j++)
      {
        rightProduct = (right.words[j] & 0xFFFFFFFFL) * digitValue;
        modulusProduct = (modulus.words[j] & 0xFFFFFFFFL) * factorValue;
        // Four values below 2^32 sum to under 2^34, so sum cannot overflow; writing to j-1
        // performs the one-word shift.
        long sum = (rightProduct & 0xFFFFFFFFL) + (modulusProduct & 0xFFFFFFFFL) + (result.words[j] & 0xFFFFFFFFL) + (carryLow & 0xFFFFFFFFL);
        result.words[(j - 1)] = ((int)sum);
        carry = (sum >>> 32) + (rightProduct >>> 32) + (modulusProduct >>> 32) + (carryHigh & 0xFFFFFFFFL);
        carryLow = (int)carry;
        carryHigh = (int)(carry >>> 32);
      }
      // The final carry joins the extra word at index size, which holds bits above the size-word
      // range.
      long topSum = (result.words[size] & 0xFFFFFFFFL) + (carryLow & 0xFFFFFFFFL);
      result.words[(size - 1)] = ((int)topSum);
      result.words[size] = ((int)((topSum >>> 32) + (carryHigh & 0xFFFFFFFFL)));
    }
    result.wordCount = (size + 1);
    trim(result);
    // For operands below modulus the value is now below twice modulus, so one subtraction reduces
    // it; the count is then set to size so callers see size padded words.
    if (isGreaterThan(result, modulus)) {
      subtract(result, modulus, result);
    }
    result.wordCount = size;
  }
  
  public static boolean unsignedGreater(int left, int right)
  {
    // Signed comparison flipped when exactly one sign bit is set gives the unsigned order.
    // Example: -1 (0xFFFFFFFF) against 1 gives true ^ false ^ false = true.
    return (left < 0) ^ left > right ^ right < 0;
  }
  
  public static boolean unsignedLess(int left, int right)
  {
    return (left < 0) ^ left < right ^ right < 0;
  }
  
  /**
   * Lowers wordCount past zero top words, keeping at least one word so zero stays a single zero
   * word.
   */
  public static void trim(BigNumber number)
    throws ProtocolException
  {
    if (number.wordCount > 768) {
      throw new ProtocolException("Number too large");
    }
    int i;
    for (i = number.wordCount - 1; (i > 0) && (number.words[i] == 0); i--) {}
    number.wordCount = (i + 1);
  }
  
  /**
   * Exchanges the objects held by two one-element holders, letting callers rotate buffers without
   * copying words.
   */
  public static void swap(BigNumber[] first, BigNumber[] second)
  {
    BigNumber held = first[0];
    first[0] = second[0];
    second[0] = held;
  }
  
  /**
   * A count of zero, which randomize or shiftRight can leave, means zero; untrimmed counts are
   * handled by scanning every counted word.
   */
  public static boolean isZero(BigNumber number)
  {
    if (number.wordCount < 1) {
      return true;
    }
    if ((number.wordCount == 1) && (number.words[0] == 0)) {
      return true;
    }
    for (int i = 0; i < number.wordCount; i++) {
      if (number.words[i] != 0) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * 0-based bit index, unlike getBit; a negative index gives false.
   */
  public static boolean isBitSet(BigNumber number, int bit)
  {
    if (bit < 0) {
      return false;
    }
    return (number.words[(bit >>> 5)] & 1 << (bit & 0x1F)) != 0;
  }
  
  /**
   * Compares magnitudes only, ignoring sign flags. A larger count wins outright, so both must be
   * trimmed; with equal counts it scans down from the top to the first differing word, or word 0,
   * and compares those unsigned.
   */
  public static boolean isGreaterThan(BigNumber left, BigNumber right)
  {
    int i = left.wordCount;
    int j = right.wordCount;
    if (i == j)
    {
      for (i--; (i > 0) && (left.words[i] == right.words[i]); i--) {}
      return unsignedGreater(left.words[i], right.words[i]);
    }
    return i > j;
  }
  
  /**
   * Equal counts and words are required, and differing flags make values unequal unless both are
   * zero, so zero equals zero whatever the flags.
   */
  public static boolean valueEquals(BigNumber left, BigNumber right)
  {
    if (left.wordCount != right.wordCount) {
      return false;
    }
    if ((left.negative ^ right.negative) && 
      ((!isZero(left)) || (!isZero(right)))) {
      return false;
    }
    for (int i = 0; i < left.wordCount; i++) {
      if (left.words[i] != right.words[i]) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Reads only the lowest bit of words[0]; the count is not consulted.
   */
  public static boolean isEven(BigNumber number)
  {
    return (number.words[0] & 0x1) == 0;
  }
  
  /**
   * Clears all 768 words and sets the count to one; the sign flag is left as it was.
   */
  public static void setZero(BigNumber number)
  {
    System.arraycopy(ZERO.words, 0, number.words, 0, 768);
    number.wordCount = 1;
  }
  
  /**
   * Copies the whole array, the count and the sign, so target's words above the count match
   * source's too.
   */
  public static void copyFrom(BigNumber target, BigNumber source)
  {
    System.arraycopy(source.words, 0, target.words, 0, 768);
    target.wordCount = source.wordCount;
    target.negative = source.negative;
  }
  
  /**
   * Counts 32 bits per word below the chosen top word plus the position of that word's highest set
   * bit, using unsignedGreater so a word with bit 31 set counts 32. Example: value 5 gives 3 and
   * zero gives 0.
   */
  public static int bitLength(BigNumber number)
  {
    int i;
    for (i = number.wordCount - 1; (i > 1) && (number.words[i] == 0); i--) {}
    int top = number.words[i];
    int bits;
    for (bits = i << 5; unsignedGreater(top, 0); bits++) {
      top >>>= 1;
    }
    return bits;
  }
}
