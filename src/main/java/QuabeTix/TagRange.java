package QuabeTix;

/**
 * A set of legal sizes in bits: min, max and the step between them (0 when min equals max).
 */
public class TagRange {
  private int min;
  private int max;
  private int step;

  public TagRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  public int getStep() {
    return step;
  }
}
