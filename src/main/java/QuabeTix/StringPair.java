/*
 * Holds two strings as an immutable-from-outside pair, with static helpers to copy and compare
 * pairs and treat null as the pair of two empty strings.
 */
package QuabeTix;

public class StringPair implements Cloneable {

  public StringPair() {
    this("", "");
  }

  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }

  /**
   * Object.clone makes a shallow copy, which shares the two strings; since strings are immutable
   * the copy still acts on its own.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * A non-null object that is not a StringPair yields a pair of two empty strings, not null.
   */
  public static StringPair copyOf(Object obj) {
    if (obj == null) return null;
    StringPair copy = new StringPair();
    if (obj instanceof StringPair) {
      StringPair source = (StringPair) obj;
      copy.first = source.first;
      copy.second = source.second;
    }
    return copy;
  }

  /**
   * A null side compares as ("", ""); a non-null argument that is not a StringPair throws
   * ClassCastException.
   */
  public static boolean equalsPair(Object left, Object right) {
    StringPair leftPair = left != null ? (StringPair) left : new StringPair();
    StringPair rightPair;
    if (right == null) {
      rightPair = new StringPair();
    } else {
      rightPair = (StringPair) right;
    }
    return leftPair.first.equals(rightPair.first) && leftPair.second.equals(rightPair.second);
  }

  private String first;
  private String second;

}
