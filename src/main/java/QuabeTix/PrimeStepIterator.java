/*
 * Yields the values start + i·step up to limit that have no factor among the odd primes up to
 * 32719. It sieves windows of at most 32768 steps at a time. The constructor fills the prime table
 * and then sieves the first window. next scans that window for unmarked slots, and when the window
 * runs out it moves start past it and sieves again.
 */
package QuabeTix;

import java.math.BigInteger;

public class PrimeStepIterator {
  private BigInteger start, limit, step;
  /**
   * sieve[i] is true when start + i·step is divisible by one of the small primes.
   */
  private boolean[] sieve;
  private int index;
  private int[] smallPrimes = new int[3511];

  public PrimeStepIterator(BigInteger start, BigInteger limit, BigInteger step)
      throws ProtocolException {
    this.start = start;
    this.limit = limit;
    this.step = step;
    this.index = 0;
    initSmallPrimes();
    buildSieve();
  }

  // odd primes up to 32719, found by trial division with at most 54 earlier primes
  void initSmallPrimes() {
    smallPrimes[0] = 1;
    int trialCount = 1;
    int count = 1;
    for (int candidate = 3; candidate <= 32719; candidate += 2) {
      int k;
      for (k = 1; (k < trialCount) && (candidate % smallPrimes[k] != 0); ++k) {
        ;
      }

      if (k == trialCount) {
        smallPrimes[count] = candidate;
        // Slot 0 holds 1 and the inner loop starts at k = 1 to skip it, so the divisors are the
        // primes found so far, capped at indices 1 to 53.
        trialCount = 54;
        if (54 >= count) {
          trialCount = count;
        }
        count++;
      }
    }
  }

  public BigInteger next() throws ProtocolException {
    int nextIndex = index;

    for (; nextIndex < sieve.length; ++nextIndex) {
      if (!sieve[nextIndex]) {
        index = nextIndex;
        break;
      }
    }
    index = nextIndex;

    if (index == sieve.length) {
      // Once the window is used up, start moves past it and the window is sieved again, or null is
      // returned when the new start is beyond limit; the recursion repeats while whole windows
      // stay marked.
      start = start.add(step.multiply(BigInteger.valueOf(sieve.length)));
      if (start.compareTo(limit) > 0) {
        return null;
      }

      index = 0;
      buildSieve();
      return next();
    }
    else {
      index = index + 1;
      return start.add(step.multiply(BigInteger.valueOf(index - 1)));
    }

  }

  void buildSieve() throws ProtocolException {
    if (step.equals(BigInteger.ZERO)) {
      throw new ProtocolException("m_Step should not be ZERO.");
    }
    else {
      // The window size is the number of steps left to limit, capped at 32768; for start 101, step
      // 2 and limit 201 it is 51 slots, covering 101 to 201.
      BigInteger limitInt = limit.subtract(start).divide(step).add(BigInteger.ONE);
      int intLimit = limitInt.min(BigInteger.valueOf(32768)).intValue();
      intLimit = (intLimit >= 32768) ? 32768 : intLimit;
      sieve = new boolean[intLimit];
      BigInteger bigStepInv;
      int nStepInvInt;
      for (int h = 0; h < 3511; ++h) {
        // modInverse throws ArithmeticException when step shares a factor with the prime; slot 0
        // holds 1, whose inverse is 0, so markMultiples ignores it.
        bigStepInv = step.modInverse(BigInteger.valueOf(smallPrimes[h]));
        nStepInvInt = bigStepInv.intValue();
        markMultiples(sieve, smallPrimes[h], start, step, nStepInvInt);
      }
    }
  }

  void markMultiples(boolean[] sieve, int m, BigInteger start, BigInteger step, int nInvStepInt) {
    if (nInvStepInt > 0) {
      // This gives the first index where start + next·step ≡ 0 mod m; for m 3, start 10 and step 2
      // it is (3−1)·2 % 3 = 1, value 12. The product stays below m², which fits in an int.
      int next = (m - start.mod(BigInteger.valueOf(m)).intValue()) * nInvStepInt % m;
      int startBitLength = start.bitLength();
      int nTempIntSize = (startBitLength + 31) / 32;
      // When start fits in 32 bits and that multiple is m itself, the index moves on so the prime
      // is not marked: start 1, step 2, m 3 gives 1 (value 3), moved to 4 (value 9).
      if (nTempIntSize <= 1
          && start.add(step.multiply(BigInteger.valueOf(next))).intValue() == m) {
        next += m;
      }

      while (next < this.sieve.length) {
        sieve[next] = true;
        next += m;
      }
    }
  }

}
