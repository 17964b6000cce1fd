package QuabeTix;

class IntStack {

  private int[] items = new int[16];
  private int capacity = 16;
  private int count = 0;

  public void clear() {
    count = 0;
  }

  /**
   * The array grows as soon as it becomes full, so the next push always has room. pop and peek on
   * an empty stack throw from the array index.
   */
  public void push(final int item) {
    items[count++] = item;
    if (count == capacity) {
      capacity *= 2;
      // Copy the old array to a new one that is twice as large.
      int[] newArray = new int[capacity];
      System.arraycopy(items, 0, newArray, 0, count);
      items = newArray;
    }
  }

  public int pop() {
    return items[--count];
  }

  public int peek() {
    return items[count - 1];
  }

  public int size() {
    return count;
  }
}
