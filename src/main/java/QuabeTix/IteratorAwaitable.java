package QuabeTix;

import java.util.Iterator;

/**
 * Steps through an Iterator: ready while items remain, each result the next item.
 */
class IteratorAwaitable implements Awaitable {
  private final Iterator iterator;

  IteratorAwaitable(Iterator iterator) {
    this.iterator = iterator;
  }

  public boolean isReady() {
    return iterator.hasNext();
  }

  public Object getResult() {
    return iterator.next();
  }
}
